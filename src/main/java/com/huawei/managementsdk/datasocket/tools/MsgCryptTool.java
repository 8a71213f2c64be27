/*
 * Encrypts outgoing and decrypts incoming data socket messages with a 16-byte AES session key in
 * GCM mode. On API level 23 and above it uses the platform Cipher directly; below that it
 * delegates to DfxWrapper. packMsgData encrypts and, when a fresh IV was produced, puts it in
 * front of the ciphertext. unPackMsgData splits off the first 12 bytes as the IV, stores it, and
 * decrypts the rest. The IV fields are instance state shared between each public method and the
 * private helper it calls, so concurrent calls on one instance can pair a ciphertext with another
 * call's IV.
 */
package com.huawei.managementsdk.datasocket.tools;

import android.os.Build;

import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MsgCryptTool
 *
 */
public class MsgCryptTool {
    private static final String TAG = "MsgCryptUtils ";

    private static final String AES = "AES";

    private static final String GCM = "GCM";

    private static final String NO_PADDING = "NoPadding";

    private static final String TRANSFORMATION = AES + "/" + GCM + "/" + NO_PADDING;

    private static final int MSG_HEAD_IV_LENGTH = 12;

    private static final int SESSION_KEY_LENGTH = 16;

    private static final int GCM_TAG_LENGTH = 16;

    /**
     * GCMParameterSpec takes the tag length in bits, and 16 bytes times 8 gives 128.
     */
    private static final int GCM_TAG_LENGTH_BITS = GCM_TAG_LENGTH * 8;

    /**
     * Stays null without a valid key, so encrypt and decrypt refuse to run rather than use an
     * all-zero key.
     */
    private byte[] mSessionKey;

    /**
     * IV produced by the most recent platform encryption; packMsgData reads it right after encrypt
     * returns. It is set only on the API 23 and above path, so below that it stays null, which
     * tells packMsgData that the IV is already inside the ciphertext.
     */
    private byte[] mLocalIvs;

    /**
     * IV split from the last message passed to unPackMsgData; decrypt refuses to run while it is
     * null.
     */
    private byte[] mMsgIvs;

    /**
     * Read once when the instance is created and used to choose between the platform cipher and
     * the DfxWrapper path.
     */
    private int mOsVersion = Build.VERSION.SDK_INT;

    private SecretKeySpec mSecretKeySpec;

    /**
     * MsgCryptTool
     *
     * @param sessionKey sessionKey
     */
    public MsgCryptTool(byte[] sessionKey) {
        // A null key, or a key of any length other than 16, leaves both the key and the key spec
        // null, so every later encrypt or decrypt returns its placeholder array.
        if (sessionKey != null && sessionKey.length == SESSION_KEY_LENGTH) {
            mSessionKey = new byte[SESSION_KEY_LENGTH];
            System.arraycopy(sessionKey, 0, mSessionKey, 0, SESSION_KEY_LENGTH);
            mSecretKeySpec = new SecretKeySpec(mSessionKey, AES);
        }

        LogUtils.i(TAG, "os version = " + mOsVersion);
    }

    private byte[] encrypt(byte[] data) {
        if (data == null || mSessionKey == null) {
            LogUtils.w(TAG, "data or session is null");
            return new byte[GCM_TAG_LENGTH];
        }

        LogUtils.i(TAG, "new package");

        if (mOsVersion >= 23) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // Initialising for encryption without parameters makes the cipher generate a fresh
                // random IV, which getIV then returns.
                cipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);
                mLocalIvs = cipher.getIV();
                // The output is the ciphertext with the cipher's default 16-byte GCM tag appended.
                return cipher.doFinal(data);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException
                     | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                LogUtils.e(TAG, "encrypt error");
                return new byte[GCM_TAG_LENGTH];
            }
        } else {
            return DfxWrapper.encryptData(data, mSessionKey);
        }
    }

    private byte[] decrypt(byte[] data) {
        if (data == null || mSessionKey == null || mMsgIvs == null) {
            LogUtils.w(TAG, "data or session or iv is null");
            return new byte[GCM_TAG_LENGTH];
        }

        if (mOsVersion >= 23) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, mMsgIvs);
                cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, spec);
                return cipher.doFinal(data);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                     | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
                LogUtils.e(TAG, "decrypt error");
                return new byte[GCM_TAG_LENGTH];
            }
        } else {
            return DfxWrapper.decryptData(data, mMsgIvs, mSessionKey);
        }
    }

    /**
     * packMsgData
     *
     * @param data data
     * @return arr
     */
    public byte[] packMsgData(byte[] data) {
        byte[] cryptData = encrypt(data);
        if (cryptData == null || cryptData.length == 0) {
            LogUtils.w(TAG, "crypt data is null");
            return new byte[GCM_TAG_LENGTH];
        }

        LogUtils.i(TAG, "pack mgs data length = " + cryptData.length);
        if (mLocalIvs == null) {
            //旧手机的iv和密文合并，发送的包不需要重新合并
            LogUtils.i(TAG, "iv is in data");
            return cryptData;
        }

        // The layout is IV then ciphertext: a 10-byte payload gives 26 bytes from the cipher, and
        // 12 + 26 = 38 bytes here.
        byte[] resultData = new byte[MSG_HEAD_IV_LENGTH + cryptData.length];
        System.arraycopy(mLocalIvs,0, resultData, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(cryptData,0, resultData, MSG_HEAD_IV_LENGTH, cryptData.length);
        return resultData;
    }

    /**
     * unPackMsgData
     *
     * @param msg msg
     * @return arr
     */
    public byte[] unPackMsgData(byte[] msg) {
        // Anything shorter than 28 bytes cannot hold a 12-byte IV plus a 16-byte tag, so a 16-byte
        // zero array is returned instead of decrypting.
        if (msg == null || msg.length < (MSG_HEAD_IV_LENGTH + GCM_TAG_LENGTH)) {
            LogUtils.w(TAG, "msg is not enough");
            return new byte[GCM_TAG_LENGTH];
        }

        byte[] ivs = new byte[MSG_HEAD_IV_LENGTH];
        byte[] data = new byte[msg.length - MSG_HEAD_IV_LENGTH];
        System.arraycopy(msg, 0, ivs, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(msg, MSG_HEAD_IV_LENGTH, data, 0, msg.length - MSG_HEAD_IV_LENGTH);
        // Stored before decrypt is called because decrypt reads the IV from this field, not from
        // an argument.
        mMsgIvs = ivs;
        return decrypt(data);
    }
}
