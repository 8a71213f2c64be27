package com.huawei.managementsdk.callback;

import android.net.Uri;

/**
 * File callbacks of the management sdk
 *
 */
public interface DfxFileCallbackMethods {
    /**
     * Gets the file to upload
     *
     * @param index 0 for the log file, 1 for the event file
     * @return content uri of the file
     */
    Uri getUploadFile(int index);
}
