package com.huawei.authagent.data;

import static com.huawei.authagent.constant.HiCarAuthenticationConstant.CAR_DETAIL_SIIZE;
import static com.huawei.authagent.constant.HiCarAuthenticationConstant.CONNECT_ABILITY_KEY;
import static com.huawei.authagent.constant.HiCarAuthenticationConstant.SUPPORT_USB_AND_WLAN;

import android.text.TextUtils;

import com.huawei.authagent.service.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 车机信息类
 *
 */
public class CarInfo {

    private static final String TAG = "CarInfo";

    private String mCarName;
    private String mDeviceId;
    /**
     * Starts empty. The default connect ability is filled in lazily by getCarDetail() only while
     * the map is still empty.
     */
    private Map<String, String> mCarDetailMap = new HashMap<>(CAR_DETAIL_SIIZE);

    public CarInfo() {
    }

    /**
     * 获取车机名称
     *
     * @return 车机名称
     */
    public String getCarName() {
        return mCarName;
    }

    /**
     * 设置车机名称
     *
     * @param carName 车机名称
     */
    public void setCarName(String carName) {
        mCarName = carName;
    }

    /**
     * 获取车机id
     *
     * @return 车机id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * 设置车机id
     *
     * @param deviceId 车机id
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * The default is "3", meaning both USB and Wlan. If any detail is set first, this default is
     * never applied.
     */
    private void initCarDetailMap() {
        mCarDetailMap.put(CONNECT_ABILITY_KEY, SUPPORT_USB_AND_WLAN);
    }

    /**
     * set car detail info.
     * @param key detail key
     * @param value detail value
     */
    public void setCarDetail(String key, String value) {
        // A null or empty key or value is ignored, so an entry can never be cleared or blanked
        // through this method.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        // Both branches store the value. Only keys other than the connect ability key are logged.
        switch (key) {
            case CONNECT_ABILITY_KEY:
                mCarDetailMap.put(CONNECT_ABILITY_KEY, value);
                break;
            default:
                mCarDetailMap.put(key, value);
                LogUtils.i(TAG, "Set new detail key: " + key);
                break;
        }
    }

    /**
     * set car detail info.
     * @param key detail key
     * @param value detail value
     */
    public void setCarDetail(String key, int value) {
        // Stored as a decimal string, for example 3 becomes "3", which equals
        // SUPPORT_USB_AND_WLAN.
        setCarDetail(key, String.valueOf(value));
    }

    /**
     * get car detail map.
     * @return car detail map
     */
    public Map<String, String> getCarDetail() {
        // Returns the live map rather than a copy, so changes made by callers change this object.
        if (mCarDetailMap.isEmpty()) {
            initCarDetailMap();
        }
        return mCarDetailMap;
    }

    /**
     * get car detail info.
     * @param key detail key
     * @return car detail info.
     */
    public String getCarDetail(String key) {
        // A null or empty key gives "", while an unknown key gives null. The lazy default is not
        // applied here, so the connect ability can be null until it is set or getCarDetail() is
        // called.
        if (key == null || key.isEmpty()) {
            return "";
        }
        return mCarDetailMap.get(key);
    }
}
