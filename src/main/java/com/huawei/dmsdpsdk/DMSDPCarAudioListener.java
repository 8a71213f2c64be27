package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Asked by the DMSDP service how the car plays the phone's audio streams.
 *
 */
public interface DMSDPCarAudioListener {
    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType, int[] activeStreamType, int type,
                                                           Map<String, String> extra);

    int getCarAudioRecordingStatus();
}
