package com.huawei.common.util;

import android.content.Context;

import com.huawei.hiview.HiView;

/**
 * hi view 封装类
 */
public class HiViewWrapper {
    /**
     * 私有构造函数
     */
    private HiViewWrapper() {
    }

    /**
     * oncreate
     *
     * @param context context
     */
    public static void onCreate(Context context) {
        // A static-only wrapper that forwards straight to HiView; call onDestroy to pair with
        // this.
        HiView.onCreate(context);
    }

    /**
     * onDestroy
     */
    public static void onDestroy() {
        HiView.onDestroy();
    }
}
