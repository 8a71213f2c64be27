/*
 * Unchecked exception. For example, code 404 with message "Not Found" reads "http 404 Not Found".
 */
package com.quamedex.bases.net.download;

/**
 * 服务器返回非 2xx 响应码
 */
public class HttpException extends RuntimeException {
    public HttpException(int code, String message) {
        super("http " + code + " " + message);
    }
}
