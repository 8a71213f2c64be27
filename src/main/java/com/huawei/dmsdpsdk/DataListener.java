package com.huawei.dmsdpsdk;

/**
 * Data sent by a remote device.
 *
 */
public interface DataListener {
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data);
}
