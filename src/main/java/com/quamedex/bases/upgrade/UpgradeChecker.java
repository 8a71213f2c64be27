package com.quamedex.bases.upgrade;

import com.quamedex.bases.utils.DFLog;

/**
 * 检查更新：请求服务器并把结果交给 UpgradeSession
 */
public abstract class UpgradeChecker {
    protected UpgradeSession mSession;

    /**
     * Called off the main thread by the session.
     */
    public abstract void check();

    public abstract void cancelCheck();

    public abstract RequestConfig getRequestConfig();

    /**
     * May be called on any thread; the session moves the result to the main thread.
     */
    protected void transmitResult(String desc, BaseBean bean) {
        DFLog.d("UpgradeChecker", "check %s : %s", desc, bean);
        mSession.onCheckResult(bean);
    }
}
