/*
 * Immutable name and value of one response header. NetworkResponse keeps a list of them.
 */
package com.quamedex.bases.net.impl;

/**
 * 一个 HTTP 响应头
 */
public class Header {
    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
