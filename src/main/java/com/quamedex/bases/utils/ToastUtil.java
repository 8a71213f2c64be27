/*
 * Shows short toasts for string resources.
 */
package com.quamedex.bases.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(int resId) {
        // Uses the context AppUtils.getApplication() returns; like any toast, it must be called on
        // a thread with a Looper.
        showToast(AppUtils.getApplication(), resId);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
