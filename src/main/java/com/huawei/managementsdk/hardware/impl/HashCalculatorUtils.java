/*
 * Turns text into an uppercase hexadecimal SHA-256 digest: hashSignatureText digests the text's
 * bytes, and bufferToHex writes two hex characters per byte, giving 64 characters for the 32-byte
 * digest.
 */
package com.huawei.managementsdk.hardware.impl;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashCalculatorUtils
 */
public class HashCalculatorUtils {
    private static final String TAG = "HashCalculatorUtils ";
    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };
    /**
     * 2 << 10 is 2048; it is only the builder's starting capacity, and a digest needs 64
     * characters.
     */
    private static final int BUFFER_SIZE = (2 << 10);
    private static final int LEFT_MOVE_FOUR_BITS = 4;
    private static final int BITS_FIFTEEN = 0x0f;

    private HashCalculatorUtils() {
        // private.
    }

    /**
     * hash a signature text
     *
     * @param signatureText signatureText
     * @return hashed text
     */
    public static String hashSignatureText(String signatureText) {
        // Null or empty input returns empty text without hashing.
        if (TextUtils.isEmpty(signatureText)) {
            return "";
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "hashCalculator NoSuchAlgorithmException fail");
            return "";
        }

        if (messageDigest == null) {
            LogUtils.w(TAG, "getSignatureTextHash fail, mMessageDigest null");
            return "";
        }

        // The bytes come from the platform default charset, so the digest of non-ASCII text
        // depends on that charset.
        messageDigest.update(signatureText.getBytes(Charset.defaultCharset()));
        byte[] buffer = messageDigest.digest();
        messageDigest.reset();
        return bufferToHex(buffer, 0, buffer.length);
    }

    private static String bufferToHex(byte[] buffer, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder(BUFFER_SIZE);
        for (int i = offset; i < offset + length; i++) {
            // The byte is sign-extended to int. For 0xAB (-85), the unsigned shift and the mask
            // keep the high nibble 10, giving 'A', and the low mask gives 11, 'B', so negative
            // bytes still map correctly.
            int byteValue = buffer[i];
            stringBuilder.append(HEX_CHARS[(byteValue >>> LEFT_MOVE_FOUR_BITS) & BITS_FIFTEEN]);
            stringBuilder.append(HEX_CHARS[byteValue & BITS_FIFTEEN]);
        }
        return stringBuilder.toString();
    }
}
