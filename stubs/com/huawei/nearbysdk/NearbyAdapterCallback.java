// Stand-in for the Nearby SDK (com.huawei.nearbysdk): delivers the adapter.
package com.huawei.nearbysdk;

public interface NearbyAdapterCallback {
    void onAdapterGet(NearbyAdapter nearbyAdapter);

    void onBinderDied();
}
