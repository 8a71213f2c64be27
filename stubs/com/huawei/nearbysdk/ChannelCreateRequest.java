// Stand-in for the Nearby SDK (com.huawei.nearbysdk): a peer's request for a channel, answered by accept or reject.
package com.huawei.nearbysdk;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChannelCreateRequest {
    private final NearbyConfig.BusinessTypeEnum mBusinessType;
    private final int mBusinessId;
    private final NearbySocket mSocket;
    private final CountDownLatch mAnswer = new CountDownLatch(1);
    private volatile boolean mIsAccepted;

    ChannelCreateRequest(NearbyConfig.BusinessTypeEnum businessType, int businessId, NearbySocket socket) {
        mBusinessType = businessType;
        mBusinessId = businessId;
        mSocket = socket;
    }

    public NearbyConfig.BusinessTypeEnum getBusinessType() {
        return mBusinessType;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return mSocket.getRemoteNearbyDevice();
    }

    public void reject() {
        mSocket.close();
        mAnswer.countDown();
    }

    /**
     * The timeout is not used here: accepting takes effect at once and returns this end, and
     * accepting after an accept or a reject throws IOException.
     */
    public NearbySocket acceptTimer(int timeout) throws IOException {
        if (mAnswer.getCount() == 0) {
            throw new IOException("request already answered");
        }
        mIsAccepted = true;
        mAnswer.countDown();
        return mSocket;
    }

    /**
     * Waits for the answer; a request left unanswered is rejected.
     */
    boolean awaitAccepted(long timeoutMs) throws InterruptedException {
        if (!mAnswer.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            reject();
        }
        return mIsAccepted;
    }
}
