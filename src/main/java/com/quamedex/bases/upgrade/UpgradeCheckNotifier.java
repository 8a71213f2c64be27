/*
 * Base for the UI side of an upgrade: it is told the check result, builds and shows the dialog,
 * and follows download progress. UpgradeSession sets mSession and calls these hooks from tasks
 * posted to the main thread.
 */
package com.quamedex.bases.upgrade;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;

/**
 * 把检查和下载的结果展示给用户，所有方法都在主线程调用
 */
public abstract class UpgradeCheckNotifier {
    /**
     * Set by the UpgradeSession constructor, so it stays null until the notifier is built into a
     * session.
     */
    protected UpgradeSession mSession;
    private ResultListener mResultListener;

    public void setResultListener(ResultListener listener) {
        mResultListener = listener;
    }

    /**
     * Package-private, so the session delivers results; the subclass sees the bean before the
     * external listener does.
     */
    void receiveResult(BaseBean bean) {
        onReceiveResult(bean);
        if (mResultListener != null) {
            mResultListener.onResult(bean);
        }
    }

    public abstract void onReceiveResult(BaseBean bean);

    /**
     * Called only when the pop policy agrees and the current activity passes Utils.isValid.
     */
    public abstract Dialog create(Activity activity);

    public abstract void onDialogShow(Dialog dialog);

    public abstract String getAppId();

    public abstract void onDownloadStart();

    public abstract void onDownloadProgress(long current, long total);

    public abstract void onDownloadPause();

    public abstract void onApkDownloadComplete(File file);

    public abstract void onDownloadError(Throwable throwable);
}
