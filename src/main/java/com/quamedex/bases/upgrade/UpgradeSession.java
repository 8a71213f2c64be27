/*
 * Runs one upgrade flow: a check on a worker thread, then a dialog on the main thread when the pop
 * policy agrees, then a download whose file is installed and reported to the server. The
 * constructor links the checker and notifier back to the session and gives the downloader a
 * listener. The checker's result and every download event are posted to the main thread through
 * runOnMain. Stopping sets a flag that drops any posted task not yet run, cancels the check and
 * download, and dismisses the dialog. Callers outside the package go through UpgradeManager, since
 * start() and stop() are package-private.
 */
package com.quamedex.bases.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.quamedex.bases.net.download.IDownloader;
import com.quamedex.bases.net.request.HttpUtils;
import com.quamedex.bases.net.request.Request;
import com.quamedex.bases.net.request.RequestOption;
import com.quamedex.bases.utils.DFLog;

import java.io.File;

/**
 * 一次升级流程：检查 -> 弹窗 -> 下载 -> 安装 -> 上报结果
 */
public class UpgradeSession {
    private static final String TAG = "UpgradeSession";

    private final RequestConfig mRequestConfig;
    private final boolean mActiveCheck;
    private final UpgradeChecker mChecker;
    private final IDownloader mDownloader;
    private final PopPolicy mPopPolicy;
    private final UpgradeCheckNotifier mNotifier;
    private final UpgradeCheckListener mCheckListener;
    /**
     * Bound to the main looper, so every runOnMain task runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCheckResult on the main thread; stop() dismisses it.
     */
    private Dialog mDialog;
    /**
     * Volatile, so a stop made on any thread is seen by tasks running on the main thread.
     */
    private volatile boolean mStopped;

    /**
     * Checker, notifier and downloader must be set on the builder, since they are dereferenced
     * here. The pop policy is needed later in onCheckResult, while the check listener may be null.
     */
    private UpgradeSession(Builder builder) {
        mRequestConfig = builder.mRequestConfig;
        mActiveCheck = builder.mActiveCheck;
        mChecker = builder.mChecker;
        mDownloader = builder.mDownloader;
        mPopPolicy = builder.mPopPolicy;
        mNotifier = builder.mNotifier;
        mCheckListener = builder.mCheckListener;
        // These back-links let the checker's transmitResult and the notifier reach this session.
        mChecker.mSession = this;
        mNotifier.mSession = this;
        mDownloader.setListener(new DownloadListener());
    }

    public Object tag() {
        return this;
    }

    public IDownloader downloadWorker() {
        return mDownloader;
    }

    public UpgradeCheckNotifier checkNotifier() {
        return mNotifier;
    }

    /**
     * Called on the main thread; the check itself runs on a worker thread.
     */
    void start() {
        // Runs on the caller's thread before the worker starts, so the listener hears onStart
        // before any result can arrive.
        if (mCheckListener != null) {
            mCheckListener.onStart();
        }
        // A new thread for each start; check() runs there, and its result comes back through
        // UpgradeChecker.transmitResult into onCheckResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mChecker.check();
            }
        }, "UpgradeCheck").start();
    }

    void stop() {
        // Set before the cancels, so any task that runs after this point is dropped.
        mStopped = true;
        mChecker.cancelCheck();
        mDownloader.cancel();
        Utils.safeDismissDialog(mDialog);
    }

    /**
     * May be called from the checker's thread; all handling moves to the main thread.
     */
    void onCheckResult(final BaseBean bean) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // onFinish fires before the notifier and the dialog, whether or not the check
                // succeeded.
                if (mCheckListener != null) {
                    mCheckListener.onFinish();
                }
                mNotifier.receiveResult(bean);
                Activity activity = UpgradeManager.get().getCurrentActivity();
                // With no usable activity the result is still delivered, but nothing pops.
                if (mPopPolicy.shouldPop(mActiveCheck, bean) && Utils.isValid(activity)) {
                    mDialog = mNotifier.create(activity);
                    // onDialogShow is called only when showing reports success.
                    if (Utils.safeShowDialog(mDialog)) {
                        mNotifier.onDialogShow(mDialog);
                    }
                }
            }
        });
    }

    /**
     * Runs the task on the main thread unless the session was stopped meanwhile.
     */
    private void runOnMain(final Runnable task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs, not when it is posted, so stop() also drops
                // work queued just before it.
                if (!mStopped) {
                    task.run();
                }
            }
        });
    }

    /**
     * 上报升级结果：1 安装包已下载并打开安装，0 失败
     */
    private void reportResult(boolean success) {
        // A fresh option for each report carries only the Origin-Flag header and the default
        // timeouts.
        RequestOption option = new RequestOption();
        option.addRequestHeader("Origin-Flag", mRequestConfig.originFlagForRequestHeader());
        // No body provider is set, so Request.body() form-encodes the four params as
        // appId=…&cid=…&strategyId=…&result=1 or 0; String.valueOf turns a null app id into the
        // text "null".
        HttpUtils.get().request(new Request.Builder()
                .url(mRequestConfig.reportUrl())
                .method("POST")
                .addParam("appId", String.valueOf(mNotifier.getAppId()))
                .addParam("cid", mRequestConfig.cid())
                .addParam("strategyId", mRequestConfig.strategyId())
                .addParam("result", success ? "1" : "0")
                .requestConfig(option)
                .build());
    }

    /**
     * Download events may come from any thread; each one is reposted to the main thread and
     * skipped once the session is stopped.
     */
    private class DownloadListener implements IDownloader.Listener {
        @Override
        public void onStart() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    mNotifier.onDownloadStart();
                }
            });
        }

        @Override
        public void onProgress(final long current, final long total) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    mNotifier.onDownloadProgress(current, total);
                }
            });
        }

        @Override
        public void onPause() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    mNotifier.onDownloadPause();
                }
            });
        }

        @Override
        public void onError(final Throwable throwable) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    mNotifier.onDownloadError(throwable);
                    // A failed download is reported as result 0.
                    reportResult(false);
                }
            });
        }

        @Override
        public void onComplete(final File file) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    mNotifier.onApkDownloadComplete(file);
                    // Install runs after the notifier has seen the file; its return value becomes
                    // the report, 1 when installed and 0 otherwise.
                    boolean installed = Utils.installUpdatePackage(file);
                    DFLog.d(TAG, "install %s : %s", file, installed);
                    reportResult(installed);
                }
            });
        }
    }

    public interface UpgradeCheckListener {
        /**
         * Called on the main thread before the check starts.
         */
        void onStart();

        /**
         * Called on the main thread when the result has come.
         */
        void onFinish();
    }

    /**
     * 决定检查结果是否弹窗
     */
    public interface PopPolicy {
        boolean shouldPop(boolean activeCheck, BaseBean bean);
    }

    public static class Builder {
        private final RequestConfig mRequestConfig;
        /**
         * Defaults to false, a background check.
         */
        private boolean mActiveCheck;
        private UpgradeChecker mChecker;
        private IDownloader mDownloader;
        private PopPolicy mPopPolicy;
        private UpgradeCheckNotifier mNotifier;
        private UpgradeCheckListener mCheckListener;

        public Builder(RequestConfig requestConfig) {
            mRequestConfig = requestConfig;
        }

        /**
         * @param activeCheck true when the user asked for the check, false for a background check
         */
        public Builder checkType(boolean activeCheck) {
            mActiveCheck = activeCheck;
            return this;
        }

        public Builder upgradeChecker(UpgradeChecker checker) {
            mChecker = checker;
            return this;
        }

        public Builder downloadWorker(IDownloader downloader) {
            mDownloader = downloader;
            return this;
        }

        public Builder popPolicy(PopPolicy popPolicy) {
            mPopPolicy = popPolicy;
            return this;
        }

        public Builder upgradeCheckNotifier(UpgradeCheckNotifier notifier) {
            mNotifier = notifier;
            return this;
        }

        public Builder upgradeCheckListener(UpgradeCheckListener listener) {
            mCheckListener = listener;
            return this;
        }

        /**
         * Wires the session at once, so checker, notifier and downloader must be set first;
         * building twice with the same parts relinks them to the newer session.
         */
        public UpgradeSession build() {
            return new UpgradeSession(this);
        }
    }
}
