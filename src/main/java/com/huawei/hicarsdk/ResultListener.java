/*
 * A thread waits in waitingNotify, up to the timeout, until onExecutionResult posts the result it
 * then reads.
 */
package com.huawei.hicarsdk;

/**
 * 异步执行结果监听，执行线程通过waitingNotify等待onExecutionResult
 *
 */
interface ResultListener {
    void onExecutionResult(boolean result);

    void waitingNotify(int timeout);

    boolean getExecutionResult();

    void resetResult();
}
