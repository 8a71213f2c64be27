/*
 * Immutable result of one request. The public final fields are set once by the constructor.
 */
package com.quamedex.bases.net.impl;

import java.util.List;

/**
 * 一次请求的响应数据
 */
public class NetworkResponse {
    public final int statusCode;
    /**
     * The array and the headers list are stored as given, so final fixes only the references and
     * their contents can still change.
     */
    public final byte[] data;
    public final boolean notModified;
    public final long networkTimeMs;
    public final List<Header> headers;

    public NetworkResponse(int statusCode, byte[] data, boolean notModified, long networkTimeMs, List<Header> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
        this.headers = headers;
    }
}
