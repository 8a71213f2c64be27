/*
 * Holds an SDK version and a version date as plain mutable strings and joins them into one
 * "version@time" string that is passed to other applications.
 */
package com.huawei.authagent.service.common.param;

/**
 * 传递给其他应用的属性信息
 *
 */
public class ParamData {
    /**
     * SDK version.
     */
    private String mSdkVersion;

    /**
     * 版本更新日期
     */
    private String mVersionTime;

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.mSdkVersion = sdkVersion;
    }

    public String getVersionTime() {
        return mVersionTime;
    }

    public void setVersionTime(String versionTime) {
        this.mVersionTime = versionTime;
    }

    /**
     * Fields that were never set print as "null", so with neither setter called this returns
     * "null@null".
     */
    public String getVersionInfo() {
        return mSdkVersion + "@" + mVersionTime;
    }
}
