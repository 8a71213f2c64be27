package com.huawei.managementsdk.callback;

/**
 * Log callbacks of the management sdk
 *
 */
public interface DfxLogCallbackMethods {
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

    /**
     * Logs at debug level
     *
     * @param tag tag
     * @param msg message
     */
    void logDebug(String tag, String msg);
}
