package com.huawei.authagent.inf;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;

import java.util.List;

/**
 * Interface the authentication agent offers
 *
 */
public interface HiCarAuthentication {
    /**
     * Registers the host
     *
     * @param context context
     * @param authCallbackMethods host callbacks
     * @return whether it succeeded
     */
    boolean registerAuthentication(Context context, AuthCallbackMethods authCallbackMethods);

    /**
     * Unregisters the host
     *
     * @param authCallbackMethods host callbacks
     * @return whether it succeeded
     */
    boolean unregisterAuthentication(AuthCallbackMethods authCallbackMethods);

    /**
     * Starts PIN authentication
     *
     * @return whether it is allowed
     */
    boolean startPinAuthentication();

    /**
     * Releases the PIN
     */
    void releasePinAuthentication();

    /**
     * Sets the car info
     *
     * @param carInfo car info
     */
    void setLocalCarInfo(CarInfo carInfo);

    /**
     * Sets whether a projection is showing
     *
     * @param isShowRunning whether it is showing
     */
    void setIsShowRunning(boolean isShowRunning);

    /**
     * Whether the phone is trusted
     *
     * @param deviceMac phone MAC
     * @return whether it is trusted
     */
    boolean isTrustPeerDevice(String deviceMac);

    /**
     * Gets the trusted phones
     *
     * @return trusted phones
     */
    List<DeviceInfo> getTrustPeerDeviceList();

    /**
     * Deletes a trusted phone
     *
     * @param deviceMac phone id
     * @return whether it succeeded
     */
    boolean deleteTrustPeerDevice(String deviceMac);

    /**
     * Connects to a trusted phone
     *
     * @param deviceMac phone MAC
     * @return whether the connect started
     */
    boolean startConnectTrustPeerDevice(String deviceMac);

    /**
     * Gets the PIN for the QR code
     *
     * @return PIN code
     */
    String getQrPinCode();

    /**
     * Sets the DFX callback
     *
     * @param dfxCallback DFX callback
     */
    void setDfxCallback(DfxCallbackMethods dfxCallback);
}
