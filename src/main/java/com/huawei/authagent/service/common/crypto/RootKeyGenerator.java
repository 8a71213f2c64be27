/*
 * Derives a 32-byte AES root key with PBKDF2. A built-in 32-character part is XORed with two
 * 32-byte parts kept in secure files through the auth callback, and the result is stretched with a
 * salt. generateRootKey creates any missing file part and a fresh random salt, which getSalt then
 * returns. getRootKey only reads existing parts and takes the salt from the caller, so it
 * reproduces the same key only if the files are unchanged and the saved salt is passed back.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 密钥生成器
 *
 *
 */
public class RootKeyGenerator {

    /**
     * Salt size in bytes; KeystoreDecryptor.setKeySalt rejects any other size.
     */
    public static final int SALT_LENGTH = 16;

    public static final int GCM_IV_LENGTH = 12;

    private static final String TAG = "RootKeyGenerator ";

    /**
     * Its byte form must be exactly STR_LENGTH (32) bytes, or getXorBytes returns an empty array.
     */
    private static final String KEY_PART_ONE = "z7[Cq[Qdm@@aZ4q?[?sU2O0NugB>(UzP";

    // kex part two in file
    private static final String KEY_PART_TWO_FILE_NAME = "external_component2";

    // kex part three in file
    private static final String KEY_PART_THREE_FILE_NAME = "external_component3";

    /**
     * Holds the salt from the last generateRootKey call, so getSalt must be read from the same
     * instance afterwards.
     */
    private PBKDF2Util mPBKDF2Util = new PBKDF2Util();

    /**
     * generate root key
     * @return byte[]
     */
    public byte[] generateRootKey() {
        // A file part that is missing or the wrong size is replaced with new random bytes and
        // written back, so the first call on a device creates both parts.
        byte[] keyPartTwo = getOrGenerateKeyFromFile(KEY_PART_TWO_FILE_NAME);
        byte[] keyPartThree = getOrGenerateKeyFromFile(KEY_PART_THREE_FILE_NAME);

        // Parts two and three are XORed first and the result is XORed with part one. Each step
        // needs two 32-byte inputs; otherwise it yields an empty array, and the next step gets
        // that empty input and returns empty as well.
        byte[] keyPartOneByte = CommonUtil.stringToBytes(KEY_PART_ONE);

        // xor key
        byte[] finalXorKey = getXorBytes(keyPartOneByte, getXorBytes(keyPartTwo, keyPartThree));

        // derive the root key with a fresh salt
        return mPBKDF2Util.getEncryptedKey(finalXorKey);
    }

    /**
     * getRootKey
     * @param salt
     *            byte[]
     * @return byte[]
     */
    public byte[] getRootKey(byte[] salt) {
        if (salt == null || salt.length == 0) {
            LogUtils.w(TAG, "salt is empty");
            return new byte[0];
        }

        // Unlike generateRootKey, missing parts are not recreated here, because a new random part
        // would give a different key.
        byte[] keyPartTwo = getKeyFromFile(KEY_PART_TWO_FILE_NAME);
        byte[] keyPartThree = getKeyFromFile(KEY_PART_THREE_FILE_NAME);
        // Only emptiness is checked here; a wrong non-zero length is caught later in getXorBytes.
        if (keyPartTwo.length == 0 || keyPartThree.length == 0) {
            LogUtils.w(TAG, "getRootKey component is not exit");
            return new byte[0];
        }
        byte[] keyPartOneByte = CommonUtil.stringToBytes(KEY_PART_ONE);
        // derive the root key with the given salt
        byte[] finalXorKey = getXorBytes(keyPartOneByte, getXorBytes(keyPartTwo, keyPartThree));
        return mPBKDF2Util.getEncryptedKey(finalXorKey, salt);
    }

    /**
     * get mSalt
     * @return byte[] salt
     */
    public byte[] getSalt() {
        return mPBKDF2Util.getSalt();
    }

    /**
     * 使用异或运算生成Component
     */
    private byte[] getXorBytes(byte[] first, byte[] second) {
        // For example, two 32-byte arrays pass, while a 31-byte and a 32-byte array give an empty
        // array.
        if (first.length != second.length || first.length != PBKDF2Util.STR_LENGTH) {
            LogUtils.w(TAG, "byte length is wrong");
            return new byte[0];
        }
        byte[] result = new byte[PBKDF2Util.STR_LENGTH];
        for (int i = 0; i < PBKDF2Util.STR_LENGTH; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return CommonUtil.replaceZeroBit(result);
    }

    private byte[] getOrGenerateKeyFromFile(String fileName) {
        byte[] result = getKeyFromFile(fileName);
        int keyLength = PBKDF2Util.STR_LENGTH;
        // A file that reads back as, say, 16 bytes is ignored and replaced with a fresh 32-byte
        // part.
        if (result.length != keyLength) {
            LogUtils.w(TAG, "local file is not enough");
            result = CommonUtil.getTargetLengthRandomBytes(keyLength);
            AuthCallbackMethods callbackMethods = AuthCallbackAdapter.getInstance()
                .getAuthCallbackMethods();
            // With no callback the new part cannot be stored, so an empty array is returned and
            // the following XOR step yields an empty array.
            if (callbackMethods == null) {
                LogUtils.w(TAG, "auth call back is null");
                return new byte[0];
            }
            // The write result is only logged; if the write fails the key is still derived from
            // the in-memory part, but a later getRootKey will not find that part.
            boolean writeResult = callbackMethods.writeSecureFile(fileName, result);
            LogUtils.i(TAG, "generate result = " + writeResult + ", bytes length = "
                + result.length);
        }
        return result;
    }

    private byte[] getKeyFromFile(String fileName) {
        AuthCallbackMethods callbackMethods = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callbackMethods == null) {
            LogUtils.w(TAG, "auth call back is null");
            return new byte[0];
        }
        int keySize = callbackMethods.getSecureFileSize(fileName);
        LogUtils.i(TAG, "size = " + keySize);

        byte[] result = callbackMethods.readSecureFile(fileName);
        // A file that is empty or cannot be read is removed, so the next generateRootKey call
        // writes a fresh part.
        if (result == null || result.length == 0) {
            LogUtils.w(TAG, "local file is not sufficient");
            // do clear
            callbackMethods.removeSecureFile(fileName);
            return new byte[0];
        }

        LogUtils.i(TAG, "length = " + result.length);

        return result;
    }

    /**
     * Wraps PBKDF2 with HMAC-SHA1 at 10000 iterations and a 256-bit output. STR_LENGTH is 256 / 8
     * = 32, which is both the length of each key part and the length of the derived key.
     */
    private static class PBKDF2Util {
        // The higher the number of iterations the more
        // expensive computing the hash is for us
        // and also for a brute force attack.
        private static final int PBKDF2_ITERATIONS = 10000;

        // 256b hash
        private static final int HASH_BIT_SIZE = 256;

        // string is 32 char
        static final int STR_LENGTH = HASH_BIT_SIZE / 8;

        private static final String SALT_ALGORITHM = "SHA1PRNG";

        private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

        private byte[] mSalt;

        /**
         * Replaces mSalt with a new random salt on each call; if salt generation fails the salt is
         * empty.
         */
        private byte[] getEncryptedKey(byte[] inString) {
            LogUtils.i(TAG, "getEncryptedKey without salt");
            this.mSalt = generateSalt();
            // The XORed bytes become a String and then chars for PBEKeySpec, so getRootKey must
            // use the same bytesToString conversion to derive the same key.
            return this.getKey(CommonUtil.bytesToString(inString), mSalt);
        }

        private byte[] getEncryptedKey(byte[] inString, byte[] salt) {
            LogUtils.i(TAG, "getEncryptedKey with salt");
            return this.getKey(CommonUtil.bytesToString(inString), salt);
        }

        private byte[] getKey(String input, byte[] salt) {
            PBEKeySpec spec = new PBEKeySpec(input.toCharArray(), salt, PBKDF2_ITERATIONS,
                HASH_BIT_SIZE);
            try {
                SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
                // On success the encoded secret is the 32-byte derived key; on failure the empty
                // array is returned, which callers check for.
                return skf.generateSecret(spec).getEncoded();
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                LogUtils.e(TAG, "get key error");
                LogUtils.i(TAG, "generate key end");
                return new byte[0];
            }
        }

        /**
         * Null until the no-salt getEncryptedKey has run at least once.
         */
        private byte[] getSalt() {
            return mSalt;
        }

        // random generate mSalt
        private byte[] generateSalt() {
            // Don't use Random!
            SecureRandom random;
            try {
                random = SecureRandom.getInstance(SALT_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                LogUtils.e(TAG, "Algorithm error");
                return new byte[0];
            }
            // SALT_LENGTH is 16, so this fills 16 random bytes.
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            LogUtils.i(TAG, "generate salt");
            return CommonUtil.replaceZeroBit(salt);
        }
    }
}
