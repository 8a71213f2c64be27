package com.huawei.managementsdk.hardware.data;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * hardware information
 */
public class HardwareInfo {
    private static final String TAG = "HardwareInfo ";

    /**
     * A repeated key keeps only its last value.
     */
    private Map<String, String> mHardwareMap = new HashMap<>(5);

    /**
     * Add a piece of information to hardware map.
     *
     * @param key of the map
     * @param value  of the map
     */
    public void addValue(String key, String value) {
        // Null or empty keys and values are dropped, so the map never holds an empty value.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            LogUtils.w(TAG, "key or value is empty.");
            return;
        }

        mHardwareMap.put(key, value);
    }

    /**
     * get a detail hardware information of the map.
     *
     * @param key of the map
     * @return value the map.
     */
    public String getValue(String key) {
        // A null or missing key yields an empty string, never null, so callers can append the
        // result directly.
        if ((key == null) || (!mHardwareMap.containsKey(key))) {
            return "";
        }

        return mHardwareMap.get(key);
    }

    /**
     * print details of hardware.
     */
    public void printDetails() {
        if (mHardwareMap.isEmpty()) {
            LogUtils.w(TAG, "no details.");
            return;
        }

        // HashMap iteration order is unspecified, so the log order can vary.
        for (String key : mHardwareMap.keySet()) {
            LogUtils.i(TAG, key + " is: " + mHardwareMap.get(key));
        }
    }
}
