/*
 * Fluent builder that fills one Request, created by the subclass's makeRequest when the builder is
 * constructed. Each setter writes straight into that request and returns the builder for chaining.
 * build checks only that a URL is set, and it returns the same instance on every call, so setters
 * called afterwards still change a request that has already been built.
 */
package com.quamedex.bases.net.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用于兼容 不同请求方式的基类
 */
public abstract class BaseBuilder {
   /**
    * This runs during field initialization, before any subclass constructor body, so makeRequest
    * cannot rely on subclass fields having been set.
    */
   protected Request mRequest = makeRequest();

    public BaseBuilder addParam(String key, @NonNull Object value) {
        Map<String, Object> param = mRequest.mParam;
        (param == null ? (mRequest.mParam = new LinkedHashMap<>()) : param).put(key, value);
        return this;
    }

   /**
    * 指定需要忽略参与 cache key 拼接的参数
    */
	public BaseBuilder excludeCacheKeys(String... key) {
		// Stores the array as given, so a second call replaces the earlier keys rather than adding
		// to them.
		mRequest.mExcludeCacheKeys = key;
		return this;
	}

	public BaseBuilder setCacheMode(CacheMode cacheMode) {
		mRequest.mCacheMode = cacheMode;
		return this;
	}

    public BaseBuilder url(String url) {
        mRequest.mUrl = url;
        return this;
    }

    public BaseBuilder method(String method) {
        mRequest.mRequestMethod = method;
        return this;
    }

    public BaseBuilder tag(Object tag) {
        mRequest.mTag = tag;
        return this;
    }

    public BaseBuilder body(IRequestBodyProvider bodyProvider) {
    	mRequest.mBodyProvider = bodyProvider;
    	return this;
    }

    public BaseBuilder beanClass(Class<?> clazz) {
        mRequest.mClazz = clazz;
        return this;
    }

    public BaseBuilder requestConfig(RequestOption requestOption) {
    	mRequest.mRequestOption = requestOption;
        return this;
    }

    public BaseBuilder callback(RequestCallback callback) {
        mRequest.mRequestCallback = callback;
        return this;
    }

    public BaseBuilder callbackOnMainThread(boolean onMainThread) {
        mRequest.mCallbackOnMainThread = onMainThread;
        return this;
    }

    public BaseBuilder parser(IParser parser) {
        mRequest.mParser = parser;
        return this;
    }

    public final Request build() {
        if (TextUtils.isEmpty(mRequest.mUrl)) {
            throw new IllegalArgumentException("url must be not empty.");
        }
        return this.mRequest;
    }

    protected abstract Request makeRequest();
}
