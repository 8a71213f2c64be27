/*
 * A singleton that sends diagnostics to the DfxCallbackMethods implementation registered through
 * setDfxCallbackMethods: error events, trace IDs, and info, warn and error log lines. Until a
 * non-null callback is registered, event reports, trace changes and forwarded log lines are
 * dropped. LogUtils calls logInfo, logWarn and logError here on each i, w and e call, and this is
 * how ordinary log lines reach the callback. Each event report sends the fixed event ID together
 * with one of five error-type codes.
 */
package com.huawei.authagent.service.dfx;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.hiview.HiTrace;
import com.huawei.hiview.HiTraceId;

/**
 * dfx wrapper class
 */
public class DfxWrapper {
    private static final int DEVICE_EVENT_ID = 906001001;
    private static DfxWrapper sInstance;
    /**
     * Set only by setDfxCallbackMethods and never cleared. While it is null, nothing is forwarded.
     */
    private DfxCallbackMethods mDfxCallbackMethods;
    /**
     * Error-type codes 1 to 5 are each sent by exactly one public report method as the second
     * argument of eventInfo.
     */
    private static final int HANDSHAKE_FAIL = 1;
    private static final int AUTHENTICATION_FAIL = 2;
    private static final int CALL_NEARBY_INTERFACE_FAIL = 3;
    private static final int CALL_HICHAIN_INTERFACE_FAIL = 4;
    private static final String TAG = "DfxWrapper ";
    private static final int INIT_AUTHAGENT_PARAMS_FAIL = 5;

    /**
     * 获取实例
     *
     * @return DfxWrapper
     */
    public static synchronized DfxWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new DfxWrapper();
        }
        return sInstance;
    }

    /**
     * 保存回调方法
     *
     * @param dfxCallbackMethods callback methods
     */
    public void setDfxCallbackMethods(DfxCallbackMethods dfxCallbackMethods) {
        // A null argument is ignored and any earlier callback stays in place, so this method
        // cannot unregister. infoDfx writes only to logcat and does not forward to the callback.
        if (dfxCallbackMethods != null) {
            LogUtils.infoDfx(TAG, "set dfx methods");
            mDfxCallbackMethods = dfxCallbackMethods;
        }
    }

    /**
     * 上报事件
     *
     * @param eventType 错误类型
     */
    private void reportEventWithErrorType(int eventType) {
        if (mDfxCallbackMethods == null) {
            return;
        }
        // LogUtils.i also forwards this line through logInfo, so the callback receives the log
        // line before the event.
        LogUtils.i(TAG, "report auth event = " + eventType);
        // For example, authenticationFail ends up calling eventInfo(DEVICE_EVENT_ID, 2).
        mDfxCallbackMethods.eventInfo(DEVICE_EVENT_ID, eventType);

    }

    /**
     * 握手失败
     */
    public void handshakeFail() {
        reportEventWithErrorType(HANDSHAKE_FAIL);
    }

    /**
     * 鉴权失败
     */
    public void authenticationFail() {
        reportEventWithErrorType(AUTHENTICATION_FAIL);
    }

    /**
     * 调用Nearby接口失败
     */
    public void callNearByInterfaceFail() {
        reportEventWithErrorType(CALL_NEARBY_INTERFACE_FAIL);
    }

    /**
     * 调用Hichain接口失败
     */
    public void callHiChainInterfaceFail() {
        reportEventWithErrorType(CALL_HICHAIN_INTERFACE_FAIL);
    }

    /**
     * 初始化参数失败
     */
    public void initAuthFailByParams() {
        reportEventWithErrorType(INIT_AUTHAGENT_PARAMS_FAIL);
    }

    /**
     * 开始TRACE
     */
    public void traceBegin(String traceId) {
        // A null or empty ID leaves the current trace unchanged.
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        // hexToBytes removes spaces and reads two hex digits per byte, so "0a1b" gives 2 bytes. An
        // odd trailing digit is dropped, and a pair that fails to parse stays 0.
        byte[] traceIdByte = CommonUtil.hexToBytes(traceId);
        LogUtils.i(TAG, "trace id length = " + traceIdByte.length);
        setTraceId(new HiTraceId(traceIdByte));
        // This line runs even when setTraceId returned early because no callback is set, so it
        // logs whatever chain ID HiTrace currently holds.
        LogUtils.i(TAG, "get chain id = " + HiTrace.getId().getChainId());
    }

    /**
     * 设置TRACE ID
     *
     * @param trace id信息
     */
    private void setTraceId(HiTraceId trace) {
        if (mDfxCallbackMethods == null || trace == null) {
            return;
        }
        LogUtils.i(TAG, "set trace id");
        mDfxCallbackMethods.setTraceId(trace);
    }

    /**
     * 清除traceid
     */
    public void clearTraceId() {
        if (mDfxCallbackMethods == null) {
            return;
        }
        LogUtils.i(TAG, "clear trace id");
        mDfxCallbackMethods.clearTraceId();
    }

    /**
     * 记录info级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public void logInfo(String tag, String msg) {
        if (mDfxCallbackMethods == null) {
            return;
        }
        // LogUtils always passes its own non-empty tag, so for log lines coming from LogUtils this
        // check filters only on the message.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        mDfxCallbackMethods.logInfo(tag, msg);
    }

    /**
     * 记录warn级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public void logWarn(String tag, String msg) {
        if (mDfxCallbackMethods == null) {
            return;
        }
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        mDfxCallbackMethods.logWarn(tag, msg);
    }

    /**
     * 记录error级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public void logError(String tag, String msg) {
        if (mDfxCallbackMethods == null) {
            return;
        }
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        mDfxCallbackMethods.logError(tag, msg);
    }
}
