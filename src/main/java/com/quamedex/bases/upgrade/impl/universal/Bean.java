/*
 * Holds the new-version data of an update check response as strings, filled through chainable
 * setters. Getters exist here only for path, version name and code, description, app id and the
 * forced flag, which is read back as a boolean.
 */
package com.quamedex.bases.upgrade.impl.universal;

/**
 * 检查更新接口 data 中的新版本信息
 */
public class Bean {
    private String mPath;
    private String mName;
    private String mPackageName;
    private String mVersionName;
    /**
     * Kept as text as received, so comparing versions needs parsing first.
     */
    private String mVersionCode;
    private String mTitle;
    private String mDescribe;
    private String mKey;
    private String mAppId;
    private String mForcedUpgrade;

    public String getPath() {
        return mPath;
    }

    /**
     * Each setter returns this, so calls chain.
     */
    public Bean setPath(String path) {
        mPath = path;
        return this;
    }

    public Bean setName(String name) {
        mName = name;
        return this;
    }

    public Bean setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public Bean setVersionName(String versionName) {
        mVersionName = versionName;
        return this;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public Bean setVersionCode(String versionCode) {
        mVersionCode = versionCode;
        return this;
    }

    public Bean setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getDescribe() {
        return mDescribe;
    }

    public Bean setDescribe(String describe) {
        mDescribe = describe;
        return this;
    }

    public Bean setKey(String key) {
        mKey = key;
        return this;
    }

    public String getAppId() {
        return mAppId;
    }

    public Bean setAppId(String appId) {
        mAppId = appId;
        return this;
    }

    /**
     * "1" marks a forced upgrade.
     */
    public boolean isForcedUpgrade() {
        // Only the exact string "1" counts: null, "0", " 1" and "true" all give false.
        return "1".equals(mForcedUpgrade);
    }

    public Bean setForcedUpgrade(String forcedUpgrade) {
        mForcedUpgrade = forcedUpgrade;
        return this;
    }
}
