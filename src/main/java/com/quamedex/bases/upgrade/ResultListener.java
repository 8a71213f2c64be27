/*
 * Hook that UpgradeCheckNotifier.receiveResult calls after the notifier's own onReceiveResult.
 */
package com.quamedex.bases.upgrade;

/**
 * 检查更新结果的回调，在主线程执行
 */
public interface ResultListener {
    void onResult(BaseBean bean);
}
