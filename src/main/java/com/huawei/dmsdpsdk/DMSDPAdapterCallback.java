package com.huawei.dmsdpsdk;

/**
 * Receives the adapter once the DMSDP service is bound, or null when the service is not usable.
 *
 */
public interface DMSDPAdapterCallback {
    void onAdapterGet(DMSDPAdapter adapter);
}
