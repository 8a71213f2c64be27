package com.huawei.authagent.service.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.List;

/**
 * common uitl class
 */
public class CommonUtil {
    /**
     * 返回密钥长度
     */
    public static final int KEY_LENGTH = 32;
    private static final String DEFAULT_FORMAT = "UTF-8";
    private static final String TAG = "CommonUtil ";
    private static final int BYTE_LENGTH = 16;
    private static final int DOUBLE_STRING = 2;

    private CommonUtil() {
    }

    /**
     * b1和b2不为空，上层已经保证，将二者合并成一个byte[]
     *
     * @param b1    byte[] B1
     * @param b2    byte[] B2
     * @param size1 size of B1
     * @return byte[]
     */
    public static byte[] byteMerger(byte[] b1, byte[] b2, int size1) {
        // The result is b1 plus only the first size1 bytes of b2. For example, 3 bytes, 5 bytes
        // and size1 = 2 give 5 bytes. arraycopy throws if size1 is larger than b2.length.
        byte[] bytes = new byte[b1.length + size1];
        System.arraycopy(b1, 0, bytes, 0, b1.length);
        System.arraycopy(b2, 0, bytes, b1.length, size1);
        return bytes;
    }

    /**
     * List is empty
     *
     * @param temp intput list
     * @return true if empty.
     */
    public static boolean isListEmpty(List<?> temp) {
        return temp == null || temp.isEmpty();
    }

    /**
     * byte[]to string
     *
     * @param temp input byte[]
     * @return string value of byte[]
     */
    public static String bytesToString(byte[] temp) {
        // Returns null, not "", for null or empty input.
        if (temp == null || temp.length == 0) {
            return null;
        }
        try {
            return new String(temp, DEFAULT_FORMAT).intern();
        } catch (UnsupportedEncodingException ex) {
            LogUtils.e(TAG, "bytesToString: UnsupportedEncodingException");
        }
        return null;
    }

    /**
     * string to byte[]
     *
     * @param temp input string
     * @return byte array which is converted by the input string
     */
    public static byte[] stringToBytes(String temp) {
        // Returns an empty array for null or "". The same happens if UTF-8 is reported as
        // unsupported.
        if (TextUtils.isEmpty(temp)) {
            return new byte[0];
        }
        try {
            return temp.getBytes(DEFAULT_FORMAT);
        } catch (UnsupportedEncodingException ex) {
            LogUtils.e(TAG, "stringToBytes: UnsupportedEncodingException");
        }
        return new byte[0];
    }

    /**
     * transform string to bytes
     *
     * @param hex string to be transformed
     * @return bytes
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        LogUtils.i(TAG, "string length = " + hex.length());
        // Pairs are read after spaces are removed, so "0a 1F" gives {0x0A, 0x1F}. An odd final
        // character is ignored: "abc" gives one byte.
        String hexString = hex.replace(" ", "");
        int len = hexString.length() / DOUBLE_STRING;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            try {
                int position = i * DOUBLE_STRING;
                int value = Integer.parseInt(hexString.substring(position, position + 1)
                        + hexString.substring(position + 1, position + DOUBLE_STRING), 16);
                // The cast keeps the low 8 bits, so "ff" (255) is stored as -1.
                result[i] = (byte) value;
            } catch (NumberFormatException e) {
                // A bad pair is only logged; its byte stays 0 and parsing continues.
                LogUtils.e(TAG, "NumberFormatException");
            }
        }
        LogUtils.i(TAG, "bytes length = " + result.length);
        return result;
    }

    /**
     * 获取指定长度的随机byte[]
     *
     * @param size 长度
     * @return 指定长度随机byte[]
     */
    public static byte[] getTargetLengthRandomBytes(int size) {
        byte[] randomBytes = new byte[size];
        // 产生随机数
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);
        // Zero bytes are replaced with 1, so the result never contains 0. A size of 0 gives an
        // empty array, and a negative size throws.
        return replaceZeroBit(randomBytes);
    }

    /**
     * 替换byte[]中的0
     *
     * @param randomBytes 原始数组
     * @return 替换后数组
     */
    public static byte[] replaceZeroBit(byte[] randomBytes) {
        // Null or empty input gives a new empty array. Otherwise the input array is changed in
        // place and returned.
        if (randomBytes == null || randomBytes.length == 0) {
            return new byte[0];
        }
        for (int i = 0; i < randomBytes.length; i++) {
            if (randomBytes[i] == 0) {
                // Each 0 becomes 1, so the value 1 occurs about twice as often as other values.
                randomBytes[i] += 1;
            }
        }
        return randomBytes;
    }
}
