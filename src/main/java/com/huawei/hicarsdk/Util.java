package com.huawei.hicarsdk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 工具类
 *
 */
final class Util {
    private static final String TAG = "Util";

    private static Context mContext;

    private Util() {
    }

    /**
     * Keeps the application context, so the SDK never holds on to an Activity.
     */
    static void setContext(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    static Context getContext() {
        return mContext;
    }

    /**
     * SHA-256 of the UTF-8 text as upper-case hex; null for null text.
     */
    static String sha256(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.ENGLISH, "%02X", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            HwLog.e(TAG, "no SHA-256");
            return null;
        }
    }
}
