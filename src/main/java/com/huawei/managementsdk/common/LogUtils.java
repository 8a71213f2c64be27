package com.huawei.managementsdk.common;

import android.util.Log;

import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;

/**
 * Log utils of the management sdk
 *
 */
public final class LogUtils {
    /**
     * All lines share this platform tag. The caller's tag is prefixed to the message.
     */
    private static final String TAG = "HiCarManagement ";

    private LogUtils() {
    }

    /**
     * Logs at info level
     *
     * @param tag tag
     * @param msg message
     */
    public static void i(String tag, String msg) {
        Log.i(TAG, tag + msg);
        DfxWrapper.logInfo(TAG, tag + msg);
    }

    /**
     * Logs at warn level
     *
     * @param tag tag
     * @param msg message
     */
    public static void w(String tag, String msg) {
        Log.w(TAG, tag + msg);
        DfxWrapper.logWarn(TAG, tag + msg);
    }

    /**
     * Logs at error level
     *
     * @param tag tag
     * @param msg message
     */
    public static void e(String tag, String msg) {
        Log.e(TAG, tag + msg);
        DfxWrapper.logError(TAG, tag + msg);
    }
}
