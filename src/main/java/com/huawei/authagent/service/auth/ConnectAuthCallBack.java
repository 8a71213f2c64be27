/*
 * Keeps the outcome of a pairing authentication and passes storage and data requests on to the
 * registered AuthCallbackMethods. A key given to saveSessionKey is held here and is published to
 * AuthInfoAdapter only when saveServiceResult later reports success, so the key has to be saved
 * before the result arrives. Failed PIN pairings over non-USB links are counted in static state
 * across calls, and the third counted failure asks the callback to refresh the PIN. The
 * secure-file methods return fixed fallback values when no callback is registered, and
 * onDataTransmit sends outgoing data through DevicePairAdapter.
 */
package com.huawei.authagent.service.auth;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.utils.LogUtils;

public class ConnectAuthCallBack {

    /**
     * The values 0 and 1 match AUTH_SUCCESS and AUTH_FAILED in HiChainAuthControl, so resetAuth
     * treats either result as final.
     */
    private static final int SUCCESS = 0;

    private static final int FAILED = 1;

    /**
     * getSecureFileSize returns this when no callback is registered, which keeps it apart from a
     * real size of 0.
     */
    private static final int INVALID_VALUE = -1;

    private static final String TAG = "ConnectAuthCallBack ";

    private static final int PINCODE_FAIL_DEFAULT_COUNT = 0;

    /**
     * Failures are counted as 1, 2, 3, and only the third reaches the PIN refresh.
     */
    private static final int DEFAULT_MAX_PIN_COUNT = 3;

    /**
     * This is static, so the count carries over between authentication attempts. It goes back to
     * zero on success or when the refresh is triggered.
     */
    private static int mPinCodeFailCount;

    /**
     * Holds the key from the latest saveSessionKey call until a successful result publishes it.
     */
    private static byte[] sSessionKeys;

    private ConnectAuthCallBack() {
    }

    /**
     * Save Session Key
     *
     * @param sessionKey sessionKey
     */
    public static void saveSessionKey(byte[] sessionKey) {
        if (sessionKey == null) {
            LogUtils.w(TAG, "session key is null.");
            return;
        }

        LogUtils.i(TAG, "saveSessionKey length=" + sessionKey.length);
        // A copy is stored, so later writes to the caller's array do not change the held key.
        sSessionKeys = sessionKey.clone();
    }

    /**
     * Save Service Result
     *
     * @param serviceResult serviceResult
     */
    public static void saveServiceResult(int serviceResult) {
        LogUtils.i(TAG, "saveServiceResult=" + serviceResult);
        // The result is recorded before any early return, so HiChainAuthControl.resetAuth can
        // always see the latest value.
        HiChainAuthControl.getInstance().setAuthResult(serviceResult);
        switch (serviceResult) {
            case SUCCESS:
                mPinCodeFailCount = PINCODE_FAIL_DEFAULT_COUNT;
                // Publishes the key kept by saveSessionKey, and AuthInfoAdapter copies it again.
                AuthInfoAdapter.getInstance().setSessionKey(sSessionKeys);
                AuthCallbackMethods authCallbackMethods =
                        AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
                // This path returns before clearCountTime, so the pairing count is not cleared
                // when no callback is registered.
                if (authCallbackMethods == null) {
                    LogUtils.w(TAG, "authCallbackMethods null");
                    return;
                }
                authCallbackMethods.authenticationSuccess(
                        DeviceStorageAdapter.getInstance().getLinkDeviceInfo(),
                        AuthInfoAdapter.getInstance().getSessionKey());
                DevicePairAdapter.getInstance().clearCountTime();
                break;
            case FAILED:
                // Clear frequent pairing failure counting
                DevicePairAdapter.getInstance().clearCountTime();
                DeviceInfo deviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
                if (deviceInfo == null) {
                    LogUtils.w(TAG, "deviceinfo is null");
                    return;
                }
                // Only PIN pairings over non-USB links count toward the refresh; any other failure
                // returns here without counting.
                if (!deviceInfo.hasPin() || deviceInfo.isUsbConnection()) {
                    LogUtils.w(TAG, "deviceinfo not hasPin or is usb connection");
                    return;
                }
                mPinCodeFailCount++;
                // With two earlier failures the count becomes 3 here and the refresh proceeds;
                // with one earlier failure it becomes 2 and the method returns.
                if (mPinCodeFailCount < DEFAULT_MAX_PIN_COUNT) {
                    LogUtils.i(TAG, "mPinCodeFailCount fail less than three times");
                    return;
                }
                AuthCallbackMethods authCallbackMethodsFail =
                        AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
                if (authCallbackMethodsFail == null) {
                    LogUtils.w(TAG, "authCallbackMethods null");
                    return;
                }
                // The count is reset before the callback runs, so the next cycle starts at zero.
                // If the callback was null, the count stays at 3 or more and every later failure
                // reaches the threshold again.
                mPinCodeFailCount = PINCODE_FAIL_DEFAULT_COUNT;
                authCallbackMethodsFail.isRefreshPinCode();
                break;
            // Any other value is only recorded through setAuthResult, and no callback is made.
            default:
                break;
        }
    }

    /**
     * Read file from secure storage
     *
     * @param fileName fileName
     * @return byte[]
     */
    public static byte[] readSecureFile(String fileName) {
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "readSecureFile null");
            // Returns an empty array rather than null when no callback is registered.
            return new byte[0];
        }
        LogUtils.i(TAG, "read Secure File.");
        return authCallbackMethods.readSecureFile(fileName);
    }

    /**
     * Get file size from secure storage
     *
     * @param fileName fileName
     * @return long
     */
    public static long getSecureFileSize(String fileName) {
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "getSecureFileSize null");
            return INVALID_VALUE;
        }
        LogUtils.i(TAG, "get Secure File Size.");
        return authCallbackMethods.getSecureFileSize(fileName);
    }

    /**
     * Remove file from secure storage
     *
     * @param fileName fileName
     * @return boolean
     */
    public static boolean removeSecureFile(String fileName) {
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "removeSecureFile null");
            // Returns false when no callback is registered, which looks the same as a failed
            // removal.
            return false;
        }
        LogUtils.i(TAG, "call removeSecureFile");
        return authCallbackMethods.removeSecureFile(fileName);
    }

    /**
     * Write file to  secure storage
     *
     * @param fileName fileName
     * @param data data
     * @return boolean
     */
    public static boolean writeSecureFile(String fileName, byte[] data) {
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "writeSecureFile null");
            // Returns false when no callback is registered, which looks the same as a failed
            // write.
            return false;
        }
        LogUtils.i(TAG, "call writeSecureFile");
        return authCallbackMethods.writeSecureFile(fileName, data);
    }

    /**
     * pass through data
     *
     * @param passthroughData passthroughData
     */
    public static void onDataTransmit(String passthroughData) {
        // A null value is dropped without a log entry.
        if (passthroughData == null) {
            return;
        }

        LogUtils.i(TAG, "come in onDataTransmit passthroughData size: "
                + passthroughData.length());
        // getAuthData converts the string, and the result is sent to the remote device.
        DevicePairAdapter.getInstance().handleSendDataToRemote(
                DevicePairAdapter.getInstance().getAuthData(passthroughData));
    }
}
