/*
 * Lazily created singleton that turns connectivity broadcasts into up or down callbacks. Each
 * addOnNetworkChangeListener call registers a separate receiver on the application for the
 * connectivity action. That receiver rereads the state through Util.isNetworkConnected and calls
 * its one listener only when the state differs from the last one it saw.
 */
package cn.mellator.hicar.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.mellator.hicar.App;
import cn.mellator.hicar.utils.DFLog;
import cn.mellator.hicar.utils.Util;

/**
 * Watches connectivity on the application context and tells each listener when the network
 * comes up or goes down.
 */
public class NetworkChangeManager {
    private static NetworkChangeManager sInstance;

    public static synchronized NetworkChangeManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkChangeManager();
        }
        return sInstance;
    }

    /**
     * 为监听注册网络变化广播，只在状态变化时通知
     */
    public void addOnNetworkChangeListener(final OnNetworkChangeListener listener) {
        App.getApp().registerReceiver(new BroadcastReceiver() {
            // Null until the first broadcast, so the first broadcast always reaches the listener.
            // A Boolean, rather than a boolean, is what allows this not-yet-known state.
            private Boolean mConnected;

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = Util.isNetworkConnected(context);
                // Example: broadcasts that read true, true, false call the listener with true,
                // then false. The second true is dropped.
                if (mConnected != null && mConnected == connected) {
                    return;
                }
                mConnected = connected;
                DFLog.d("网络状态 %s", connected);
                listener.onNetworkChange(connected);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public interface OnNetworkChangeListener {
        void onNetworkChange(boolean isConnected);
    }
}
