/*
 * Implements both callback interfaces by passing everything straight to the HiView library. Log
 * lines go to HiLog under one fixed label, trace IDs go to HiTrace, and events go to HiView.report
 * with the error type stored under the ERRORTYPE key. Each log method drops input whose tag or
 * message is empty and joins the two as "tag:msg".
 */
package com.huawei.common.util;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.hiview.HiEvent;
import com.huawei.hiview.HiLog;
import com.huawei.hiview.HiLogLabel;
import com.huawei.hiview.HiTrace;
import com.huawei.hiview.HiTraceId;
import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

/**
 * dfx log call back implement
 */
public class DfxLogCallbackImpl implements DfxLogCallbackMethods, DfxCallbackMethods{
    private static final int DOMAIN_ID = 218118143;
    private static final String TAG = "hicarsdk";
    private static final HiLogLabel LABEL = new HiLogLabel(3, DOMAIN_ID, TAG);
    /**
     * The text goes in as an argument to this format rather than as the format itself, so a '%'
     * inside a message is printed as is.
     */
    private static final String STRING_FORMAT = "%s";

    private static final String PARAM_ERROR_TYPE = "ERRORTYPE";

    @Override
    public void logInfo(String tag, String msg) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        HiLog.info(LABEL, STRING_FORMAT, tag + ":" + msg);
    }

    @Override
    public void logWarn(String tag, String msg) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        HiLog.warn(LABEL, STRING_FORMAT, tag + ":" + msg);
    }

    @Override
    public void logError(String tag, String msg) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        HiLog.error(LABEL, STRING_FORMAT, tag + ":" + msg);
    }

    @Override
    public void logDebug(String tag, String msg) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        HiLog.debug(LABEL, STRING_FORMAT, tag + ":" + msg);
    }

    @Override
    public void setTraceId(HiTraceId trace) {
        // A null trace keeps the current HiTrace ID.
        if (trace == null) {
            return;
        }
        HiTrace.setId(trace);
    }

    @Override
    public void clearTraceId() {
        HiTrace.clearId();
    }

    @Override
    public void eventInfo(int eventId, int errorType) {
        // Builds one event per call, so eventInfo(id, 4) reports that id with ERRORTYPE set to 4.
        HiView.report(new HiEvent(eventId).putInt(PARAM_ERROR_TYPE, errorType));
    }
}
