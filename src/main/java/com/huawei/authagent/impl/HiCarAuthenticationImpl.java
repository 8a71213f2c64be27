/*
 * Implements the outward authentication interface as a process-wide singleton that forwards each
 * call to the shared adapters for callbacks, car info, device pairing and trusted-device storage.
 * Car info must be set through setLocalCarInfo before registerAuthentication. Registration first
 * checks the car device id, then initialises the pairing connection, the HiChain auth library, the
 * trusted-device list and the parameters, in that order. unregisterAuthentication closes the
 * connection with the stored context and clears the callback, after which the PIN methods return
 * early. Trusted devices are looked up by exact MAC string.
 */
package com.huawei.authagent.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.inf.HiCarAuthentication;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.List;

/**
 * 鉴权模块对外部提供的接口的实现类
 *
 */
public class HiCarAuthenticationImpl implements HiCarAuthentication {
    private static final String TAG = "HiCarAuthenticationImpl ";

    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static HiCarAuthenticationImpl sInstance;

    /**
     * Set by registerAuthentication and needed by unregisterAuthentication to disconnect; null
     * before registration and after unregistering.
     */
    private Context mContext;

    /**
     * Get instance
     *
     * @return HiCarAuthenticationImpl
     */
    public static synchronized HiCarAuthenticationImpl getInstance() {
        if (sInstance == null) {
            sInstance = new HiCarAuthenticationImpl();
        }
        LogUtils.infoDfx(TAG, "get instance");
        return sInstance;
    }

    @Override
    public boolean registerAuthentication(Context context,
                                          AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "registerAuthentication: HiCarAuthenticationImpl");
        mContext = context;
        // The callback is stored before validation, so it stays set even when registration returns
        // false.
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(authCallbackMethods);
        // An invalid car id records a DFX parameter failure and stops before any connection is
        // initialised.
        if (!checkCarInfoValid()) {
            DfxWrapper.getInstance().initAuthFailByParams();
            return false;
        }
        // Only IllegalArgumentException is caught; if a later step throws it, the steps before it
        // have already run and are not rolled back here.
        try {
            LogUtils.i(TAG, "registerAuthentication: initConnection");
            DevicePairAdapter.getInstance().initConnection(context);
            HiChainAuthControl.getInstance().initConnectAuthLibrary();
            DeviceStorageAdapter.getInstance().initTrustDeviceList();
            ParamHandler.getInstance().initParam(context);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "register Authentication failed.");
            return false;
        }
        LogUtils.i(TAG, "register Authentication success.");
        return true;
    }

    /**
     * Example: an id of 65 characters is over the limit of 64 and fails, one of 64 passes, and an
     * empty id passes both checks. The CarInfo is dereferenced directly, so CarInfoAdapter must
     * supply one.
     */
    private boolean checkCarInfoValid() {
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo.getDeviceId() == null) {
            LogUtils.w(TAG, "car device id is null.");
            return false;
        }
        if (carInfo.getDeviceId().length() > HiCarAuthenticationConstant.CAR_DEVICE_ID_MAX_LENGTH) {
            LogUtils.w(TAG, "car device id length is too long.");
            return false;
        }
        return true;
    }

    @Override
    public boolean unregisterAuthentication(AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "unregisterAuthentication");
        // Uses the context saved at registration, so it must run before mContext is cleared.
        DevicePairAdapter.getInstance().disConnection(mContext);
        mContext = null;
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(null);
        return true;
    }

    @Override
    public boolean startPinAuthentication() {
        LogUtils.i(TAG, "startPinAuthentication: ");
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        // Without a registered callback the PIN request is refused.
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return false;
        }
        // The host decides whether to allow authentication with the current PIN, and its answer is
        // returned as is.
        return authCallbackMethods.isAllowPinAuthentication(DevicePairAdapter.getInstance()
                .getPinCode());
    }

    @Override
    public void releasePinAuthentication() {
        LogUtils.i(TAG, "releasePinAuthentication: ");
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return;
        }
        // The PIN is released only while a callback is registered.
        DevicePairAdapter.getInstance().releasePinCode();
    }

    @Override
    public void setLocalCarInfo(CarInfo carInfo) {
        LogUtils.i(TAG, "setLocalCarInfo");
        CarInfoAdapter.getInstance().setCarInfo(carInfo);
    }

    @Override
    public void setIsShowRunning(boolean isShowRunning) {
        LogUtils.i(TAG, "setIsShowRunning:" + isShowRunning + ", is showing = "
                + CarInfoAdapter.getInstance().isShowRunning());
        // The currently linked device, if there is one, is marked connected or disconnected and
        // stamped with the current time.
        DeviceInfo linkDeviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
        if (linkDeviceInfo != null) {
            linkDeviceInfo.setConnected(isShowRunning);
            linkDeviceInfo.setSaveTime(System.currentTimeMillis());
            // record the linked device only while no projection is showing yet
            if (!CarInfoAdapter.getInstance().isShowRunning()) {
                DeviceStorageAdapter.getInstance().recordDevice(linkDeviceInfo);
            }
        }
        // Updated last so the check above reads the state from before this call: going from false
        // to true records the device, going from true to false does not.
        CarInfoAdapter.getInstance().setIsShowRunning(isShowRunning);
    }

    @Override
    public boolean isTrustPeerDevice(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            LogUtils.w(TAG, "isTrustPeerDevice : mac is empty");
            return false;
        }
        List<DeviceInfo> deviceInfoList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        // An empty list means no device is trusted.
        if (CommonUtil.isListEmpty(deviceInfoList)) {
            LogUtils.w(TAG, "isTrustPeerDevice: device not found");
            return false;
        }
        // Returns on the first device whose stored MAC equals the argument exactly, case included.
        for (DeviceInfo device : deviceInfoList) {
            if (deviceMac.equals(device.getDeviceMac())) {
                LogUtils.i(TAG, "isTrustPeerDevice: true");
                return true;
            }
        }
        LogUtils.i(TAG, "isTrustPeerDevice: false");
        return false;
    }

    @Override
    public List<DeviceInfo> getTrustPeerDeviceList() {
        LogUtils.i(TAG, "getTrustPeerDeviceList");
        return DeviceStorageAdapter.getInstance().getTrustDeviceList();
    }

    @Override
    public boolean deleteTrustPeerDevice(String deviceMac) {
        // The storage result is returned unchanged; unlike the lookups, no empty check is done
        // here.
        boolean result = DeviceStorageAdapter.getInstance().deleteDevice(deviceMac);
        LogUtils.i(TAG, "deleteTrustPeerDevice: " + result);
        return result;
    }

    @Override
    public boolean startConnectTrustPeerDevice(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            LogUtils.w(TAG, "mac is empty.");
            return false;
        }
        List<DeviceInfo> deviceInfoList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (CommonUtil.isListEmpty(deviceInfoList)) {
            LogUtils.w(TAG, "device list is empty.");
            return false;
        }
        DeviceInfo targetDevice = null;
        // Unlike isTrustPeerDevice, the loop does not stop at a match, so with duplicate MACs the
        // last matching entry is used.
        for (DeviceInfo device : deviceInfoList) {
            if (deviceMac.equals(device.getDeviceMac())) {
                targetDevice = device;
            }
        }
        if (targetDevice == null) {
            LogUtils.w(TAG, "no device found by mac.");
            return false;
        }
        LogUtils.i(TAG, "startConnectTrustPeerDevice: start connect");
        return DevicePairAdapter.getInstance().startConnect(targetDevice);
    }

    @Override
    public String getQrPinCode() {
        LogUtils.i(TAG, "get pin code");
        // This is the same PIN source that startPinAuthentication passes to the host.
        return DevicePairAdapter.getInstance().getPinCode();
    }

    @Override
    public void setDfxCallback(DfxCallbackMethods dfxCallback) {
        // A null callback is ignored, which leaves any earlier one in place.
        if (dfxCallback != null) {
            LogUtils.infoDfx(TAG, "set dfx methods");
            DfxWrapper.getInstance().setDfxCallbackMethods(dfxCallback);
        }
    }
}
