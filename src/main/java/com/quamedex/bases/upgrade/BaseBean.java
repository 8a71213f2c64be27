/*
 * Carries one check's outcome to notifiers and listeners: whether the request succeeded, any
 * exception, and whether an upgrade is available.
 */
package com.quamedex.bases.upgrade;

/**
 * 检查更新的结果
 */
public class BaseBean {
    private boolean mSuccess;
    private Exception mException;
    /**
     * False until setUpgrade() is called; the constructor sets only success and exception.
     */
    private boolean mUpgrade;

    public BaseBean(boolean success, Exception exception) {
        mSuccess = success;
        mException = exception;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isUpgrade() {
        return mUpgrade;
    }

    public void setUpgrade(boolean upgrade) {
        mUpgrade = upgrade;
    }

    @Override
    public String toString() {
        return "success = " + mSuccess + ", upgrade = " + mUpgrade + ", exception = " + mException;
    }
}
