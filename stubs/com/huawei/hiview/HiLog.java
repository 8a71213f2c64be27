package com.huawei.hiview;

import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for HiView's logger (outside code): formats the message, writes it to
 * android.util.Log under the label's tag and keeps it for HiView's log upload file.
 */
public final class HiLog {
    private HiLog() {
    }

    public static void debug(HiLogLabel label, String format, Object... args) {
        write(Log.DEBUG, "D", label, format, args);
    }

    public static void info(HiLogLabel label, String format, Object... args) {
        write(Log.INFO, "I", label, format, args);
    }

    public static void warn(HiLogLabel label, String format, Object... args) {
        write(Log.WARN, "W", label, format, args);
    }

    public static void error(HiLogLabel label, String format, Object... args) {
        write(Log.ERROR, "E", label, format, args);
    }

    private static void write(int priority, String level, HiLogLabel label, String format, Object... args) {
        String msg = String.format(Locale.ENGLISH, format, args);
        Log.println(priority, label.mTag, msg);
        HiView.record(0, level + " " + Integer.toHexString(label.mDomain) + " " + label.mTag + ": " + msg);
    }
}
