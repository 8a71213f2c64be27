package com.huawei.hicarsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the app a key in place of a phone's device id. The key is the id's fingerprint, so a
 * phone keeps its key across restarts; the map turns a key back into the device id.
 *
 */
final class DeviceIdManager {
    private static final Map<String, String> ID_MAP = new HashMap<>();

    private DeviceIdManager() {
    }

    static synchronized String getDeviceIdKey(String deviceId) {
        String key = Util.sha256(deviceId);
        if (key != null) {
            ID_MAP.put(key, deviceId);
        }
        return key;
    }

    /**
     * @return the device id a key was given for, or null for an unknown key
     */
    static synchronized String getDeviceId(String deviceIdKey) {
        return ID_MAP.get(deviceIdKey);
    }

    static synchronized void clearMap() {
        ID_MAP.clear();
    }
}
