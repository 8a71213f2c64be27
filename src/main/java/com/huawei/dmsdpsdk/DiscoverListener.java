package com.huawei.dmsdpsdk;

/**
 * Devices found by startDiscover.
 *
 */
public interface DiscoverListener {
    void onDeviceFound(DMSDPDevice device);
}
