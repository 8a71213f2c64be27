package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Binder side of a DataListener: each data message is handed to the listener on the adapter's
 * looper.
 *
 */
class DataListenerTransport extends IDataListener.Stub {
    private final DataListener mListener;

    private final Handler mHandler;

    DataListenerTransport(DataListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDataReceive(final DMSDPDevice device, final int dataType, final byte[] data) {
        mHandler.post(() -> mListener.onDataReceive(device, dataType, data));
    }
}
