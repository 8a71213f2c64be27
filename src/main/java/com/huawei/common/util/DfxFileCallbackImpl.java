package com.huawei.common.util;

import android.net.Uri;

import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;

/**
 * dfx 文件回调接口实现类
 */
public class DfxFileCallbackImpl implements DfxFileCallbackMethods {

    @Override
    public Uri getUploadFile(int index) {
        // Passes index straight to HiView without checking it.
        return HiView.getUploadFile(index);
    }
}
