/*
 * Reads and writes small text values in sysfs-style files. bFile writes a string or a decimal
 * integer to a path and swallows every error. host(int) writes to the "/sys/class/tw/misc/host"
 * node and logs the value, and host() reads that node back as an integer, returning -1 on any
 * failure.
 */
package cn.mellator.hicar.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Locale;

public class USBUtils {

    private static final String TAG = "USBUtils";

    public static void bFile(String path, String content) {

        try {
            FileOutputStream stream = new FileOutputStream(path);

            try {
                stream.write(content.getBytes());
            } catch (Exception e) {
            } finally {
                // The close sits in finally so the stream is released even if the write throws; an
                // exception from close falls to the outer catch.
                stream.close();
            }
        } catch (Exception e) {
        }

    }

    public static void bFile(String file, int value) {
        // Locale.US keeps the digits ASCII, so the file gets, for example, "12" whatever the
        // device locale is.
        bFile(file, String.format(Locale.US, "%d", new Object[]{Integer.valueOf(value)}));
    }

    public static void bFile2(int n) {
        Log.d(TAG, "bFile2: " + n);
        bFile("/sys/class/tw/misc/host", n);
    }

    public static void host(int n) {
        bFile2(n);
    }

    public static int host() {

        int value;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/tw/misc/host"));
            // Only the first line is parsed. An empty file gives a null line, and parseInt throws
            // on it, which leads to -1.
            String line = reader.readLine();
            value = Integer.parseInt(line);
        } catch (Exception e) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
            return -1;
        }
        try {
            reader.close();
        } catch (Exception e) {
            return -1;
        }

        return value;
    }
}
