package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.mellator.hicar.service.HiCarService;

import com.huawei.hicarsdk.HiCarAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: start and stop HiCarService with the host stand-ins (installed by Hosts), pair the
 * stand-in phone, and wait for the work of the SDK's threads.
 */
public final class TestHosts {
    private static final long AWAIT_MILLIS = 35_000;

    private TestHosts() {
    }

    /**
     * Starts HiCarService as the app does and waits until its SDK is initialised (sdkInit);
     * activities that bind HiCarService get this one. The device-service stand-in must be
     * installed first. The network is off, so statistics stay local.
     */
    public static HiCarService startHiCarService() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HiCarService service = Robolectric.buildService(HiCarService.class).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiCarService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        await(() -> service.sdkInit && !isSdkInitRunning());
        return service;
    }

    /**
     * Ends what startHiCarService started, as far as the next test needs: the phone disconnects,
     * the SDK is de-initialised and the service's static state cleared. (HiCarService.onDestroy
     * would end the process.)
     */
    public static void stopHiCarService(HiCarService service) throws ReflectiveOperationException {
        DmsdpDeviceService device = DmsdpDeviceService.get();
        if (service.isConnectedDevice() && device != null) {
            device.disconnectPhone();
            await(() -> !service.isConnectedDevice());
        }
        Field adapter = staticField("mHiCarAdapter");
        if (adapter.get(null) != null) {
            ((HiCarAdapter) adapter.get(null)).deInit();
        }
        adapter.set(null, null);
        staticField("connectedPhoneId").set(null, "");
        staticField("mIsProject").set(null, false);
        Field handler = HiCarService.class.getDeclaredField("mMsgHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(service)).removeCallbacksAndMessages(null);
        ((Handler) handler.get(service)).getLooper().quitSafely();
    }

    /**
     * The phone enters the PIN the car shows (read from the SDK's QR code) and connects.
     */
    public static void pair(HiCarService service, Phone phone) throws Exception {
        String qr = ((HiCarAdapter) staticField("mHiCarAdapter").get(null)).generateQrCode();
        if (!phone.enterPin(Uri.parse(qr).getQueryParameter("pin"))) {
            throw new AssertionError("the phone did not pair");
        }
        await(service::isConnectedDevice);
    }

    /**
     * The SDK's init thread still runs the service's onInitSuccess after sdkInit is set.
     */
    private static boolean isSdkInitRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("HiCarAdapter$InitHiCarThread")) {
                return true;
            }
        }
        return false;
    }

    private static Field staticField(String name) throws NoSuchFieldException {
        Field field = HiCarService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the condition holds (work of the SDK's own threads comes in
     * between); fails after 35 s (the SDK's init waits up to 30 s for a missed bind result).
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + AWAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + AWAIT_MILLIS + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
