/*
 * Static bridge from the data socket code to services supplied by the host. It forwards log lines
 * to the registered log callback, asks the file callback for upload file URIs, and runs session
 * encryption and decryption through DataCryptMethodsImpl. Callbacks are looked up from the
 * DfxCallbackAdapter singleton on each call, so nothing is cached here. Every method checks its
 * inputs first and, when a check fails, returns null, an empty array or nothing instead of
 * throwing.
 */
package com.huawei.managementsdk.datasocket.dfx;

import android.net.Uri;
import android.text.TextUtils;

import com.huawei.authagent.service.common.crypto.DataCryptMethodsImpl;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;

/**
 * DfxWrapper
 *
 */
public class DfxWrapper {

    private static final String TAG = "DfxWrapper ";

    private static final String CONTENT = "content";

    /**
     * One shared crypto helper serves every encryptData and decryptData call.
     */
    private static DataCryptMethodsImpl sDataCryptMethods = new DataCryptMethodsImpl();

    private DfxWrapper() {

    }

    /**
     * get upload file uri
     *
     * @param index index
     * @return Uri
     */
    public static Uri getUploadFileUri(int index) {
        DfxFileCallbackMethods fileCallback = DfxCallbackAdapter.getInstance().getDfxFileCallbackMethods();
        if (fileCallback == null) {
            LogUtils.i(TAG, "file methods is null");
            return null;
        }

        Uri uri = fileCallback.getUploadFile(index);
        LogUtils.i(TAG, "uri = " + FileOperateTool.filterSensitiveInfos(String.valueOf(uri)));
        // Only URIs with the content scheme are passed on. Any other scheme, or a null from the
        // callback, yields null, the same result as a missing callback.
        if (uri != null && CONTENT.equals(uri.getScheme())) {
            return uri;
        } else {
            return null;
        }
    }

    /**
     * encryptData
     *
     * @param content   content
     * @param sessionKey sessionKey
     * @return arr
     */
    public static byte[] encryptData(byte[] content, byte[] sessionKey) {
        // A key whose length is not exactly 16 bytes is rejected with an empty array, which
        // MsgCryptTool.packMsgData treats as a failure.
        if (content == null || sessionKey == null || sessionKey.length != DataSocketConstant.SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "encryptData in parmas error");
            return new byte[0];
        }

        return sDataCryptMethods.encryptData(content, sessionKey);
    }

    /**
     * decryptData
     *
     * @param content   content
     * @param ivs       ivs
     * @param sessionKey sessionKey
     * @return arr
     */
    public static byte[] decryptData(byte[] content, byte[] ivs, byte[] sessionKey) {
        // The IV must be exactly 12 bytes and the session key exactly 16 bytes before the helper
        // is called; any mismatch returns an empty array.
        if (content == null || ivs == null || ivs.length != DataSocketConstant.MSG_HEAD_IV_LENGTH) {
            LogUtils.w(TAG, "decryptData in parmas error");
            return new byte[0];
        }

        if (sessionKey == null || sessionKey.length != DataSocketConstant.SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "session key length wrong");
            return new byte[0];
        }

        // The helper returns the plaintext as a String, so it is converted back to bytes to keep
        // the byte-array result the caller expects.
        return CommonUtils.stringToBytes(sDataCryptMethods.decryptData(content, ivs, sessionKey));
    }

    /**
     * logInfo
     *
     * @param logTag logTag
     * @param msg    msg
     */
    public static void logInfo(String logTag, String msg) {
        DfxLogCallbackMethods logCallback = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        // A missing callback, or an empty tag or message, drops the line silently; logWarn and
        // logError use the same guard.
        if (logCallback == null || TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
            return;
        }
        logCallback.logInfo(logTag, msg);
    }

    /**
     * logWarn
     *
     * @param logTag logTag
     * @param msg    msg
     */
    public static void logWarn(String logTag, String msg) {
        DfxLogCallbackMethods logCallback = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        if (logCallback == null || TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
            return;
        }
        logCallback.logWarn(logTag, msg);
    }

    /**
     * logError
     *
     * @param logTag logTag
     * @param msg    msg
     */
    public static void logError(String logTag, String msg) {
        DfxLogCallbackMethods logCallback = DfxCallbackAdapter.getInstance().getDfxLogCallbackMethods();
        if (logCallback == null || TextUtils.isEmpty(logTag) || TextUtils.isEmpty(msg)) {
            return;
        }
        logCallback.logError(logTag, msg);
    }
}
