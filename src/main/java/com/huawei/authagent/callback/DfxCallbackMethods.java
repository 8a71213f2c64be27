package com.huawei.authagent.callback;

import com.huawei.hiview.HiTraceId;

/**
 * DFX callbacks of the authentication agent: events, trace, logs
 *
 */
public interface DfxCallbackMethods {
    /**
     * Reports an event
     *
     * @param eventId event id
     * @param errorType error type
     */
    void eventInfo(int eventId, int errorType);

    /**
     * Sets the trace id
     *
     * @param trace trace id
     */
    void setTraceId(HiTraceId trace);

    /**
     * Clears the trace id
     */
    void clearTraceId();

    /**
     * Logs at info level
     *
     * @param tag tag
     * @param msg message
     */
    void logInfo(String tag, String msg);

    /**
     * Logs at warn level
     *
     * @param tag tag
     * @param msg message
     */
    void logWarn(String tag, String msg);

    /**
     * Logs at error level
     *
     * @param tag tag
     * @param msg message
     */
    void logError(String tag, String msg);
}
