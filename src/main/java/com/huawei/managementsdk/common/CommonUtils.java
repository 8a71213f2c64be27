package com.huawei.managementsdk.common;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Common utils of the management sdk
 *
 */
public final class CommonUtils {
    private static final int INT_BYTES = 4;

    private static final int BYTE_BITS = 8;

    private static final int BYTE_MASK = 0xff;

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static final double SIZE_STEP = 1024.0;

    private CommonUtils() {
    }

    /**
     * Decodes UTF-8 bytes; null gives an empty string
     *
     * @param data bytes
     * @return string
     */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Encodes a string as UTF-8; null gives an empty array
     *
     * @param str string
     * @return bytes
     */
    public static byte[] stringToBytes(String str) {
        if (str == null) {
            return new byte[0];
        }
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Joins first with the first size bytes of second
     *
     * @param first first bytes
     * @param second second bytes
     * @param size bytes taken from second
     * @return merged bytes
     */
    public static byte[] byteMerger(byte[] first, byte[] second, int size) {
        byte[] result = new byte[first.length + size];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, size);
        return result;
    }

    /**
     * Big-endian four bytes of an int
     *
     * @param value int value
     * @return four bytes
     */
    public static byte[] intToFourByte(int value) {
        byte[] result = new byte[INT_BYTES];
        for (int i = 0; i < INT_BYTES; i++) {
            result[i] = (byte) (value >>> (BYTE_BITS * (INT_BYTES - 1 - i)));
        }
        return result;
    }

    /**
     * Int from big-endian four bytes
     *
     * @param data four bytes
     * @return int value
     */
    public static int fourByteToInt(byte[] data) {
        int value = 0;
        for (int i = 0; i < INT_BYTES; i++) {
            value = (value << BYTE_BITS) | (data[i] & BYTE_MASK);
        }
        return value;
    }

    /**
     * Size in bytes as text with a 1024-based unit, e.g. 4000550912 gives "3.73 GB"
     *
     * @param size size in bytes
     * @return formatted size
     */
    public static String formatFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= SIZE_STEP && unit < SIZE_UNITS.length - 1) {
            value /= SIZE_STEP;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, SIZE_UNITS[unit]);
    }
}
