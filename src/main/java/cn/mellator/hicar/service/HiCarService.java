/*
 * Runs as a long-lived foreground service that loads the HiCar SDK, tracks the phone connection,
 * projection, call and voice state, and passes that state to the rest of the head unit as system
 * properties and broadcasts. All queued work runs on one HandlerThread through DemoMsgHandler: SDK
 * loading and its one-second retries, advertising, reconnect attempts, the call-accept wait, and
 * parsing of call-state and voice-state payloads. SDK events arrive through HiCarListener and
 * HiCarAudioListener. Head-unit input arrives through the SystemUtil interaction callbacks,
 * awakeReceiver and gdBroadCastReceiver, and becomes key events, hot-word JSON or car data sent
 * through the adapter. Clients bind through MyBind to reach the projection, trust-device and key
 * methods, which check that the adapter is loaded or a phone is connected before using it.
 */
package cn.mellator.hicar.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import cn.mellator.hicar.App;
import cn.mellator.hicar.R;
import cn.mellator.hicar.activity.HiCarActivity;
import cn.mellator.hicar.adapter.HiCarDemoCarAdapter;
import cn.mellator.hicar.bean.DeviceBean;
import cn.mellator.hicar.broadcastreceiver.Constants;
import cn.mellator.hicar.iface.HiCarDemoServiceListener;
import cn.mellator.hicar.iface.IManageStateRefresh;
import cn.mellator.hicar.utils.ByteReaderHelper;
import cn.mellator.hicar.utils.DFLog;
import cn.mellator.hicar.utils.DeviceInfoUtil;
import cn.mellator.hicar.utils.PreferencesUtils;
import cn.mellator.hicar.utils.StatisticsUtil;
import cn.mellator.hicar.utils.SystemUtil;
import cn.mellator.hicar.utils.Util;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.hicarsdk.CarAudioListener;
import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.CarListener;
import com.huawei.hicarsdk.HiCarAdapter;
import com.huawei.hicarsdk.HiCarInitCallback;
import com.huawei.hicarsdk.TrustPhoneInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName HiCarService
 * @Description hicar sdk main function
 */
public class HiCarService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Single client callback set by registerServiceListener. Device, service, data and PIN events
     * are forwarded to it, and every use checks it for null because unregisterServiceListener and
     * onDestroy clear it.
     */
    private HiCarDemoServiceListener mListener = null;

    /**
     * Static, so it outlives any one service instance. It is null until onInitSuccess stores it
     * and null again after unloadHiCarSdk. loadHiCarSdk returns early while it is set, so a held
     * adapter is never initialised twice.
     */
    private static HiCarAdapter mHiCarAdapter;

    /**
     * Car configuration built in loadHiCarSdk. updateCarConfig changes this same object in place
     * and pushes it back to the adapter.
     */
    private static CarConfig mCarConfig;

    private static final String TAG = "HiCarService";

    // 快速广播持续时间
    private static final int TIME_FOR_ADV = 300000;

    // 快速广播重试时间间隔
    private static final int TIME_FOR_ADV_RETRY = 500;

    // 快速广播最大重试次数
    public static final int ADV_MAX_RETRY_TIMES = 5;

    // 重连最大重试次数
    public static final int RECONNECT_MAX_RETRY_TIMES = 5;

    // 延迟待机时间
    private static final int TIME_FOR_DELAY_BOOT = 0;

    // 开始广播
    public static final int MSG_START_ADV = 2;

    // 停止广播
    public static final int MSG_STOP_ADV = 3;

    public static final int MSG_LOOP_PROJECT_VOICE_1 = 4;   // 发送物理按键和旋钮

    public static final int MSG_LOOP_PROJECT_VOICE_2 = 5;   // 发送物理按键和旋钮

    /**
     * Posted so that a hardware call-accept waits for projection. The handler sends KEYCODE_CALL
     * once mIsProject is true, and otherwise posts this code again after 200 ms.
     */
    public static final int MSG_LOOP_PROJECT_CALL_ACCEPT = 6;   // 发送物理按键和旋钮

    public static final int MSG_LOOP_STARTPROJECT = 7;   // 发送物理按键和旋钮

    public static final int MSG_HICAR_UNMUTE = 8;

    public static final int MSG_HICAR_MUTE = 9;

    public static final int MSG_HICAR_MUTE_MUSIC = 10;

    /**
     * Handled by DemoMsgHandler. reconnectTryCount limits how often it posts itself again when the
     * adapter or the saved phone is missing.
     */
    public static final int MSG_HICAR_RECONNECT = 11;

    /**
     * Posted from onCreate with no delay, and again one second after an init failure or binder
     * death. onInitSuccess removes pending copies once listener registration succeeds.
     */
    public static final int MSG_LOAD_HICAR_SDK = 1;//初始化SDK

    /**
     * Handler on the service's own HandlerThread. It is null only when getLooper fails in
     * onCreate, and then sendMsgDelayed drops every message.
     */
    private DemoMsgHandler mMsgHandler;

    /**
     * Becomes true only after the car listener registers with result 0. Init failure or binder
     * death sets it back to false.
     */
    public boolean sdkInit = false;//sdk是否初始化

    /**
     * True from the first call-state payload of value 1 or 2 until a payload of value 0.
     * twAcceptCall, twReverse and the audio listener all read it.
     */
    public boolean isCalling = false;//当前通话状态

    public boolean isExitActivity = false;

    private HiCarListener mHiCarListener = new HiCarListener();

    private HiCarAudioListener mHiCarAudioListener = new HiCarAudioListener();

    /**
     * Static projection flag. It is set only when startProjection gets 0. It is cleared by a
     * successful pause, stop or disconnect, by pause or stop when no phone is connected, and by an
     * SDK service-start event. startProjection returns early while it is true.
     */
    private static boolean mIsProject; // 当前是否在投屏工程内

    /**
     * Static id of the connected phone. The empty string means no connection, and that is the only
     * test isConnectedDevice makes. It is set on connect and cleared only when the disconnect
     * names this same id.
     */
    private static String connectedPhoneId = "";//连接手机的id

    /**
     * Updated from twReverse. While it is true, call and service events do not bring HiCarActivity
     * forward.
     */
    public boolean isReverse = false;//是否在倒车状态

    /**
     * Lock objects held by the call-state and voice-state runnables while they parse a payload.
     * Both runnables run on the same handler thread.
     */
    Object objectCallState = new Object();

    Object objectVoiceState = new Object();

    /**
     * Advertising retry counter. Only handleStartAdv touches it, resetting it to 0 when startAdv
     * succeeds.
     */
    private int mRetryTimes = 0;

    /**
     * Created with the service. MyBind is returned from onBind. Both receivers are registered in
     * onCreate and unregistered in onDestroy.
     */
    private MyBind mBind = new MyBind();

    private awakeReceiver mAwakeReceiver = new awakeReceiver();

    private gdBroadCastReceiver mGdReceiver = new gdBroadCastReceiver();

    /**
     * Connection type read from the adapter on connect. The value 4 gates saving and deleting
     * LastConnectPhoneId, and a qualifying disconnect resets it to -1.
     */
    private int connectType;

    /**
     * Latest media source reported through twSourceChange, and -1 until the first report.
     */
    private int mSource = -1;  //媒体源

    /**
     * Set by the audio listener when the SDK asks for AUDIOFOCUS_GAIN. A track or play key that
     * finds another focus owner clears it, so media keys reach the phone only after such a
     * request.
     */
    private boolean isLongFocusGain = false;

    /**
     * Failed reconnect attempts since the last success or since startReconnect(). Once it exceeds
     * RECONNECT_MAX_RETRY_TIMES, the reconnect message stops posting itself again.
     */
    private int reconnectTryCount = 0;

    /**
     * Bluetooth status and pair details filled by awakeReceiver from head-unit broadcasts.
     * requestTWBTInfo asks for them again.
     */
    public boolean twBTConnected = false;

    public String twBTPairName = "";

    public String twBTPairMac  = "";

    /**
     * Voice option captured just before a call payload switches the local voice state to 1.
     */
    private int prevLocalVoiceState = -1;

    /**
     * Last service event from onDeviceServiceChange, and -1 until the first one.
     * deviceServiceReady compares it with the start, resume and display-playing events.
     */
    public int deviceServiceState = -1;

    /**
     * Voice option read on each connect and written back through setLocalVoiceState on disconnect.
     * setLocalVoiceState ignores any value outside 0 to 3, including the initial -1.
     */
    private int localVoiceStateBefore = -1;

    /**
     * True only on the two platforms checked in onCreate. It is passed to createBasicCarConfig
     * when the SDK is loaded.
     */
    private boolean wirelessEnable = false;

    /**
     * Connect failures in a row. A successful connect resets it, and two failures turn tethering
     * off and reset it.
     */
    private int connectFailCount = 0;

    /**
     * Returns the same MyBind on every bind, so clients can call this service's public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DFLog.d("onBind invoke");
        return mBind;
    }

    /**
     * Order matters here. Receivers are registered before the HandlerThread exists. The handler
     * must exist before the focus request names it as the callback handler. The SDK load is only
     * queued, so loadHiCarSdk runs on the handler thread rather than inside onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DFLog.d( "onCreate");
        // Wireless connection is enabled in the car config only on these two platforms.
        if (DeviceInfoUtil.isTS10() || DeviceInfoUtil.isTS18()) {
            wirelessEnable = true;
        }
        // Bluetooth is switched on early, except on the T5 platform, where openBluetooth returns
        // without acting.
        openBluetooth();
        // awakeReceiver gets all of these actions. It ignores the two wake actions and acts only
        // on the settings, Bluetooth and pair-info ones.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.AWAKEHICAR);
        intentFilter.addAction("com.unisound.intent.action.DO_MUTE");
        intentFilter.addAction("com.unisound.intent.action.DO_UNMUTE");
        intentFilter.addAction("action.tw.open.hicarvoice");
        intentFilter.addAction("action.setting.default.phone.connect.app");
        intentFilter.addAction("com.unisound.intent.action.START_TALK");
        intentFilter.addAction("net.easyconn.bt.connected");
        intentFilter.addAction("net.easyconn.bt.opened");
        intentFilter.addAction("com.unisound.intent.action.SEND_PAIR_INFO");
        registerReceiver(mAwakeReceiver, intentFilter);
        mAudioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);

        IntentFilter naviFilter = new IntentFilter();
        naviFilter.addAction(AUTONAVI_STANDARD_BROADCAST);
        registerReceiver(mGdReceiver, naviFilter);

        HandlerThread handlerThread = new HandlerThread(HiCarService.class.getSimpleName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        // If the thread has no looper the method returns here. The receivers stay registered, but
        // no handler, focus request, SDK load, interaction callback or foreground notification is
        // set up.
        if (looper == null) {
            DFLog.d( "getLooper failed");
            return;
        }
        mMsgHandler = new DemoMsgHandler(looper);

        // The focus request delivers focus changes to onAudioFocusChange on the handler thread and
        // accepts a delayed gain.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAttribute = new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_MEDIA).
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setWillPauseWhenDucked(true).
                    setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this, mMsgHandler).
                    setAudioAttributes(mAttribute).build();
        }
        // TIME_FOR_DELAY_BOOT is 0, so the first load is posted at once but still runs on the
        // handler thread.
        sendMsgDelayed(MSG_LOAD_HICAR_SDK, TIME_FOR_DELAY_BOOT);

        // The interaction callback is created only once per instance and then registered with
        // SystemUtil. SystemUtil reports call keys, track keys, voice keys, source changes and
        // reverse gear through it.
        if (onInteraction == null){
            onInteraction = new SystemUtil.onInteraction() {

                @Override
                public void twAcceptCall() {

                    DFLog.d("twAcceptCall:" + isReverse + " isCalling:" + isCalling);
                    // The activity is shown before the key is sent, and only when the car is not
                    // reversing and a phone is connected.
                    if (!isReverse && isConnectedDevice()) {
                        jump2HicarActivity(null);
                    }

                    if (mHiCarAdapter != null) {
                        // During a call the key answers it with KEYCODE_CALL down then up.
                        // Otherwise, while projecting, the same key sends KEYCODE_ENDCALL. With
                        // neither condition, nothing is sent.
                        if (isCalling) {
                            sendKeyEvent(KeyEvent.KEYCODE_CALL, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_CALL, 1);
                        }else if(mIsProject) {
                            sendKeyEvent(KeyEvent.KEYCODE_ENDCALL, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_ENDCALL, 1);
                        }
                    }
                }

                @Override
                public void twRefuseCall() {
                    // Sends an ENDCALL press whenever the adapter exists, whatever the call state.
                    DFLog.d("twRefuseCall");
                    if (mHiCarAdapter != null) {
                        sendKeyEvent(KeyEvent.KEYCODE_ENDCALL, 0);
                        sendKeyEvent(KeyEvent.KEYCODE_ENDCALL, 1);
                    }
                }

                @Override
                public void twPreviousTrack() {
                    DFLog.d("lastFocusGainInMedia =" );
                     String curAudioFocusName = SystemUtil.getCurrentAudioFocusName(mAudioManager);
                    // Track keys go to the phone only while the DMSDP device owns focus and the
                    // SDK has asked for full gain. In any other case the flag is cleared, so later
                    // presses stay local until a new gain request sets it again.
                    if (TextUtils.equals("com.huawei.dmsdpdevice", curAudioFocusName) && isLongFocusGain) {
                        if (mHiCarAdapter != null) {
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
                        }
                    }else {
                        isLongFocusGain = false;
                    }
                }

                @Override
                public void twNextTrack() {
                    DFLog.d("lastFocusGainInMedia =" );
                    String curAudioFocusName = SystemUtil.getCurrentAudioFocusName(mAudioManager);
                    // Same gate as twPreviousTrack, but sends KEYCODE_MEDIA_NEXT.
                    if (TextUtils.equals("com.huawei.dmsdpdevice", curAudioFocusName) && isLongFocusGain) {
                        if (mHiCarAdapter != null) {
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
                        }
                    }else {
                        isLongFocusGain = false;
                    }
                }

                @Override
                public void twPauseOrPlay() {
                    String curAudioFocusName = SystemUtil.getCurrentAudioFocusName(mAudioManager);
                    Log.d(TAG, "twPauseOrPlay: curAudioFocusName:" + curAudioFocusName + " isLongFocusGain:" + isLongFocusGain);
                    if (TextUtils.equals("com.huawei.dmsdpdevice", curAudioFocusName) && isLongFocusGain) {
                        if (mHiCarAdapter != null) {
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
                        }
                    }else {
                        isLongFocusGain = false;
                    }
                    // Runs whichever branch was taken, so every play/pause press also tells the
                    // phone to use native navigation focus.
                    sendUseNativeNavFocus(true);
                }

                @Override
                public void twHicarVoiceAwake() {
                    // Brings HiCarActivity forward, sends a broadcast asking the other voice
                    // assistant to close its session, then sends the button-press wake JSON.
                    letViewShowForeground();
                    sendBroadcast(new Intent().setAction("com.hicar.action.notify.yzs.close.talk"));
                    voiceButtonOpen();
                }

                @Override
                public void twQuamedexVoiceAwake() {
                    DFLog.d("Current when twQuamedexVoiceAwake = " + SystemUtil.getCurrentActivityName(HiCarService.this) +
                            "通话状态->" + callState);
                    // When the adapter exists, the HiCar voice session is stopped with the stop
                    // payload. callState is only logged here.
                    if (mHiCarAdapter != null) {
                        closeHiCarVoice();
                    }
                    switch (callState) {
                        case 0://空闲
                        case 2://拨号
                        default:
                            break;
                        case 1://接听
                            break;
                    }
                }

                @Override
                public void twSourceChange(int source) {
                    if (mSource != source) {
                        mSource = source;
                    }
                }

                @Override
                public void twReverse(boolean isReverse) {
                    // Acts only on a change. Leaving reverse gear during a call reopens
                    // HiCarActivity.
                    if (HiCarService.this.isReverse != isReverse) {
                        HiCarService.this.isReverse = isReverse;
                        if (!isReverse && isCalling) {
                            jump2HicarActivity(null);
                        }
                    }
                }
            };
        }
        // Registered on every onCreate that reaches this point, always with the same callback
        // object.
        SystemUtil.getInstance().setOnInteractionListener(onInteraction);
        startForegroundByNotification();
    }

    /**
     * Method handles for the reflective foreground path. startForegroundByNotification looks them
     * up and startForegroundCompat invokes them.
     */
    private NotificationManager mNM;
    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;


    private Notification notification;
    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};
    /**
     * While it is false, as initialised, startForegroundCompat calls the platform API directly
     * instead of the reflected handles.
     */
    private boolean mReflectFlg = false;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];


    private Notification.Builder builder;
    /**
     * Notification id passed to startForeground. The channel id and name are used only on Android
     * O and later.
     */
    private static final int NOTIFICATION_ID = 1;
    private String channelName = "huaweihicar";
    private String channelId = "618";

    /**
     * The body runs only once: when the manager and the notification both exist already, it does
     * nothing. Otherwise it looks up startForeground, stopForeground and setForeground by
     * reflection, builds a low-importance notification that opens HiCarActivity, and starts the
     * service in the foreground.
     */
    private void startForegroundByNotification() {
        if (mNM != null && notification != null){

        }else {
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Set up the signature for the reflected functions.
            try {
                mStartForeground = HiCarService.class.getMethod("startForeground", mStartForegroundSignature);
                mStopForeground = HiCarService.class.getMethod("stopForeground", mStopForegroundSignature);
            }
            catch (NoSuchMethodException e) {
                // Running on an older platform.
                mStartForeground = mStopForeground = null;
            }
            // A missing setForeground is accepted as long as startForeground was found above.
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            }
            catch (NoSuchMethodException e) {
                // Only when neither startForeground nor setForeground can be found, this throws
                // before any notification is built, and the exception leaves onCreate.
                if (mStartForeground == null) {
                    throw new IllegalStateException(
                            "OS doesn't have Service.startForeground OR Service.setForeground!");
                }
            }

            builder = new Notification.Builder(this);
            // Android O and later need a channel on the notification, so the channel is created
            // with low importance before the notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW);
                builder.setChannelId(channelId);
                mNM.createNotificationChannel(channel);
            }

            // Tapping the notification opens HiCarActivity with isPendingIntent set to true.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
            // code 0.
            Intent nfIntent = new Intent(this, HiCarActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPendingIntent", true);
            nfIntent.putExtras(bundle);
            PendingIntent pi = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            builder.setContentIntent(pi);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.mipmap.hicar_launcher));
            builder.setSmallIcon(R.mipmap.hicar_launcher);
            builder.setTicker(getString(R.string.app_name));
            builder.setContentTitle(getString(R.string.app_name) + " is running");

            notification = builder.build();
            startForegroundCompat(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Starts the service in the foreground. On the reflective path it prefers startForeground, and
     * otherwise falls back to setForeground(true) plus posting the notification. On the direct
     * path it calls startForeground on ECLAIR and later.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mReflectFlg) {
            if (mStartForeground != null) {
                mStartForegroundArgs[0] = Integer.valueOf(id);
                mStartForegroundArgs[1] = notification;
                invokeMethod(mStartForeground, mStartForegroundArgs);
                return;
            }
            // Fall back on the old API.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            mNM.notify(id, notification);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                startForeground(id, notification);
            } else {
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
                mNM.notify(id, notification);
            }
        }
    }

    /**
     * 通过反射在当前服务上调用指定方法
     */
    void invokeMethod(Method method, Object[] args) {
        // Invocation failures are logged and swallowed, so the caller never sees a failed call.
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }

    /**
     * Drops audio focus, detaches the audio listener, clears the client listener, unregisters both
     * receivers and quits the handler thread, then unloads the SDK last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DFLog.d("onDestroy");
        if (mAudioManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }
            mAudioManager = null;
        }
        if (mHiCarAdapter != null) {
            mHiCarAdapter.unRegisterCarAudioListener(mHiCarAudioListener);
        }
        mListener = null;
        // Both receivers were registered in onCreate before the looper check, so they are
        // registered here even if the handler was never created.
        unregisterReceiver(mAwakeReceiver);
        unregisterReceiver(mGdReceiver);
        // quitSafely lets messages that are already due run and then stops the thread. Messages
        // delayed into the future are dropped.
        if (mMsgHandler != null) {
            mMsgHandler.getLooper().quitSafely();
        }
        // Runs after the thread has quit. When an adapter is held, this ends the process through
        // System.exit.
        unloadHiCarSdk();
    }

    /**
     * Replaces any previous listener, so only one client receives callbacks at a time.
     */
    public void registerServiceListener(HiCarDemoServiceListener listener) {
        mListener = listener;
    }

    public void unregisterServiceListener() {
        mListener = null;
    }

    /**
     * 加载hicar sdk
     */
    private int loadHiCarSdk() {
        // Returns -1 when an adapter is already held or no car config can be built, and 0 once
        // init is requested. Success or failure arrives later through the callback.
        if (mHiCarAdapter != null) {
            DFLog.d("HiCar has inited, return");
            return -1;
        }
        // 一、配置车机信息
        mCarConfig = HiCarDemoCarAdapter.getInstance().createBasicCarConfig(wirelessEnable);
        if (mCarConfig == null) {
            DFLog.d("carConfig is null");
            return -1;
        }
        DFLog.d( "carConfig build");
        // 二、初始化SDK
        HiCarAdapter.init(getApplicationContext(), mCarConfig, new HiCarInitCallback() {
            // Stores the adapter and registers both listeners. Only when the car listener
            // registration returns 0 does it mark the SDK ready, drop queued load messages,
            // refresh the management view, send the brand icon and decide on a reconnect. A
            // nonzero result leaves sdkInit false, and no new load is queued.
            @Override
            public void onInitSuccess(HiCarAdapter hiCarAdapter) {
                DFLog.d("HiCar onInitSuccess");
                if (hiCarAdapter == null) {
                    DFLog.d( "onInitSuccess: hiCarAdapter is null");
                    return;
                }
                // 初始化成功
                mHiCarAdapter = hiCarAdapter;
                // 注册连接状态监听器和订阅监听器
                int result = mHiCarAdapter.registerCarListener(mHiCarListener);
                mHiCarAdapter.registerCarAudioListener(mHiCarAudioListener);
                if (result != 0) {
                    DFLog.d( "HiCar reg listener failed");
                } else {
                    sdkInit = true;
                    mMsgHandler.removeMessages(MSG_LOAD_HICAR_SDK);
                    DFLog.d( "HiCar reg listener success");
                    if (iManageStateRefresh != null) {
                        iManageStateRefresh.onRefresh();
                    }
                    sendBrandIconData();
                    // The reconnect is delayed 2000 ms when Bluetooth is already on. Otherwise it
                    // asks for Bluetooth to be switched on and waits 4000 ms, so the radio has
                    // longer to come up before the attempt.
                    if (needReconnect()) {
                        if (getBluetoothState() == BluetoothAdapter.STATE_ON) {
                            mMsgHandler.sendEmptyMessageDelayed(MSG_HICAR_RECONNECT, 2000);
                        }else {
                            openBluetooth();
                            mMsgHandler.sendEmptyMessageDelayed(MSG_HICAR_RECONNECT, 4000);
                        }
                    }
                }
            }

            @Override
            public void onInitFail(int errorCode) {
                //初始化失败，稍后重试
                DFLog.d( "HiCar init failed");
                sdkInit = false;
                sendMsgDelayed(MSG_LOAD_HICAR_SDK, 1000);
            }

            @Override
            public void onBinderDied() {
                DFLog.d( "HiCar service bind died");
                unloadHiCarSdk();
                sdkInit = false;
                sendMsgDelayed(MSG_LOAD_HICAR_SDK, 1000);
            }
        });

        return 0;
    }

    /**
     * 卸载hicar sdk
     */
    private void unloadHiCarSdk() {
        // Unregisters the car listener, deinitialises the adapter, clears it, empties the handler
        // queue and then ends the process with System.exit(0). With no adapter held it does
        // nothing.
        if (mHiCarAdapter != null) {
            if(mHiCarAdapter.unRegisterCarListener(mHiCarListener) != 0) {
                DFLog.d( "HiCar unreg listener failed");
            }
            mHiCarAdapter.deInit();
            mHiCarAdapter = null;
            if (mMsgHandler != null) {
                mMsgHandler.removeCallbacksAndMessages(null);
            }
            System.exit(0);
        }
    }

    /**
     * 开启Adv
     */
    public void handleStartAdv() {
        // Starts advertising once. A nonzero return code is only logged and is not retried here.
        Log.d(TAG, "handleStartAdv: ");
        if (mHiCarAdapter != null) {
            Log.d(TAG, "handleStartAdv: try start adv");
            int retCode = mHiCarAdapter.startAdv();
            Log.i(TAG, "start adv,connect type;" + mHiCarAdapter.getConnectionType());
            Log.d(TAG, "handleStartAdv: retCode:" + retCode);
            if (retCode == 0) {
                Log.d(TAG, "handleStartAdv: start adv success");
                mRetryTimes = 0;
            }
        }
    }

    /**
     * 停止广播
     */
    public void handleStopAdv() {
        if (mHiCarAdapter != null) {
            int retCode = mHiCarAdapter.stopAdv();
            Log.d(TAG, "handleStopAdv: retCode:" + retCode);
            //Stop Adv失败后，重试
            if (retCode != 0) {
                sendMsgDelayed(MSG_STOP_ADV, TIME_FOR_ADV_RETRY);
            }
        }
    }

    /**
     * 判断是否连接设备
     *
     * @return
     */
    public boolean isConnectedDevice() {
        // Connection is judged only from connectedPhoneId, which onDeviceChange sets. A null or
        // empty id counts as not connected.
        if (TextUtils.isEmpty(connectedPhoneId)) {
            DFLog.d("isConnectedDevice: false");
            return false;
        } else {
            DFLog.d("isConnectedDevice: true");
            return true;
        }
    }

    /**
     * 开启投屏
     */
    public void startProjection() {
        // Needs a connected phone, no projection already running, and adapterInit returning true.
        // mIsProject is set only on return code 0. A -53 leaves it unchanged, and any other
        // failure tells the listener.
        DFLog.d( "start Projection， mIsProject：" + mIsProject + ",connectedPhoneId:" + connectedPhoneId);
        if (isConnectedDevice()) {
            if (mIsProject) {
                return;
            }
            DFLog.d( "start Projection");
            if (adapterInit()) {
                int retCode = mHiCarAdapter.startProjection();
                if (retCode == 0) {
                    DFLog.d("start Projection success");
                    mIsProject = true;
                } else {
                    DFLog.d("start Projection fail retcode:" + retCode);
                    if (retCode == -53) {
                        // 已经在投屏了
                        DFLog.d("already in startprojection");
                    } else {
                        if (mListener != null) {
                            mListener.onStartProjectFail();
                        }
                    }
                }
            }
        }
    }

    /**
     * 暂停投屏
     */
    public void pauseProjection() {
        // With no phone connected the flag is just cleared. With a phone connected, the adapter is
        // called only while projecting, and the flag clears only on return code 0.
        if (isConnectedDevice()) {
            if (mIsProject) {
                int retCode = mHiCarAdapter.pauseProjection();
                DFLog.d( "pause Projection retCode:" + retCode);
                if (retCode == 0) {
                    mIsProject = false;
                }
            }
        } else {
            mIsProject = false;
        }
    }

    /**
     * 停止投屏
     */
    public void stopProjection() {
        // Same rules as pauseProjection, calling stopProjection on the adapter.
        if (isConnectedDevice()) {
            if (mIsProject) {
                int retCode = mHiCarAdapter.stopProjection();
                DFLog.d( "stop Projection retCode:" + retCode);
                if (retCode == 0) {
                    mIsProject = false;
                }
            }
        } else {
            mIsProject = false;
        }
    }

    /**
     * 断开连接
     *
     * @param deviceId
     */
    public int disconnectDevice(String deviceId) {
        // Returns -1 without calling the adapter when no phone is connected, and otherwise returns
        // the adapter's code. The id passed in is not checked against connectedPhoneId.
        int result = -1;
        if (isConnectedDevice()) {
            DFLog.d("disconnectDevice deviceid = " + deviceId);
            result = mHiCarAdapter.disconnectDevice(deviceId);
            DFLog.d( "disconnectDevice result:" + result);
            if (result == 0) {
                mIsProject = false;
            }
        }
        return result;
    }

    /**
     * 更新车机配置信息
     *
     * @param surface
     * @param videoWidth
     * @param videoHeight
     * @return
     */
    public boolean updateCarConfig(Surface surface, int videoWidth, int videoHeight) {
        DFLog.d( "updateCarInfo: width = " + videoWidth + ", height = " + videoHeight);
        // The config is null-checked first and then changed in place before the adapter check.
        // With no adapter, the new surface and size stay in mCarConfig but false is returned.
        if (mCarConfig == null) {
            DFLog.d( "updateCarInfo: mCarConfig is null");
            return false;
        }
        DFLog.d(mCarConfig.toString());
        mCarConfig.updateSurface(surface);
        mCarConfig.updateVideoWidth(videoWidth);
        mCarConfig.updateVideoHeight(videoHeight);
        if (mHiCarAdapter == null) {
            DFLog.d( "updateCarInfo: mHiCarAdapter is null");
            return false;
        }
        int result = mHiCarAdapter.updateCarConfig(mCarConfig);
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * 媒体焦点改变
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Runs on the handler thread given to the focus request. Only a gain does anything: it
        // clears lastFocusGainInMedia and, 500 ms later, broadcasts the unmute. Loss cases are
        // only logged.
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                lastFocusGainInMedia = false;
                mMsgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        muteFMAndMusicPlusNotificationStream(false);
                        DFLog.d("onAudioFocusChange AUDIOFOCUS_GAIN");
                    }
                }, 500);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DFLog.d("onAudioFocusChange AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DFLog.d("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DFLog.d("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                break;
        }
    }

    /**
     * 延时发送消息
     *
     * @param msgType
     * @param delayMillis
     */
    public void sendMsgDelayed(int msgType, long delayMillis) {
        // Drops the message when the handler was never created. The delay counts from the time of
        // the call.
        if (mMsgHandler != null) {
            mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(msgType), delayMillis);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
     * which has no task of its own.
     */
    public void letViewShowForeground() {
        DFLog.d( "Current = " + SystemUtil.getCurrentActivityName(HiCarService.this));
        DFLog.d( "收到广播且连接设备");
        Intent intent = new Intent();
        intent.setClass(HiCarService.this, HiCarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends a fixed JSON hot-word payload with wakeType voice and intent startVoiceRecognize.
     * Nothing is sent without an adapter.
     */
    public void voiceAwake() {
        //上传小艺唤醒json给车机
        if (mHiCarAdapter != null) mHiCarAdapter.sendHotWord("{\n" + " \"frontEndInfo\": {\n" +
                " \"wakeType\": \"voice\",\n" +
                " \"intent\": \"startVoiceRecognize\",\n" +
                " \"voice\": {\n" +
                " \"wakeWord\": \"小艺小艺\",\n" +
                " \"hotWord\": \"打开导航\",\n" +
                " \"vendorName\": \"xunfei\",\n" +
                " \"version\": \"xxx\",\n" +
                " \"infoToVendorCloud\": \"xxx\"\n" +
                " },\n" +
                " \"centralControl\": {\n" +
                " \"vendorName\": \"博泰\",\n" +
                " \"version\": \"xxx\"\n" +
                " },\n" +
                " \"car\": {\n" +
                " \"manufacturer\": \"长安\",\n" +
                " \"date\": \"2019-02-04\",\n" +
                " \"brand\": \"CS55\",\n" +
                " \"micNumber\": 2,\n" +
                " \"speakerNumber\": 8\n" +
                " }\n" +
                " }\n" + "}\n");
    }

    /**
     * 点击语音唤醒
     */
    public void voiceButtonOpen() {
        // Sends the button-press start payload. closeHiCarVoice sends the same payload with
        // stopVoiceRecognize. Both do nothing without an adapter.
        DFLog.d("voiceButtonOpen");
        if (mHiCarAdapter != null) {
            mHiCarAdapter.sendHotWord("{\n" +
                    " \"frontEndInfo\": {\n" +
                    " \"wakeType\": \"buttonPress\",\n" +
                    " \"intent\": \"startVoiceRecognize\",\n" +
                    " \"voice\": {\n" +
                    " \"vendorName\": \"xunfei\",\n" +
                    " \"version\": \"xxx\",\n" +
                    " \"infoToVendorCloud\": \"HicarManager\"\n" +
                    " },\n" +
                    " \"centralControl\": {\n" +
                    " \"vendorName\": \"博泰\",\n" +
                    " \"version\": \"xxx\"\n" +
                    " },\n" +
                    " \"car\": {\n" +
                    " \"micNumber\": 2,\n" +
                    " \"speakerNumber\": 8\n" +
                    " }\n" +
                    " }\n" +
                    "}\n");
        }
    }

    public void closeHiCarVoice() {
        if (mHiCarAdapter != null) {
            mHiCarAdapter.sendHotWord("{\n" +
                    " \"frontEndInfo\": {\n" +
                    " \"wakeType\": \"buttonPress\",\n" +
                    " \"intent\": \"stopVoiceRecognize\",\n" +
                    " \"voice\": {\n" +
                    " \"vendorName\": \"xunfei\",\n" +
                    " \"version\": \"xxx\",\n" +
                    " \"infoToVendorCloud\": \"HicarManager\"\n" +
                    " },\n" +
                    " \"centralControl\": {\n" +
                    " \"vendorName\": \"博泰\",\n" +
                    " \"version\": \"xxx\"\n" +
                    " },\n" +
                    " \"car\": {\n" +
                    " \"micNumber\": 2,\n" +
                    " \"speakerNumber\": 8\n" +
                    " }\n" +
                    " }\n" +
                    "}\n");
        }
    }

    /**
     * 发送按键事件给手机
     *
     * @param keycode 按键码
     * @param action  0 down 1 up
     */
    public void sendKeyEvent(int keycode, int action) {
        // The adapter call sits inside the log argument, so removing or guarding the log would
        // also drop the key event. Callers send a down (0) and then an up (1) for each press.
        if (mHiCarAdapter != null) {
            DFLog.d("物理按键和旋钮 keycode =" + keycode + ",result = " + mHiCarAdapter.sendKeyEvent(keycode, action));
        }
    }

    /**
     * 获取支持设备列表
     *
     * @return
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        // Returns null, not an empty list, when the adapter is not loaded, so callers check for
        // both.
        if (mHiCarAdapter != null) {
            return mHiCarAdapter.getTrustDeviceList();
        }
        return null;
    }

    /**
     * Set on every connect and, unlike connectedPhoneId, never cleared by a disconnect.
     */
    String lastConnectPhoneId = "";

    /**
     * 获取已连接手机的id
     *
     * @return
     */
    public static String getConnectedPhoneId() {
        return connectedPhoneId;
    }

    /**
     * 获取最近连接手机对象
     *
     * @return
     */
    public TrustPhoneInfo getLastConnectDevice() {
        // Reads the id saved on connect, which is empty when none was saved, and looks it up among
        // the trusted devices.
        String deviceId = PreferencesUtils.getString(HiCarService.this, "LastConnectPhoneId", "");
        return getLastConnectDevice(deviceId);
    }

    public TrustPhoneInfo getLastConnectDevice(String lastDeviceId) {
        // Searches the trusted list in order by phone id. Returns null for a null or empty list,
        // or when no entry matches. An empty id matches only an entry whose id is also empty.
        List<TrustPhoneInfo> trustPhoneInfoList = getTrustDeviceList();
        if (trustPhoneInfoList == null || trustPhoneInfoList.size() == 0) {
            Log.w(TAG, "getLastConnectDevice: no device");
        }
        if (trustPhoneInfoList != null && trustPhoneInfoList.size() > 0) {
            for (int i = 0; i < getTrustDeviceList().size(); i++) {
                TrustPhoneInfo trustPhoneInfo = getTrustDeviceList().get(i);
                Log.d(TAG, "getLastConnectDevice:PhoneName: " + trustPhoneInfo.getPhoneName()
                        + " PhoneId:" + trustPhoneInfo.getPhoneId()
                        + " PhoneBrMac:" + trustPhoneInfo.getPhoneBrMac());
                //比较uuid
                if (TextUtils.equals(lastDeviceId, trustPhoneInfo.getPhoneId())) {
                    return trustPhoneInfoList.get(i);
                }
            }
            return null;
        }
        return null;
    }

    public void getTrustPeerDevice() {
        // Only logs the trusted devices held by DeviceStorageAdapter. Nothing is returned or
        // stored.
        List<DeviceInfo> devs = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        Log.d(TAG, "getTrustPeerDevice: " + devs.size());
        for (int i = 0; i < devs.size(); i++) {
            DeviceInfo deviceInfo = devs.get(i);
            Log.d(TAG, "getTrustPeerDevice: " + deviceInfo.getDeviceId() + " DeviceName:" + deviceInfo.getDeviceName() + " DeviceMac:" +
                    "" + deviceInfo.getDeviceMac() + " Summary:" + deviceInfo.getSummary());
        }
    }

    /**
     * 移除支持设备
     */
    public void deleteTrustDevice(String deviceId) {
        // The management view is refreshed whatever result the adapter returns.
        if (mHiCarAdapter != null) {
            int result = mHiCarAdapter.deleteTrustDevice(deviceId);
            if (iManageStateRefresh != null) {
                iManageStateRefresh.onRefresh();
            }
            DFLog.d("deleteTrustDevice result = " + result);
        }
    }

    public boolean adapterInit() {

        // Calls HiCarAdapter's static isInitSuccess by reflection with a null target. Any
        // reflection failure is printed and gives false.
        boolean result = false;
        Method method = null;
        try {
            method = HiCarAdapter.class.getDeclaredMethod("isInitSuccess");
            method.setAccessible(true);
            result = (Boolean) method.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException |
                IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void sendBrandIconData() {
        ByteArrayOutputStream byteArrayOutputStream;
        // Encodes the drawable as a PNG, where the quality argument of 100 has no effect, and
        // sends the bytes as brand-icon car data.
        if (mHiCarAdapter != null) {
            byte[] bitmapByte;
            Bitmap bitmap = ((BitmapDrawable) this.getDrawable(R.drawable.variety_192)).getBitmap();
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            bitmapByte = byteArrayOutputStream.toByteArray();
            // 502: 车机品牌图标
            mHiCarAdapter.sendCarData(Constants.HiCarDataType.DATA_TYPE_BRAND_ICON_DATA, bitmapByte);
        }
    }

    public void sendUseNativeNavFocus(boolean isUse) {
        // true sends navFocus NATIVE and false sends HICAR, as JSON bytes in the platform default
        // charset. The JSON is built even with no adapter, and only the send is skipped.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("navFocus", isUse ? "NATIVE" : "HICAR");
            DFLog.d("jsonObject.toString() = " + jsonObject.toString());
            DFLog.d("bytes.tostring  =" + jsonObject.toString().getBytes().toString());
            if (mHiCarAdapter != null) {
                // 503: 导航焦点
                mHiCarAdapter.sendCarData(Constants.HiCarDataType.DATA_TYPE_NAV_FOCUS, jsonObject.toString().getBytes());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jump2HicarActivity(Bundle bundle) {
        // SINGLE_TOP delivers the intent to an existing top instance instead of stacking a new
        // one. Any failure to start is logged and swallowed.
        try {
            Intent intent = new Intent();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.setClass(this, HiCarActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("jh exception = ", e.toString());
        }
    }

    /**
     * 获取信任设备列表，并标记当前已连接的设备
     */
    public ArrayList<DeviceBean> getTrustDeviceWrapped() {
        // Builds one DeviceBean per trusted phone and marks the one whose id equals
        // connectedPhoneId. Returns an empty list when the adapter or the list is missing. Each
        // bean is also left in the deviceBean field.
        ArrayList<DeviceBean> deviceBeans = new ArrayList<>();
        List<TrustPhoneInfo> trustPhoneInfoList = getTrustDeviceList();
        String connectedId = "";
        if (isConnectedDevice()) {
            connectedId = getConnectedPhoneId();
        }
        if (trustPhoneInfoList != null && trustPhoneInfoList.size() > 0) {
            for (int i = 0; i < trustPhoneInfoList.size(); i++) {
                deviceBean = new DeviceBean(trustPhoneInfoList.get(i).getPhoneName(), trustPhoneInfoList.get(i).getPhoneId(),
                        trustPhoneInfoList.get(i).getPhoneBrMac(), trustPhoneInfoList.get(i).getPhoneId().equals(connectedId),
                        R.drawable.bluetooth_pic_blue);
                deviceBeans.add(deviceBean);
            }
        }
        return deviceBeans;
    }

    /**
     * hicar连接状态监听
     */
    public class HiCarListener implements CarListener {

        /**
         * Handles connect, disconnect and connect-failure events. It then refreshes the management
         * view for connects and disconnects, and passes every event to the client listener.
         */
        @Override
        public void onDeviceChange(String deviceId, int event, int extra) {
            Log.d(TAG, "onDeviceChange: deviceId:" + deviceId + " state:" + event + " errorCode:" + extra);
            switch (event) {
                case Constants.DeviceChange.EVENT_DEVICE_CONNECT: // 连接设备
                    // The voice option in force before HiCar connected is saved, so the disconnect
                    // branch can restore it.
                    localVoiceStateBefore = SystemUtil.getInstance().getSystemVoiceOption(HiCarService.this);
                    connectType = mHiCarAdapter.getConnectionType();
                    Log.d(TAG, "onDeviceChange:EVENT_DEVICE_CONNECT:connectType: " + connectType);
                    // The id is persisted only for connection type 4, and needReconnect and the
                    // reconnect message look up only that saved id.
                    if (connectType == 4) {
                        PreferencesUtils.putString(HiCarService.this, "LastConnectPhoneId", deviceId);
                    }
                    DFLog.d( "onDeviceChange: EVENT_DEVICE_CONNECT, connectedPhoneId = " + deviceId);
                    connectedPhoneId = deviceId;
                    lastConnectPhoneId = deviceId;
                    // On the TS7 platform, the connected broadcast and the Bluetooth shutdown wait
                    // 5000 ms on the handler. On other platforms the broadcast goes out at once
                    // and Bluetooth stays on.
                    if (DeviceInfoUtil.isTS7Platform()) {
                        mMsgHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyHiCarConnectState(true);
                                closeBluetooth();
                            }
                        }, 5000);
                    }else {
                        notifyHiCarConnectState(true);
                    }
                    // An active report is sent when the network is up. Otherwise the statistics
                    // builder records the connection.
                    if (Util.isNetworkConnected(App.getApp())) {
                        StatisticsUtil.reportAppActive();
                    } else {
                        StatisticsUtil.StatisticalBuilder.create().isConnect().isOver();
                    }
                    connectFailCount = 0;
                    break;
                case Constants.DeviceChange.EVENT_DEVICE_DISCONNECT://掉线
                    // Extra values 1 and 2 count as reconnect reasons. With connection type 4,
                    // they call PreferencesUtils.delete and reset connectType to -1.
                    boolean shouldReconnect = (extra == 1 || extra == 2);

                    Log.d(TAG, "onDeviceChange:EVENT_DEVICE_DISCONNECT:ConnectionType: " + mHiCarAdapter.getConnectionType());

                    if (connectType == 4  && shouldReconnect) {
                        PreferencesUtils.delete(HiCarService.this);
                        connectType = -1;
                    }

                    // The toast name is looked up before connectedPhoneId is cleared below. After
                    // clearing, the lookup would no longer find the phone.
                    TrustPhoneInfo trustPhoneInfo = getLastConnectDevice(connectedPhoneId);
                    if (trustPhoneInfo != null){
                        Toast.makeText(HiCarService.this, String.format(getString(R.string.hint_disconnect_tip),
                                trustPhoneInfo.getPhoneName()), Toast.LENGTH_SHORT).show();
                    }

                    // Cleared only when the disconnect is for the current phone, so a disconnect
                    // for another id keeps the current connection.
                    if (connectedPhoneId.equals(deviceId)) {
                        connectedPhoneId = "";
                    }
                    notifyHiCarConnectState(false);
                    // Unmutes other sources, resets the focus and message flags, and restores the
                    // voice option saved on connect.
                    muteFMAndMusicPlusNotificationStream(false);
                    lastFocusGainInMedia = false;
                    lastFocusGainInClock = false;
                    lastFocusGainInWeixin = false;
                    lastFocusGainInNotification = false;
                    lastFocusGainInRingtone = false;
                    sendTwMessageFlag = false;
                    setLocalVoiceState(localVoiceStateBefore);
                    break;
                case Constants.DeviceChange.EVENT_DEVICE_CONNECT_FAIL:
                    // Two failures in a row, with no connect between them, stop Wi-Fi tethering
                    // and restart the count. For example, fail then fail gives 1, then 2, then
                    // tethering off and 0.
                    connectFailCount++;
                    if (connectFailCount >= 2) {
                        connectFailCount = 0;
                        setWifiAp(false);
                    }
                    break;
                default:
                    break;
            }

            if (event == Constants.DeviceChange.EVENT_DEVICE_CONNECT ||
                    event == Constants.DeviceChange.EVENT_DEVICE_DISCONNECT) {
                if (iManageStateRefresh != null) {
                    iManageStateRefresh.onRefresh();
                }
            }
            if (mListener != null) {
                mListener.onDeviceChange(deviceId, event, extra);
            }
        }

        @Override
        public void onDeviceServiceChange(String deviceId, int event) {
            Log.d(TAG, "onDeviceServiceChange: s:" + deviceId + " i:" + event);
            deviceServiceState = event;

            if (deviceServiceState == Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_START) {
                mIsProject = false;
            }

            switch (event) {
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_RESUME:
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_START:
                    // Start and resume bring HiCarActivity forward unless it is already the top
                    // activity or the car is reversing. The application context needs NEW_TASK to
                    // start it.
                    if (!isForeground(App.getApp(), HiCarActivity.class.getName())) {
                        if (!isReverse) {
                            Context context = HiCarService.this.getApplicationContext();
                            Intent intent = new Intent(context, HiCarActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                    break;
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_STOP:
                    // Service stop disconnects the current phone. With none connected,
                    // disconnectDevice returns -1 and does nothing.
                    disconnectDevice(getConnectedPhoneId());
                    break;
                // Each call event writes its own event code into sys.tw.aec, sets
                // persist.hicar.call.state to 1 for calling or 0 for hang-up, and broadcasts the
                // same status. The modem and VoIP pairs differ only in the code written.
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_CALLING:
                    Log.d(TAG, "onDeviceServiceChange: EVENT_DEVICE_SERVICE_VOIP_CALLING");
                    SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_CALLING));
                    SystemProperties.set("persist.hicar.call.state", "1");
                    Intent callingIntent = new Intent("cn.mellator.hicar.action.call.status");
                    callingIntent.putExtra("status", 1);
                    HiCarService.this.sendBroadcast(callingIntent);
                    break;
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP:
                    Log.d(TAG, "onDeviceServiceChange: EVENT_DEVICE_SERVICE_VOIP_CALLING");
                    SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP));
                    SystemProperties.set("persist.hicar.call.state", "0");
                    Intent hangUpIntent = new Intent("cn.mellator.hicar.action.call.status");
                    hangUpIntent.putExtra("status", 0);
                    HiCarService.this.sendBroadcast(hangUpIntent);
                    break;
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VOIP_CALLING:
                    Log.d(TAG, "onDeviceServiceChange: EVENT_DEVICE_SERVICE_VOIP_CALLING");
                    SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VOIP_CALLING));
                    SystemProperties.set("persist.hicar.call.state", "1");
                    Intent voipCallingIntent = new Intent("cn.mellator.hicar.action.call.status");
                    voipCallingIntent.putExtra("status", 1);
                    HiCarService.this.sendBroadcast(voipCallingIntent);
                    break;
                case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VOIP_HANG_UP:
                    Log.d(TAG, "onDeviceServiceChange: EVENT_DEVICE_SERVICE_VOIP_HANG_UP");
                    SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VOIP_HANG_UP));
                    SystemProperties.set("persist.hicar.call.state", "0");
                    Intent voipHangUpIntent = new Intent("cn.mellator.hicar.action.call.status");
                    voipHangUpIntent.putExtra("status", 0);
                    HiCarService.this.sendBroadcast(voipHangUpIntent);
                    break;
            }
            if (mListener != null) {
                mListener.onDeviceServiceChange(deviceId, event);
            }
        }

        /**
         * Every payload first triggers the onconnect broadcast. Call-state and voice-state
         * payloads are handed to the handler thread, and a user-initiated disconnect is handled
         * inline. Every type except call state goes to the listener from here.
         */
        @Override
        public void onDataReceive(String deviceId, int dataType, byte[] data) {
            Log.d(TAG, "onDataReceive: s:" + deviceId + " dataType:" + dataType);
            HiCarService.this.sendBroadcast(new Intent().setAction("action.hicar.onconnect"));
            switch (dataType) {
                case Constants.HiCarDataType.DATA_TYPE_CALL_STATE_FOCUS: // 通话状态
                    // Call-state payloads are parsed on the handler thread, one message at a time
                    // and in the order they arrive.
                    mMsgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (objectCallState) {
                                long start_time = System.currentTimeMillis();
                                DFLog.d("校验字段 callState  开始" + start_time);
                                // doVerify extracts the callState field, and null or empty means
                                // it failed. In that case the state is left alone, but the
                                // listener still gets the raw data.
                                String content = ByteReaderHelper.doVerify(data, "callState", 0);

                                objectCallState.notify();
                                long end_time = System.currentTimeMillis();
                                DFLog.d("校验字段 callState  结束时间时间 =" + end_time + ", 总时间 =" + (end_time - start_time));
                                DFLog.d("校验结果 callState=" + (content != null && content.length() > 0));
                                if (content != null && content.length() > 0) {
                                    DFLog.d("车机接收到手机  dataType = " + dataType + " ，内容 =" + Integer.valueOf(content));
                                    // The content must be a decimal integer. Any other text throws
                                    // NumberFormatException, which ends this handling without
                                    // updating state or telling the listener.
                                    callState = Integer.valueOf(content);
                                    Log.d(TAG, "DATA_TYPE_CALL_STATE_FOCUS: callState:" + callState);
                                    switch (callState) {
                                        case 0://空闲
                                            // Idle clears the call flag and announces status 0
                                            // only when a call was active. The local voice state
                                            // is reset to 2 on every idle payload.
                                            if (isCalling) {
                                                isCalling = false;
                                                SystemProperties.set("persist.hicar.call.state", "0");
                                                Intent intent = new Intent("cn.mellator.hicar.action.call.status");
                                                intent.putExtra("status", 0);
                                                HiCarService.this.sendBroadcast(intent);
                                                SystemUtil.getInstance().notifyCallStateTS18(false);
                                            }
                                            setLocalVoiceState(2);
                                            break;
                                        case 1://接听
                                            // The first answered payload sets the flag, announces
                                            // status 1, saves the voice option and switches it to
                                            // 1. HiCarActivity is brought forward on every
                                            // answered payload unless the car is reversing.
                                            if (!isCalling) {
                                                isCalling = true;

                                                SystemProperties.set("persist.hicar.call.state", "1");
                                                Intent intent = new Intent("cn.mellator.hicar.action.call.status");
                                                intent.putExtra("status", 1);
                                                HiCarService.this.sendBroadcast(intent);
                                                prevLocalVoiceState = SystemUtil.getInstance().getSystemVoiceOption(HiCarService.this);
                                                setLocalVoiceState(1);
                                                SystemUtil.getInstance().notifyCallStateTS18(true);
                                            }
                                            if (!isReverse) {
                                                jump2HicarActivity(null);
                                            }
                                            break;
                                        case 2://拨号
                                            // Dialling sets the flag and broadcasts status 1
                                            // without touching persist.hicar.call.state. The voice
                                            // option is saved and switched to 1 on every dialling
                                            // payload, not only the first.
                                            if (!isCalling) {
                                                isCalling = true;
                                                Intent intent = new Intent("cn.mellator.hicar.action.call.status");
                                                intent.putExtra("status", 1);
                                                HiCarService.this.sendBroadcast(intent);
                                                SystemUtil.getInstance().notifyCallStateTS18(true);
                                            }
                                            prevLocalVoiceState = SystemUtil.getInstance().getSystemVoiceOption(HiCarService.this);
                                            setLocalVoiceState(1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The listener is told only after the state is updated, so it sees
                                // the new isCalling. With no listener, the runnable ends here.
                                if (mListener == null) {
                                    DFLog.d( "onDataReceive: mListener is null");
                                    return;
                                }
                                mListener.onDataReceive(deviceId, dataType, data);
                            }
                        }
                    });
                    break;

                case Constants.HiCarDataType.DATA_TYPE_VOICE_STATE: // 语音状态
                    mMsgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Voice-state messages are parsed on the handler thread, one at a
                            // time and in the order they arrive.
                            synchronized (objectVoiceState) {
                                long start_time = System.currentTimeMillis();
                                DFLog.d("校验字段 voiceState  开始" + start_time);
                                // Same extraction for voiceState. A value other than 0 or 1 is
                                // stored but broadcasts nothing.
                                String content = ByteReaderHelper.doVerify(data, "voiceState", 0);
                                objectVoiceState.notify();
                                long end_time = System.currentTimeMillis();
                                DFLog.d("校验字段 voiceState  结束时间时间 =" + end_time + ", 总时间 =" + (end_time - start_time));
                                DFLog.d("校验结果 voiceState=" + (content != null && content.length() > 0));
                                if (content != null && content.length() > 0) {
                                    DFLog.d("车机接收到手机  dataType = " + dataType + " ，内容 =" + Integer.valueOf(content));
                                    voiceState = Integer.parseInt(content);
                                    Log.d(TAG, "DATA_TYPE_VOICE_STATE:voiceState: " + content);
                                    // Voice activity reuses the modem call codes in sys.tw.aec.
                                    // Idle writes the hang-up code and active writes the calling
                                    // code, each alongside a voice status broadcast.
                                    switch (voiceState) {
                                        case 0://空闲
                                            SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP));
                                            Intent idleIntent = new Intent("cn.mellator.hicar.action.voice.status");
                                            idleIntent.putExtra("status", 0);
                                            HiCarService.this.sendBroadcast(idleIntent);
                                            break;
                                        case 1://语音中
                                            SystemProperties.set("sys.tw.aec", String.valueOf(Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_VIRMODEM_CALLING));
                                            Intent activeIntent = new Intent("cn.mellator.hicar.action.voice.status");
                                            activeIntent.putExtra("status", 1);
                                            HiCarService.this.sendBroadcast(activeIntent);
                                            break;
                                        default://空闲
                                            break;
                                    }
                                }
                            }
                        }
                    });
                    break;
            }
            // A user disconnect deletes saved preferences for connection type 4 and then
            // disconnects the current phone.
            if (Constants.HiCarDataType.DATA_TYPE_USERACTIVEDISCONNECT == dataType) {
                if (connectType == 4) {
                    PreferencesUtils.delete(HiCarService.this);
                }
                disconnectDevice(getConnectedPhoneId());
            }
            // Call-state data reaches the listener from its handling, once the state is applied.
            if (mListener != null && dataType != Constants.HiCarDataType.DATA_TYPE_CALL_STATE_FOCUS) {
                mListener.onDataReceive(deviceId, dataType, data);
            }
        }

        /**
         * Passes the PIN straight to the client listener. When none is registered, the PIN is
         * dropped after logging.
         */
        @Override
        public void onPinCode(String code) {
            Log.d(TAG, "onPinCode: " + code);
            if (mListener == null) {
                DFLog.d( "onPinCode: mListener is null");
                return;
            }
            mListener.onPinCode(code);
        }

        @Override
        public long getSecureFileSize(String path) {
            try(FileInputStream inputStream = getApplicationContext().openFileInput(path)){
                return inputStream.available();
            } catch (IOException e) {
                Log.d(TAG, "read file IOException");
            }
            return -1;
        }

        @Override
        public byte[] readSecureFile(String path) {
            // Reads the private file in 1024-byte chunks and appends each through byteMerger. For
            // example, a 2500-byte file takes reads of 1024, 1024 and 452. Returns null on any
            // read error. An empty file also gives null, because the loop never runs and content
            // stays null.
            boolean bRet = false;
            byte[] temp = null;
            byte[] content = null;
            FileInputStream inputStream = null;
            try {
                inputStream = getApplicationContext().openFileInput(path);
                byte[] buffer = new byte[1024];
                int length;
                length = inputStream.read(buffer);
                while (length != -1) {
                    if (content == null || content.length == 0) {
                        content = new byte[]{};
                        content = byteMerger(content, buffer, length);// 第一次读取数据;
                    } else {
                        content = byteMerger(content, buffer, length);
                    }
                    length = inputStream.read(buffer);
                }
                bRet = true;
            } catch (IOException e) {
                Log.d(TAG, "read file IOException");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close file IOException");
                    }
                }
            }
            if (bRet) {
                temp = content;
            }
            return temp;
        }

        @Override
        public boolean writeSecureFile(String path, byte[] fileData) {
            // MODE_PRIVATE replaces any existing file. True is returned only after both the write
            // and the flush succeed, and the stream is closed in every case.
            boolean bRet = false;
            FileOutputStream outputStream = null;
            try {
                outputStream = getApplicationContext().openFileOutput(path, Context.MODE_PRIVATE);
                outputStream.write(fileData);
                outputStream.flush();
                bRet = true;
            } catch (FileNotFoundException e) {
                Log.d(TAG, "write file FileNotFoundException");
            } catch (IOException e) {
                Log.d(TAG, "write file IOException");
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close file IOException");
                    }
                }
            }
            return bRet;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            return false;
        }

        /**
         * The result is head followed by the first length bytes of tail. For example, 1024 and
         * 452 give a 1476-byte array. Only length bytes are taken because the last read may not
         * fill the buffer.
         */
        private byte[] byteMerger(byte[] head, byte[] tail, int length) {
            byte[] merged = new byte[head.length + length];
            System.arraycopy(head, 0, merged, 0, head.length);
            System.arraycopy(tail, 0, merged, head.length, length);
            return merged;
        }
    }

    /**
     * Chooses audio attributes for streams the SDK plays on the head unit, and records in
     * isLongFocusGain that full focus was requested.
     */
    public class HiCarAudioListener extends CarAudioListener {
        @Override
        public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamTypes, int[] verifyResults,
                                                                      int audioFocusGain, Map<String, String> extraInfo) {
            if (audioFocusGain == AudioManager.AUDIOFOCUS_GAIN) {
                isLongFocusGain = true;
            }
            // Only the first stream type decides. An empty array or an unlisted type returns null.
            if (streamTypes.length > 0) {
                switch (streamTypes[0]) {
                    case 3:
                    case 5:
                    case 6:
                        // Types 3, 5 and 6 use alarm usage with music content above API 26. At API
                        // 26 and below they use the STREAM_RING constructor instead.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                            AudioAttributes audioAttrCarNavi = new AudioAttributes.Builder().
                                    setUsage(AudioAttributes.USAGE_ALARM).
                                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                            customizedAudioAttributes = new CustomizedAudioAttributes(
                                    audioAttrCarNavi, audioFocusGain, extraInfo);
                        } else {
                            customizedAudioAttributes = new CustomizedAudioAttributes(AudioManager.STREAM_RING,
                                    audioFocusGain, extraInfo);
                        }
                        return customizedAudioAttributes;
                    case 17:
                    case 11:
                    case 13:
                        Log.d(TAG, "getCustomizedAudioAttributes: voice:" + streamTypes[0]);
                        // Types 17, 11 and 13 get alarm usage with speech content only during a
                        // call. Outside a call they fall through to null.
                        if (isCalling) {
                            AudioAttributes audioAttrCarNavi = new AudioAttributes.Builder().
                                    setUsage(AudioAttributes.USAGE_ALARM).
                                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                            customizedAudioAttributes = new CustomizedAudioAttributes(
                                    audioAttrCarNavi, audioFocusGain, extraInfo);
                            return customizedAudioAttributes;
                        }
                        break;
                }
            }
            return null;
        }
    }


    /**
     * 消息处理
     */
    private class DemoMsgHandler extends Handler {
        DemoMsgHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches the four message codes this service acts on. They all run one at a time on
         * the service thread, so loadHiCarSdk, reconnect and the call-accept wait never overlap.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "DemoMsgHandler: " + msg.what);
            switch (msg.what) {
                case MSG_LOAD_HICAR_SDK: // 初始化sdk
                    loadHiCarSdk();
                    break;
                case MSG_START_ADV:  // 开启广播
                    handleStartAdv();
                    break;
                case MSG_LOOP_PROJECT_CALL_ACCEPT:
                    // 物理按键接听电话，未投屏时延时重试
                    if (mIsProject) {
                        if (mHiCarAdapter != null) {
                            sendKeyEvent(KeyEvent.KEYCODE_CALL, 0);
                            sendKeyEvent(KeyEvent.KEYCODE_CALL, 1);
                        }
                    }else {
                        // There is no attempt limit: the message keeps posting itself every 200 ms
                        // until projection starts.
                        if (mMsgHandler != null) {
                            mMsgHandler.sendEmptyMessageDelayed(MSG_LOOP_PROJECT_CALL_ACCEPT, 200);
                        }
                    }
                    break;
                case MSG_HICAR_RECONNECT:
                    // Each miss adds one to the count and retries after 1500 ms. Misses at counts
                    // 0 through 5 all post again, and the message that then sees 6 stops. A
                    // started reconnect resets the count to 0.
                    if (reconnectTryCount > RECONNECT_MAX_RETRY_TIMES) return;
                    String lastDeviceId = PreferencesUtils.getString(HiCarService.this, "LastConnectPhoneId", "");
                    TrustPhoneInfo phoneInfo = getLastConnectDevice(lastDeviceId);
                    if (mHiCarAdapter == null || phoneInfo == null) {
                        Log.e(TAG, "startReconnect: mHiCarAdapter is null or laset connect phone is null");
                        // Pending copies are removed first, so at most one retry is queued.
                        mMsgHandler.removeMessages(MSG_HICAR_RECONNECT);
                        mMsgHandler.sendEmptyMessageDelayed(MSG_HICAR_RECONNECT,1500);
                        reconnectTryCount ++;
                        return;
                    }
                    Log.d(TAG, "startReconnect: mac:" + phoneInfo.getPhoneBrMac());
                    //连上需要重连的手机
                    mHiCarAdapter.startReconnect(phoneInfo.getPhoneBrMac());
                    reconnectTryCount = 0;
                    break;
            }
        }
    }

    /**
     * State values that the navigation broadcast carries in EXTRA_STATE, read only when KEY_TYPE
     * equals GD_STATUS_KEYTYPE.
     */
    public static final int APP_START = 3;
    public static final int APP_STOP = 2;
    public static final String AUTONAVI_STANDARD_BROADCAST = "AUTONAVI_STANDARD_BROADCAST_SEND";
    public static final int GD_STATUS_KEYTYPE = 10019; //状态的key
    private static final int DATATYPEHOTWORD = 2;
    private static final int SUCCESS = 0;
    private static final int FAILED = -1;
    /**
     * Built in onCreate on Android O and later only. onDestroy abandons the request on those same
     * versions.
     */
    AudioAttributes mAttribute;
    AudioFocusRequest mFocusRequest;
    /**
     * Last attributes built by HiCarAudioListener, overwritten on each call.
     */
    private CustomizedAudioAttributes customizedAudioAttributes;
    AudioManager mAudioManager;
    DeviceBean deviceBean;

    SystemUtil.onInteraction  onInteraction;

    /**
     * Management-view callback, null until set. It is refreshed on SDK init, on trust-device
     * deletion and on each connect or disconnect.
     */
    IManageStateRefresh iManageStateRefresh;

    public void setiManageStateRefresh(IManageStateRefresh iManageStateRefresh) {
        this.iManageStateRefresh = iManageStateRefresh;
    }

    /**
     * 高德地图状态的broadcast
     */
    public class gdBroadCastReceiver extends BroadcastReceiver {
        /**
         * Ignores other actions and other key types. A navigation start sends native nav focus, a
         * stop hands focus to HiCar, and any other state is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null || !AUTONAVI_STANDARD_BROADCAST.equals(intent.getAction())) {
                return;
            }
            int keyType = intent.getIntExtra("KEY_TYPE", -1);
            int state = intent.getIntExtra("EXTRA_STATE", -1);
            //高德地图主动发送导航状态
            if (keyType == GD_STATUS_KEYTYPE) {
                if (state == APP_START) {
                    sendUseNativeNavFocus(true);
                } else if (state == APP_STOP) {
                    sendUseNativeNavFocus(false);
                }
            }
        }
    }


    /**
     * Sends the status broadcast with CONNECTED or DISCONNECT, then the matching onconnect or
     * ondisconnect action.
     */
    public void notifyHiCarConnectState(boolean isConnected) {
        Intent intent = new Intent();
        intent.setAction("cn.mellator.hicar.action.connect.status");
        intent.putExtra("status", isConnected ? "CONNECTED" : "DISCONNECT");
        HiCarService.this.sendBroadcast(intent);
        if (isConnected) {
            sendBroadcast(new Intent().setAction("action.hicar.onconnect"));
        } else {
            sendBroadcast(new Intent().setAction("action.hicar.ondisconnect"));

        }
    }

    /**
     * 发送广播，统一控制收音机等音源测主音静音与解除静音
     * true --> 静音
     * false --> 解除静音
     */
    public void muteFMAndMusicPlusNotificationStream(boolean isMute) {
        // true broadcasts the mute action and false the unmute action; whoever receives those
        // actions does the muting.
        Intent intent = new Intent();
        intent.setAction(isMute ? "com.unisound.unicar.action.mute" : "com.unisound.unicar.action.unmute");
        sendBroadcast(intent);
    }

    public void muteMusicPlusNotificationStream(boolean isMute) {
        Intent intent = new Intent();
        intent.setAction("cn.mellator.hicar.action.command");
        intent.putExtra("command", isMute ? 0 : 1);
    }

    /**
     * 判断指定Activity是否位于栈顶
     */
    public static boolean isForeground(Context context, String className) {
        // Looks only at the top activity of the most recent task from getRunningTasks(1). A null
        // context, an empty class name or no task gives false.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        return runningTasks != null && runningTasks.size() > 0
                && className.equals(runningTasks.get(0).topActivity.getClassName());
    }

    /**
     * These focus flags are reset together on disconnect. A focus gain also clears
     * lastFocusGainInMedia.
     */
    public boolean lastFocusGainInMedia = false;
    private boolean lastFocusGainInClock = false;
    private boolean lastFocusGainInNotification = false;
    private boolean lastFocusGainInRingtone = false;
    public boolean lastFocusGainInWeixin = false;

    /**
     * 通话状态
     */
    private int callState = 0;
    /**
     * 唤醒状态
     */
    private int voiceState = 0;

    private boolean sendTwMessageFlag = false;

    private int mediaReallyStopCount = 0;

    /**
     * 广播封装
     */
    public class awakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions with no branch below, such as the mute, unmute and start-talk actions, fall
            // through without effect.
            if (intent.getAction() == null) {
                return;
            }
            if (Constants.AWAKEHICAR.equals(intent.getAction())
                    || "action.tw.open.hicarvoice".equals(intent.getAction())) {
                // 唤醒广播在此不处理
                return;
            }
            if ("action.setting.default.phone.connect.app".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("packageName");
                DFLog.d("设置项物联产品选择 ：" + packageName);
                // Choosing another package as the default phone app disconnects the current phone.
                // A missing package name changes nothing.
                if (packageName != null && !packageName.equals(HiCarService.this.getPackageName())) {
                    disconnectDevice(getConnectedPhoneId());
                }
            } else if ("net.easyconn.bt.connected".equals(intent.getAction())){
                twBTConnected = true;
            } else if ("net.easyconn.bt.opened".equals(intent.getAction())){
                // Bluetooth opened without a connection clears the stored pair name and MAC.
                twBTConnected = false;
                twBTPairName = "";
                twBTPairMac  = "";
            } else if ("com.unisound.intent.action.SEND_PAIR_INFO".equals(intent.getAction())){
                String pairName = intent.getStringExtra("pairName");
                // Pair name and MAC are each replaced only by a non-empty value, so a partial
                // update keeps the other, older field.
                if (!TextUtils.isEmpty(pairName)) {
                    twBTPairName = pairName;
                }
                String pairMac = intent.getStringExtra("pairMac");
                if (!TextUtils.isEmpty(pairMac)) {
                    twBTPairMac = pairMac;
                }
            }
        }
    }

    public int getBluetoothState(){
        // Delegates to the car adapter singleton. onInitSuccess compares the result with
        // BluetoothAdapter.STATE_ON.
        return HiCarDemoCarAdapter.getInstance().getBluetoothState();
    }

    public void openBluetooth(){
        // On the T5 platform Bluetooth is never switched from here; closeBluetooth has the same
        // guard.
        if (DeviceInfoUtil.isT5Platform()){
            return;
        }
        HiCarDemoCarAdapter.getInstance().openBluetooth();
    }

    public void closeBluetooth(){
        if (DeviceInfoUtil.isT5Platform()){
            return;
        }
        HiCarDemoCarAdapter.getInstance().closeBluetooth();
    }

    public void startReconnect(){
        // Starts a fresh reconnect cycle. It resets the retry count and replaces any queued
        // attempt with one 1000 ms from now, so mMsgHandler must already exist.
        reconnectTryCount = 0;
        mMsgHandler.removeMessages(MSG_HICAR_RECONNECT);
        mMsgHandler.sendEmptyMessageDelayed(MSG_HICAR_RECONNECT, 1000);
    }

    public void startReconnect(String phoneBrMac){
        // Reconnects to the given MAC directly, without the saved-phone lookup or the retry count.
        if (mHiCarAdapter == null) {
            Log.e(TAG, "startReconnect: mHiCarAdapter is null");
            return;
        }
        Log.d(TAG, "startReconnect: phoneBrMac:" + phoneBrMac);
        mHiCarAdapter.startReconnect(phoneBrMac);
    }

    public class MyBind extends Binder {
        /**
         * Returns the live service instance, so bound clients in the same process call its methods
         * directly.
         */
        public HiCarService getService() {
            return HiCarService.this;
        }
    }

    public void requestTWBTInfo(){
        // The pair fields change only when a SEND_PAIR_INFO broadcast reaches awakeReceiver, and
        // the connected flag only on the two Bluetooth actions it handles.
        sendBroadcast(new Intent("net.easyconn.bt.checkstatus"));//请求蓝牙信息
        sendBroadcast(new Intent("com.unisound.intent.action.GET_PAIR_INFO"));
        Log.d(TAG, "requestTWBTInfo: ");
    }

    public void setLocalVoiceState(int value){
        // Accepts only 0 to 3; an out-of-range value returns before the system option is written.
        // Each valid value writes the option and broadcasts its show or hide action, for example 2
        // gives DO_HIDE2.
        if (value < 0 || value > 3) return;
        Log.d(TAG, "setLocalVoiceState: state:" + value);
        SystemUtil.getInstance().setSystemVoiceOption(this, value);
        String action = "";
        switch (value){
            case 0:
                action = "com.unisound.intent.action.DO_SHOW";
                break;
            case 1:
                action = "com.unisound.intent.action.DO_HIDE";
                break;
            case 2:
                action = "com.unisound.intent.action.DO_HIDE2";
                break;
            case 3:
                action = "com.unisound.intent.action.DO_HIDE3";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(action)){
            sendBroadcast(new Intent().setAction(action));
        }
    }

    public boolean deviceServiceReady(){
        // True only for the start, resume or display-playing events. Any other stored event gives
        // false.
        return deviceServiceState == Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_START
                || deviceServiceState == Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_RESUME
                || deviceServiceState == Constants.DeviceServiceChange.EVENT_DEVICE_DISPLAY_SERVICE_PLAYING;
    }

    private boolean needReconnect(){
        // Automatic reconnect needs the persist.hicar.reconnect property to be true, no phone
        // connected, and the saved LastConnectPhoneId to match a trusted device.
        boolean reconnect = SystemProperties.getBoolean("persist.hicar.reconnect", false);
        if (!reconnect) return false;
        boolean autoReconnect = false;
        if (!isConnectedDevice()) {
            TrustPhoneInfo trustPhoneInfo = getLastConnectDevice(PreferencesUtils.getString(HiCarService.this, "LastConnectPhoneId", ""));
            if (trustPhoneInfo != null) {
                autoReconnect = true;
            }
        }
        Log.d(TAG, "needReconnect: autoReconnect:" + autoReconnect);
        return autoReconnect;
    }

    private void setWifiAp(boolean enabled){
        // Enabling starts tethering with type value 0 and only logs the outcome. Disabling stops
        // tethering for the same type value.
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(enabled){
            cm.startTethering(0, false, new ConnectivityManager.OnStartTetheringCallback() {
                @Override
                public void onTetheringStarted() {
                    Log.d(TAG, "onTetheringStarted");
                }

                @Override
                public void onTetheringFailed() {
                    Log.d(TAG, "onTetheringFailed");
                }
            });
        }else {
            cm.stopTethering(0);
        }
    }

    private void setLastFocusGainInMedia(int last1 , int last2){
    }
}
