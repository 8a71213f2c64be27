package com.quamedex.bases.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemUtils {

    /**
     * Reads a system property through the hidden android.os.SystemProperties. Returns "" when it is
     * not set or cannot be read.
     */
    public static String getString(Context context, String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            DFLog.e("SystemUtils", "get %s failed: %s", key, e.getMessage());
            return "";
        }
    }
}
