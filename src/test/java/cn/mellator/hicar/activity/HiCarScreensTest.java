/*
 * Exercises HiCarActivity as a user meets it: which hint layout is shown, the six PIN digits, the
 * loading and error screens, projection, and going home or closing when the phone pauses, resumes
 * or stops. Each test picks a device model, starts HiCarService, opens the activity and gives it a
 * 1280x720 surface by calling the surface view's callbacks by hand. The tests then drive a phone
 * or the device service and wait with settle, which moves the main looper's clock forward on every
 * poll. The static helpers settle, hint, text and pin are also used by other screen tests in this
 * package.
 */
package cn.mellator.hicar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.mellator.hicar.R;
import cn.mellator.hicar.service.HiCarService;
import cn.mellator.hicar.utils.PreferencesUtils;

import com.huawei.nearbysdk.NearbyAdapter;

import host.DmsdpDeviceService;
import host.Hosts;
import host.Phone;
import host.TestHosts;
import host.VendorServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * HiCarActivity's screens as a user meets them, with the stand-in phone and device service: the
 * hints, the PIN, loading, projection, pause/resume/stop and the error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarScreensTest {
    /**
     * Model string shared with DeviceManagerScreenTest, which imports it to run on the same model.
     */
    static final String TS10 = "ums512_1h10_Natv";

    static final String NAME = "Mate 40";

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * The order of this array is the order in which hint() joins the names of the visible layouts.
     */
    private static final int[] HINTS = {R.id.rl_usb_connect, R.id.ll_open_bt_tip, R.id.ll_link_pin_code,
            R.id.rl_loading, R.id.rl_link_fail};

    /**
     * Digit views read left to right by pin().
     */
    private static final int[] PIN = {R.id.tv_pin_code_1, R.id.tv_pin_code_2, R.id.tv_pin_code_3,
            R.id.tv_pin_code_4, R.id.tv_pin_code_5, R.id.tv_pin_code_6};

    private VendorServer mServer;

    private DmsdpDeviceService mDevice;

    private HiCarService mService;

    private HiCarActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // HiCarActivity's upgrade check goes to the vendor server stand-in
        mServer = VendorServer.start();
        mDevice = Hosts.installAll();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.await(() -> !mServer.checks().isEmpty());
        TestHosts.stopHiCarService(mService);
        mServer.stop();
    }

    /**
     * Runs the main looper with the clock going on (the screen polls with delayed messages) until
     * the condition holds.
     */
    static void settle(BooleanSupplier condition) {
        TestHosts.await(() -> {
            // Each poll moves the clock 100 ms and runs the messages that fall due, so polling
            // delayed by the screen keeps going while TestHosts.await retries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * The names of the visible hint layouts.
     */
    static String hint(HiCarActivity activity) {
        // Returns "" when no hint is visible, and the joined names when several are; an equals
        // check on one name therefore also proves that only that layout is visible.
        StringBuilder shown = new StringBuilder();
        for (int id : HINTS) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(activity.getResources().getResourceEntryName(id));
            }
        }
        return shown.toString();
    }

    static String text(HiCarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the six digit views; while they are empty the result is shorter than 6, which is why
     * tests wait on length() == 6.
     */
    static String pin(HiCarActivity activity) {
        StringBuilder pin = new StringBuilder();
        for (int id : PIN) {
            pin.append(text(activity, id));
        }
        return pin.toString();
    }

    /**
     * The model is set before the service starts, because the service is created under the model
     * that is set at that moment.
     */
    private void start(String model) {
        ShadowBuild.setModel(model);
        mService = TestHosts.startHiCarService();
    }

    /**
     * Opens the screen; the window then hands its surface to the surface view.
     */
    private HiCarActivity open() {
        mActivity = Robolectric.buildActivity(HiCarActivity.class).setup().get();
        // Runs the work posted during setup before the surface callbacks fire.
        shadowOf(Looper.getMainLooper()).idle();
        Surface surface = new Surface(new SurfaceTexture(0));
        // The holder returns a real Surface backed by a SurfaceTexture, so code that reads
        // getSurface() gets a non-null object.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView view = mActivity.findViewById(R.id.surface);
        // Every callback the activity registered on the view gets surfaceCreated and then
        // surfaceChanged with RGBA_8888 at 1280x720.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        return mActivity;
    }

    /**
     * Reads the app's queue of started activities until a HOME intent turns up; each intent it
     * reads is used up, so a later call sees only newer ones.
     */
    private boolean wentHome() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first value of the newest key event; it fails if no key event has been sent yet.
     */
    private int lastKey() {
        List<int[]> keys = mDevice.keyEvents();
        return keys.get(keys.size() - 1)[0];
    }

    @Test
    public void wiredModelShowsUsbHintWhoseCancelCloses() {
        start("");
        // With Bluetooth closed on this model the screen goes to the USB hint, and its cancel
        // button finishes the activity.
        mService.closeBluetooth();
        HiCarActivity activity = open();
        settle(() -> !hint(activity).isEmpty());
        assertEquals("rl_usb_connect", hint(activity));
        activity.findViewById(R.id.btn_usb_connect_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newUserTurnsBluetoothOnPairsWithShownPinAndProjectsUntilPhoneDisconnects() throws Exception {
        start(TS10);
        // Bluetooth starts closed, so the Bluetooth tip comes first; the wait then lasts until the
        // screen has moved on to the PIN layout with all six digits filled in.
        mService.closeBluetooth();
        HiCarActivity activity = open();
        settle(() -> !hint(activity).isEmpty());
        assertEquals("ll_open_bt_tip", hint(activity));
        settle(() -> hint(activity).equals("ll_link_pin_code") && pin(activity).length() == 6);

        // The phone pairs only with the PIN read off the screen; the phone id, name and MAC come
        // from the constants above.
        assertTrue(new Phone("3f1c9a7e-phone", NAME, MAC).enterPin(pin(activity)));
        // Projection is reached when the service state is 207 and no hint is visible; the device
        // has then had exactly one service request, 204.
        settle(() -> mService.deviceServiceState == 207 && hint(activity).isEmpty());
        assertEquals("正在连接" + NAME + "...", text(activity, R.id.tv_phone_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface).getVisibility());
        assertEquals(Arrays.asList(204), mDevice.serviceRequests());

        // Dropping the phone from the device side is enough to finish the activity.
        mDevice.disconnectPhone();
        settle(activity::isFinishing);
    }

    @Test
    public void phonePauseGoesHomeResumeProjectsAgainStopCloses() {
        start("");
        HiCarActivity activity = open();
        mDevice.connectPhone("phone-1", NAME, MAC);
        settle(() -> mService.deviceServiceState == 207);
        // Phone event 202 sends the car to the home screen and adds request 202; 203 brings back
        // state 207 with a new 204 request while the activity stays open; 205 finishes it and ends
        // the connection.
        mDevice.phoneServiceEvent(202);
        settle(this::wentHome);
        assertEquals(Arrays.asList(204, 202), mDevice.serviceRequests());
        mDevice.phoneServiceEvent(203);
        settle(() -> mService.deviceServiceState == 207);
        assertEquals(Arrays.asList(204, 202, 204), mDevice.serviceRequests());
        assertFalse(activity.isFinishing());
        mDevice.phoneServiceEvent(205);
        settle(() -> activity.isFinishing() && !mService.isConnectedDevice());
    }

    @Test
    public void failedConnectionShowsErrorNamingPhoneWhoseButtonsAdvertiseOrClose() throws Exception {
        start(TS10);
        // The phone is paired and disconnected, and its id is stored as the last connected phone,
        // so on opening the screen tries to reconnect it and shows loading with its name.
        TestHosts.pair(mService, new Phone("3f1c9a7e-phone", NAME, MAC));
        String id = HiCarService.getConnectedPhoneId();
        mDevice.disconnectPhone();
        settle(() -> !mService.isConnectedDevice());
        // the car was last connected to this phone, which is now out of reach
        PreferencesUtils.putString(mService, "LastConnectPhoneId", id);
        // A null peer for the phone's MAC leaves the reconnect with no one to answer.
        NearbyAdapter.setPeer(MAC, null);
        HiCarActivity activity = open();
        settle(() -> hint(activity).equals("rl_loading"));
        assertEquals("正在连接" + NAME + "...", text(activity, R.id.tv_phone_name));

        // the phone never answers: the SDK's reconnect times out (103)
        settle(() -> hint(activity).equals("rl_link_fail"));
        assertTrue(text(activity, R.id.tv_link_fail_tip1).contains(NAME));
        // Reconnect switches to the PIN layout at once and sends key 2000; the PIN digits fill in
        // later, which is why there is a wait on them.
        activity.findViewById(R.id.btn_connect_fail_reconnect).performClick();
        assertEquals("ll_link_pin_code", hint(activity));
        assertEquals(2000, lastKey());
        settle(() -> pin(activity).length() == 6);

        // A failed connect during PIN pairing brings back the error screen, whose cancel button
        // sends key 2001 and closes the screen.
        mDevice.failConnect();
        settle(() -> hint(activity).equals("rl_link_fail"));
        activity.findViewById(R.id.btn_connect_fail_cancel).performClick();
        assertEquals(2001, lastKey());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wirelessModelWithBluetoothOnShowsPinAtOnce() {
        // On this wireless model, with Bluetooth left on, the first hint shown is the PIN.
        start("x_uis8581a2h10");
        HiCarActivity activity = open();
        settle(() -> !hint(activity).isEmpty());
        assertEquals("ll_link_pin_code", hint(activity));
    }

    @Test
    public void onlyAPinOfSixOrMoreCharactersIsShown() {
        start(TS10);
        HiCarActivity activity = open();
        settle(() -> pin(activity).length() == 6);
        String shown = pin(activity);
        // An inner HiCarListener of the running service is called directly, bypassing the pairing
        // stack, to feed it PINs of chosen lengths.
        HiCarService.HiCarListener sdk = mService.new HiCarListener();
        // A 5-character PIN, an empty one and null all leave the PIN already on screen unchanged.
        sdk.onPinCode("12345");
        sdk.onPinCode("");
        sdk.onPinCode(null);
        assertEquals(shown, pin(activity));
        // A 7-character PIN is shown as its first six characters, so the digit views read
        // "123456".
        sdk.onPinCode("1234567");
        assertEquals("123456", pin(activity));
    }
}
