/*
 * Shows or hides groups of views in one call, skipping nulls.
 */
package com.quamedex.bases.utils;

import android.view.View;

public class ViewUtil {

    /**
     * Null views (absent from a layout) are skipped.
     */
    public static void showViews(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideViews(View... views) {
        for (View view : views) {
            // GONE frees the view's layout space, unlike INVISIBLE.
            if (view != null) view.setVisibility(View.GONE);
        }
    }
}
