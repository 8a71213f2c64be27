package com.quamedex.bases.utils;

public class CoverterUtil {

    /**
     * Returns 0 when the text is not an int.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
