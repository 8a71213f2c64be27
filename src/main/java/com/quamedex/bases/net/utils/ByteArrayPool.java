/*
 * Recycles byte arrays up to sizeLimit bytes in total, using Volley's pool.
 */
package com.quamedex.bases.net.utils;

/**
 * byte[] 缓存池，由 Volley 的实现完成
 */
public class ByteArrayPool extends com.android.volley.toolbox.ByteArrayPool {
    public ByteArrayPool(int sizeLimit) {
        super(sizeLimit);
    }
}
