package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Binder side of a DMSDPListener: each event from the service is handed to the listener on the
 * adapter's looper, in the order the service sent them.
 *
 */
class DMSDPListenerTransport extends IDMSDPListener.Stub {
    private static final String TAG = "DMSDPListenerTransport";

    private final DMSDPListener mListener;

    private final Handler mHandler;

    DMSDPListenerTransport(DMSDPListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDeviceChange(final DMSDPDevice device, final int state, final Map info) {
        HwLog.d(TAG, "onDeviceChange " + state);
        mHandler.post(() -> mListener.onDeviceChange(device, state, info));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDeviceServiceChange(final DMSDPDeviceService service, final int state, final Map info) {
        HwLog.d(TAG, "onDeviceServiceChange " + state);
        mHandler.post(() -> mListener.onDeviceServiceChange(service, state, info));
    }
}
