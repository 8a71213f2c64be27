package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Binder side of a DiscoverListener: each found device is handed to the listener on the
 * adapter's looper.
 *
 */
class DiscoverListenerTransport extends IDiscoverListener.Stub {
    private final DiscoverListener mListener;

    private final Handler mHandler;

    DiscoverListenerTransport(DiscoverListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDeviceFound(final DMSDPDevice device) {
        mHandler.post(() -> mListener.onDeviceFound(device));
    }
}
