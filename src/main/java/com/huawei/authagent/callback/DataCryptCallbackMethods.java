package com.huawei.authagent.callback;

/**
 * Encryption with a session key
 *
 */
public interface DataCryptCallbackMethods {
    /**
     * Encrypts
     *
     * @param data plain data
     * @param sessionKey session key
     * @return iv followed by cipher data
     */
    byte[] encryptData(byte[] data, byte[] sessionKey);

    /**
     * Decrypts
     *
     * @param data cipher data
     * @param iv iv
     * @param sessionKey session key
     * @return plain text
     */
    String decryptData(byte[] data, byte[] iv, byte[] sessionKey);
}
