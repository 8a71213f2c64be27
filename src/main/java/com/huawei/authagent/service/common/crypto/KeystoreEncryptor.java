/*
 * Encrypts data with AES/GCM and chooses the key source by OS level, in the same way as
 * KeystoreDecryptor. From M it generates a key inside the Android keystore under a fixed alias.
 * From KitKat it uses a key derived by RootKeyGenerator with a fresh salt. Below that it runs
 * native encryption with the derived bytes. generatorKey must run before encrypt. Each
 * encryption's IV is kept and read back with getIv. On pre-M devices the salt from getKeySalt must
 * be stored so a decryptor can re-derive the same key.
 */
package com.huawei.authagent.service.common.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.authagent.service.auth.ConnectAuthNative;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密对象
 *
 *
 */
public class KeystoreEncryptor {
    private static final String TAG = "KeystoreEncryptor ";

    /**
     * KeystoreDecryptor uses this too, so both sides run the same cipher; GCM with no padding
     * appends the tag to the ciphertext.
     */
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public static final String AES = "AES";

    /**
     * Native encryption returns a two-element list with the IV at index 0 and the ciphertext at
     * index 1.
     */
    private static final int IV_POS = 0;

    private static final int CIPHER_POS = 1;

    private static final int ENCRYPT_SIZE = 2;

    //SecretKey KeyStore中存储将尽量使用硬件存储的密钥
    private SecretKey mKey;

    // SecretKeySpec 单次会话密钥
    private SecretKeySpec mKeySpec;

    /**
     * Every encrypt or doNativeEncrypt call overwrites this, so getIv reflects only the most
     * recent encryption.
     */
    private byte[] mIvs;

    private byte[] mSessionKey;

    /**
     * Starts empty so getKeySalt returns an empty array, not null, before any key is derived.
     */
    private byte[] mKeySalt = new byte[0];

    private RootKeyGenerator mRootKeyGenerator = new RootKeyGenerator();

    private int mOsVersion = Build.VERSION.SDK_INT;

    public KeystoreEncryptor() {
        LogUtils.i(TAG, "current os version:" + mOsVersion);
    }

    public void generatorKey() {
        // 存储加密密钥
        if (mOsVersion >= Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator;
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEY_STORE);
                // The key is limited to GCM with no padding, which matches TRANSFORMATION.
                // Generating again under the same alias replaces the stored key, so data encrypted
                // with the earlier key no longer decrypts through KeystoreDecryptor.
                keyGenerator.init(new KeyGenParameterSpec.Builder("com.huawei.authagent",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());

            } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException e) {
                LogUtils.e(TAG, "generatorKey has an :" + e.getCause());
                return;
            }
            // Reached only when init succeeded; after any caught exception mKey keeps its earlier
            // value.
            mKey = keyGenerator.generateKey();
        } else {
            mSessionKey = mRootKeyGenerator.generateRootKey();
            if (mSessionKey == null || mSessionKey.length == 0) {
                LogUtils.w(TAG, "gene key is null");
                return;
            }
            // The salt comes from the same derivation that produced mSessionKey; if either is
            // empty, mKeySpec stays unset and encrypt returns an empty array on KitKat.
            mKeySalt = mRootKeyGenerator.getSalt();
            if (mKeySalt == null || mKeySalt.length == 0) {
                LogUtils.w(TAG, "gene key salt is null");
                return;
            }
            this.mKeySpec = new SecretKeySpec(mSessionKey, AES);
        }
    }

    public byte[] getKeySalt() {
        return this.mKeySalt.clone();
    }

    public byte[] encrypt(byte[] inData) {
        // An empty result here cannot be told apart from an encryption failure, which also returns
        // an empty array.
        if (inData == null || inData.length == 0) {
            return new byte[0];
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);

            //GCM是一种认证加密算法（AEAD）
            //GCM算法在加密时不需要填充(padding)，因此用android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE。
            if (mOsVersion >= Build.VERSION_CODES.M) {
                if (mKey == null) {
                    return new byte[0];
                }

                //设置加密模式为ENCRYPT_MODE
                cipher.init(Cipher.ENCRYPT_MODE, mKey);

                // GCM随机生成12 byte
                mIvs = cipher.getIV();

                //cipher.doFinal 执行真正的加密运算
                //doFinal方法返回加密后的结果
                return cipher.doFinal(inData);
            } else if (mOsVersion >= Build.VERSION_CODES.KITKAT) {
                if (mKeySpec == null) {
                    return new byte[0];
                }

                //设置加密模式为ENCRYPT_MODE
                cipher.init(Cipher.ENCRYPT_MODE, mKeySpec);

                // GCM随机生成12 byte
                mIvs = cipher.getIV();

                //cipher.doFinal 执行真正的加密运算
                //doFinal方法返回加密后的结果
                return cipher.doFinal(inData);
            } else {
                // mSessionKey is null if generatorKey was never called or failed, in which case
                // doNativeEncrypt returns an empty array.
                return doNativeEncrypt(mSessionKey, inData);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.i(TAG, "it has an exception " + e.getCause());
            return new byte[0];
        }
    }

    /**
     * Public so DataCryptMethodsImpl can encrypt with its own session key; the returned IV is
     * still stored in mIvs for getIv.
     */
    public byte[] doNativeEncrypt(byte[] sessionKey, byte[] inData) {
        if (sessionKey == null || sessionKey.length == 0) {
            return new byte[0];
        }
        LogUtils.i(TAG, "session key length = " + sessionKey.length + ", data length = "
            + inData.length);
        List<byte[]> encryptedInfo = ConnectAuthNative.nativeHksEncrypt(sessionKey, inData);
        // Any result that is not exactly two elements counts as a failure.
        if (encryptedInfo == null || encryptedInfo.size() != ENCRYPT_SIZE) {
            LogUtils.e(TAG, "encrypt failed.");
            return new byte[0];
        }
        mIvs = encryptedInfo.get(IV_POS);
        return encryptedInfo.get(CIPHER_POS);
    }

    public byte[] getIv() {
        if (mIvs == null) {
            LogUtils.i(TAG, "iv is null");
            return new byte[0];
        }

        LogUtils.i(TAG, "iv length = " + mIvs.length);

        // Returns a copy so callers cannot change the stored IV; returns an empty array when no
        // encryption has run yet.
        return mIvs.clone();
    }
}
