/*
 * Null-safe equality and null checks.
 */
package com.quamedex.bases.utils;

public class Objects {

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal, null never equals non-null, and otherwise a's equals method
        // decides.
        return (a == b) || (a != null && a.equals(b));
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Returns obj, so the check fits inside an assignment; message becomes the exception's text.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
