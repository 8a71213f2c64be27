package com.quamedex.bases.net.request;

/**
 * POST 请求的 body
 */
public interface IRequestBodyProvider {
    byte[] body();

    String contentType();
}
