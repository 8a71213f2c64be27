/*
 * Hosts the phone-projection screen and walks the user through connecting a phone to the car unit.
 * onCreate starts and binds HiCarService, then a main-looper Handler runs a polling chain: wait
 * for the binder, pick a hint panel, wait for Bluetooth and SDK init, then advertise or reconnect.
 * Once a device is connected, it waits for a usable surface before projecting. A listener
 * registered in onServiceConnected turns service events into hint-panel changes, voice-state
 * handling and re-queued MSG_START_PROJECT messages. The SurfaceView callbacks pass each surface
 * and size to the service and keep hiCarSurfaceInit current. The handler, surface callbacks,
 * service listener and click handler all share mDemoService and hiCarSurfaceInit, and some data
 * callbacks hand work to background threads.
 */
package cn.mellator.hicar.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mellator.hicar.R;
import cn.mellator.hicar.broadcastreceiver.Constants;
import cn.mellator.hicar.iface.HiCarDemoServiceListener;
import cn.mellator.hicar.service.HiCarService;
import cn.mellator.hicar.utils.ByteReaderHelper;
import cn.mellator.hicar.utils.DeviceInfoUtil;
import cn.mellator.hicar.utils.PreferencesUtils;
import cn.mellator.hicar.utils.SystemUtil;
import cn.mellator.hicar.utils.USBUtils;
import cn.mellator.hicar.utils.UpgradeUtil;

import com.huawei.hicarsdk.TrustPhoneInfo;

import pub.devrel.easypermissions.EasyPermissions;

public class HiCarActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "HiCarActivity";
    /**
     * Message codes for mainHandler; each case re-posts itself or the next step, so the numeric
     * order of these values says nothing about the order they run in.
     */
    public static final int MSG_CHECK_BT_STATE = 0xFF02;
    public static final int MSG_CHECK_SERVICE_BIND = 0xFF00;
    public static final int MSG_SHOW_UI_HINT = 0xFF01;
    public static final int MSG_CHECK_SDK_INIT = 0xFF03;
    public static final int MSG_START_PROJECT = 0xFF04;
    /**
     * Starts as a locally constructed instance, so the surface callbacks and dealWithIntent can
     * dereference it before binding finishes. onServiceConnected swaps in the bound service's
     * instance, and onServiceDisconnected and onDestroy set it to null.
     */
    private HiCarService mDemoService = new HiCarService();
    /**
     * Built during field initialisation so it exists before bindService in onCreate; onDestroy
     * nulls it after unbinding so unbindService is called at most once.
     */
    private ServiceConnection mConnection = getServiceConnection();

    /**
     * Becomes non-null in onServiceConnected; MSG_CHECK_SERVICE_BIND and onResume use it as the
     * "binding done" signal.
     */
    private HiCarService.MyBind myBind;
    private Handler mainHandler;
    private SurfaceView mSurfaceView;
    private AnimationDrawable animationDrawable;
    /**
     * True only between a surfaceChanged with a valid surface and the next invalid surface or
     * surfaceDestroyed. MSG_START_PROJECT and the ADV_STOP re-advertise path both wait on it.
     */
    private boolean hiCarSurfaceInit = false;
    /**
     * Holds the last TYPE_SHOW_VIEW value passed to setVisible, written on the caller's thread
     * before the panels change on the UI thread.
     */
    private int showViewType = -1;
    /**
     * Fixed in onCreate from the platform checks. When false, the flow shows only the USB connect
     * hint and onPinCode returns at once; when true, the Bluetooth, PIN-code and advertising path
     * is used.
     */
    private boolean wirelessEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundResource(R.color.activity_bg);
        setContentView(R.layout.activity_hicar);
        // Set before initView and before any handler message is posted, so every later branch on
        // wirelessEnable sees its final value.
        wirelessEnable = DeviceInfoUtil.isTS10() || DeviceInfoUtil.isTS18();
        // Must run before anything calls setVisible, because the panel helpers dereference the
        // view fields that initView fills in.
        initView();
        // From API 23 the write-settings permission needs an explicit user grant; if it is
        // missing, the system page for this package is opened, and onCreate carries on without
        // waiting for the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasWriteSettingsPermission = Settings.System.canWrite(this);
            if (!hasWriteSettingsPermission) {
                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                grantIntent.setData(Uri.parse("package:" + getPackageName()));
                // NEW_TASK lets the settings screen open as its own task on top of this activity.
                grantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(grantIntent);
            }
        }
        Log.d(TAG, "onCreate: ");
        UpgradeUtil.start(false);
        hideStatusNavigationBar();
        checkNeededPermission();
        // If the layout has no surface view, no surface callback is registered, hiCarSurfaceInit
        // stays false and MSG_START_PROJECT keeps re-posting itself.
        mSurfaceView = findViewById(R.id.surface);
        if (mSurfaceView != null) {
            // The holder callback is attached only after the first layout pass; the listener then
            // removes itself so exactly one SurfaceHolder.Callback is added.
            mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Without this removal, every later layout pass would add another
                    // SurfaceHolder.Callback and each surface event would be handled several
                    // times.
                    mSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            Log.d(TAG, "surfaceCreated: ");
                            // The service-side exit flag is cleared when a surface exists and set
                            // again in surfaceDestroyed, so it tracks whether this activity
                            // currently has a surface.
                            mDemoService.isExitActivity = false;
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            Log.d(TAG, "surfaceChanged: width = " + width + ", height = " + height);
                            // mDemoService is null once the service disconnects or onDestroy has
                            // run; in that case the surface is ignored and hiCarSurfaceInit is
                            // left unchanged.
                            if (mDemoService == null) {
                                Log.d(TAG, "surfaceChanged: mDemoService is null");
                                return;
                            }
                            // An unusable surface pauses any running projection and marks the
                            // surface not ready, so pending MSG_START_PROJECT messages keep
                            // waiting.
                            if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                                Log.d(TAG, "surfaceChanged: surface holder or surface is null or invalid");
                                pauseProjection();
                                hiCarSurfaceInit = false;
                            } else {
                                hiCarSurfaceInit = true;
                                Log.d(TAG, "surfaceChanged: 11");
                                // Passes the live surface and its size, for example width 1920 and
                                // height 720, to the service; the boolean result only decides
                                // whether the second log line is written.
                                if (mDemoService.updateCarConfig(holder.getSurface(), width, height)) {
                                    Log.d(TAG, "surfaceChanged: 22");
                                }
                            }
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            Log.d(TAG, "surfaceDestroyed: ");
                            // Projection is paused before the surface goes away, and
                            // hiCarSurfaceInit is cleared so a queued MSG_START_PROJECT cannot
                            // start on a destroyed surface.
                            pauseProjection();
                            mDemoService.isExitActivity = true;
                            hiCarSurfaceInit = false;
                        }
                    });
                }
            });
        }

        // startService keeps the service running after onDestroy unbinds it, and bindService with
        // BIND_AUTO_CREATE delivers the MyBind binder to mConnection.
        Intent intent = new Intent(HiCarActivity.this, HiCarService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so launch extras handled here go to the locally
        // constructed mDemoService rather than the bound one.
        dealWithIntent(getIntent().getExtras());

        // Created after bindService but still inside onCreate; onServiceConnected and onResume
        // both run later on the main thread, so mainHandler exists when they post to it.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Polls every 200 ms until onServiceConnected has set myBind, then moves on to
                    // choosing a hint panel.
                    case MSG_CHECK_SERVICE_BIND:
                        if (myBind != null) {
                            mainHandler.sendEmptyMessage(MSG_SHOW_UI_HINT);
                        } else {
                            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SERVICE_BIND, 200);
                        }
                        break;
                    // Picks the next step from the connection state. Example: wireless mode, no
                    // device, auto-reconnect off, Bluetooth off gives HINT_OPEN_BT, an
                    // openBluetooth request and a Bluetooth recheck in 3000 ms. A connected device
                    // skips all of this and goes straight to MSG_START_PROJECT.
                    case MSG_SHOW_UI_HINT:
                        if (!mDemoService.isConnectedDevice()) {
                            // On platforms without wireless support, the USB connect panel is the
                            // only hint shown while no device is connected.
                            if (!wirelessEnable) {
                                setVisible(TYPE_SHOW_VIEW.HINT_CONNECT);
                            } else {
                                // A remembered phone with auto-reconnect enabled skips the
                                // Bluetooth check and asks for an SDK check after 1000 ms, which
                                // then reconnects instead of advertising.
                                if (needReconnect()) {
                                    setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                                    mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SDK_INIT, 1000);
                                } else {
                                    int btState = mDemoService.getBluetoothState();
                                    if (btState == BluetoothAdapter.STATE_ON) {
                                        setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                                        mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SDK_INIT, 0);
                                    } else {
                                        setVisible(TYPE_SHOW_VIEW.HINT_OPEN_BT);
                                        mDemoService.openBluetooth();
                                        mainHandler.sendEmptyMessageDelayed(MSG_CHECK_BT_STATE, 3000);
                                    }
                                }
                            }
                        } else {
                            // Removing before sending keeps at most one MSG_START_PROJECT pending,
                            // even when several events schedule it at once.
                            mainHandler.removeMessages(MSG_START_PROJECT);
                            mainHandler.sendEmptyMessageDelayed(MSG_START_PROJECT, 200);
                        }
                        break;
                    // Re-polls every 1000 ms until the adapter reports STATE_ON, then shows the
                    // PIN panel and checks SDK init 500 ms later.
                    case MSG_CHECK_BT_STATE:
                        int btState = mDemoService.getBluetoothState();
                        if (btState == BluetoothAdapter.STATE_ON) {
                            setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SDK_INIT, 500);
                        } else {
                            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_BT_STATE, 1000);
                        }
                        break;
                    case MSG_CHECK_SDK_INIT:
                        Log.d(TAG, "MSG_CHECK_SDK_INIT:sdkInit: " + mDemoService.sdkInit
                                + " twBTConnected:" + mDemoService.twBTConnected
                                + " twBTPairName:" + mDemoService.twBTPairName
                                + " hiCarSurfaceInit:" + hiCarSurfaceInit);
                        // While the SDK is not initialised, any duplicate check is dropped and a
                        // single retry is queued for 1 s later.
                        if (mDemoService == null || !mDemoService.sdkInit) {
                            mainHandler.removeMessages(MSG_CHECK_SDK_INIT);
                            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SDK_INIT, 1000);
                        } else {
                            // With the SDK ready, a remembered auto-reconnect phone gets a direct
                            // reconnect; otherwise the service starts advertising. Both helpers do
                            // nothing if a device is already connected.
                            if (needReconnect()) {
                                startReconnect();
                            } else startAdv();
                        }
                        break;
                    // Re-posts every 200 ms until sdkInit and hiCarSurfaceInit are both true;
                    // startProjection is called only from here.
                    case MSG_START_PROJECT:
                        Log.d(TAG, "MSG_START_PROJECT: hiCarSurfaceInit:" + hiCarSurfaceInit
                                + " deviceServiceState:" + mDemoService.deviceServiceState);
                        if (mDemoService != null && mDemoService.sdkInit && hiCarSurfaceInit) {
                            startProjection();
                        } else {
                            mainHandler.sendEmptyMessageDelayed(MSG_START_PROJECT, 200);
                        }
                        break;
                }
            }
        };
        // Registered last in onCreate; onDestroy unregisters it inside a try block, so a failed
        // unregister does not abort teardown.
        registerReceiver(mBTStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Storage read and write permissions, checked together at start-up.
     */
    public static String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Requests only when at least one permission is missing, using request code 99 and an empty
     * rationale; onCreate does not wait for the user's answer.
     */
    private void checkNeededPermission() {
        if (!EasyPermissions.hasPermissions(this, permission)) {
            EasyPermissions.requestPermissions(this, "", 99, permission);
        }
    }

    /**
     * Extra key and action codes a launcher intent can carry to ask this activity to act on
     * arrival.
     */
    public static final String TW_AWAKE_TYPE = "tw_awake_type";
    public static final int TW_STARTHICAR_AND_ACCEPTCALL = 1;
    public static final int TW_STARTHICAR_AND_REFUSECALL = 2;
    public static final int TW_STARTHICAR_AND_PREVIOUSTRACK = 3;
    public static final int TW_STARTHICAR_AND_NEXTTRACK = 4;
    public static final int TW_STARTHICAR_AND_PAUSEORPLAY = 5;
    public static final int TW_STARTHICAR_AND_HICARVOICE = 6;

    /**
     * Null extras or a missing key (read as -1) do nothing. Accept-call, refuse-call and
     * pause/play are matched but take no action; only previous track, next track and voice wake
     * reach the service.
     */
    private void dealWithIntent(Bundle extras) {
        if (extras != null) {
            int type = extras.getInt(TW_AWAKE_TYPE, -1);
            if (type != -1) {
                switch (type) {
                    case TW_STARTHICAR_AND_ACCEPTCALL:
                        break;
                    case TW_STARTHICAR_AND_REFUSECALL:
                        break;
                    case TW_STARTHICAR_AND_PREVIOUSTRACK:
                        if (mDemoService != null) {
                            mDemoService.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                        }
                        break;
                    case TW_STARTHICAR_AND_NEXTTRACK:
                        if (mDemoService != null) {
                            mDemoService.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                        }
                        break;
                    case TW_STARTHICAR_AND_PAUSEORPLAY:
                        break;
                    case TW_STARTHICAR_AND_HICARVOICE:
                        if (mDemoService != null) {
                            mDemoService.voiceAwake();
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");
        dealWithIntent(intent.getExtras());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:"
                + "myBind == null ? " + (myBind == null));
        if (myBind == null) {
            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_SERVICE_BIND, 200);
        } else {
            mainHandler.sendEmptyMessage(MSG_SHOW_UI_HINT);
        }
        hideStatusNavigationBar();
        // On the TS7 platform, the current USB host index is re-read on each resume so the switch
        // icon and mCurrentUSB match the hardware.
        if (DeviceInfoUtil.isTS7Platform()) {
            Log.d(TAG, "onResume:USBUtils.host()= " + USBUtils.host());
            mCurrentUSB = USBUtils.host();
            showUSBText(USBUtils.host());
        }
    }

    /**
     * Index 0 selects the usb1 icon and any other index selects usb2. setBounds is needed because
     * setCompoundDrawables draws nothing without bounds.
     */
    private void showUSBText(int index) {
        if (DeviceInfoUtil.isTS7Platform()) {
            if (btn_usb_change != null) {
                Drawable drawable;
                if (index == 0) {
                    drawable = getResources().getDrawable(R.drawable.usb1);
                } else {
                    drawable = getResources().getDrawable(R.drawable.usb2);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                btn_usb_change.setCompoundDrawables(drawable, null, null, null);
            }
        } else {
            // Other platforms never show the USB switch button.
            btn_usb_change.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        boolean isReverse = mDemoService.isReverse;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // 移除监听和关闭广播
        if (mDemoService != null) {
            mDemoService.handleStopAdv();
            mDemoService.unregisterServiceListener();
        } else {
            Log.d(TAG, "onDestroy: mDemoService is null");
        }
        if (mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }
        mDemoService = null;
        if (mainHandler != null) {
            // Passing null clears every pending message and callback, so no polling step runs
            // against the nulled service after destruction.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        hiCarSurfaceInit = false;
        // Any exception from unregistering, for example a receiver that is not registered, is
        // swallowed so teardown completes.
        try {
            unregisterReceiver(mBTStateReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish: ");
    }

    /**
     * 开启投屏
     */
    private void startProjection() {
        Log.d(TAG, "startProjection: ");
        setHiSightSurfaceViewVisible(true);
        if (mDemoService != null) {
            if (mDemoService.adapterInit()) {
                mDemoService.startProjection();
            } else {
                Log.d(TAG, "startProjection: adapterInit false");
            }
        } else {
            Log.d(TAG, "startProjection: mDemoService is null");
        }
    }

    /**
     * 暂停投屏
     */
    private void pauseProjection() {
        Log.d(TAG, "pauseProjection: ");
        if (mDemoService != null) {
            mDemoService.pauseProjection();
        } else {
            Log.d(TAG, "pauseProjection: mDemoService is null");
        }
    }

    /**
     * 停止投屏
     */
    private void stopProjection() {
        Log.d(TAG, "stopProjection: ");
        if (mDemoService != null) {
            mDemoService.stopProjection();
        } else {
            Log.d(TAG, "stopProjection: mDemoService is null");
        }
    }

    /**
     * Shows the surface view and uses the same remove-then-post step as other events, so
     * projection starts once the SDK and surface are ready.
     */
    private void onDeviceConnect() {
        Log.d(TAG, "onDeviceConnect: ");
        setHiSightSurfaceViewVisible(true);
        mainHandler.removeMessages(MSG_START_PROJECT);
        mainHandler.sendEmptyMessageDelayed(MSG_START_PROJECT, 200);
    }

    /**
     * The panel matching the connection mode is set before finish(), so the hint is already in
     * place while the activity closes.
     */
    private void onDeviceDisconnect() {
        Log.d(TAG, "onDeviceDisconnect: ");
        if (!wirelessEnable) {
            setVisible(TYPE_SHOW_VIEW.HINT_CONNECT);
        } else setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
        finish();
    }

    private void onDeviceProjectConnect() {
        Log.d(TAG, "onDeviceProjectConnect: ");
        setHiSightSurfaceViewVisible(true);
    }

    /**
     * Asks the service to drop that device, then closes the activity.
     */
    private void onDeviceProjectDisconnect(String deviceId) {
        Log.d(TAG, "onDeviceProjectDisconnect: deviceId:" + deviceId);
        mDemoService.disconnectDevice(deviceId);
        finish();
    }

    /**
     * Pauses projection, then brings the home screen to the front, which sends this activity to
     * the background.
     */
    private void onDeviceServicePause() {
        Log.d(TAG, "onDeviceServicePause: ");
        pauseProjection();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Resuming only re-queues MSG_START_PROJECT, which again waits for SDK init and a valid
     * surface before projecting.
     */
    private void onDeviceServiceResume() {
        Log.d(TAG, "onDeviceServiceResume: ");
        mainHandler.removeMessages(MSG_START_PROJECT);
        mainHandler.sendEmptyMessageDelayed(MSG_START_PROJECT, 200);
    }

    private void onDeviceServiceStart() {
        mainHandler.removeMessages(MSG_START_PROJECT);
        mainHandler.sendEmptyMessageDelayed(MSG_START_PROJECT, 200);
    }

    private void onDeviceServicePlaying() {
        Log.d(TAG, "onDeviceServicePlaying: ");
    }

    /**
     * A stopped display service ends projection and closes the activity.
     */
    private void onDeviceServiceStop() {
        Log.d(TAG, "onDeviceServiceStop: ");
        stopProjection();
        finish();
    }

    /**
     * Sets FLAG_FULLSCREEN on the window; it is called from both onCreate and onResume so
     * fullscreen is reapplied whenever the activity returns.
     */
    private void hideStatusNavigationBar() {
        Log.d(TAG, "hideStatusNavigationBar: ");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Both callbacks run on the main thread. onServiceConnected swaps in the bound service, clears
     * its own cached state and registers the event listener that drives the UI.
     */
    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: ");
                // 获取服务的操作对象
                myBind = (HiCarService.MyBind) service;
                mDemoService = myBind.getService();

                if (mDemoService == null) {
                    Log.d(TAG, "onServiceConnected: mDemoService is null");
                    return;
                }
                // setVisible posts its view work through runOnUiThread, so listener callbacks may
                // arrive on any thread and still update the panels.
                mDemoService.registerServiceListener(new HiCarDemoServiceListener() {
                    @Override
                    public void onDeviceChange(String deviceId, int changeType, int errorCode) {
                        Log.d(TAG, "onDeviceChange: deviceId:" + deviceId + " state:" + changeType + " errorCode:" + errorCode);
                        switch (changeType) {
                            // When advertising stops with no device connected, the matching hint
                            // is restored. In wireless mode with a ready surface, advertising is
                            // started again so the phone can still find the unit.
                            case Constants.DeviceChange.EVENT_DEVICE_ADV_STOP:
                                if (mDemoService != null
                                        && !mDemoService.isConnectedDevice()) {
                                    if (!wirelessEnable) {
                                        setVisible(TYPE_SHOW_VIEW.HINT_CONNECT);
                                    } else {
                                        setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                                        if (hiCarSurfaceInit) {
                                            startAdv();
                                        }
                                    }
                                }
                                // 更新设备连接状态UI
                                break;

                            case Constants.DeviceChange.EVENT_DEVICE_PROJECT_CONNECT:
                                onDeviceProjectConnect();
                                break;

                            case Constants.DeviceChange.EVENT_DEVICE_PROJECT_DISCONNECT:
                                onDeviceProjectDisconnect(deviceId);
                                break;
                            // The system voice option is stored under YZS_HIDE, and if it reads 0
                            // the service is set to 2. Case 102 and data type 518 later restore
                            // the stored value (default 0) when it differs and no call is active.
                            case Constants.DeviceChange.EVENT_DEVICE_CONNECT:
                                // device connected: show loading and hide the local voice assistant
                                setVisible(TYPE_SHOW_VIEW.HINT_LOADING);
                                // Pushes brand icon data to the phone as soon as it connects,
                                // alongside the loading panel.
                                mDemoService.sendBrandIconData();
                                int localVoiceState = SystemUtil.getInstance()
                                        .getSystemVoiceOption(HiCarActivity.this);
                                PreferencesUtils.putInt(HiCarActivity.this, PreferencesUtils.YZS_HIDE
                                        , localVoiceState);
                                if (localVoiceState == 0) {
                                    mDemoService.setLocalVoiceState(2);
                                }
                                break;
                            // The error panel built here shows the phone name that
                            // setLoadingVisible captured in lastConnectPhoneInfo.
                            case Constants.DeviceChange.EVENT_DEVICE_CONNECT_FAIL:
                                setVisible(TYPE_SHOW_VIEW.HINT_CONNECT_ERROR);
                                break;
                            case Constants.DeviceChange.EVENT_DEVICE_DISCONNECT:
                                // device disconnected: restore the saved local voice state
                                localVoiceState = SystemUtil.getInstance().getSystemVoiceOption(HiCarActivity.this);
                                // Reads the value saved at connect time; 0 is used if nothing was
                                // ever saved.
                                int yzsHide = PreferencesUtils.getInt(HiCarActivity.this, PreferencesUtils.YZS_HIDE, 0);
                                if (localVoiceState != yzsHide && !mDemoService.isCalling) {
                                    mDemoService.setLocalVoiceState(yzsHide);
                                }
                                onDeviceDisconnect();
                                break;
                        }
                    }

                    @Override
                    public void onDeviceServiceChange(final String serviceId, int changeType) {
                        Log.d(TAG, "onDeviceServiceChange: serviceId:" + serviceId + " state:" + changeType);
                        switch (changeType) {
                            // Playing and service start both hide every hint panel, leaving the
                            // projection surface uncovered.
                            case Constants.DeviceServiceChange.EVENT_DEVICE_DISPLAY_SERVICE_PLAYING:
                                setVisible(TYPE_SHOW_VIEW.HINT_CONNECT_SUCCESS);
                                onDeviceServicePlaying();
                                break;
                            case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_START:
                                setVisible(TYPE_SHOW_VIEW.HINT_CONNECT_SUCCESS);
                                onDeviceServiceStart();
                                break;
                            case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_STOP:
                                onDeviceServiceStop();
                                break;
                            case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_PAUSE:
                                onDeviceServicePause();
                                break;
                            case Constants.DeviceServiceChange.EVENT_DEVICE_SERVICE_RESUME:
                                onDeviceServiceResume();
                                break;
                        }
                    }

                    @Override
                    public void onLocalVoiceWakeUp() {
                    }

                    @Override
                    public void onDataReceive(String deviceId, int type, final byte[] data) {
                        switch (type) {
                            // A disconnect started by the user gets the same voice-state restore
                            // and teardown as EVENT_DEVICE_DISCONNECT.
                            case Constants.HiCarDataType.DATA_TYPE_USERACTIVEDISCONNECT:
                                int localVoiceState = SystemUtil.getInstance().getSystemVoiceOption(HiCarActivity.this);
                                int yzsHide = PreferencesUtils.getInt(HiCarActivity.this, PreferencesUtils.YZS_HIDE, 0);
                                if (localVoiceState != yzsHide && !mDemoService.isCalling) {
                                    mDemoService.setLocalVoiceState(yzsHide);
                                }
                                onDeviceDisconnect();
                                break;
                            case Constants.HiCarDataType.DATA_TYPE_BRAND_ICON_DATA:
                                // The lock is held only while the worker thread is created and
                                // started; doVerify itself runs on that thread after the block
                                // exits.
                                synchronized (dataLock) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            long startT = System.currentTimeMillis();
                                            String checkToken = "brandIconData";
                                            // A non-null, non-empty result from doVerify with this
                                            // token counts as a pass, and only a pass triggers a
                                            // fresh brand icon send.
                                            String verifyRes = ByteReaderHelper.doVerify(data, checkToken, 1);
                                            long endT = System.currentTimeMillis();
                                            boolean res = false;
                                            if (verifyRes != null && verifyRes.length() > 0) {
                                                res = true;
                                            }
                                            if (mDemoService != null && res) {
                                                mDemoService.sendBrandIconData();
                                            }
                                            return;
                                        }
                                    }).start();
                                }
                                break;
                            case Constants.HiCarDataType.DATA_TYPE_NAV_FOCUS:
                                // Same verification pattern with its own token; on a pass, an
                                // action broadcast carrying a target package name is sent.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long startT = System.currentTimeMillis();
                                        String checkToken = "navFocus";
                                        String verifyRes = ByteReaderHelper.doVerify(data, checkToken, 1);
                                        long endT = System.currentTimeMillis();
                                        boolean res = false;
                                        if (verifyRes != null && verifyRes.length() > 0) {
                                            res = true;
                                        }
                                        if (mDemoService != null && res) {
                                            Intent intent = new Intent();
                                            intent.setAction("com.unisound.unicar.app.action.close");
                                            intent.putExtra("packageName", "com.autonavi.amapauto");
                                            sendBroadcast(intent);
                                        }
                                        return;
                                    }
                                }).start();
                                break;
                        }
                    }


                    @Override
                    public void onPinCode(String pinCode) {
                        if(!wirelessEnable) return;
                        try {
                            if (TextUtils.isEmpty(pinCode) || pinCode.length() < 6) {
                                Log.e(TAG, "onPinCode: Error Pin Code:" + pinCode);
                            } else {
                                tv_pin_code_1.setText(String.format("%s", pinCode.charAt(0)));
                                tv_pin_code_2.setText(String.format("%s", pinCode.charAt(1)));
                                tv_pin_code_3.setText(String.format("%s", pinCode.charAt(2)));
                                tv_pin_code_4.setText(String.format("%s", pinCode.charAt(3)));
                                tv_pin_code_5.setText(String.format("%s", pinCode.charAt(4)));
                                tv_pin_code_6.setText(String.format("%s", pinCode.charAt(5)));
                                setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                            }
                        }catch (Exception e){
                            Log.e(TAG, "onPinCode: " + e.getMessage());
                        }
                    }


                    @Override
                    public void onStartProjectFail() {
                        Log.d(TAG, "onStartProjectFail: ");
                        setVisible(TYPE_SHOW_VIEW.HINT_CONNECT_ERROR);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected: ");
                mDemoService = null;
            }
        };
    }

    /**
     * Monitor taken by the brand-icon branch of onDataReceive around starting its worker thread.
     */
    Object dataLock = new Object();
    Object navLock = new Object();

    /**
     * Serves only as a holder for int constants, which are implicitly static final; values 1 to 6
     * are the only ones setVisible acts on.
     */
    public @interface TYPE_SHOW_VIEW {
        int HINT_CONNECT = 0x0001;
        int HINT_CONNECT_ERROR = 0x0002;
        int HINT_LOADING = 0x0003;
        int HINT_CONNECT_SUCCESS = 0x0004;
        int HINT_SHOW_PIN_CODE = 0x0005;
        int HINT_OPEN_BT = 0x0006;
    }

    /**
     * Filled in by initView; setVisible's helpers assume every one of them is non-null.
     */
    private View rl_usb_connect;
    private View ll_open_bt_tip;
    private View ll_link_pin_code;
    private Button btn_usb_connect_cancel;
    private Button btn_usb_change;
    private RelativeLayout rlLinkFail;
    private Button btn_connect_fail_reconnect;
    private Button btn_connect_fail_cancel;
    private Button btn_pin_code_cancel;
    private RelativeLayout rlLoading;
    private TextView tv_phone_name;
    private TextView tv_pin_code_1;
    private TextView tv_pin_code_2;
    private TextView tv_pin_code_3;
    private TextView tv_pin_code_4;
    private TextView tv_pin_code_5;
    private TextView tv_pin_code_6;

    /**
     * Every id must exist in the layout, and the loading view's background must be an
     * AnimationDrawable or the cast throws. tv_phone_name is looked up inside the loading layout
     * rather than the whole window.
     */
    private void initView() {
        animationDrawable = (AnimationDrawable) findViewById(R.id.loading).getBackground();
        btn_usb_change = findViewById(R.id.btn_usb_change);
        btn_usb_connect_cancel = findViewById(R.id.btn_usb_connect_cancel);
        rlLinkFail = findViewById(R.id.rl_link_fail);
        tv_link_fail_tip1 = findViewById(R.id.tv_link_fail_tip1);
        btn_connect_fail_reconnect = findViewById(R.id.btn_connect_fail_reconnect);
        btn_connect_fail_cancel = findViewById(R.id.btn_connect_fail_cancel);
        btn_pin_code_cancel = findViewById(R.id.btn_pin_code_cancel);
        rlLoading = findViewById(R.id.rl_loading);
        tv_phone_name = rlLoading.findViewById(R.id.tv_phone_name);
        rl_usb_connect = findViewById(R.id.rl_usb_connect);
        ll_open_bt_tip = findViewById(R.id.ll_open_bt_tip);
        ll_link_pin_code = findViewById(R.id.ll_link_pin_code);
        tv_pin_code_1 = findViewById(R.id.tv_pin_code_1);
        tv_pin_code_2 = findViewById(R.id.tv_pin_code_2);
        tv_pin_code_3 = findViewById(R.id.tv_pin_code_3);
        tv_pin_code_4 = findViewById(R.id.tv_pin_code_4);
        tv_pin_code_5 = findViewById(R.id.tv_pin_code_5);
        tv_pin_code_6 = findViewById(R.id.tv_pin_code_6);

        btn_usb_connect_cancel.setOnClickListener(this);
        btn_usb_change.setOnClickListener(this);
        btn_connect_fail_reconnect.setOnClickListener(this);
        btn_connect_fail_cancel.setOnClickListener(this);
        btn_pin_code_cancel.setOnClickListener(this);
    }

    /**
     * mCurrTime is when the USB host was last switched, used for the 4000 ms debounce; mCurrentUSB
     * toggles between 0 and 1.
     */
    private long mCurrTime;
    private TextView tv_link_fail_tip1;
    private int mCurrentUSB;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_usb_connect_cancel:
                finish();
                break;
            case R.id.btn_usb_change:
                // The first click always passes because mCurrTime starts at 0. Trace: mCurrentUSB
                // 0 becomes 1 and host(5) is called; 1 becomes 2, wraps to 0 and host(4) is
                // called. Clicks within 4 s of the last accepted one fall through to break and do
                // nothing.
                if (System.currentTimeMillis() - mCurrTime > 4000) {
                    mCurrTime = System.currentTimeMillis();
                    mCurrentUSB++;
                    if (mCurrentUSB > 1) {
                        mCurrentUSB = 0;
                    }
                    USBUtils.host(mCurrentUSB + 4);//4,5
                    showUSBText(mCurrentUSB);
                    return;
                }
                break;
            case R.id.btn_pin_code_cancel:
                if (mDemoService != null) {
                    mDemoService.handleStopAdv();
                }
                finish();
                break;
            case R.id.btn_connect_fail_reconnect://尝试重连
                // Restarts advertising and switches straight back to the PIN panel so the user can
                // pair again.
                mDemoService.handleStartAdv();
                setVisible(TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE);
                break;
            case R.id.btn_connect_fail_cancel:
                if (mDemoService != null) {
                    mDemoService.handleStopAdv();
                }
                finish();
                break;
            case R.id.button3:
                mDemoService.startReconnect();
                break;
            case R.id.button5:
                Intent intent = new Intent(HiCarActivity.this, DeviceManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.button6:
                mDemoService.startReconnect();
                break;
        }
    }

    private TrustPhoneInfo lastConnectPhoneInfo;

    /**
     * 设置需要显示的view
     *
     * @param whichVisible
     */
    private void setVisible(int whichVisible) {
        showViewType = whichVisible;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (whichVisible) {
                    case TYPE_SHOW_VIEW.HINT_CONNECT://显示连接布局，隐藏loading布局、链接失败布局、Pin码布局
                        setUsbConnectVisible(View.VISIBLE);
                        setPinCodeVisible(View.GONE);
                        setOpenBTTipVisible(View.GONE);
                        setConnectErrorVisible(View.GONE);
                        setLoadingVisible(View.GONE);
                        stopAnimation();
                        break;
                    case TYPE_SHOW_VIEW.HINT_CONNECT_ERROR://隐藏连接布局、loading布局、Pin码布局，显示链接失败布局
                        setUsbConnectVisible(View.GONE);
                        setPinCodeVisible(View.GONE);
                        setOpenBTTipVisible(View.GONE);
                        setConnectErrorVisible(View.VISIBLE);
                        setLoadingVisible(View.GONE);
                        stopAnimation();
                        break;
                    case TYPE_SHOW_VIEW.HINT_LOADING://隐藏连接布局、链接失败布局、Pin码布局，显示loading布局
                        setUsbConnectVisible(View.GONE);
                        setPinCodeVisible(View.GONE);
                        setOpenBTTipVisible(View.GONE);
                        setConnectErrorVisible(View.GONE);
                        setLoadingVisible(View.VISIBLE);
                        startAnimation();
                        break;
                    case TYPE_SHOW_VIEW.HINT_CONNECT_SUCCESS://全部隐藏：连接布局、链接失败布局、Pin码布局
                        setUsbConnectVisible(View.GONE);
                        setPinCodeVisible(View.GONE);
                        setOpenBTTipVisible(View.GONE);
                        setConnectErrorVisible(View.GONE);
                        setLoadingVisible(View.GONE);
                        stopAnimation();
                        break;
                    case TYPE_SHOW_VIEW.HINT_SHOW_PIN_CODE:
                        setUsbConnectVisible(View.GONE);
                        setPinCodeVisible(View.VISIBLE);
                        setOpenBTTipVisible(View.GONE);
                        setConnectErrorVisible(View.GONE);
                        setLoadingVisible(View.GONE);
                        stopAnimation();
                        break;
                    case TYPE_SHOW_VIEW.HINT_OPEN_BT:
                        setUsbConnectVisible(View.GONE);
                        setPinCodeVisible(View.GONE);
                        setOpenBTTipVisible(View.VISIBLE);
                        setConnectErrorVisible(View.GONE);
                        setLoadingVisible(View.GONE);
                        stopAnimation();
                        break;
                }
            }
        });
    }

    /**
     * On TS7 the USB switch button follows the connect panel's visibility; on other platforms it
     * is always hidden.
     */
    private void setUsbConnectVisible(int visible) {
        rl_usb_connect.setVisibility(visible);
        if (DeviceInfoUtil.isTS7Platform()) {
            btn_usb_change.setVisibility(visible);
        } else {
            btn_usb_change.setVisibility(View.GONE);
        }
    }

    private void setOpenBTTipVisible(int visible) {
        ll_open_bt_tip.setVisibility(visible);
    }

    private void setPinCodeVisible(int visible) {
        ll_link_pin_code.setVisibility(visible);
    }

    /**
     * The failure text names lastConnectPhoneInfo's phone. It is cleared whenever the panel is
     * hidden or no phone info was captured, so stale text is never shown.
     */
    private void setConnectErrorVisible(int visible) {
        rlLinkFail.setVisibility(visible);
        if(lastConnectPhoneInfo != null && visible == View.VISIBLE){
            tv_link_fail_tip1.setText("连接 "+lastConnectPhoneInfo.getPhoneName()+" 失败，您可以尝试以下方法恢复");
        }else{
            tv_link_fail_tip1.setText("");
        }
    }

    /**
     * Showing the panel refreshes lastConnectPhoneInfo from the service, so a later error panel
     * names that same phone; with no phone info, the name part is empty.
     */
    private void setLoadingVisible(int visible) {
        rlLoading.setVisibility(visible);
        tv_phone_name.setVisibility(visible);
        if (visible == View.VISIBLE) {
            lastConnectPhoneInfo = mDemoService.getLastConnectDevice();
            String deviceName = lastConnectPhoneInfo != null ?
                    lastConnectPhoneInfo.getPhoneName() : "";
            tv_phone_name.setText("正在连接" + deviceName + "...");
        }
    }

    /**
     * 开始loading动画
     */
    public void startAnimation() {
        // The isRunning guards make repeated start or stop calls from consecutive setVisible calls
        // harmless.
        if (animationDrawable != null && !animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    public void stopAnimation() {
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    /**
     * Returns false when a device is connected or no last phone is known. Otherwise it returns the
     * per-phone preference keyed by the phone id, which defaults to true when unset.
     */
    private boolean needReconnect() {
        boolean connected = mDemoService.isConnectedDevice();
        boolean autoReconnect = false;
        if (!connected) {
            TrustPhoneInfo lastPhoneInfo = mDemoService.getLastConnectDevice();
            if (lastPhoneInfo != null) {
                autoReconnect =
                        PreferencesUtils.getBooleanNotEmpty(HiCarActivity.this,
                                lastPhoneInfo.getPhoneId(), true);
            }
        }
        Log.d(TAG, "needReconnect: " + "autoReconnect:" + autoReconnect);
        return autoReconnect;
    }

    /**
     * Advertising is requested only while no device is connected, so repeated handler or listener
     * calls cannot restart it during a session.
     */
    private void startAdv() {
        boolean connected = mDemoService.isConnectedDevice();
        if (!connected) {
            Log.d(TAG, "startAdv: ");
            mDemoService.handleStartAdv();
        }
    }

    /**
     * Switches to the loading panel only when a reconnect is actually issued, so the panel names
     * the phone being reconnected.
     */
    private void startReconnect() {
        boolean connected = mDemoService.isConnectedDevice();
        if (!connected) {
            Log.d(TAG, "startReconnect: ");
            mDemoService.startReconnect();
            setVisible(TYPE_SHOW_VIEW.HINT_LOADING);
        }
    }

    /**
     * Does nothing when the layout has no surface view; the change is posted to the UI thread
     * because callers may be on listener threads.
     */
    private void setHiSightSurfaceViewVisible(final boolean visible) {
        if (mSurfaceView == null) {
            return;
        }
        Log.d(TAG, "setHiSightSurfaceViewVisible: " + visible);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only logs the new adapter state; the wait for Bluetooth is handled by MSG_CHECK_BT_STATE
     * polling, not by this receiver.
     */
    private final BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the broadcast carries no state extra, and it matches
                // none of the cases below.
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Log.d(TAG, "BTStateReceiver: state:" + currentState);
                switch (currentState) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        //关闭
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        //已关闭
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                    case BluetoothAdapter.STATE_ON:

                        break;
                }
            }
        }
    };
}
