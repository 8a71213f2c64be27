/*
 * Wraps the DMSDP CarAdapter in a process-wide singleton that links a car head unit to a phone. It
 * turns app calls into adapter requests and forwards device, service, data and audio callbacks to
 * the app's CarListener and CarAudioListener. initDmsdpService must deliver an adapter through
 * onAdapterGet first, because almost every other method returns -2 while mCarAdapter is null.
 * Connection, advertising, reconnect and projection state live in static flags, and
 * onDeviceChanged and onServiceChange update them before they notify the app. Timed work runs as
 * messages on a private HandlerThread: the 12-second reconnect timeout, up to three automatic
 * reconnect attempts and the 120-second advertising watchdog. CarConfig is converted into a
 * DeviceInfo property set, and the screen and physical sizes come from the local display when the
 * config leaves them unset.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.devicevirtualization.AudioCapabilities;
import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.managementsdk.datachannel.ConnectionController;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dmsdp Adapter
 *
 */
class DmsdpAdapter {
    private static final String TAG = "DmsdpAdapter";

    private static final int SQUARE = 2;

    /**
     * Millimetres per inch. getPhysicsWidth and getPhysicsHeight use it to turn the diagonal in
     * inches from getScreenSize into millimetres.
     */
    private static final float INCH_MM = 25.4F;

    /**
     * Stack depth that getCurrentMethodName reads. It only names the right frame when the call
     * sits directly inside the public method being reported.
     */
    private static final int STACK_TRACE_INDEX = 3;

    /**
     * The constants down to UPDATE_CAR_CONFIG build the map that reportData passes to
     * CarAdapter.reportData. updateDeviceInfo passes UPDATE_CAR_CONFIG as its API name instead of
     * reading its own name from the stack.
     */
    private static final String SERVICE_NAME_HICAR = "com.huawei.hicarsdk";

    private static final String PACKAGE_NAME_HICAR = "hicarsdk_";

    private static final String PARAM_NAME_PACKAGE = "package";

    private static final String PARAM_NAME_VERSION = "version";

    private static final String PARAM_NAME_SERVICE = "service";

    private static final String PARAM_NAME_API_NAME = "apiName";

    private static final String PARAM_NAME_RESULT = "result";

    private static final String UPDATE_CAR_CONFIG = "updateCarConfig";

    /**
     * 投屏服务的ServiceID
     */
    private static String DISPLAY_SERVICE_ID = "display1";

    /**
     * Codes sent through the key-event path with state 0. startAdv sends START_ADV and stopAdv
     * sends STOP_ADV.
     */
    private static final int START_ADV = 2000;

    private static final int STOP_ADV = 2001;

    /**
     * Message codes handled by MessageCallback on the message thread. MESSAGE_RECONNECT_TIMEOUT is
     * posted with a delay by startReconnect and removed by deviceConnect or stopReconnect.
     */
    private static final int MESSAGE_RECONNECT_TIMEOUT = 2;

    /**
     * adv monitor
     */
    private static final int MESSAGE_ADV_TIMEOUT = 3;

    /**
     * 重连时间，超时时间结束后，over connect
     */
    private static final int RECONNECT_TIMEOUT = 12 * 1000;

    /**
     * 最大重连次数
     */
    private static final int MAX_RECONNECT_TIMES = 3;

    /**
     * 最大广播时间
     */
    private static final int ADV_TIMEOUT = 110 * 1000 + 10 * 1000;

    /**
     * Display service built in deviceConnect for the first connected device and cleared in
     * deviceDisconnect. Start, pause and stop projection send nothing to the adapter while it is
     * null.
     */
    private static DMSDPDeviceService mProjectionService;

    /**
     * USB support value last accepted by convertDeviceInfo. When it is true, property 5007 is set
     * to false on connect and at reconnect start, and back to true on disconnect and at reconnect
     * end.
     */
    private static boolean mSupportUsb;

    /**
     * Copied from CarConfig in updateDeviceInfo and only read back through isSupportReconnect. It
     * does not decide whether onDeviceChanged starts an automatic reconnect.
     */
    private static boolean mSupportReconnect;

    /**
     * Becomes true on a reason-101 callback and false on 102 or binder death. While it is true,
     * convertDeviceInfo refuses to change the USB setting.
     */
    private static boolean mIsConnected;

    /**
     * 连接设备的类型
     */
    private int mConnectedType = -1;

    /**
     * 连接的设备
     */
    private static DMSDPDevice mConnectedDevice;

    private static boolean mIsReconnecting;
    /**
     * Zero means no automatic reconnect is running. onDeviceChanged resets it on every callback
     * and sets it to 1 when it starts one, and stopReconnect raises it once per retry until it
     * reaches MAX_RECONNECT_TIMES.
     */
    private int mReconnectTimes = 0;
    /**
     * Bluetooth MAC of the device that dropped, kept so that MESSAGE_RECONNECT_DEVICE retries can
     * reconnect to it again.
     */
    private String mDeviceMac = null;

    /**
     * Device key reported with reason 102 once every reconnect retry has failed.
     */
    private String mDisconnectDeviceId = null;

    /**
     * Written by the 106 and 107 device callbacks, the advertising watchdog, deviceConnect, binder
     * death and releaseAdapter.
     */
    private static boolean mIsAdvertising;
    /**
     * Lets registerNearby connect the local device only once, until releaseAdapter or binder death
     * clears it.
     */
    private static boolean mIsNearbyRegistered;

    /**
     * Projection state as four flags. After each setProjection* or setNotProjection call exactly
     * one of them is true, and the starting state is "none".
     */
    private static boolean mIsProjectionPlaying;

    private static boolean mIsProjectionPaused;

    private static boolean mIsProjectionStarting;

    private static boolean mIsProjectionNone = true;

    /**
     * The SDK-side listener objects are kept so the same instances can be passed to the unregister
     * calls.
     */
    private static DMSDPListener mDmsdpListener;

    private static DMSDPCarAudioListener mDmsdpCarAudioListener;

    private DataListener mDataListener;

    /**
     * App callbacks. While one is null, the matching SDK callbacks are logged and dropped.
     */
    private static CarListener mCarListener;

    private static CarAudioListener mCarAudioListener;

    /**
     * 连接的车机信息
     */
    private static CarConfig mCarConfig;

    /**
     * Set in onAdapterGet. It is null before that and after binder death, and most public methods
     * return -2 while it is null.
     */
    private static CarAdapter mCarAdapter;

    private static DmsdpAdapter mDmsdpAdapter;

    /**
     * Sentinel value from CarConfig.getAdvPower meaning no advertising power should be sent.
     */
    private static final int ADV_POWER_INVALID = -1000;

    private static final int MESSAGE_RECONNECT_DEVICE = 4;

    /**
     * Key in the extra map of a connect callback whose Integer value becomes mConnectedType.
     */
    private static String CONNECT_TYPE = "CONNECT_TYPE";

    /**
     * 消息处理线程
     */
    private final HandlerThread mMessageThread;

    /**
     * 消息handler
     */
    private Handler mHandler;

    /**
     * Kept so that device callbacks with reason 121 or 122 can report binder death the same way
     * onBinderDied does.
     */
    private HiCarAdapter.HiCarInitCallbackTransport mInitCallback = null;

    /**
     * The thread is started before its looper is requested, because HandlerThread.getLooper
     * returns null for a thread that is not alive.
     */
    private DmsdpAdapter() {
        mMessageThread = new HandlerThread("DmsdpMessageThread");
        mMessageThread.start();
        mHandler = new Handler(mMessageThread.getLooper(), new MessageCallback());
    }

    /**
     * Runs on DmsdpMessageThread, so reconnect retries and timeout handling stay on one thread.
     * Returning true marks each message as handled.
     */
    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            HwLog.d(TAG, String.format(Locale.ENGLISH, "handleMessage what=%d arg1=%d arg2=%d", msg.what, msg.arg1, msg.arg2));
            switch (msg.what) {
                case MESSAGE_RECONNECT_TIMEOUT:
                    HwLog.d(TAG, "set reconnecting false");
                    // Reconnect window expired without a connect callback. stopReconnect(false)
                    // then decides between another retry and a failure report.
                    DmsdpAdapter.this.stopReconnect(false);
                    break;
                case MESSAGE_RECONNECT_DEVICE:
                    // Retry step posted by stopReconnect, using the MAC saved when the abnormal
                    // disconnect happened.
                    DmsdpAdapter.this.startReconnect(mDeviceMac);
                    break;
                case MESSAGE_ADV_TIMEOUT:
                    HwLog.d(TAG, "set adv state false");
                    // No 107 callback arrived within ADV_TIMEOUT, so the flag is cleared locally
                    // and the app gets reason 124 with no device key.
                    DmsdpAdapter.this.setAdvertising(false);
                    if (mCarListener != null) {
                        mCarListener.onDeviceChange(null, 124, 0);
                    } else {
                        HwLog.e(TAG, "mCarListener is null when start adv");
                    }
                    break;
                default:
                    HwLog.d(TAG, "mHandler.handleMessage unknown msg " + msg.what);
                    break;
            }
            return true;
        }
    }

    /**
     * Each call creates a new listener. It forwards the raw bytes, not a decoded string, together
     * with the device key from DeviceIdManager, so the app never sees raw device IDs.
     */
    private DataListener getDataListener() {
        return new DataListener() {
            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
                // A null payload is logged and dropped, and the app is not notified.
                if (data == null) {
                    HwLog.d(TAG, "data type: " + dataType + ", data: null");
                    return;
                }

                try {
                    String dataString = new String(data, "UTF-8");
                    if (dataType == 1) {
                        HwLog.d(TAG, "onDataReceive type: hotWord");
                    } else {
                        HwLog.d(TAG, "onDataReceive data type: " + dataType);
                    }
                    if (mCarListener == null) {
                        HwLog.e(TAG, "mCarListener is null when onDataReceive");
                        return;
                    }
                    if (device != null) {
                        String deviceKey = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
                        mCarListener.onDataReceive(deviceKey, dataType, data);
                    } else {
                        HwLog.e(TAG, "device is null when onDataReceive");
                    }
                } catch (UnsupportedEncodingException e) {
                    HwLog.d(TAG, "It does't support this encode charset");
                }
            }
        };
    }

    /**
     * 获取DmsdpAdapter实例
     *
     * @return DmsdpAdapter
     */
    public static DmsdpAdapter getInstance() {
        // Locking on the class makes sure only one instance, and so only one message thread, is
        // ever created, even when several threads race here.
        synchronized (DmsdpAdapter.class) {
            if (mDmsdpAdapter == null) {
                mDmsdpAdapter = new DmsdpAdapter();
            }
            return mDmsdpAdapter;
        }
    }

    private void sendMessage(int what, Object obj, int arg) {
        Message message = mHandler.obtainMessage(what, obj);
        message.arg1 = arg;

        if (!mHandler.sendMessage(message)) {
            HwLog.d(TAG, "sendMessage fail with msg=" + message.toString());
        }
    }

    /**
     * Maps service callbacks to projection state. 207 moves to playing, and 208 to none. 205 moves
     * to none only for a service of type 8 while a projection service exists, and it also sends
     * 205 back through updateDeviceService. Other reasons leave the state alone.
     */
    private void deviceServiceChangeHandler(DMSDPDeviceService service, int reason, Map<String, Object> extra) {
        switch (reason) {
            case 207:
                setProjectionPlaying();
                break;
            case 205:
                if (service.getServiceType() == 8) {
                    HwLog.d(TAG, "Projection stop");
                    if (mProjectionService != null) {
                        // 更新Service状态，通知手机端投屏结束
                        mCarAdapter.updateDeviceService(service, 205);
                        setNotProjection();
                    }
                }
                break;
            case 208:
                setNotProjection();
                break;
            default:
                break;
        }
    }

    /**
     * Starting is refused while a start is pending or while projection is playing. Starting from
     * paused or from none is allowed. startProjection turns a true result into -53.
     */
    private boolean isIgnoreErrorStateStartProjection() {
        if (mIsProjectionStarting) {
            HwLog.w(TAG, "the state is projection starting,ignore start projection");
            return true;
        }

        if (mIsProjectionPlaying) {
            HwLog.w(TAG, "the state is projection playing,ignore start projection");
            return true;
        }

        return false;
    }

    /**
     * Pausing is refused while starting or already paused, and allowed from playing or none.
     */
    private boolean isIgnoreErrorStatePausedProjection() {
        if (mIsProjectionStarting) {
            HwLog.w(TAG, "the state is projection starting,ignore stop projection");
            return true;
        }

        if (mIsProjectionPaused) {
            HwLog.w(TAG, "the state is projection paused,ignore stop projection");
            return true;
        }

        return false;
    }

    private void setProjectionStarting() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = true;
        mIsProjectionPlaying = false;
        mIsProjectionNone = false;
    }

    private void setProjectionPlaying() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = true;
        mIsProjectionNone = false;
    }

    private void setProjectionPaused() {
        mIsProjectionPaused = true;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = false;
        mIsProjectionNone = false;
    }

    private void setNotProjection() {
        mIsProjectionPaused = false;
        mIsProjectionStarting = false;
        mIsProjectionPlaying = false;
        mIsProjectionNone = true;
    }

    /**
     * 初始化dmsdp service
     *
     * @param context        context
     * @param resultListener 连接服务结果回调
     * @param initCallback   binder死亡回调
     */
    public void initDmsdpService(Context context, final ResultListener resultListener,
                                 final HiCarAdapter.HiCarInitCallbackTransport initCallback) {
        // Kept in a field so onDeviceChanged can also use it for reasons 121 and 122.
        mInitCallback = initCallback;

        // The adapter arrives asynchronously. resultListener is told true only if onAdapterGet
        // delivered a non-null adapter.
        CarAdapter.createInstance(context, new CarAdapter.CarAdapterCallback() {
            @Override
            public void onAdapterGet(CarAdapter adapter) {
                mCarAdapter = adapter;
                HwLog.d(TAG, "init DMSDPService done");
                if (resultListener != null) {
                    resultListener.onExecutionResult(mCarAdapter != null);
                }
            }

            @Override
            public void onBinderDied() {
                HwLog.d(TAG, "onBinderDied");
                mCarAdapter = null;
                mIsAdvertising = false;
                mIsNearbyRegistered = false;
                mIsReconnecting = false;
                mIsConnected = false;
                mConnectedType = -1;
                initCallback.onBinderDied();
            }
        });
    }

    /**
     * Registers for data type 1 on the connected device. deviceConnect ignores the returned code.
     */
    private int registerDmsdpDataListener(DMSDPDevice device) {
        HwLog.d(TAG, "start register data listener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "registerDmsdpDataListener CarAdapter is null");
            return -2;
        }
        mDataListener = getDataListener();
        return mCarAdapter.registerDataListener(device, 1, mDataListener);
    }

    /**
     * 更新车机信息
     *
     * @param deviceInfo 车机信息
     * @return 结果码
     */
    public int setDeviceInfo(final DeviceInfo deviceInfo) {
        // Also used internally to push the USB property changes made around connect, disconnect
        // and reconnect.
        HwLog.d(TAG, "setDeviceInfo");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "setDeviceInfo CarAdapter is null");
            return -2;
        }
        return mCarAdapter.setDeviceInfo(deviceInfo);
    }

    /**
     * 发送按键事件
     *
     * @param keyCode  按键代码
     * @param keyState 按键状态
     * @return 结果码
     */
    public int sendKeyEvent(int keyCode, int keyState) {
        HwLog.d(TAG, "sendKeyEvent");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendKeyEvent CarAdapter is null");
            return -2;
        }

        // reportData adds nothing until a CarConfig has been stored with updateDeviceInfo or
        // setCarConfig.
        int result = mCarAdapter.sendKeyEvent(keyCode, keyState);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 发送热词
     *
     * @param hotword 热词
     * @return 结果码
     */
    public int sendHotWord(String hotword) {
        HwLog.d(TAG, "sendHotWord");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendHotWord CarAdapter is null");
            return -2;
        }

        int result = mCarAdapter.sendHotWord(hotword);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 发送车机业务数据
     *
     * @param dataType 具体业务分类ID
     * @param data     业务数据
     * @return 结果码
     */
    public int sendCarData(int dataType, byte[] data) {
        HwLog.d(TAG, "sendCarData dataType = " + dataType);
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendCarData CarAdapter is null");
            return -2;
        }
        // Sending needs a connected device with a non-empty ID. Both this check and a missing
        // adapter give -2.
        if (mConnectedDevice == null || mConnectedDevice.getDeviceId() == null || mConnectedDevice.getDeviceId().isEmpty()) {
            HwLog.e(TAG, "sendCarData device or deviceId is null");
            return -2;
        }

        int ret = mCarAdapter.sendData(mConnectedDevice, dataType, data);
        reportData(getCurrentMethodName(), ret);
        return ret;
    }

    /**
     * 开始投屏
     *
     * @return 结果码
     */
    public int startProjection() {
        // When no projection service exists, 0 is returned and nothing is sent or reported.
        int result = 0;

        if (mCarAdapter == null) {
            HwLog.e(TAG, "start projection CarAdapter is null");
            return -2;
        }

        if (isIgnoreErrorStateStartProjection()) {
            return -53;
        }

        if (mProjectionService != null) {
            HwLog.d(TAG, "start projection");
            // A 0 result only moves the state to starting. It reaches playing when the service
            // callback with reason 207 arrives.
            result = mCarAdapter.updateDeviceService(mProjectionService, 204);
            if (result == 0) {
                HwLog.d(TAG, "start projection success");
                setProjectionStarting();
            }

            reportData(getCurrentMethodName(), result);
        } else {
            HwLog.e(TAG, "start projection ProjectionService is null");
        }

        return result;
    }

    /**
     * 停止投屏
     *
     * @return 结果码
     */
    public int stopProjection() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "stop projection CarAdapter is null");
            return -2;
        }

        // Stopping is refused only in the none state, so it works from starting, playing or
        // paused.
        if (mIsProjectionNone) {
            HwLog.e(TAG, "start projection is not allowed because not projecting now");
            return -53;
        }

        if (mProjectionService != null) {
            // The update result is not checked. The state becomes none and 0 is returned even if
            // the service is missing.
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            setNotProjection();
        } else {
            HwLog.e(TAG, "stop projection ProjectionService is null");
        }

        return 0;
    }

    /**
     * 暂停投屏
     *
     * @return 结果码
     */
    public int pauseProjection() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "pause projection CarAdapter is null");
            return -2;
        }

        if (isIgnoreErrorStatePausedProjection()) {
            return -53;
        }

        int result = 0;

        if (mProjectionService != null) {
            // Only a 0 result moves the state to paused. Any other code is returned, and the state
            // stays as it was.
            result = mCarAdapter.updateDeviceService(mProjectionService, 202);
            if (result == 0) {
                HwLog.d(TAG, "pause projection success");
                setProjectionPaused();
            }
            reportData(getCurrentMethodName(), result);
        } else {
            HwLog.e(TAG, "pause projection ProjectionService is null");
        }

        return result;
    }

    /**
     * 开始重连
     *
     * @param macInfo mac地址
     * @return 结果码
     */
    public int startReconnect(String macInfo) {
        // Called by onDeviceChanged after an abnormal Bluetooth disconnect and by each
        // MESSAGE_RECONNECT_DEVICE retry. The order is: USB property off, reconnecting flag set,
        // trusted-peer connect started, then the timeout armed.
        int result = 0;

        if (mCarAdapter == null) {
            HwLog.e(TAG, "start reconnect CarAdapter is null");
            return -2;
        }

        HwLog.d(TAG, "start reconnecting");
        // 重连期间关闭USB
        if (mSupportUsb) {
            HwLog.d(TAG, "start reconnect then disable usb");
            // Base DeviceInfo with the local device ID, type 4 and mode ID 2003, the same shape
            // onDeviceChanged builds. Only property 5007 is added.
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }

        setReconnecting(true);
        CarAuthentication.getInstance().startConnectTrustPeerDevice(macInfo);

        // If no connect callback removes this message within 12 seconds, MessageCallback calls
        // stopReconnect(false).
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_RECONNECT_TIMEOUT), RECONNECT_TIMEOUT);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 停止重连
     *
     * @param isDeviceConnected 是否重连成功
     */
    public void stopReconnect(boolean isDeviceConnected) {
        // The USB property is set back to true whatever the outcome. With isDeviceConnected true,
        // the method stops after that step.
        HwLog.d(TAG, "stop reconnecting");
        if (mSupportUsb) {
            HwLog.d(TAG, "stop reconnect then enable usb");
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }

        if (isDeviceConnected) {
            return;
        }
        if (mCarListener != null) {
            setReconnecting(false);
            mHandler.removeMessages(MESSAGE_RECONNECT_TIMEOUT);

            // Retry trace after an abnormal drop: the counter starts at 1. The first timeout
            // raises it to 2 and retries, and the second raises it to 3 and retries. The third
            // timeout finds it equal to 3 and reports 102 for the saved device. That makes three
            // attempts in all, and a count of 0 reports 103.
            if (mReconnectTimes > 0 && mReconnectTimes < MAX_RECONNECT_TIMES
                    && mDeviceMac != null) {
                mReconnectTimes++;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RECONNECT_DEVICE));
            } else if (mReconnectTimes == MAX_RECONNECT_TIMES) {
                mCarListener.onDeviceChange(mDisconnectDeviceId, 102, 1);
            } else {
                mCarListener.onDeviceChange(null, 103, 0);
            }
        }
    }

    /**
     * 启动定时器，如果超过定时时间未关闭广播，每次都会通知HiCar状态
     */
    public void startAdvMonitor() {
        // Removing first keeps at most one watchdog pending. Each 106 callback restarts the full
        // 120-second window.
        if (mHandler != null) {
            HwLog.d(TAG, "start adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ADV_TIMEOUT), ADV_TIMEOUT);
        }
    }

    public void stopAdvMonitor() {
        if (mHandler != null) {
            HwLog.d(TAG, "stop adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
        }
    }

    /**
     * 获取SDK版本号
     *
     * @return SDK版本号
     */
    public String getVersion() {
        // Returns an empty string when there is no context or resources, or when the resource is
        // missing. The value goes into every report.
        String versionName = "";
        try {
            Context context = Util.getContext();
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    versionName = resources.getString(R.string.versionName);
                }
            }
        } catch (Resources.NotFoundException e) {
            HwLog.e(TAG, " get app version name fail");
        }
        return versionName;
    }

    /**
     * 注册车机设备、服务监听器
     *
     * @param listener 监听器
     * @return 注册结果
     */
    public int registerDmsdpListener(final CarListener listener) {
        HwLog.d(TAG, "start register DMSDPListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when registerDmsdpListener ");
            return -2;
        }

        if (listener == null) {
            HwLog.e(TAG, "listener is null when registerDmsdpListener ");
            return -2;
        }

        // The app listener is stored before registering, so callbacks that arrive right after
        // registration find it.
        mCarListener = listener;
        mDmsdpListener = getDmsdpListener();

        return mCarAdapter.registerDMSDPListener(mDmsdpListener);
    }

    /**
     * 取消注册车机角色监听
     *
     * @param listener 监听器
     */
    public void unRegisterDmsdpListener(final CarListener listener) {
        HwLog.d(TAG, "start unregister DMSDPListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when unregister DmsdpListener ");
            return;
        }

        // The SDK listener is unregistered and mCarListener cleared before the device is
        // disconnected, so disconnect callbacks that arrive afterwards are not passed to the app.
        mCarAdapter.unRegisterDMSDPListener(mDmsdpListener);
        mCarListener = null;

        if (mConnectedDevice != null) {
            mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }

        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
        }

        // This runs even when no device is connected, and then passes a null device.
        mCarAdapter.unRegisterDataListener(mConnectedDevice, 1);
        mDataListener = null;
    }

    /**
     * 注册车机音频流监听器
     *
     * @param carAudioListener 监听器
     * @return 注册结果
     */
    public int registerDmsdpCarAudioListener(CarAudioListener carAudioListener) {
        HwLog.d(TAG, "start register DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when registerDmsdpCarAudioListener ");
            return -2;
        }

        if (carAudioListener == null) {
            HwLog.e(TAG, "listener is null when registerDmsdpCarAudioListener ");
            return -2;
        }

        // Stored before registration, like the device listener, so early audio queries reach the
        // app.
        mCarAudioListener = carAudioListener;
        mDmsdpCarAudioListener = getDmsdpCarAudioListener();

        return mCarAdapter.registerDmsdpCarAudioListener(mDmsdpCarAudioListener);
    }

    /**
     * 取消注册车机音频流监听器
     *
     * @param carAudioListener 监听器
     */
    public void unDmsdpRegisterCarAudioListener(CarAudioListener carAudioListener) {
        HwLog.d(TAG, "start unregister DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when unDmsdpRegisterCarAudioListener ");
            return;
        }

        mCarAdapter.unRegisterDmsdpCarAudioListener(mDmsdpCarAudioListener);
        mCarAudioListener = null;
    }

    /**
     * 开始广播
     *
     * @return 结果码
     */
    public int startAdv() {
        HwLog.d(TAG, "start adv");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "start adv CarAdapter is null");
            return -2;
        }

        // Unlike stopAdv, this calls the adapter directly, so only one report with the name
        // startAdv is made.
        int result = mCarAdapter.sendKeyEvent(START_ADV, 0);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    private void reportData(String apiName, int result) {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "report data CarAdapter is null");
            return;
        }

        if (mCarConfig == null) {
            HwLog.e(TAG, "report data CarConfig is null");
            return;
        }

        // Report fields: "hicarsdk_" plus the config's model ID, the SDK version string, the fixed
        // service name, the API name and the result code.
        Map<String, Object> map = new HashMap<>();

        map.put(PARAM_NAME_PACKAGE, PACKAGE_NAME_HICAR + mCarConfig.getModelId());
        map.put(PARAM_NAME_VERSION, getVersion());
        map.put(PARAM_NAME_SERVICE, SERVICE_NAME_HICAR);
        map.put(PARAM_NAME_API_NAME, apiName);
        map.put(PARAM_NAME_RESULT, result);
        mCarAdapter.reportData(map);
    }

    private String getCurrentMethodName() {
        // Index 3 points at the caller of the method that called getCurrentMethodName. Moving the
        // call into another helper would report the helper's name instead.
        return Thread.currentThread().getStackTrace()[STACK_TRACE_INDEX].getMethodName();
    }

    /**
     * 停止广播
     *
     * @return 结果码
     */
    public int stopAdv() {
        HwLog.d(TAG, "stop ble adv");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "stop adv CarAdapter is null");
            return -2;
        }
        // Going through sendKeyEvent means that method also reports its result under its own name
        // before this method reports it under stopAdv.
        int result = sendKeyEvent(STOP_ADV, 0);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * 断开连接
     *
     * @return 结果码
     */
    public int disconnect() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "disconnect CarAdapter is null");
            return -2;
        }

        if (mConnectedDevice != null) {
            // Uses the connection type recorded from CONNECT_TYPE, or -1 if none was reported.
            // When no device is connected, -1 is returned without calling the adapter.
            return mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }

        return -1;
    }

    /**
     * 更新车机设备信息
     *
     * @param carConfig 车机的配置
     * @return 结果码
     */
    public int updateDeviceInfo(CarConfig carConfig) {
        // The config is stored before conversion so the final reportData call can read its model
        // ID.
        DmsdpAdapter.mCarConfig = carConfig;

        // 是否支持断开重连
        mSupportReconnect = mCarConfig.isSupportReconnect();

        DeviceInfo deviceInfo = convertDeviceInfo(carConfig);

        if (deviceInfo == null) {
            return -2;
        }

        int ret = setDeviceInfo(deviceInfo);
        reportData(UPDATE_CAR_CONFIG, ret);
        return ret;
    }

    /**
     * 注册nearby的binder
     *
     * @return 结果码
     */
    public int registerNearby() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "bindNearbyAdapter CarAdapter is null");
            return -2;
        }
        // Connects the local device ID as type 4 through connectDevice. Only a 0 result marks
        // Nearby as registered, so a failure can be retried.
        if (!mIsNearbyRegistered) {
            DMSDPDevice device = new DMSDPDevice(DeviceId.getDeviceId(), 4);
            int errorCode = mCarAdapter.connectDevice(4, device);
            if (errorCode == 0) {
                HwLog.d(TAG, "bind Nearby success");
                mIsNearbyRegistered = true;
                return 0;
            }
            HwLog.e(TAG, "bind Nearby fail");
            return errorCode;
        }
        HwLog.d(TAG, "already bind Nearby");
        return 0;
    }

    /**
     * 释放SDK资源
     */
    public void releaseAdapter() {
        // Clears the flags and projection state, drops the shared CarAdapter instance and empties
        // the device-key map. Listeners and the message thread are left untouched.
        mIsAdvertising = false;
        mIsNearbyRegistered = false;
        mIsReconnecting = false;
        mIsConnected = false;
        setNotProjection();
        mConnectedType = -1;
        CarAdapter.releaseInstance();
        DeviceIdManager.clearMap();
    }

    public boolean isSupportReconnect() {
        return mSupportReconnect;
    }

    public boolean isDeviceConnected() {
        return mIsConnected;
    }

    public boolean isAdvertising() {
        return mIsAdvertising;
    }

    public void setAdvertising(boolean advertising) {
        DmsdpAdapter.mIsAdvertising = advertising;
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        DmsdpAdapter.mIsReconnecting = reconnecting;
    }

    public int getConnectionType() {
        return mConnectedType;
    }

    /**
     * Lets reportData run without pushing any device properties.
     */
    public void setCarConfig(CarConfig carConfig) {
        DmsdpAdapter.mCarConfig = carConfig;
    }

    /**
     * Delegates straight to the static DMSDPAdapter, without the CarAdapter null check the other
     * calls use.
     */
    int sendHiSightMotionEvent(MotionEvent event) {
        return DMSDPAdapter.sendHiSightMotionEvent(event);
    }

    int sendHiSightKeyEvent(KeyEvent event) {
        return DMSDPAdapter.sendHiSightKeyEvent(event);
    }

    private DeviceInfo convertDeviceInfo(CarConfig carConfig) {
        // Starts from the same base identity as the connect and disconnect paths: the local device
        // ID, type 4 and mode ID 2003.
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());

        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());

        // Property 5007 is only added when the USB setting actually changes and no device is
        // connected. Otherwise it is left out and mSupportUsb keeps its old value.
        if (mSupportUsb != carConfig.isSupportUsb()) {
            if (isDeviceConnected()) {
                HwLog.e(TAG, "usb state change is not allowed because car is connected");
            } else {
                mSupportUsb = carConfig.isSupportUsb();
                HwLog.d(TAG, "usb state change to " + mSupportUsb);
                deviceInfo.addProperties(5007, mSupportUsb);
            }
        }

        // 更新surface
        Surface surface = carConfig.getSurface();
        // An invalid surface is left out, so the surface on the adapter side is not replaced.
        if (surface != null && surface.isValid()) {
            HwLog.d(TAG, "add surface change property");
            deviceInfo.setSurface(carConfig.getSurface());
        }

        // 更新广播功率
        int advPower = carConfig.getAdvPower();
        // Example: an advPower of -1000 is skipped, while any other value, including 0 or a
        // negative one, is sent as property 1033.
        if (advPower != ADV_POWER_INVALID) {
            HwLog.d(TAG, "add adv power:" + advPower);
            deviceInfo.addProperties(1033, advPower);
        }

        if (carConfig.isIgnoreAndroidCamera()) {
            HwLog.d(TAG, "set ignore android camera flag true");
            deviceInfo.addProperties(5017, true);
        }

        CameraCustomDefine cameraCustomDefine = carConfig.getCameraCustomDefine();
        if (cameraCustomDefine != null) {
            HwLog.d(TAG, "add camera custom define");
            deviceInfo.addProperties(2015, JSON.toJSONString(cameraCustomDefine));
        }

        // Only format value 1 adds property 2023, as JSON whose extend info holds
        // default_audio_format "1". Other values add nothing.
        if (carConfig.getDefaultAudioFormat() == 1) {
            AudioCapabilities audioCapabilities = new AudioCapabilities();
            audioCapabilities.getExtendInfo().put("default_audio_format", String.valueOf(1));
            deviceInfo.addProperties(2023, JSON.toJSONString(audioCapabilities));
        }

        if (carConfig.getSupport5gChannels() != null) {
            deviceInfo.addProperties(2027, carConfig.getSupport5gChannels());
        }

        addVideoProperties(deviceInfo, carConfig);

        return deviceInfo;
    }

    private void addVideoProperties(DeviceInfo deviceInfo, CarConfig carConfig) {
        // addInitProperty drops values of 0 or less. Sizes that could not be found (-1) and unset
        // rates are therefore left out instead of being sent.
        addInitProperty(deviceInfo, 1005, carConfig.getVideoWidth());
        addInitProperty(deviceInfo, 1006, carConfig.getVideoHeight());
        addInitProperty(deviceInfo, 1012, getScreenWidth(carConfig));
        addInitProperty(deviceInfo, 1013, getScreenHeight(carConfig));
        addInitProperty(deviceInfo, 1018, getPhysicsWidth(carConfig));
        addInitProperty(deviceInfo, 1019, getPhysicsHeight(carConfig));
        addInitProperty(deviceInfo, 1017, carConfig.getDefaultBitrate());
        addInitProperty(deviceInfo, 1028, carConfig.getMaxBitrate());
        addInitProperty(deviceInfo, 1029, carConfig.getMinBitrate());
        addInitProperty(deviceInfo, 1011, carConfig.getDpi());
        addInitProperty(deviceInfo, 1015, carConfig.getFps());
        addInitProperty(deviceInfo, 1016, carConfig.getGop());
        addInitProperty(deviceInfo, 1014, carConfig.getCodecType());
        addInitProperty(deviceInfo, 1020, carConfig.getCodecConfigureFlag());
    }

    private int getScreenWidth(CarConfig carConfig) {
        if (carConfig == null) {
            return -1;
        }

        // A configured width other than -1 wins. -1 means the width is taken from the real display
        // size.
        if (carConfig.getScreenWidth() != -1) {
            return carConfig.getScreenWidth();
        }

        Point displayMetrics = getDisplayMetricsPoint();
        if (displayMetrics == null) {
            return -1;
        }

        HwLog.d(TAG, "getScreenWidth result:" + displayMetrics.x);
        return displayMetrics.x;
    }

    private int getScreenHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return -1;
        }

        if (carConfig.getScreenHeight() != -1) {
            return carConfig.getScreenHeight();
        }

        Point displayMetrics = getDisplayMetricsPoint();
        if (displayMetrics == null) {
            return -1;
        }

        HwLog.d(TAG, "getScreenHeight result:" + displayMetrics.y);
        return displayMetrics.y;
    }

    private float getScreenSize(CarConfig carConfig) {
        if (carConfig == null) {
            return 0.0f;
        }

        // A positive configured diagonal in inches is used as given. Otherwise it is computed from
        // pixel size and density.
        if (carConfig.getScreenSize() > 0) {
            return carConfig.getScreenSize();
        }

        Context context = Util.getContext();
        if (context == null) {
            return 0.0f;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0.0f;
        }

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // These metrics are only used for densityDpi. The pixel size comes from
        // getDisplayMetricsPoint.
        display.getMetrics(dm);

        Point displayMetrics = getDisplayMetricsPoint();
        if (displayMetrics == null) {
            return 0.0f;
        }
        double x = Math.pow(displayMetrics.x, SQUARE);
        double y = Math.pow(displayMetrics.y, SQUARE);
        // Example: 1920x1080 pixels at densityDpi 480 gives sqrt(3686400 + 1166400) = 2202.9
        // pixels, which divided by 480 is 4.589 inches, stored as 4.59.
        double screenInches = Math.sqrt(x + y) / dm.densityDpi;
        // Locale.ENGLISH makes the formatted number use '.' as the decimal separator, so
        // Float.parseFloat can read it back.
        float result = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", screenInches));
        HwLog.d(TAG, "getScreenSize result:" + result);
        return result;
    }

    private Point getDisplayMetricsPoint() {
        Context context = Util.getContext();
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // DisplayMetrics values are the fallback, used when the reflective getRealSize call fails.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        try {
            Point point = new Point();
            // getRealSize is called through reflection. Any of the three reflection failures is
            // logged, and the metrics size is kept.
            Method method = Display.class.getMethod("getRealSize", Point.class);
            method.invoke(display, point);
            screenWidth = point.x;
            screenHeight = point.y;
        } catch (NoSuchMethodException e) {
            HwLog.e(TAG, "get real display failed.");
        } catch (IllegalAccessException e) {
            HwLog.e(TAG, "get real display failed.");
        } catch (InvocationTargetException e) {
            HwLog.e(TAG, "get real display failed.");
        }
        // After the context and window manager checks, a point is always returned, so null only
        // means no context or no window manager.
        return new Point(screenWidth, screenHeight);
    }

    private int getPhysicsWidth(CarConfig carConfig) {
        if (carConfig == null) {
            return -1;
        }

        if (carConfig.getPhysicsWidth() != -1) {
            return carConfig.getPhysicsWidth();
        }

        // 小于0说明获取物理尺寸失败
        if (getScreenSize(carConfig) <= 0) {
            return -1;
        }

        // Both dimensions are needed because the width is scaled by its share of the pixel
        // diagonal.
        int screenWidth = getScreenWidth(carConfig);
        int screenHeight = getScreenHeight(carConfig);
        if (screenWidth == -1 || screenHeight == -1) {
            return -1;
        }
        double projectLength = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        // Example: with 1920x1080 and 4.59 inches, 1920 / 2202.9 * 4.59 * 25.4 = 101.6, which
        // rounds to 102 mm. getScreenSize is computed again here.
        int result = (int) Math.round(screenWidth / projectLength * getScreenSize(carConfig) * INCH_MM);
        HwLog.d(TAG, "getPhysicsWidth result:" + result);
        return result;
    }

    private int getPhysicsHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return -1;
        }

        if (carConfig.getPhysicsHeight() != -1) {
            return carConfig.getPhysicsHeight();
        }

        // 小于0说明获取物理尺寸失败
        if (getScreenSize(carConfig) <= 0) {
            return -1;
        }

        int screenWidth = getScreenWidth(carConfig);
        int screenHeight = getScreenHeight(carConfig);
        if (screenWidth == -1 || screenHeight == -1) {
            return -1;
        }

        double projectLength = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        // Same trace for the height: 1080 / 2202.9 * 4.59 * 25.4 = 57.2, which rounds to 57 mm.
        int result = (int) Math.round(screenHeight / projectLength * getScreenSize(carConfig) * INCH_MM);
        HwLog.d(TAG, "getPhysicsHeight result:" + result);
        return result;
    }

    private void addInitProperty(DeviceInfo deviceInfo, int type, int value) {
        // Only positive values are added, so -1 sentinels and zero never reach DeviceInfo.
        if (value > 0) {
            HwLog.d(TAG, "add property change :" + type + " with value:" + value);
            deviceInfo.addProperties(type, value);
        }
    }

    /**
     * Forwards both SDK callbacks to private methods so their handling is kept in one place.
     */
    private DMSDPListener getDmsdpListener() {
        return new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int reason, Map<String, Object> extra) {
                onDeviceChanged(device, reason, extra);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int reason, Map<String, Object> extra) {
                onServiceChange(service, reason, extra);
            }
        };
    }

    private void onServiceChange(DMSDPDeviceService service, int reason, Map<String, Object> extra) {
        HwLog.d(TAG, "onDeviceServiceChange event:" + reason);
        // Projection state is updated before the app hears about the change, so the app sees the
        // new state if it queries or acts inside its callback.
        deviceServiceChangeHandler(service, reason, extra);
        if (mCarListener != null) {
            mCarListener.onDeviceServiceChange(service.getServiceId(), reason);
        } else {
            HwLog.e(TAG, "mCarListener is null when onDeviceServiceChange");
        }
    }

    private void onDeviceChanged(DMSDPDevice device, int reason, Map<String, Object> extra) {
        HwLog.d(TAG, "onDeviceChanged event:" + reason);
        // Base DeviceInfo that deviceConnect and deviceDisconnect extend with property 5007 when
        // USB is supported.
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());

        // Stays 0 for every reason except 102, where it comes from the callback's DISCONNECT_TYPE
        // extra.
        int disconnectType = 0;
        switch (reason) {
            case 101:
                deviceConnect(device, deviceInfo, extra);
                break;
            case 102:
                disconnectType = deviceDisconnect(deviceInfo, extra);
                break;
            case 121:
            case 122:
                // Reasons 121 and 122 go through the same binder-death callback as onBinderDied,
                // but local state is not reset here.
                if (null == mInitCallback) {
                    HwLog.e(TAG, "handle binder died callback is null");
                } else {
                    mInitCallback.onBinderDied();
                }
                break;
            case 106:
                // Advertising started, so the 120-second watchdog is armed. On reason 107 it is
                // cancelled.
                mIsAdvertising = true;
                startAdvMonitor();
                break;
            case 107:
                mIsAdvertising = false;
                stopAdvMonitor();
                break;
            default: // default do nothing,keep code success.
                break;
        }

        if (mCarListener != null) {
            String deviceKey = null;
            if (null != device) {
                deviceKey = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
            }

            // Resetting here means any callback, including a successful reconnect (101), ends the
            // retry sequence counted by stopReconnect.
            mReconnectTimes = 0;
            // 蓝牙情况下断开连接，且为异常断开，自动重连
            if (102 == reason
                    && 2 != disconnectType
                    && 4 == mConnectedType) {
                // Auto-reconnect only runs for a 102 whose disconnect type is not 2, while the
                // recorded connection type is 4, and only for a MAC that CarAuthentication
                // accepts.
                mDeviceMac = device.getBluetoothMac();
                if (CarAuthentication.getInstance().isAuthHiCar(mDeviceMac) && null != mDeviceMac) {
                    mDisconnectDeviceId = deviceKey;
                    mReconnectTimes += 1;

                    startReconnect(mDeviceMac);
                    HwLog.d(TAG, "reconnect after abnormal disconnect");
                }
            }

            // A non-zero count means a reconnect has started. The app is then not told about the
            // 102 now, but only later by stopReconnect if every retry fails.
            if (mReconnectTimes == 0) {
                if (reason == 102) {
                    // The connection type is cleared only when the disconnect is passed to the
                    // app. During reconnect attempts it keeps its value.
                    mConnectedType = -1;
                }
                mCarListener.onDeviceChange(deviceKey, reason, disconnectType);
            }
        } else {
            HwLog.e(TAG, "mCarListener is null when onDeviceChange");
        }
    }

    private void deviceConnect(DMSDPDevice dmsdpDevice, DeviceInfo deviceInfo, Map<String, Object> extra) {
        // mConnectedDevice is set before the data listener is registered because registration uses
        // it.
        mIsConnected = true;
        mConnectedDevice = dmsdpDevice;
        registerDmsdpDataListener(mConnectedDevice);
        ConnectionController.getInstance().onDeviceConnect(mCarAdapter, mConnectedDevice, extra);

        // 连接后设置当前app非后台状态
        HwLog.d(TAG, "set car info show running is true");
        CarAuthentication.getInstance().setIsShowRunning(true);
        CarAuthentication.getInstance().getTrustDeviceList();

        // 连接后关闭USB
        if (mSupportUsb) {
            HwLog.d(TAG, "device connected then disable usb");
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }

        // Once a device is connected, advertising is stopped and its watchdog cancelled so the
        // timeout does not report 124 later.
        if (isAdvertising()) {
            HwLog.d(TAG, "stop adv when device connected");
            stopAdv();
            stopAdvMonitor();
        }

        // Removing the pending timeout stops MessageCallback from calling stopReconnect(false),
        // which would otherwise retry or report a failure after the reconnect already worked.
        if (isReconnecting()) {
            setReconnecting(false);
            mHandler.removeMessages(MESSAGE_RECONNECT_TIMEOUT);
        }
        CarAuthentication.getInstance().releasePinAuthentication();
        mIsAdvertising = false;
        // Without a CONNECT_TYPE entry, mConnectedType keeps its previous value. Only type 4 later
        // enables automatic reconnect.
        if (extra != null) {
            Object connectType = extra.get(CONNECT_TYPE);
            if (connectType != null) {
                mConnectedType = (Integer) connectType;
                HwLog.d(TAG, "device connected with channelType:" + mConnectedType);
            }
        }

        // The projection service is only created when none exists, with the device's ID and name,
        // DISPLAY_SERVICE_ID and service type 8, which deviceServiceChangeHandler checks.
        if (mProjectionService == null && dmsdpDevice != null) {
            mProjectionService = new DMSDPDeviceService(mConnectedDevice.getDeviceId(), mConnectedDevice.getDeviceName(),
                    DISPLAY_SERVICE_ID, 8);
        }
    }

    private int deviceDisconnect(DeviceInfo deviceInfo, Map<String, Object> extra) {
        // Clears connection and projection state first. The projection service gets 205 before it
        // is dropped, so the next connect builds a new one.
        int type = 0;
        mIsConnected = false;
        mConnectedDevice = null;
        setNotProjection();

        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            mProjectionService = null;
        }

        // 断开后设置当前app为后台状态
        HwLog.d(TAG, "set car info show running is false");
        CarAuthentication.getInstance().setIsShowRunning(false);
        ConnectionController.getInstance().onDeviceDisconnect();

        // 断开连接后打开USB
        if (mSupportUsb) {
            HwLog.d(TAG, "device disconnect then enable usb");
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }

        // The value returned here becomes disconnectType in onDeviceChanged. A value of 2 there
        // blocks automatic reconnect.
        if (extra != null) {
            type = (Integer) extra.get("DISCONNECT_TYPE");
        }
        HwLog.d(TAG, "device disconnect with type:" + type);
        return type;
    }

    private DMSDPCarAudioListener getDmsdpCarAudioListener() {
        return new DMSDPCarAudioListener() {
            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType, int[] activeStreamType,
                                                                          int type, Map<String, String> extra) {
                // Both audio callbacks go to the app's CarAudioListener through the private
                // methods below.
                return getCustomizedAudioAttributesed(streamType, activeStreamType, type, extra);

            }

            @Override
            public int getCarAudioRecordingStatus() {
                return getCarAudioRecordingStatused();
            }
        };
    }

    private CustomizedAudioAttributes getCustomizedAudioAttributesed(int[] streamType, int[] activeStreamType,
                                                                     int type, Map<String, String> extra) {
        HwLog.d(TAG, "get customized audioAttributes");
        // With no app listener, null is returned to the SDK as the customized attributes.
        if (null != mCarAudioListener) {
            return mCarAudioListener.getCustomizedAudioAttributes(streamType, activeStreamType, type, extra);
        }

        HwLog.e(TAG, "mCarListener is null when getCustomizedAudioAttributes");
        return null;
    }

    private int getCarAudioRecordingStatused() {
        HwLog.i(TAG, "get car audio recording status");
        // With no app listener, the recording status reported to the SDK is 0.
        if (null != mCarAudioListener) {
            return mCarAudioListener.getCarAudioRecordingStatus();
        }

        HwLog.e(TAG, "mCarListener is null when getCarAudioRecordingStatus");
        return 0;
    }
}
