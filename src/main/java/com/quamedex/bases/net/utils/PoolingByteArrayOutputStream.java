/*
 * Output stream whose buffers come from the given ByteArrayPool and go back to it, first sized to
 * expectedSize; Volley supplies the logic.
 */
package com.quamedex.bases.net.utils;

/**
 * 从 ByteArrayPool 取缓冲区的输出流，由 Volley 的实现完成
 */
public class PoolingByteArrayOutputStream extends com.android.volley.toolbox.PoolingByteArrayOutputStream {
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int expectedSize) {
        super(pool, expectedSize);
    }
}
