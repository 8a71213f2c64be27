package com.huawei.hicarsdk;

/**
 * 信任手机信息
 *
 */
public class TrustPhoneInfo {
    private final String mPhoneName;

    /**
     * The key DeviceIdManager gives for the phone's device id, the same id CarListener events
     * carry.
     */
    private final String mPhoneId;

    private final String mPhoneBrMac;

    public TrustPhoneInfo(String phoneName, String phoneId, String phoneBrMac) {
        mPhoneName = phoneName;
        mPhoneId = phoneId;
        mPhoneBrMac = phoneBrMac;
    }

    public String getPhoneName() {
        return mPhoneName;
    }

    public String getPhoneId() {
        return mPhoneId;
    }

    public String getPhoneBrMac() {
        return mPhoneBrMac;
    }
}
