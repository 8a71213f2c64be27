/*
 * Logging backend behind DFLog, with five levels that each take a printf-style format and args, in
 * a form with a throwable and one without, plus flush for backends that buffer.
 */
package com.quamedex.bases.utils;

/**
 * DFLog 的输出实现
 */
public interface ILog {
    void v(String tag, String format, Object... args);

    /**
     * The throwable overloads attach tr to the logged line.
     */
    void v(String tag, Throwable tr, String format, Object... args);

    void d(String tag, String format, Object... args);

    void d(String tag, Throwable tr, String format, Object... args);

    void i(String tag, String format, Object... args);

    void i(String tag, Throwable tr, String format, Object... args);

    void w(String tag, String format, Object... args);

    void w(String tag, Throwable tr, String format, Object... args);

    void e(String tag, String format, Object... args);

    void e(String tag, Throwable tr, String format, Object... args);

    void flush(boolean isShutdown);
}
