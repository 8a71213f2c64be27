/*
 * Holds extra audio capability entries as string pairs; the getter returns the live map, so
 * callers fill it in place.
 */
package com.huawei.dmsdpsdk.devicevirtualization;

import java.util.HashMap;
import java.util.Map;

/**
 * 车机音频能力，以JSON发送给设备服务（属性2023）
 *
 */
public class AudioCapabilities {
    private final Map<String, String> mExtendInfo = new HashMap<>();

    public Map<String, String> getExtendInfo() {
        return mExtendInfo;
    }
}
