/*
 * Static helpers over one private SharedPreferences file named by PREFERENCE_NAME, fetched from
 * the context on every call. Writes use commit, so they finish synchronously and return whether
 * the write reached storage.
 */
package cn.mellator.hicar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 应用的SharedPreferences读写
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "hicar";

    /**
     * 连接手机前保存的原车语音唤醒开关值
     */
    public static final String YZS_HIDE = "YZS_HIDE";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * key为空或未保存时返回默认值
     */
    public static boolean getBooleanNotEmpty(Context context, String key, boolean defaultValue) {
        // TextUtils.isEmpty covers both null and empty keys, so either one gives the default
        // without reading the file.
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        // If another type is stored under this key, getBoolean throws ClassCastException.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * 清除保存的全部值
     */
    public static boolean delete(Context context) {
        // clear removes every key in this file, YZS_HIDE included.
        return getPreferences(context).edit().clear().commit();
    }
}
