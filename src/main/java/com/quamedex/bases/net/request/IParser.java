/*
 * Turns a response's raw bytes and headers into the object a request's callback receives, given
 * the request's target class.
 */
package com.quamedex.bases.net.request;

import com.quamedex.bases.net.impl.Header;

import java.util.List;

/**
 * 把响应数据解析成回调需要的对象
 */
public interface IParser {
    Object parse(Request request, byte[] data, List<Header> headers, Class<?> clazz);
}
