/*
 * Decrypts AES/GCM data produced by KeystoreEncryptor and picks the key source by OS level. From M
 * it uses a key read from the Android keystore under a fixed alias. From KitKat up to M it
 * re-derives the key from stored key parts and a salt. Below KitKat the same derived bytes go to
 * native decryption. On pre-M devices setKeySalt must run before generateKey, and generateKey must
 * run before decryptData, or decryptData finds no key and returns an empty string.
 */
package com.huawei.authagent.service.common.crypto;

import android.os.Build;

import com.huawei.authagent.service.auth.ConnectAuthNative;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密对象
 *
 *
 */
public class KeystoreDecryptor {
    private static final String TAG = "KeystoreDecryptor ";

    /**
     * Tag length in bits, so a 16-byte authentication tag is expected at the end of the
     * ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 128;

    //SecretKey KeyStore中存储将尽量使用硬件存储的密钥
    private SecretKey mKey;

    // SecretKeySpec 软件派生的密钥
    private SecretKeySpec mKeySpec;

    /**
     * Starts empty so the pre-KitKat branch sees a missing key as length zero until generateKey
     * derives one.
     */
    private byte[] mSessionKey = new byte[0];

    /**
     * Must be the salt the encryptor used when it derived its key; if it stays empty, getRootKey
     * returns an empty key.
     */
    private byte[] mKeySalt = new byte[0];

    private RootKeyGenerator mRootKeyGenerator = new RootKeyGenerator();

    /**
     * Read once per instance, so decryptData and generateKey take the same branch and agree on
     * which key field is filled.
     */
    private int mOsVersion = Build.VERSION.SDK_INT;

    public KeystoreDecryptor() {
        LogUtils.i(TAG, "current os version:" + mOsVersion);
    }

    public String decryptData(byte[] inData, byte[] iv) {
        if (inData == null || iv == null) {
            LogUtils.w(TAG, "in parameter is invalid");
            return "";
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(KeystoreEncryptor.TRANSFORMATION);
            if (mOsVersion >= Build.VERSION_CODES.M) {
                if (mKey == null) {
                    LogUtils.w(TAG, "mKey null");
                    return "";
                }
                // The IV comes from the caller because GCM decryption must reuse the exact IV
                // produced at encryption.
                GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
                cipher.init(Cipher.DECRYPT_MODE, mKey, spec);
                // doFinal checks the GCM tag; a wrong key or altered data throws a
                // BadPaddingException subtype, which the catch turns into an empty string.
                return CommonUtil.bytesToString(cipher.doFinal(inData));
            } else if (mOsVersion >= Build.VERSION_CODES.KITKAT) {
                if (mKeySpec == null) {
                    LogUtils.w(TAG, "mKeySpec null");
                    return "";
                }
                GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
                //设置解密模式为DECRYPT_MODE
                cipher.init(Cipher.DECRYPT_MODE, mKeySpec, spec);
                return CommonUtil.bytesToString(cipher.doFinal(inData));
            } else {
                if (mSessionKey == null || mSessionKey.length == 0) {
                    LogUtils.w(TAG, "mSessionKey null");
                    return "";
                }
                // No Java GCM path is used here; the derived key bytes go to native code together
                // with the caller's IV.
                return ConnectAuthNative.nativeHksDecrypt(mSessionKey, inData, iv);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
            | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            // Every listed exception gives the same empty string, so callers cannot tell a wrong
            // key from damaged input.
            LogUtils.i(TAG, "it has an exception " + e.getCause());

            return "";
        }
    }

    /**
     * setKeySalt
     * @param salt
     *            byte[]
     */
    public void setKeySalt(byte[] salt) {
        // Only a salt of exactly SALT_LENGTH (16) bytes is kept; any other input leaves the
        // earlier salt, which starts empty. The clone keeps later changes to the caller's array
        // out of this object.
        if (salt == null || salt.length != RootKeyGenerator.SALT_LENGTH) {
            LogUtils.w(TAG, "salt is wrong");
            return;
        }
        this.mKeySalt = salt.clone();
    }

    public void generateKey() {
        if (mOsVersion >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeystoreEncryptor.ANDROID_KEY_STORE);
                // The Android keystore is loaded with no stream or password.
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry("com.huawei.authagent", null);
                // If no secret-key entry exists under the alias, for example because no key was
                // ever generated, mKey stays null and decryptData returns an empty string.
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    this.mKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException
                | IOException | CertificateException e) {
                LogUtils.e(TAG, "getKey has an exception " + e.getCause());
            }
        } else {
            // This branch serves both KitKat and older levels: mSessionKey feeds native decryption
            // and mKeySpec feeds the KitKat cipher path.
            this.mSessionKey = mRootKeyGenerator.getRootKey(this.mKeySalt);
            if (mSessionKey == null || mSessionKey.length == 0) {
                LogUtils.w(TAG, "gene key is null");
                return;
            }
            this.mKeySpec = new SecretKeySpec(mSessionKey, KeystoreEncryptor.AES);
        }
        LogUtils.i(TAG, "generate key end");
    }
}
