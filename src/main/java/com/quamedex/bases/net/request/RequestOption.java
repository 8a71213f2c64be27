/*
 * Holds per-request headers and the connect and read timeouts an executor reads. The header adders
 * chain and create the map on first use.
 */
package com.quamedex.bases.net.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求的配置：请求头与超时
 */
public class RequestOption {
    /**
     * Both timeouts start at 10 000; nothing in this class changes them.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * Null until the first header is added; package-private, so same-package code may read it
     * directly.
     */
    Map<String, String> mRequestHeaders;
    private int mConnectTimeOut = DEFAULT_TIMEOUT;
    private int mReadTimeout = DEFAULT_TIMEOUT;

    public static RequestOption getDefault() {
        return new RequestOption();
    }

    public RequestOption addRequestHeader(String key, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        mRequestHeaders.put(key, value);
        return this;
    }

    public RequestOption addRequestHeaders(Map<String, String> headers) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        // headers must not be null; its entries overwrite equal keys already present.
        mRequestHeaders.putAll(headers);
        return this;
    }

    public Map<String, String> requestHeaders() {
        // Returns the live map once headers exist, so later adds show through; otherwise an
        // immutable empty map.
        return mRequestHeaders == null ? Collections.<String, String>emptyMap() : mRequestHeaders;
    }

    public int connectTimeOut() {
        return mConnectTimeOut;
    }

    public int readTimeout() {
        return mReadTimeout;
    }
}
