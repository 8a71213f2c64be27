package com.huawei.dmsdpsdk;

import android.util.Log;

/**
 * 日志类
 *
 */
public final class HwLog {
    /**
     * All lines share this tag; the caller's tag is prefixed to the message.
     */
    private static final String TAG = "DMSDPSdk ";

    private HwLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + " " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + " " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + " " + msg);
    }
}
