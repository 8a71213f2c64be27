/*
 * Immutable car model, Bluetooth chip and WiFi chip names. initCarAuth uses the model as the car
 * name and copies all three into the management SDK's hardware details.
 */
package com.huawei.hicarsdk;

/**
 * 车机硬件信息
 *
 */
public class HardwareInfo {
    private final String mCarModel;

    private final String mBtChip;

    private final String mWifiChip;

    /**
     * @param carModel 车型
     * @param btChip   蓝牙芯片
     * @param wifiChip WiFi芯片
     */
    public HardwareInfo(String carModel, String btChip, String wifiChip) {
        mCarModel = carModel;
        mBtChip = btChip;
        mWifiChip = wifiChip;
    }

    public String getCarModel() {
        return mCarModel;
    }

    public String getBtChip() {
        return mBtChip;
    }

    public String getWifiChip() {
        return mWifiChip;
    }
}
