package com.huawei.hiview;

import java.nio.ByteBuffer;

/**
 * Stand-in for HiView's trace id (outside code). The chain id is the first 8 bytes, most
 * significant first; a shorter id has chain id 0 (invalid).
 */
public class HiTraceId {
    private final long mChainId;

    public HiTraceId(byte[] idArray) {
        mChainId = idArray != null && idArray.length >= Long.BYTES ? ByteBuffer.wrap(idArray).getLong() : 0L;
    }

    public long getChainId() {
        return mChainId;
    }
}
