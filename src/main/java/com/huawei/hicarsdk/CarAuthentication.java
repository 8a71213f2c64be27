/*
 * Connects the SDK side to the authentication agent singleton, HiCarAuthenticationImpl, in both
 * directions. Calls from the adapters go straight to the agent. The agent calls back into this
 * object through AuthCallbackMethods, and those calls reach the app's CarListener. initCarAuth
 * must run first: it builds the car info from CarConfig and the car id that DeviceId.setDeviceId
 * stored, and it creates the listener transport that the PIN and secure-file callbacks use. The
 * app sees each phone id as a DeviceIdManager key. getTrustDeviceList records those keys, and
 * deleteTrustDevice turns a key back into the device id.
 */
package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.common.util.DfxFileCallbackImpl;
import com.huawei.common.util.DfxLogCallbackImpl;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.hardware.constant.HardwareConstant;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Car authentication: HiCarAdapter and DmsdpAdapter reach the authentication agent through here,
 * and the agent reaches the app's CarListener (PIN, secure files) through its AuthCallbackMethods.
 *
 */
class CarAuthentication implements AuthCallbackMethods {
    private static final String TAG = "CarAuthentication";

    /**
     * Created lazily by getInstance and shared from then on, so the agent always holds the same
     * callback object.
     */
    private static CarAuthentication sInstance;

    /**
     * Assigned only in initCarAuth. The PIN and secure-file callbacks below dereference it, so the
     * agent must not call them before initCarAuth has run.
     */
    private HiCarAdapter.CarListenerTransport mCarListenerTransport;

    private CarAuthentication() {
    }

    /**
     * synchronized, so two threads calling at the same time still get a single instance.
     */
    static synchronized CarAuthentication getInstance() {
        if (sInstance == null) {
            sInstance = new CarAuthentication();
        }
        return sInstance;
    }

    /**
     * Gives the agent the car's info and registers this object as its callbacks; also hands the
     * car's hardware info and the DFX callbacks to the management sdk.
     */
    boolean initCarAuth(Context context, CarListener carListener, CarConfig carConfig) {
        mCarListenerTransport = new HiCarAdapter.CarListenerTransport(carListener);
        HardwareInfo hardwareInfo = carConfig.getHardwareInfo();
        CarInfo carInfo = new CarInfo();
        carInfo.setCarName(hardwareInfo.getCarModel());
        carInfo.setDeviceId(DeviceId.getDeviceId());
        carInfo.setCarDetail(HiCarAuthenticationConstant.CAR_MODE_ID, carConfig.getModelId());
        // Picks the connect ability. Without USB it is WLAN only, whatever the wireless flag says.
        // With USB and wireless it is both, and with USB alone it is USB only.
        String ability = HiCarAuthenticationConstant.SUPPORT_WLAN_ONLY;
        if (carConfig.isSupportUsb()) {
            ability = carConfig.isSupportWireless() ? HiCarAuthenticationConstant.SUPPORT_USB_AND_WLAN
                    : HiCarAuthenticationConstant.SUPPORT_USB_ONLY;
        }
        carInfo.setCarDetail(HiCarAuthenticationConstant.CONNECT_ABILITY_KEY, ability);

        // This one log callback instance goes to the management SDK here and to the agent further
        // down, so both log through the same object.
        DfxLogCallbackImpl dfxLogCallback = new DfxLogCallbackImpl();
        DfxCallbackAdapter.getInstance().setContext(context);
        DfxCallbackAdapter.getInstance().setDfxLogCallbackMethods(dfxLogCallback);
        DfxCallbackAdapter.getInstance().setDfxFileCallbackMethods(new DfxFileCallbackImpl());
        // The fully qualified name is needed because this package has its own HardwareInfo with
        // the same simple name.
        com.huawei.managementsdk.hardware.data.HardwareInfo details =
                new com.huawei.managementsdk.hardware.data.HardwareInfo();
        details.addValue(HardwareConstant.CAR_MODEL, hardwareInfo.getCarModel());
        details.addValue(HardwareConstant.BT_CHIP, hardwareInfo.getBtChip());
        details.addValue(HardwareConstant.WIFI_CHIP, hardwareInfo.getWifiChip());
        HardwareManagerImpl.getInstance().feedbackHardwareInfo(context, details);

        HiCarAuthenticationImpl auth = HiCarAuthenticationImpl.getInstance();
        auth.setDfxCallback(dfxLogCallback);
        auth.setLocalCarInfo(carInfo);
        // The local car info and the DFX callback are set before registering, and this object is
        // registered as the callbacks. The agent's result is returned as the result of init.
        return auth.registerAuthentication(context, this);
    }

    void unRegisterAuthentication(CarListener carListener) {
        HiCarAuthenticationImpl.getInstance().unregisterAuthentication(this);
    }

    boolean startPinAuthentication() {
        return HiCarAuthenticationImpl.getInstance().startPinAuthentication();
    }

    void releasePinAuthentication() {
        HiCarAuthenticationImpl.getInstance().releasePinAuthentication();
    }

    void setIsShowRunning(boolean isShowRunning) {
        HiCarAuthenticationImpl.getInstance().setIsShowRunning(isShowRunning);
    }

    boolean isAuthHiCar(String mac) {
        return HiCarAuthenticationImpl.getInstance().isTrustPeerDevice(mac);
    }

    boolean startConnectTrustPeerDevice(String mac) {
        return HiCarAuthenticationImpl.getInstance().startConnectTrustPeerDevice(mac);
    }

    /**
     * The phone id is the key DeviceIdManager gives, the id CarListener events carry.
     */
    List<TrustPhoneInfo> getTrustDeviceList() {
        // Each trusted device id goes through getDeviceIdKey, which also stores key to id in the
        // map. deleteTrustDevice relies on that entry.
        List<TrustPhoneInfo> phones = new ArrayList<>();
        for (DeviceInfo device : HiCarAuthenticationImpl.getInstance().getTrustPeerDeviceList()) {
            phones.add(new TrustPhoneInfo(device.getDeviceName(),
                    DeviceIdManager.getDeviceIdKey(device.getDeviceId()), device.getDeviceMac()));
        }
        return phones;
    }

    int deleteTrustDevice(String deviceId) {
        // A key the map does not hold comes back as null, and that null is passed on unchanged.
        // The agent's boolean becomes 0 for success and -1 otherwise.
        String phoneDeviceId = DeviceIdManager.getDeviceId(deviceId);
        return HiCarAuthenticationImpl.getInstance().deleteTrustPeerDevice(phoneDeviceId) ? 0 : -1;
    }

    @Override
    public boolean isAllowPinAuthentication(String pinCode) {
        // Hands the PIN to the app to display and always answers true.
        mCarListenerTransport.onPinCode(pinCode);
        return true;
    }

    @Override
    public boolean isRefreshPinCode() {
        HwLog.i(TAG, "refresh pin code");
        // A refresh restarts PIN authentication, and the agent gets back whether that restart
        // worked.
        return startPinAuthentication();
    }

    @Override
    public void authenticationSuccess(DeviceInfo deviceInfo, byte[] sessionKey) {
        HwLog.i(TAG, "authentication success");
    }

    @Override
    public void notifyBluetoothCallback(boolean isSuccess) {
        HwLog.i(TAG, "nearby channel open: " + isSuccess);
    }

    @Override
    public byte[] readSecureFile(String fileName) {
        return mCarListenerTransport.readSecureFile(fileName);
    }

    @Override
    public boolean writeSecureFile(String fileName, byte[] data) {
        return mCarListenerTransport.writeSecureFile(fileName, data);
    }

    @Override
    public boolean removeSecureFile(String fileName) {
        return mCarListenerTransport.removeSecureFile(fileName);
    }

    @Override
    public int getSecureFileSize(String fileName) {
        // The agent's callback returns int, so the listener's long size is cast down to int.
        return (int) mCarListenerTransport.getSecureFileSize(fileName);
    }
}
