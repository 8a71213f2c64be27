// Stand-in for the Nearby SDK (com.huawei.nearbysdk): listener for channels a peer asks for.
package com.huawei.nearbysdk;

public interface SocketListener {
    void onStatusChange(int status);

    void onConnectRequest(ChannelCreateRequest request);
}
