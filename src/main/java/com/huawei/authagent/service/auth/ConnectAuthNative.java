package com.huawei.authagent.service.auth;

import java.util.ArrayList;

/**
 * JNI bindings for the ConnectAuthNative library. HiChainAuthControl loads this library and calls
 * nativeSetup before any other method here is used. Calling one of these methods before the
 * library is loaded throws UnsatisfiedLinkError. All methods are static, and the private
 * constructor stops anyone from creating an instance.
 */
public class ConnectAuthNative {

    private ConnectAuthNative() {
    }

    /**
     * Init native
     */
    public static native void nativeSetup();

    /**
     * Destroy
     */
    public static native void nativeDestroy();

    /**
     * Get callback instance
     *
     * @param sessionId sessionId
     */
    public static native void nativeGetInstance(int sessionId);

    /**
     * handle received data
     *
     * @param data data
     */
    public static native void nativeHandleReceivedData(byte[] data);

    /**
     * HksEncrypt
     *
     * @param sessionKey sessionKey
     * @param data data
     * @return encryption result
     */
    public static native ArrayList<byte[]> nativeHksEncrypt(byte[] sessionKey, byte[] data);

    /**
     * HksDecrypt
     *
     * @param sessionKey sessionKey
     * @param encryptedData encryptedData
     * @param iv iv
     * @return plain text
     */
    public static native String nativeHksDecrypt(byte[] sessionKey, byte[] encryptedData, byte[] iv);

    /**
     * Call transmit device id
     *
     * @param jarDeviceId jarDeviceId
     */
    public static native void nativeTransmitDeviceId(String jarDeviceId);

    /**
     * Call transmit hichain params
     *
     * @param easyConnId easyConnId
     * @param peerEasyConnId peerEasyConnId
     * @param pinCode pinCode
     */
    public static native void nativeTransmitHiChainParams(String easyConnId, String peerEasyConnId,
            String pinCode);

    /**
     * List trust peer list
     *
     * @param remoteDeviceId remoteDeviceId
     * @return list
     */
    public static native ArrayList<String> nativeListTrustPeers(String remoteDeviceId);

    /**
     * Delete trust peer
     *
     * @param remoteDeviceId remoteDeviceId
     * @return int
     */
    public static native int nativeDeleteTrustPeer(String remoteDeviceId);

    /**
     * If trust peer
     *
     * @param remoteDeviceId remoteDeviceId
     * @return int
     */
    public static native int nativeIsTrustPeer(String remoteDeviceId);

    /**
     * Clear pin code
     */
    public static native void nativeClearPin();
}
