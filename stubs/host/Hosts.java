/*
 * Installs the host stand-ins of stubs/ into Robolectric, as the head unit's system would have
 * them: the DMSDP device service, the HiView upload files, the Android keystore and the running
 * task that ActivityManager reports (the app's screen on top while it shows, else the home
 * screen). The launcher and the tests use it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hiview.HiView;
import com.huawei.hiview.HiViewProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public final class Hosts {
    /**
     * The head unit's home screen, on top while none of the app's screens shows.
     */
    private static final ComponentName HOME = new ComponentName("com.android.launcher3",
            "com.android.launcher3.Launcher");

    private Hosts() {
    }

    /**
     * All the stand-ins the app finds on a head unit.
     */
    public static DmsdpDeviceService installAll() {
        AndroidKeyStore.install();
        installHiView();
        installRunningTask();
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

    /**
     * The system always answers getRunningTasks (the app declares GET_TASKS) with the task on
     * top: the app's screen while one is resumed, the home screen otherwise.
     */
    public static void installRunningTask() {
        Application app = RuntimeEnvironment.getApplication();
        setTopActivity(HOME);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                setTopActivity(activity.getComponentName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                setTopActivity(HOME);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }
}
