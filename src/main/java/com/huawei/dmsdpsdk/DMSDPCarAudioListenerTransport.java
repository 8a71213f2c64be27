package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Binder side of a DMSDPCarAudioListener. The service waits for the answers, so the listener is
 * called on the binder thread and not posted to a looper.
 *
 */
class DMSDPCarAudioListenerTransport extends IDMSDPCarAudioListener.Stub {
    private static final String TAG = "DMSDPCarAudioListenerTransport";

    private final DMSDPCarAudioListener mListener;

    DMSDPCarAudioListenerTransport(DMSDPCarAudioListener listener) {
        mListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType, int[] activeStreamType, int type,
                                                                  Map extra) {
        HwLog.d(TAG, "getCustomizedAudioAttributes");
        return mListener.getCustomizedAudioAttributes(streamType, activeStreamType, type, extra);
    }

    @Override
    public int getCarAudioRecordingStatus() {
        return mListener.getCarAudioRecordingStatus();
    }
}
