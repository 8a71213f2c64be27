/*
 * Maps each ILog level one-to-one onto android.util.Log, formatting the message first and passing
 * any throwable as Log's third argument; flush has nothing to do.
 */
package com.quamedex.bases.utils;

import android.util.Log;

/**
 * 输出到 android.util.Log
 */
public class NormalLog implements ILog {

    /**
     * Formats only when there are args, so a message holding '%' (JSON, URLs) passes as it is.
     */
    private static String format(String format, Object... args) {
        // Example: ("100%") returns "100%" untouched, while ("%d%% done", 5) gives "5% done"; a
        // null args array counts as no args, and with args a bad pattern throws from
        // String.format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    @Override
    public void v(String tag, Throwable tr, String format, Object... args) {
        // tr goes last, so Log prints its stack trace after the message.
        Log.v(tag, format(format, args), tr);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    @Override
    public void d(String tag, Throwable tr, String format, Object... args) {
        Log.d(tag, format(format, args), tr);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    @Override
    public void i(String tag, Throwable tr, String format, Object... args) {
        Log.i(tag, format(format, args), tr);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    @Override
    public void w(String tag, Throwable tr, String format, Object... args) {
        Log.w(tag, format(format, args), tr);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    @Override
    public void e(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, format(format, args), tr);
    }

    @Override
    public void flush(boolean isShutdown) {
        // android.util.Log does not buffer
    }
}
