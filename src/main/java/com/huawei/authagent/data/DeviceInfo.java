/*
 * Holds the state recorded for one paired phone: name, id, MAC, connection flags, whether a PIN
 * can be shown, the PIN summary and the time it was saved. The string setters turn null into an
 * empty string, so a value set through them is never null. A field that was never set still stays
 * null. deviceClone builds a separate copy by passing every field through those setters, so the
 * copy gets empty strings where the source held null.
 */
package com.huawei.authagent.data;

/**
 * 手机信息类
 *
 */
public class DeviceInfo {

    /**
     * 手机名称
     */
    private String mDeviceName;

    /**
     * 当前手机状态,已连接/未连接
     */
    private boolean mIsConnected = false;

    /**
     * 手机设备id
     */
    private String mDeviceId;

    /**
     * 手机mac
     */
    private String mDeviceMac;

    /**
     * 是否有pin码
     */
    private boolean mIsHasPin = false;

    /**
     * 上次连接方式
     */
    private boolean mIsUsbConnection = false;

    /**
     * 信息概要，手机端为车机的pin码
     */
    private String mSummary;

    /**
     * save time
     */
    private long mSaveTime;

    /**
     * Holds milliseconds since the epoch when HiCarAuthenticationImpl.setIsShowRunning stamps it
     * with System.currentTimeMillis; zero until set.
     */
    public long getSaveTime() {
        return mSaveTime;
    }

    public void setSaveTime(long saveTime) {
        mSaveTime = saveTime;
    }

    /**
     * 获取手机设备id
     *
     * @return 手机id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * 设置手机设备id
     *
     * @param deviceId 手机id
     */
    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            deviceId = "";
        }
        mDeviceId = deviceId;
    }

    /**
     * 获取手机设备名称
     *
     * @return 手机名称
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * 设置手机设备名称
     *
     * @param deviceName 手机名称
     */
    public void setDeviceName(String deviceName) {
        if (deviceName == null) {
            deviceName = "";
        }
        mDeviceName = deviceName;
    }

    /**
     * 获取手机设备mac
     *
     * @return 手机mac
     */
    public String getDeviceMac() {
        return mDeviceMac;
    }

    /**
     * 设置手机设备mac
     *
     * @param deviceMac 手机mac
     */
    public void setDeviceMac(String deviceMac) {
        // An empty string is stored instead of null. The MAC lookups in HiCarAuthenticationImpl
        // only run with a non-empty MAC and compare it with equals, so such an entry never
        // matches.
        if (deviceMac == null) {
            deviceMac = "";
        }
        mDeviceMac = deviceMac;
    }

    /**
     * 设置手机的连接状态
     *
     * @param isConnected 是否已连接
     */
    public void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * 查询手机的连接状态
     *
     * @return 是否已连接
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * 获取手机是否能显示pin码
     *
     * @return true:能显示；false：不能显示
     */
    public boolean hasPin() {
        return mIsHasPin;
    }

    /**
     * 设置手机是否能显示pin码
     *
     * @param hasPin true:能显示；false：不能显示
     */
    public void setHasPin(boolean hasPin) {
        mIsHasPin = hasPin;
    }

    /**
     * 查询是否为Usb连接
     *
     * @return true:usb连接；false:Wlan连接
     */
    public boolean isUsbConnection() {
        return mIsUsbConnection;
    }

    /**
     * 设置Usb或Wlan连接
     *
     * @param usbConnection true:usb连接；false:Wlan连接
     */
    public void setIsUsbConnection(boolean usbConnection) {
        mIsUsbConnection = usbConnection;
    }

    /**
     * 设置手机信息概览信息
     *
     * @param summary 信息概览
     */
    public void setSummary(String summary) {
        if (summary == null) {
            summary = "";
        }
        mSummary = summary;
    }

    /**
     * 获取手机信息概览信息
     *
     * @return 信息概览
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * 生成仅包含手机信息的对象
     *
     * @return Device info
     */
    public DeviceInfo deviceClone() {
        // Returns a new object, so changing the copy's connection state or save time leaves this
        // instance untouched; the strings are shared, which is harmless because they are
        // immutable.
        DeviceInfo copy = new DeviceInfo();
        copy.setConnected(mIsConnected);
        copy.setDeviceId(mDeviceId);
        copy.setDeviceMac(mDeviceMac);
        copy.setDeviceName(mDeviceName);
        copy.setHasPin(mIsHasPin);
        copy.setIsUsbConnection(mIsUsbConnection);
        copy.setSaveTime(mSaveTime);
        // A summary that was never set becomes empty here, so the copy can differ from its source
        // in that field.
        copy.setSummary(mSummary);
        return copy;
    }
}
