package com.huawei.hicarsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Map;

/**
 * 车机音频流监听器
 *
 */
public abstract class CarAudioListener {
    /**
     * 为手机的音频流定制音频属性
     *
     * @param streamTypes       流类型
     * @param activeStreamTypes 正在播放的流类型
     * @param audioFocusGain    焦点类型
     * @param extraInfo         附加信息
     * @return 定制的音频属性，null表示不定制
     */
    public abstract CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamTypes, int[] activeStreamTypes,
                                                                           int audioFocusGain, Map<String, String> extraInfo);

    /**
     * 车机录音状态，0表示未录音
     *
     * @return 录音状态
     */
    public int getCarAudioRecordingStatus() {
        return 0;
    }
}
