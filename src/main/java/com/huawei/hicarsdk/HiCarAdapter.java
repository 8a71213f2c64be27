/*
 * Manages a single, process-wide link between a car-side app and a phone over the DmsdpAdapter
 * service, using static state shared by every instance: the init state, config, context and
 * registered listeners. init checks the inputs and starts a worker thread. That thread binds the
 * service, waits up to 30 seconds for the result, and hands a new HiCarAdapter to the caller's
 * callback only on success. Almost every instance method then takes HI_CAR_LOCK, refuses with a
 * negative code until init has succeeded, and delegates to DmsdpAdapter or CarAuthentication. The
 * expected order is init, the success callback, registerCarListener, then advertising, reconnect,
 * projection or data calls.
 */
package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.common.util.HiViewWrapper;

import java.util.List;
import java.util.Locale;

/**
 * HiCarAdapter
 *
 */
public class HiCarAdapter {
    private static final String TAG = "HiCarAdapter";

    /**
     * Ability value put in the QR code when the config does not support USB.
     */
    private static final String SUPPORT_QR_ONLY = "4";

    /**
     * Ability value put in the QR code when the config supports USB.
     */
    private static final String SUPPORT_USB_AND_QC = "6";

    /**
     * Lowest data type sendCarData accepts; the range is inclusive at both ends.
     */
    private static final int HICAR_MIN_DATA_TYPE = 500;

    /**
     * Highest data type sendCarData accepts, so 599 passes and 600 returns -2.
     */
    private static final int HICAR_MAX_DATA_TYPE = 599;

    /**
     * Key event id that sendKeyEvent guards with the same checks startAdv uses.
     */
    private static final int START_ADV = 2000;

    /**
     * Key event id that sendKeyEvent guards with the same checks stopAdv uses.
     */
    private static final int STOP_ADV = 2001;

    /**
     * Upper bound, in milliseconds, that the init worker waits for the service bind result.
     */
    private static final int MAX_WAIT_TIME = 30 * 1000;

    /**
     * Serializes the instance operations on the shared static state. registerCarListener takes
     * this lock first and then the class lock, which is also held by the static synchronized init.
     */
    private static final Object HI_CAR_LOCK = new Object();

    /**
     * The state moves from NOT_INIT to INITIALIZING in init. The worker thread then sets
     * INIT_SUCCESS or goes back to NOT_INIT, and resetInitStatus also goes back to NOT_INIT.
     */
    private enum InitState {
        NOT_INIT, INITIALIZING, INIT_SUCCESS
    }

    /**
     * Set only after init's checks pass; registerCarListener passes it to CarAuthentication.
     */
    private static Context mContext;

    /**
     * Set by init after checkConfig passes and replaced by updateCarConfig. The advertising,
     * reconnect and QR methods read it.
     */
    private static CarConfig mCarConfig;

    /**
     * Gates every call that checks isInitSuccess; only init, the worker thread and resetInitStatus
     * change it.
     */
    private static InitState mInitState = InitState.NOT_INIT;

    /**
     * Set only after registerCarListener succeeds in every step. unRegisterCarListener compares
     * against it by reference.
     */
    private static CarListener mCarListener;

    /**
     * Set by registerCarAudioListener and cleared only by a matching unRegisterCarAudioListener.
     */
    private static CarAudioListener mCarAudioListener;

    /**
     * Private so that instances come only from the init worker thread, after the bind has
     * succeeded.
     */
    private HiCarAdapter() {
    }

    /**
     * init
     *
     * @param context
     * @param carConfig
     * @param hiCarInitCallback
     */
    public static synchronized void init(Context context, CarConfig carConfig, HiCarInitCallback hiCarInitCallback) {
        // Runs before any check, so it also runs on repeated or rejected init calls.
        HiViewWrapper.onCreate(context);
        HwLog.i(TAG, "start init");
        // A second call while initializing or after success returns without calling the callback.
        if (mInitState != InitState.NOT_INIT) {
            if (mInitState == InitState.INITIALIZING) {
                HwLog.e(TAG, "already initializing");
                return;
            }
            HwLog.e(TAG, "already init success");
            return;
        }
        // Marked INITIALIZING before validation. Each failure below sets NOT_INIT back so a later
        // init can try again.
        mInitState = InitState.INITIALIZING;
        if (hiCarInitCallback == null) {
            // With no callback there is no one to report to, so this case fails silently.
            HwLog.e(TAG, "callback is null");
            mInitState = InitState.NOT_INIT;
            return;
        }

        if (context == null) {
            HwLog.e(TAG, "context is null when start init");
            mInitState = InitState.NOT_INIT;
            // Failure codes: -1 for a null context and -2 for a null config. checkConfig's
            // failures also arrive as -2.
            hiCarInitCallback.onInitFail(-1);
            return;
        }

        if (carConfig == null) {
            HwLog.e(TAG, "carConfig is null when start init");
            mInitState = InitState.NOT_INIT;
            hiCarInitCallback.onInitFail(-2);
            return;
        }

        int ret = checkConfig(carConfig);
        if (ret != 0) {
            mInitState = InitState.NOT_INIT;
            hiCarInitCallback.onInitFail(ret);
            return;
        }

        // The config is stored before the thread starts because the worker passes mCarConfig to
        // updateCarConfig after the bind.
        mCarConfig = carConfig;
        DmsdpAdapter.getInstance().setCarConfig(mCarConfig);
        // 生成设备型号、设备指纹
        DeviceId.setDeviceId(mCarConfig.getModelId(), mCarConfig.getBrMac());
        mContext = context;
        Util.setContext(context);
        // The transport forwards success and failure to the caller and also resets the state when
        // the binder dies.
        HiCarInitCallbackTransport initCallbackTransport = new HiCarInitCallbackTransport(hiCarInitCallback);
        InitHiCarThread initThread = new InitHiCarThread(mContext, initCallbackTransport);
        // init returns at once; the result arrives later on the worker thread through the
        // callback.
        initThread.start();
    }

    /**
     * deInit
     */
    public void deInit() {
        HwLog.i(TAG, "deInit");
        // Unregistering runs before resetInitStatus because unRegisterCarListener returns -1 once
        // the state is NOT_INIT or the stored listener is null.
        if (mCarListener != null) {
            unRegisterCarListener(mCarListener);
        }
        // Returns to NOT_INIT, so every gated method refuses until init is called again.
        resetInitStatus();
        DmsdpAdapter.getInstance().releaseAdapter();
        HiViewWrapper.onDestroy();
    }

    /**
     * 绑定Dmsdp服务等待结果
     */
    private static ResultListener getResultListener() {
        // A new listener is made for each init run. mHasResult records a result that arrives
        // before waitingNotify starts, so that result is not missed.
        return new ResultListener() {
            private final Object mLock = new Object();

            private boolean mIsInitDmsdpSuccess = false;

            private boolean mHasResult = false;

            @Override
            public void onExecutionResult(boolean result) {
                // The success flag is written before the lock block; waiters read it only after
                // they wake up or time out.
                mIsInitDmsdpSuccess = result;
                synchronized (mLock) {
                    mHasResult = true;
                    // Wakes the init worker blocked in waitingNotify.
                    mLock.notifyAll();
                }
                HwLog.i(TAG, "onExecutionResult");
            }

            @Override
            public void waitingNotify(int timeout) {
                synchronized (mLock) {
                    try {
                        HwLog.i(TAG, "wait begin");
                        // A result that came first ends the wait at once; any other wakeup waits on
                        // for the rest of the timeout.
                        long end = System.nanoTime() / 1000000 + timeout;
                        // Each loop recomputes the remaining time from the monotonic clock, so
                        // wakeups never stretch the total. With a timeout of 30000 and a wakeup at
                        // 12000 ms, left becomes 18000.
                        long left = timeout;
                        while (!mHasResult && left > 0) {
                            mLock.wait(left);
                            left = end - System.nanoTime() / 1000000;
                        }
                        HwLog.i(TAG, "wait end ");
                    } catch (InterruptedException e) {
                        HwLog.e(TAG, "wait lock exception ");
                    }
                }
            }

            @Override
            public boolean getExecutionResult() {
                // Stays false until onExecutionResult(true) arrives, so a timeout reads as a
                // failed bind.
                return mIsInitDmsdpSuccess;
            }

            @Override
            public void resetResult() {
                // Puts the listener back into the no-result state so that a later waitingNotify
                // blocks again.
                mIsInitDmsdpSuccess = false;
                synchronized (mLock) {
                    mHasResult = false;
                }
            }
        };
    }

    /**
     * updateDeviceInfo
     *
     * @param carConfig
     */
    public int updateCarConfig(CarConfig carConfig) {
        // Returns -1 before init succeeds or for a null config, -2 if checkConfig rejects it, and
        // otherwise DmsdpAdapter's result. mCarConfig is replaced before that result is known.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "update car config is not allowed wait for init done");
                return -1;
            }
            HwLog.i(TAG, "updateCarInfo");

            if (carConfig == null) {
                HwLog.e(TAG, "carConfig is null when updateCarInfo");
                return -1;
            }

            if (checkConfig(carConfig) != 0) {
                HwLog.e(TAG, "update car config check fail");
                return -2;
            }

            mCarConfig = carConfig;
            // The init worker also calls this method right after success to push the init config
            // to the service.
            return DmsdpAdapter.getInstance().updateDeviceInfo(mCarConfig);
        }
    }

    /**
     * registerCarListener
     *
     * @param carListener
     */
    public int registerCarListener(CarListener carListener) {
        // The steps run in this order: the service listener, the config check, authentication,
        // then nearby registration. mCarListener is set only when all of them succeed.
        HwLog.i(TAG, "registerCarListener with version " + getVersion());
        synchronized (HI_CAR_LOCK) {
            int ret = DmsdpAdapter.getInstance().registerDmsdpListener(carListener);
            if (ret != 0) {
                HwLog.e(TAG, "registerCarListener fail :" + ret);
                return -1;
            }

            if (mCarConfig == null) {
                HwLog.e(TAG, "registerCarListener fail :mCarConfig is null");
                return -1;
            }

            // Holds the class lock that the static synchronized init uses, so authentication setup
            // cannot overlap an init call. The lock order is HI_CAR_LOCK first, then the class
            // lock.
            synchronized (HiCarAdapter.class) {
                if (!CarAuthentication.getInstance().initCarAuth(mContext, carListener, mCarConfig)) {
                    HwLog.e(TAG, "initCarAuth fail");
                    return -1;
                }
            }

            // Only 0 from registerNearby counts as success; any other value returns -1.
            ret = DmsdpAdapter.getInstance().registerNearby();
            if (ret == 0) {
                HwLog.i(TAG, "register nearby success");
                mCarListener = carListener;
                return 0;
            }
            HwLog.e(TAG, "register nearby fail");
            return -1;
        }
    }

    /**
     * unRegisterCarListener
     *
     * @param carListener
     */
    public int unRegisterCarListener(CarListener carListener) {
        // The checks run in this order: nothing registered (-1), not initialized (-1), null
        // argument (-2), different listener (-2).
        synchronized (HI_CAR_LOCK) {
            if (mCarListener == null) {
                HwLog.e(TAG, "unRegisterCarListener failed as mCarListener is null");
                return -1;
            }

            if (!isInitSuccess()) {
                HwLog.e(TAG, "unRegisterCarListener is not allowed wait for init done");
                return -1;
            }

            if (carListener == null) {
                HwLog.e(TAG, "unRegisterCarListener listener is null");
                return -2;
            }

            // Compares by reference, so an equal but different listener object is rejected.
            if (mCarListener != carListener) {
                HwLog.e(TAG, "unRegisterCarListener is not same as register");
                return -2;
            }

            HwLog.i(TAG, "unRegisterCarListener");
            // mCarListener is not cleared here; resetInitStatus is where it becomes null.
            DmsdpAdapter.getInstance().unRegisterDmsdpListener(carListener);
            CarAuthentication.getInstance().unRegisterAuthentication(carListener);
        }
        return 0;
    }

    /**
     * registerCarAudioListener
     *
     * @param listener
     */
    public int registerCarAudioListener(CarAudioListener listener) {
        HwLog.i(TAG, "registerCarAudioListener with version " + getVersion());
        // Not gated on init and not under HI_CAR_LOCK; it depends only on DmsdpAdapter's
        // registration result.
        int ret = DmsdpAdapter.getInstance().registerDmsdpCarAudioListener(listener);
        if (ret != 0) {
            HwLog.e(TAG, "registerCarListener fail for car audio:" + ret);
            return -1;
        }
        mCarAudioListener = listener;
        return 0;
    }

    /**
     * unRegisterCarAudioListener
     *
     * @param listener
     */
    public int unRegisterCarAudioListener(CarAudioListener listener) {
        // Returns -1 when nothing is registered and -2 for a different object. On success the
        // field becomes null, so a repeated call returns -1.
        if (mCarAudioListener == null) {
            HwLog.e(TAG, "unRegisterCarAudioListener failed as mCarAudioListener is null");
            return -1;
        }

        if (mCarAudioListener != listener) {
            HwLog.e(TAG, "unRegisterCarAudioListener is not same as register");
            return -2;
        }

        HwLog.i(TAG, "unRegisterCarAudioListener");
        DmsdpAdapter.getInstance().unDmsdpRegisterCarAudioListener(listener);
        mCarAudioListener = null;
        return 0;
    }

    /**
     * 开启广播
     *
     */
    public int startAdv() {
        // Refusal codes in order: -1 not initialized, -50 connected, -51 reconnecting, -54 no
        // wireless support. stopAdv and sendKeyEvent use the same codes.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "start adv is not allowed wait for init done");
                return -1;
            }

            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "start adv is not allowed because of car is connected");
                return -50;
            }

            if (DmsdpAdapter.getInstance().isReconnecting()) {
                HwLog.e(TAG, "start adv is not allowed because of reconnecting");
                return -51;
            }

            if (!mCarConfig.isSupportWireless()) {
                HwLog.e(TAG, "start adv is not allowed because of wireless not support");
                return -54;
            }

            HwLog.i(TAG, "start ble adv");
            // Advertising starts before PIN authentication. A -1 from the next step comes after
            // advertising was already requested.
            DmsdpAdapter.getInstance().startAdv();
            if (CarAuthentication.getInstance().startPinAuthentication()) {
                HwLog.i(TAG, "PinAuthentication success");
                return 0;
            }
            HwLog.e(TAG, "PinAuthentication fail");
            return -1;
        }
    }

    /**
     * stopAdv
     *
     */
    public int stopAdv() {
        // Uses the same guards and codes as startAdv, so the pair refuses in the same states.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "stop adv is not allowed wait for init done");
                return -1;
            }

            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "stop adv is not allowed because of car is connected");
                return -50;
            }

            if (DmsdpAdapter.getInstance().isReconnecting()) {
                HwLog.e(TAG, "stop adv is not allowed because of reconnecting");
                return -51;
            }

            if (!mCarConfig.isSupportWireless()) {
                HwLog.e(TAG, "stop adv is not allowed because of wireless not support");
                return -54;
            }

            HwLog.i(TAG, "stop ble adv");
            DmsdpAdapter.getInstance().stopAdv();
            // Releases what startAdv's startPinAuthentication set up.
            CarAuthentication.getInstance().releasePinAuthentication();
            return 0;
        }
    }

    /**
     * startProjection
     */
    public int startProjection() {
        // Projection calls need a connected device, the opposite of the advertising guards; -50
        // here means not connected.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "start projection is not allowed wait for init done");
                return -1;
            }

            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "start projection is not allowed because of car is not connected");
                return -50;
            }

            HwLog.i(TAG, "start projection");
            return DmsdpAdapter.getInstance().startProjection();
        }
    }

    /**
     * stopProjection
     */
    public int stopProjection() {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "stop projection is not allowed wait for init done");
                return -1;
            }

            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "stop projection is not allowed because of car is not connected");
                return -50;
            }

            HwLog.i(TAG, "stop projection");
            return DmsdpAdapter.getInstance().stopProjection();
        }
    }

    /**
     * pauseProjection
     */
    public int pauseProjection() {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "pause projection is not allowed wait for init done");
                return -1;
            }

            if (!DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "pause projection is not allowed because of car is not connected");
                return -50;
            }

            HwLog.i(TAG, "pause projection");
            return DmsdpAdapter.getInstance().pauseProjection();
        }
    }

    /**
     * startReconnect
     */
    public int startReconnect(String mac) {
        // Here -51 means reconnect is not supported, unlike in startAdv. -1 covers both the
        // not-initialized case and a MAC that CarAuthentication does not recognize.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "start reconnect is not allowed wait for init done");
                return -1;
            }

            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                HwLog.e(TAG, "start reconnect is not allowed because of car is connected");
                return -50;
            }

            if (!mCarConfig.isSupportReconnect()) {
                HwLog.e(TAG, "start reconnect is not allowed because of reconnect not support");
                return -51;
            }

            // Reconnect and advertising exclude each other: startAdv refuses while reconnecting,
            // and this refuses while advertising.
            if (DmsdpAdapter.getInstance().isAdvertising()) {
                HwLog.i(TAG, "start reconnect is not allowed because ble advertising");
                return -52;
            }

            if (!CarAuthentication.getInstance().isAuthHiCar(mac)) {
                HwLog.i(TAG, "start reconnect is not allowed because mac address is not hicar auth valid");
                return -1;
            }

            HwLog.i(TAG, "start reconnect");
            return DmsdpAdapter.getInstance().startReconnect(mac);
        }
    }

    /**
     * sendCarData
     *
     * @param dataType
     * @param data
     */
    public int sendCarData(int dataType, byte[] data) {
        // Input is checked before the lock and the init gate, so bad input returns -2 even before
        // init.
        if ((dataType < HICAR_MIN_DATA_TYPE) || (dataType > HICAR_MAX_DATA_TYPE)) {
            HwLog.e(TAG, "dataType out of range");
            return -2;
        }

        // A null or empty payload is rejected the same way as an out-of-range type.
        if (data == null || data.length == 0) {
            HwLog.e(TAG, "dataType stream is invalid");
            return -2;
        }

        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "send car data is not allowed, wait for init done");
                return -1;
            }

            return DmsdpAdapter.getInstance().sendCarData(dataType, data);
        }
    }

    /**
     * sendHotWord
     *
     * @param word
     */
    public int sendHotWord(String word) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "send hot word is not allowed wait for init done");
                return -1;
            }

            HwLog.i(TAG, "send hot word");
            // The word is passed on unchecked; only the init state gates it.
            return DmsdpAdapter.getInstance().sendHotWord(word);
        }
    }

    /**
     * sendKeyEvent
     *
     * @param eventId eventId
     * @param status status
     */
    public int sendKeyEvent(int eventId, int status) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "send key event is not allowed wait for init done");
                return -1;
            }

            HwLog.i(TAG, "send key event");
            // Only the two advertising event ids get the connection, reconnect and wireless
            // checks; every other id goes straight to the service.
            if (eventId == START_ADV || eventId == STOP_ADV) {
                if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                    HwLog.e(TAG, "send adv key event " + eventId + " is not allowed because of car is connected");
                    return -50;
                }
                if (DmsdpAdapter.getInstance().isReconnecting()) {
                    HwLog.e(TAG, "send adv key event " + eventId + " is not allowed because of reconnecting");
                    return -51;
                }
                if (!mCarConfig.isSupportWireless()) {
                    HwLog.e(TAG, "send adv key event " + eventId + " is not allowed because of wireless not support");
                    return -54;
                }
            }
            return DmsdpAdapter.getInstance().sendKeyEvent(eventId, status);
        }
    }

    /**
     * getTrustDeviceList
     *
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "get trust device list is not allowed wait for init done");
                // Returns null, not an empty list, before init succeeds.
                return null;
            }

            HwLog.i(TAG, "getTrustDeviceList");
            return CarAuthentication.getInstance().getTrustDeviceList();
        }
    }

    /**
     * deleteTrustDevice
     *
     * @param deviceId
     */
    public int deleteTrustDevice(String deviceId) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "delete trust device is not allowed wait for init done");
                return -1;
            }

            HwLog.i(TAG, "deleteTrustDevice");
            return CarAuthentication.getInstance().deleteTrustDevice(deviceId);
        }
    }

    /**
     * disconnectDevice
     */
    public int disconnectDevice(String deviceId) {
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "disconnect device is not allowed wait for init done");
                return -1;
            }

            // deviceId is only checked for presence; disconnect() is called without it.
            if (deviceId == null || deviceId.length() == 0) {
                HwLog.e(TAG, "disconnectDevice deviceId is invalid");
                return -1;
            }

            HwLog.i(TAG, "disconnectDevice");
            return DmsdpAdapter.getInstance().disconnect();
        }
    }

    /**
     * getConnectionType
     *
     */
    public int getConnectionType() {
        synchronized (HI_CAR_LOCK) {
            // The type is read before the init check; either a failed init or -1 from the service
            // gives -1.
            int type = DmsdpAdapter.getInstance().getConnectionType();
            if (!isInitSuccess() || type == -1) {
                HwLog.e(TAG, "get connection type is not allowed wait for init done");
                return -1;
            }

            // Only the values 5 and 4 are passed through; any other value is logged as invalid and
            // returns -1.
            if (type != 5 && type != 4) {
                HwLog.e(TAG, "connection type is invalid");
                return -1;
            }

            HwLog.i(TAG, "getConnectionType");
            return type;
        }
    }

    /**
     * 获得dmsdp的版本号
     *
     */
    public String getVersion() {
        // Not gated on init; the register methods use it for their log lines.
        return DmsdpAdapter.getInstance().getVersion();
    }

    /**
     * generateQrCode
     *
     */
    public String generateQrCode() {
        // Every failure returns an empty string instead of null, so callers check isEmpty.
        synchronized (HI_CAR_LOCK) {
            if (!isInitSuccess()) {
                HwLog.e(TAG, "generate qr code is not allowed wait for init done");
                return "";
            }

            if (mCarConfig == null) {
                HwLog.e(TAG, "generate qr code is not allowed config is null");
                return "";
            }

            // checkConfig at init and update already rejected a null hardware info, so this call
            // has a non-null object.
            String model = mCarConfig.getHardwareInfo().getCarModel();
            if (model == null || model.isEmpty()) {
                HwLog.e(TAG, "generate qr code but device name is null");
                return "";
            }

            String mac = mCarConfig.getBrMac();
            if (mac == null || mac.isEmpty()) {
                HwLog.e(TAG, "generate qr code but br mac is null");
                return "";
            }

            String modelId = mCarConfig.getModelId();
            if (modelId == null || modelId.isEmpty()) {
                HwLog.e(TAG, "generate qr code but model id is null");
                return "";
            }

            String moduleId;
            String subModule;
            try {
                // Splits the model id into all characters but the last two and the last two
                // characters. For "ABCDEF" that gives "ABCD" and "EF". A one-character id throws
                // and returns "", and a two-character id gives an empty moduleid.
                moduleId = modelId.substring(0, modelId.length() - 2);
                subModule = modelId.substring(modelId.length() - 2, modelId.length());
            } catch (StringIndexOutOfBoundsException e) {
                HwLog.e(TAG, "generate qr code but model id is invalid");
                return "";
            }

            // The PIN comes straight from HiCarAuthenticationImpl, not through CarAuthentication.
            String pinCode = HiCarAuthenticationImpl.getInstance().getQrPinCode();
            if (pinCode == null || pinCode.isEmpty()) {
                HwLog.e(TAG, "generate qr code but pin code is null");
                return "";
            }

            // The ability depends only on isSupportUsb.
            String ability = SUPPORT_QR_ONLY;
            if (mCarConfig.isSupportUsb()) {
                ability = SUPPORT_USB_AND_QC;
            }

            // Locale.ENGLISH keeps the formatting the same whatever the device locale is.
            String qrCode = String.format(Locale.ENGLISH,
                    "hicar://car/connect?devicename=%s&mac=%s&moduleid=%s&submoduleid=%s&pin=%s&ability=%s", model, mac,
                    moduleId, subModule, pinCode, ability);
            HwLog.i(TAG, "generateQrCode");

            return qrCode;
        }
    }

    /**
     * Every failure returns -2, which init passes to onInitFail and updateCarConfig maps to its
     * own -2.
     */
    private static int checkConfig(CarConfig carConfig) {
        if (carConfig == null) {
            HwLog.e(TAG, "car config is null");
            return -2;
        }

        // Model id and MAC rules live in DeviceId; the same values also feed DeviceId.setDeviceId
        // in init.
        if (!DeviceId.isModeIdValid(carConfig.getModelId())) {
            HwLog.e(TAG, "ModelId invalid");
            return -2;
        }

        if (!DeviceId.isBrMacValid(carConfig.getBrMac())) {
            HwLog.e(TAG, "mac address invalid");
            return -2;
        }

        if (carConfig.getHardwareInfo() == null) {
            HwLog.e(TAG, "hardware info invalid");
            return -2;
        }
        return 0;
    }

    private static boolean isInitSuccess() {
        return mInitState == InitState.INIT_SUCCESS;
    }

    /**
     * Package-private so that deInit and the binder-death transport can call it. The config,
     * context and audio listener are kept.
     */
    static void resetInitStatus() {
        mInitState = InitState.NOT_INIT;
        mCarListener = null;
    }

    /**
     * CarListenerTransport
     *
     */
    static class CarListenerTransport {
        /**
         * Each method forwards directly to this listener, so a transport built with null throws
         * NullPointerException on its first call.
         */
        CarListener mCarListener;

        CarListenerTransport(CarListener carListener) {
            this.mCarListener = carListener;
        }

        /**
         * 链接状态改变回调
         *
         */
        void onDeviceChange(String deviceId, int connectType, int stateCode) {
            mCarListener.onDeviceChange(deviceId, connectType, stateCode);
        }

        void onDeviceServiceChange(String deviceId, int stateCode) {
            mCarListener.onDeviceServiceChange(deviceId, stateCode);
        }

        /**
         * 数据接收监听
         *
         */
        void onDataReceive(String deviceId, int dataType, byte[] stream) {
            mCarListener.onDataReceive(deviceId, dataType, stream);
        }

        /**
         * 显示PIN码
         *
         */
        void onPinCode(String pin) {
            mCarListener.onPinCode(pin);
        }

        /**
         * Secure file size, read, write and remove are all answered by the app's listener, so
         * storage is left to that implementation.
         */
        long getSecureFileSize(String key) {
            return mCarListener.getSecureFileSize(key);
        }

        byte[] readSecureFile(String key) {
            return mCarListener.readSecureFile(key);
        }

        boolean writeSecureFile(String key, byte[] value) {
            return mCarListener.writeSecureFile(key, value);
        }

        boolean removeSecureFile(String key) {
            return mCarListener.removeSecureFile(key);
        }
    }

    /**
     * 工作线程
     *
     */
    private static class InitHiCarThread extends Thread {
        private Context mContext;

        private HiCarInitCallbackTransport mInitCallback;

        /**
         * Created inside run, on this worker thread, so each init attempt gets a fresh listener.
         */
        private ResultListener mResultListener;

        InitHiCarThread(Context context, HiCarInitCallbackTransport callback) {
            mContext = context;
            mInitCallback = callback;
        }

        @Override
        public void run() {
            HwLog.i(TAG, "Init hiCar start");
            // The listener must exist before initDmsdpService so that the service can report the
            // bind result to it.
            mResultListener = getResultListener();
            DmsdpAdapter.getInstance().initDmsdpService(mContext, mResultListener, mInitCallback);
            // Blocks this worker thread for at most MAX_WAIT_TIME ms. A result delivered before
            // the wait begins ends it at once. An interrupt ends the wait early, and a flag that is
            // still false counts as a failed bind.
            mResultListener.waitingNotify(MAX_WAIT_TIME);
            if (mResultListener.getExecutionResult()) {
                HwLog.i(TAG, "bind DMSDPAdapter success");
                // INIT_SUCCESS is set before updateCarConfig because that method returns -1 in any
                // other state. Its return value is not checked.
                mInitState = InitState.INIT_SUCCESS;
                HiCarAdapter hiCarAdapter = new HiCarAdapter();
                if (mCarConfig != null) {
                    hiCarAdapter.updateCarConfig(mCarConfig);
                } else {
                    HwLog.e(TAG, "mCarConfig is null when update config");
                }
                // The caller receives the new instance only after the state and config are in
                // place.
                mInitCallback.onInitSuccess(hiCarAdapter);
            } else {
                HwLog.e(TAG, "bind DMSDPAdapter fail");
                // Back to NOT_INIT so init can be called again; the failure code -1 is the same
                // one used for a null context.
                mInitState = InitState.NOT_INIT;
                mInitCallback.onInitFail(-1);
            }
        }
    }

    /**
     * HiCarInitCallbackTransport
     *
     */
    static class HiCarInitCallbackTransport {
        /**
         * Wraps the caller's callback so that binder death can also reset the shared state.
         */
        HiCarInitCallback mInitCallback;

        HiCarInitCallbackTransport(HiCarInitCallback callback) {
            this.mInitCallback = callback;
        }

        /**
         * 初始化成功
         *
         */
        void onInitSuccess(HiCarAdapter hiCarAdapter) {
            mInitCallback.onInitSuccess(hiCarAdapter);
        }

        /**
         * 初始化失败
         *
         */
        void onInitFail(int errorCode) {
            mInitCallback.onInitFail(errorCode);
        }

        /**
         * The callback runs first; after resetInitStatus every gated method refuses until init
         * runs again.
         */
        void onBinderDied() {
            mInitCallback.onBinderDied();
            resetInitStatus();
        }
    }
}
