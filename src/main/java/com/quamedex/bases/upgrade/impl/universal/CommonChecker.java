/*
 * Builds the update check request from settings gathered by Builder. build() requires a strategy
 * id and locks the url, strategyId, cid and originFlag setters. InternalRequestConfig keeps a
 * reference to the builder and substitutes defaults for empty values: the built-in endpoints, the
 * device id as cid, and "car" as origin flag. getRequest joins device, app and caller parameters
 * into a sorted query string, adds the Origin-Flag header plus caller headers, and BaseChecker
 * sends the result.
 */
package com.quamedex.bases.upgrade.impl.universal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.quamedex.bases.net.request.Request;
import com.quamedex.bases.net.request.RequestOption;
import com.quamedex.bases.upgrade.RequestConfig;
import com.quamedex.bases.upgrade.UpgradeManager;
import com.quamedex.bases.utils.AppUtils;
import com.quamedex.bases.utils.DeviceUtils;
import com.quamedex.bases.utils.Objects;
import com.quamedex.bases.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CommonChecker extends BaseChecker {
    /**
     * Default endpoints, used when the builder leaves url or reportUrl empty.
     */
    public static final String RELEASE_URL = "http://gateway.upgrade-service.example/dsps/upgradeauto/upinfo";
    public static final String RELEASE_REPORT_URL = "http://gateway.upgrade-service.example/dsps/upgradeauto/upresult";

    private Builder mBuilder;
    private RequestConfig mRequestConfig;

    public CommonChecker(Builder builder) {
        this.mBuilder = builder;
        this.mRequestConfig = new InternalRequestConfig(builder);
    }

    @Override
    public String getStrategyId() {
        return mRequestConfig.strategyId();
    }

    @Override
    public String cid() {
        return mRequestConfig.cid();
    }

    @Override
    public RequestConfig getRequestConfig() {
        return mRequestConfig;
    }

    @Override
    public Request.Builder getRequest() {
        Objects.requireNonNull(mBuilder, "builder == null.");
        // Keys and values are URL-encoded. size counts down so "&" goes between entries but not
        // after the last; for example, three entries give a=1&b=2&c=3.
        StringBuilder urlBuilder = new StringBuilder(mRequestConfig.requestUrl());
        urlBuilder.append("?");

        // The params come from a TreeMap, so the query order is alphabetical by key and stable
        // between calls.
        Map<String, String> paramsMap = getParamsMap(UpgradeManager.get().getHostContext(), mBuilder);
        int size = paramsMap.size();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            urlBuilder.append(Uri.encode(entry.getKey()))
                    .append("=")
                    .append(Uri.encode(entry.getValue()));
            if (size != 1) {
                urlBuilder.append("&");
            }
            size--;
        }
        RequestOption requestOption = new RequestOption();
        // Origin-Flag is added before any caller headers.
        requestOption.addRequestHeader("Origin-Flag", mRequestConfig.originFlagForRequestHeader());
        if (mBuilder.mRequestHeader != null) {
            requestOption.addRequestHeaders(mBuilder.mRequestHeader);
        }
        return (Request.Builder) new Request.Builder()
                .requestConfig(requestOption)
                .url(urlBuilder.toString());
    }

    private Map<String, String> getParamsMap(Context context, Builder builder) {
        // Built-in entries are put first and caller params afterwards, so a caller key such as
        // "cid" replaces the computed value. TreeMap rejects a null key, so a param added with a
        // null key makes putAll throw.
        Map<String, String> params = new TreeMap<>();
        params.put("androidVersion", Build.VERSION.RELEASE);
        params.put("cid", cid());
        // flag is the installed version code, the same value BaseChecker compares the reply's flag
        // against.
        params.put("flag", String.valueOf(AppUtils.getVerCode(context)));
        params.put("language", AppUtils.getLanguage());
        params.put("plat", Build.MODEL);
        params.put("strategyId", builder.mStrategyId);
        String twVersion = SystemUtils.getString(context, "ro.tw.version");
        // An empty or missing system property is replaced by a fixed placeholder string.
        params.put("systemVersion", TextUtils.isEmpty(twVersion) ? "未知" : twVersion);

        if (mBuilder.mParams != null) {
            params.putAll(mBuilder.mParams);
        }
        return params;
    }


    /**
     * Reads the builder's fields on every call instead of copying them. reportUrl, addParam and
     * addRequestHeader do not check the built flag, so changes made through them after build still
     * reach later requests.
     */
    private static class InternalRequestConfig implements RequestConfig {
        private Builder mRequestBuilder;

        public InternalRequestConfig(Builder requestBuilder) {
            this.mRequestBuilder = requestBuilder;
        }

        @Override
        public String requestUrl() {
            return TextUtils.isEmpty(mRequestBuilder.mUrl) ? RELEASE_URL : mRequestBuilder.mUrl;
        }

        @Override
        public String reportUrl() {
            return TextUtils.isEmpty(mRequestBuilder.mReportUrl) ? RELEASE_REPORT_URL : mRequestBuilder.mReportUrl;
        }

        @Override
        public String strategyId() {
            return mRequestBuilder.mStrategyId;
        }

        @Override
        public String cid() {
            // Falls back to DeviceUtils.getDeviceId() each time cid is read.
            return TextUtils.isEmpty(mRequestBuilder.mCid) ? DeviceUtils.getDeviceId() : mRequestBuilder.mCid;
        }

        @Override
        public String originFlagForRequestHeader() {
            return TextUtils.isEmpty(mRequestBuilder.mOriginFlag) ? "car" : mRequestBuilder.mOriginFlag;
        }
    }


    public static class Builder {
        /**
         * All fields start null, so every default in InternalRequestConfig applies until a setter
         * supplies a value.
         */
        public Builder() {
            mCid = null;
            mStrategyId = null;
            mOriginFlag = null;
        }

        private String mUrl; //请求地址
        private String mReportUrl; //上传更新结果地址
        private String mCid;
        private String mOriginFlag;
        private String mStrategyId;
        private Map<String, String> mParams;
        private Map<String, String> mRequestHeader;
        /**
         * Set by build(). Once it is true, url, strategyId, cid and originFlag throw
         * IllegalStateException.
         */
        private boolean mBuild;

        public Builder url(String url) {
            checkBuilded();
            mUrl = url;
            return this;
        }

        public Builder reportUrl(String reportUrl) {
            mReportUrl = reportUrl;
            return this;
        }

        public Builder strategyId(String strategyId) {
            checkBuilded();
            mStrategyId = strategyId;
            return this;
        }

        public Builder cid(String cid) {
            checkBuilded();
            mCid = cid;
            return this;
        }

        public Builder originFlag(String originFlag) {
            checkBuilded();
            mOriginFlag = originFlag;
            return this;
        }

        /**
         * A later call with the same key overwrites the earlier value.
         */
        public Builder addParam(String key, String value) {
            if (mParams == null) {
                mParams = new HashMap<>();
            }
            mParams.put(key, value);
            return this;
        }

        public Builder addRequestHeader(String key, String value) {
            if (mRequestHeader == null) {
                mRequestHeader = new HashMap<>();
            }
            mRequestHeader.put(key, value);
            return this;
        }

        /**
         * Only strategyId is required; an empty or null one throws IllegalArgumentException.
         */
        public CommonChecker build() {
            mBuild = true;
            checkNotEmpty(mStrategyId, "strategyId");
            return new CommonChecker(this);
        }

        private void checkNotEmpty(String value, String name) {
            if (TextUtils.isEmpty(value)) {
                throw new IllegalArgumentException(name + " must not be null.");
            }
        }

        private void checkBuilded() {
            if (mBuild) {
                throw new IllegalStateException("already build.");
            }
        }
    }
}
