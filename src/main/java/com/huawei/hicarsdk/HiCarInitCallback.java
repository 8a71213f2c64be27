/*
 * Reports the init outcome: the ready HiCarAdapter, an error code, or a binder death.
 */
package com.huawei.hicarsdk;

/**
 * 初始化结果回调
 *
 */
public interface HiCarInitCallback {
    void onInitSuccess(HiCarAdapter hiCarAdapter);

    void onInitFail(int errorCode);

    void onBinderDied();
}
