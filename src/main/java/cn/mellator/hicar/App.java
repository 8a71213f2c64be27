/*
 * Application entry point that keeps a static handle to itself, then starts the background service
 * and sets up leak detection, the shared HTTP layer and the upgrade manager once per process; it
 * also listens for network changes and reports app activity each time connectivity returns.
 */
package cn.mellator.hicar;

import android.app.Application;
import android.content.Intent;

import cn.mellator.hicar.net.NetworkChangeManager;
import cn.mellator.hicar.service.HiCarService;
import cn.mellator.hicar.utils.StatisticsUtil;

import com.quamedex.bases.net.request.CommonRequestManager;
import com.quamedex.bases.net.request.HttpUtils;
import com.quamedex.bases.upgrade.UpgradeManager;
import com.squareup.leakcanary.LeakCanary;

public class App extends Application implements NetworkChangeManager.OnNetworkChangeListener {

    private static App app;
    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the setup calls, so getApp() is non-null from here on; before onCreate
        // it returns null.
        app = this;
        startService(new Intent(this, HiCarService.class));
        LeakCanary.install(this);
        HttpUtils.get().init(new CommonRequestManager());
        UpgradeManager.get().init(app);
        NetworkChangeManager.getInstance().addOnNetworkChangeListener(this);
    }

    @Override
    public void onNetworkChange(boolean isConnected) {
        if (isConnected) {
            StatisticsUtil.reportLocalAppActive();
        }
    }
}
