/*
 * Installs the host stand-ins of stubs/ into Robolectric, as the head unit's system would have
 * them: the DMSDP device service, the HiView upload files and the Android keystore. The launcher
 * and the tests use it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.hiview.HiView;
import com.huawei.hiview.HiViewProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Hosts {

    private Hosts() {
    }

    /**
     * All the stand-ins the app finds on a head unit.
     */
    public static DmsdpDeviceService installAll() {
        AndroidKeyStore.install();
        installHiView();
        return installDmsdpDeviceService();
    }

    /**
     * Starts the DMSDP device-service stand-in and lets DMSDPAdapter's bind reach its binder.
     */
    public static DmsdpDeviceService installDmsdpDeviceService() {
        DmsdpDeviceService service = Robolectric.buildService(DmsdpDeviceService.class).create().get();
        // the intent DMSDPAdapter binds with
        Intent intent = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE")
                .setPackage(DmsdpDeviceService.COMPONENT.getPackageName()).setComponent(DmsdpDeviceService.COMPONENT);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                DmsdpDeviceService.COMPONENT, service.onBind(intent));
        return service;
    }

    /**
     * Serves the upload files of the HiView stand-in.
     */
    public static void installHiView() {
        Robolectric.setupContentProvider(HiViewProvider.class, HiView.AUTHORITY);
    }
}
