/*
 * Implements the data crypt callback with a caller-supplied 16-byte session key. Encryption goes
 * through the encryptor's native path and returns the IV joined in front of the
 * ciphertext-and-tag. Decryption checks the IV and key lengths and then hands them directly to
 * native decryption. Wrong input gives an empty array or an empty string instead of an exception.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.callback.DataCryptCallbackMethods;
import com.huawei.authagent.service.auth.ConnectAuthNative;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

/**
 * 对外提供的加密解密接口实现
 *
 *
 */
public class DataCryptMethodsImpl implements DataCryptCallbackMethods {
    // 单次会话密钥长度16，单位byte
    private static final int SESSION_KEY_LENGTH = 16;

    // iv固定为12 byte
    private static final int IV_LENGTH = 12;

    private static final String TAG = "DataCryptMethodsImpl ";

    /**
     * doNativeEncrypt stores its IV in this object and getIv reads it back, so encryptData must
     * make the two calls as a pair on the same instance.
     */
    private KeystoreEncryptor mKeystoreEncryptor = new KeystoreEncryptor();

    @Override
    public byte[] encryptData(byte[] data, byte[] sessionKey) {
        if (data == null || sessionKey == null || sessionKey.length != SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "in params wrong");
            return new byte[0];
        }
        LogUtils.i(TAG, "plain data length in bytes = " + data.length);
        byte[] cipherInfo = mKeystoreEncryptor.doNativeEncrypt(sessionKey, data);
        byte[] iv = mKeystoreEncryptor.getIv();
        if (cipherInfo != null) {
            LogUtils.i(TAG, "iv length = " + iv.length + ", data and tag length = " + cipherInfo.length);
            // Puts the IV first and cipherInfo after it, so a caller can split the result into iv
            // and data for decryptData.
            return CommonUtil.byteMerger(iv, cipherInfo, cipherInfo.length);
        }
        return new byte[0];
    }

    @Override
    public String decryptData(byte[] data, byte[] iv, byte[] sessionKey) {
        if (data == null || iv == null || iv.length != IV_LENGTH) {
            LogUtils.w(TAG, "in params wrong");
            return "";
        }

        if (sessionKey == null || sessionKey.length != SESSION_KEY_LENGTH) {
            LogUtils.w(TAG, "in params wrong, session key");
            return "";
        }

        return ConnectAuthNative.nativeHksDecrypt(sessionKey, data, iv);
    }
}
