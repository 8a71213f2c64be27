package com.huawei.managementsdk.hardware;

import android.content.Context;

import com.huawei.managementsdk.hardware.data.HardwareInfo;

/**
 * Hardware manager: keeps the car's hardware info for the phone's requests
 *
 */
public interface IHardwareManager {
    /**
     * Hands over the car's hardware info
     *
     * @param context context
     * @param hardwareInfo hardware info
     */
    void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo);
}
