/*
 * Starts an upgrade check by building an UpgradeSession around a caller-supplied CommonChecker,
 * adding the default download worker, pop-up policy and check notifier, and opening it through
 * UpgradeManager. For active checks, the session's listener shows a non-cancelable loading dialog
 * on the current activity at start and dismisses it shortly after finish. It also reports a
 * pending upgrade from the shared-preference entries "haveUpgrade" and "newVersionCode", clearing
 * them once the installed version has caught up.
 */
package com.quamedex.bases.upgrade.impl.universal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.LayoutInflater;

import com.quamedex.bases.upgrade.ResultListener;
import com.quamedex.bases.upgrade.UpgradeManager;
import com.quamedex.bases.upgrade.UpgradeSession;
import com.quamedex.bases.upgrade.Utils;
import com.quamedex.bases.utils.AppUtils;
import com.quamedex.bases.utils.DFLog;
import com.quamedex.bases.utils.SpUtils;

public class UpgradeCheckHelper {

    public static UpgradeSession check(boolean activeCheck, CommonChecker checker) {
        return check(activeCheck, checker, null);
    }

    /**
     * activeCheck decides whether the loading dialog appears; a non-null listener is attached to
     * the session's check notifier before openSession is called.
     */
    public static UpgradeSession check(final boolean activeCheck, CommonChecker checker, ResultListener listener) {
        final UpgradeSession session = new UpgradeSession.Builder(checker.getRequestConfig())
                .checkType(activeCheck)
                .upgradeChecker(checker)
                .downloadWorker(DefaultDownloadWorkerGetter.get())
                .popPolicy(new DefaultUpgradePopPolicy())
                .upgradeCheckNotifier(new CommonCheckNotifier())
                .upgradeCheckListener(new UpgradeSession.UpgradeCheckListener() {
                    // Kept between onStart and onFinish of this session so that finish can dismiss
                    // the dialog that start created.
                    Dialog mLoading;

                    @Override
                    public void onStart() {
                        if (!activeCheck) {
                            DFLog.d("后台检查 不弹loading");
                            return;
                        }

                        Activity currentActivity = UpgradeManager.get().getCurrentActivity();
                        if (Utils.isValid(currentActivity)) {
                            // A dialog still showing from an earlier onStart is dismissed before
                            // it is replaced, so this listener never leaves two loading dialogs on
                            // screen.
                            if (mLoading != null && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            mLoading = new Dialog(currentActivity, R.style.UpgradeDialogStyle);
                            mLoading.setContentView(LayoutInflater.from(currentActivity).inflate(R.layout.upgrade_loading, null));
                            mLoading.setCancelable(false);
                            Utils.safeShowDialog(mLoading);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (mLoading != null) {
                            // new Handler() binds to the Looper of the thread calling onFinish, so
                            // that thread needs one; the activity is checked again when the 100 ms
                            // delay ends because it may have gone away meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = UpgradeManager.get().getCurrentActivity();
                                    if (Utils.isValid(activity) && mLoading.isShowing()) {
                                        try {
                                            mLoading.dismiss();
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            }, 100);
                        }
                    }
                })
                .build();
        if (listener != null) {
            session.checkNotifier().setResultListener(listener);
        }
        UpgradeManager.get().openSession(session);
        return session;
    }


    //模块间接口 根据检查升级的版本号 判断是否有更新版本
    public static boolean hasUpgrade() {
        // Resets a stale flag first, so a true stored before the app was updated is not returned.
        checkUpgrade();
        return SpUtils.getBoolean(UpgradeManager.get().getHostContext(), "haveUpgrade");
    }

    //当前版本号不低于记录的新版本号时 清除升级标记
    private static void checkUpgrade() {
        int verCode = AppUtils.getVerCode(UpgradeManager.get().getHostContext());
        int newVersionCode = getNewVersionCode();
        // With installed 12 and stored 12 the flag is cleared; with installed 10 and stored 12 it
        // is kept. The default -1 means "nothing stored", and -1 is also what getVerCode returns
        // on failure.
        if (verCode >= newVersionCode) {
            SpUtils.putBoolean(UpgradeManager.get().getHostContext(), "haveUpgrade", false);
            SpUtils.putInt(UpgradeManager.get().getHostContext(), "newVersionCode", -1);
        }
    }

    public static int getNewVersionCode() {
        return SpUtils.getInt(UpgradeManager.get().getHostContext(), "newVersionCode", -1);
    }


}
