/*
 * Static helpers for reading content URIs and for preparing strings for logs. getInputStream opens
 * a stream through the context's ContentResolver, and closeInputStreamQuietly closes it while
 * swallowing IOException; callers use them as an open and close pair. filterSensitiveInfos masks
 * key-like tokens and flattens line breaks before text reaches a log.
 */
package com.huawei.managementsdk.datasocket.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileOperateTool
 *
 */
public class FileOperateTool {
    private static final String TAG = "FileOperateTool ";

    private static final String READ = "r";

    /**
     * Matches an underscore, then 36 to 50 characters from letters, digits and the signs - = + $,
     * then another underscore; for example, an underscore, 40 letters and an underscore are
     * replaced as a whole by _******_.
     */
    private static final String REGEX_KEY = "_[-=+$a-zA-Z0-9]{36,50}_";

    private static final String REGEX_SYMBOL = "\t|\r|\n";

    private static final String UNNAMED_SYMBOL = "_******_";

    private static final String BLANKS = "    ";

    /**
     * LogType
     */
    public enum LogType {
        HILOG, HIEVENT
    }

    private FileOperateTool() {
    }

    /**
     * getInputStream
     *
     * @param uri     uri
     * @param context context
     * @return InputStream
     */
    public static InputStream getInputStream(Uri uri, Context context) {
        if (uri == null || context == null) {
            LogUtils.w(TAG, "uri or context is null");
            return null;
        }

        try {
            ContentResolver res = context.getContentResolver();
            if (res == null) {
                LogUtils.w(TAG, "content resolve is null");
                return null;
            }

            // A missing target raises FileNotFoundException, which becomes a null return, so
            // callers must check for null rather than catch an exception.
            return res.openInputStream(uri);
        } catch (FileNotFoundException fe) {
            LogUtils.e(TAG, "get input stream error");
            return null;
        }
    }

    /**
     * closeInputStreamQuietly
     *
     * @param in in
     */
    public static void closeInputStreamQuietly(InputStream in) {
        if (in == null) {
            return;
        }

        try {
            in.close();
        } catch (IOException iex) {
            LogUtils.i(TAG, "close in error");
        }
    }

    /**
     * filterSensitiveInfos
     *
     * @param input input
     * @return String
     */
    public static String filterSensitiveInfos(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        // Each tab, carriage return or newline becomes four spaces, so a\tb is logged as a, four
        // spaces, b on a single line.
        String result = input.replaceAll(REGEX_SYMBOL, BLANKS);
        result = result.replaceAll(REGEX_KEY, UNNAMED_SYMBOL);
        return result;
    }
}
