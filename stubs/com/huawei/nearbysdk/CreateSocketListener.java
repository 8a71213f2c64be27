// Stand-in for the Nearby SDK (com.huawei.nearbysdk): result of NearbyAdapter.openNearbySocket.
package com.huawei.nearbysdk;

public interface CreateSocketListener {
    void onCreateSuccess(NearbySocket nearbySocket);

    void onCreateFail(int errorCode);
}
