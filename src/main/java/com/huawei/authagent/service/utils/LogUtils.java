package com.huawei.authagent.service.utils;

import android.util.Log;

import com.huawei.authagent.service.dfx.DfxWrapper;

/**
 * 日志类
 *
 */
public final class LogUtils {
    /**
     * All lines share this platform tag. The caller's tag is prefixed to the message.
     */
    private static final String TAG = "HiCarAuth ";

    /**
     * 私有构造函数
     */
    private LogUtils() {
    }

    /**
     * 记录info级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void i(String tag, String msg) {
        Log.i(TAG, tag + msg);
        // i, e and w also forward to DfxWrapper, which passes the message on only once a callback
        // is set. d and v write to the platform log only.
        DfxWrapper.getInstance().logInfo(TAG, tag + msg);
    }

    /**
     * 记录debug级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void d(String tag, String msg) {
        Log.d(TAG, tag + msg);
    }

    /**
     * 记录verbose级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void v(String tag, String msg) {
        Log.v(TAG, tag + msg);
    }

    /**
     * 记录error级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void e(String tag, String msg) {
        Log.e(TAG, tag + msg);
        DfxWrapper.getInstance().logError(TAG, tag + msg);
    }

    /**
     * 记录warn级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void w(String tag, String msg) {
        Log.w(TAG, tag + msg);
        DfxWrapper.getInstance().logWarn(TAG, tag + msg);
    }

    /**
     * DFX日志,记录INFO级别日志
     *
     * @param tag 类名
     * @param msg 日志内容
     */
    public static void infoDfx(String tag, String msg) {
        // Does not go through DfxWrapper, so DfxWrapper can log while setting its callback.
        Log.i(TAG, tag + msg);
    }
}
