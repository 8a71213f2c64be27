/*
 * Reads and writes booleans and ints in one private SharedPreferences file that belongs to this
 * library.
 */
package com.quamedex.bases.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基础库自己的 SharedPreferences
 */
public class SpUtils {
    private static final String SP_NAME = "quamedex_bases";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        getSp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return getSp(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }
}
