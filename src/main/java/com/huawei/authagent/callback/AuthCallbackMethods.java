package com.huawei.authagent.callback;

import com.huawei.authagent.data.DeviceInfo;

/**
 * Callbacks from the authentication agent to its host: PIN display, result, secure file storage
 *
 */
public interface AuthCallbackMethods {
    /**
     * Asks whether PIN authentication may start; the host shows the PIN
     *
     * @param pinCode PIN code
     * @return true if allowed
     */
    boolean isAllowPinAuthentication(String pinCode);

    /**
     * Refreshes the PIN after repeated failed tries
     *
     * @return true if refreshed
     */
    boolean isRefreshPinCode();

    /**
     * Authentication succeeded
     *
     * @param deviceInfo peer phone
     * @param sessionKey session key
     */
    void authenticationSuccess(DeviceInfo deviceInfo, byte[] sessionKey);

    /**
     * Result of opening a nearby channel
     *
     * @param isSuccess whether it succeeded
     */
    void notifyBluetoothCallback(boolean isSuccess);

    /**
     * Reads a secure file
     *
     * @param fileName file name
     * @return file data
     */
    byte[] readSecureFile(String fileName);

    /**
     * Writes a secure file
     *
     * @param fileName file name
     * @param data file data
     * @return whether it succeeded
     */
    boolean writeSecureFile(String fileName, byte[] data);

    /**
     * Removes a secure file
     *
     * @param fileName file name
     * @return whether it succeeded
     */
    boolean removeSecureFile(String fileName);

    /**
     * Gets the size of a secure file
     *
     * @param fileName file name
     * @return file size
     */
    int getSecureFileSize(String fileName);
}
