package com.huawei.hicarsdk;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 车机设备型号与设备指纹
 *
 */
final class DeviceId {
    /**
     * A model id is 8 hex digits: module id followed by a 2-digit submodule id.
     */
    private static final Pattern MODEL_ID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}");

    private static final Pattern BR_MAC_PATTERN = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    private static String mModelId;

    private static String mDeviceId;

    private DeviceId() {
    }

    /**
     * The model id is kept as given; the device id is the fingerprint of the BR mac, so the car
     * keeps the same id across restarts.
     */
    static void setDeviceId(String modelId, String brMac) {
        mModelId = modelId;
        mDeviceId = Util.sha256(brMac == null ? null : brMac.toUpperCase(Locale.ENGLISH));
    }

    static String getDeviceId() {
        return mDeviceId;
    }

    static String getModeId() {
        return mModelId;
    }

    static boolean isModeIdValid(String modelId) {
        return modelId != null && MODEL_ID_PATTERN.matcher(modelId).matches();
    }

    static boolean isBrMacValid(String brMac) {
        return brMac != null && BR_MAC_PATTERN.matcher(brMac).matches();
    }
}
