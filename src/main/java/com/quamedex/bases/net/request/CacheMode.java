/*
 * Lists how a request may use a cache; NO_CACHE is the only mode.
 */
package com.quamedex.bases.net.request;

/**
 * 请求的缓存方式
 */
public enum CacheMode {
    NO_CACHE
}
