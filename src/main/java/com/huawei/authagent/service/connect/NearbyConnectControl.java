/*
 * Runs one side of a Nearby link: it either opens an outgoing InstantMessage socket
 * (startNearbyConnect, then mWaitOpenNearSocketRunnable once the adapter exists) or accepts
 * incoming InstantMessage or Data channels, and gives each resulting socket a ReceiveThread plus a
 * two-minute timer. The receive thread buffers bytes until they parse as JSON, answers a handshake
 * with the car info from CarInfoAdapter, and forwards HiChain messages to HiChain authentication.
 * Read, send and accept errors, a remote close and USB status 2004 all go through resetConnect,
 * which tears down the socket, timer and thread and clears stored link and auth state. A timer
 * that fires counts against the remote MAC, and at MAX_TIMES that MAC's incoming Bluetooth
 * requests are rejected for thirty minutes. initConnectControl must be called first, because
 * listeners are registered and pending outgoing requests are opened only when onAdapterGet
 * delivers the adapter.
 */
package com.huawei.authagent.service.connect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.auth.PinCodeProducer;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.CreateSocketListener;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyAdapterCallback;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;
import com.huawei.nearbysdk.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages one Nearby connection at a time. mIsConnected is claimed with compareAndSet by whichever
 * path starts a connection, and only resetConnect, destroyConnect or a failed create clears it.
 * Socket work is serialized on mSocketHandler's thread.
 */
public class NearbyConnectControl {

    private static final String TAG = "NearbyConnectControl ";

    /**
     * Bytes requested per read; each read's bytes are appended to ReceiveThread.mDatas.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1024;

    /**
     * Once the buffered, still-unparsed data reaches this many bytes (10240), it is dropped along
     * with the next read.
     */
    private static final int RECEIVE_MAX_SIZE = 10 * 1024;

    /**
     * Timeout in milliseconds passed to openNearbySocket for outgoing connections.
     */
    private static final int OPENSOCKET_MIX_TIMEOUT = 10 * 1000;

    /**
     * Timeout in milliseconds passed to acceptTimer for both incoming listeners.
     */
    private static final int ACCEPTSOCKET_MIX_TIMEOUT = 5 * 1000;

    /**
     * Number of session timeouts for one MAC after which isMacInBlockList reports it as blocked.
     */
    private static final int MAX_TIMES = 5;

    /**
     * 30 minutes: the delay before a blocked MAC's entry, and with it its timeout count, is
     * removed.
     */
    private static final long BLACK_LIST_LOCK_TIME = 30 * 60 * 1000;

    /**
     * 120 seconds from socket setup until the timer in handleNearbyReceiveThread closes the socket
     * and records the MAC.
     */
    private static final long TOTAL_TIMEOUT = 120 * 1000;

    /**
     * Step added to a MAC's timeout count each time the session timer fires.
     */
    private static final int ONCE = 1;


    /**
     * Set while a connection is being made or held; compareAndSet(false, true) here is what
     * rejects a second concurrent connection.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);

    /**
     * Guards resetConnect so overlapping calls from the receive thread, timers and listener
     * threads run the teardown only once.
     */
    private AtomicBoolean mIsResetConnect = new AtomicBoolean(false);

    private Context mContext;

    private ReceiveThread mCurrentReceivethread;

    /**
     * Outgoing target kept until mWaitOpenNearSocketRunnable consumes it; it stays set while the
     * adapter is missing, so onAdapterGet can open it later.
     */
    private NearbyDevice mWaitLinkDevice;

    /**
     * Current socket from accept or create; closed and replaced whenever a new one arrives, and
     * nulled on reset, destroy or timeout.
     */
    private NearbySocket mNearbySocket = null;

    /**
     * Taken from the current socket in handleNearbyReceiveThread and used by handleNearbySendData;
     * nulled together with the socket.
     */
    private OutputStream mNearbyOutputStream = null;

    private NearbyAdapter mNearbyAdapter;

    private HandlerThread mHandlerThread = null;

    /**
     * Looper-backed handler on mHandlerThread; USB requests, create results and adapter delivery
     * are all posted here so they run one at a time.
     */
    private Handler mSocketHandler = null;

    /**
     * Session timeout timer; replaced per socket and cancelled by clearCountRunnable.
     */
    private Timer mTimer = null;

    /**
     * Last PIN from getNewPinCode, handed to HiChain only for peers whose stored info has a PIN.
     */
    private String mPinCode;

    /**
     * Bluetooth MAC to number of session timeouts; a count of MAX_TIMES or more means the MAC is
     * blocked.
     */
    private Map<String, Integer> mBlockListMacMap = new ConcurrentHashMap<>(10);

    /**
     * Handles incoming InstantMessage channels; unlike the USB listener it runs on the SDK's
     * callback thread instead of mSocketHandler, and it is the only path that consults the block
     * list.
     */
    private SocketListener mBlueToothSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int status) {
            LogUtils.i(TAG, "onStatusChange:" + status);
        }

        @Override
        public void onConnectRequest(ChannelCreateRequest requestChannel) {
            if (requestChannel == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }

            LogUtils.i(TAG, "onConnectRequest:" + requestChannel.getBusinessId());
            // 判断业务类型
            if (requestChannel.getBusinessType() != NearbyConfig.BusinessTypeEnum.InstantMessage) {
                LogUtils.i(TAG, "on bluetooth socket business type:"
                        + requestChannel.getBusinessType());
                return;
            }

            if (requestChannel.getRemoteNearbyDevice() != null
                    && isMacInBlockList(requestChannel.getRemoteNearbyDevice().getBluetoothMac())) {
                LogUtils.w(TAG, "device is in block list.");
                requestChannel.reject();
                return;
            }

            // isShowRunning is checked first, so while it is true the compareAndSet never runs and
            // mIsConnected is left untouched.
            if (CarInfoAdapter.getInstance().isShowRunning()
                    || !mIsConnected.compareAndSet(false, true)) {
                // 数据传输时、isConnected = true时输不处理socket连接请求
                LogUtils.w(TAG, "isShowRunning is true or already connected,so reject");
                requestChannel.reject();
                return;
            }

            // Any previous socket is closed before accepting, so at most one socket is held.
            if (null != mNearbySocket) {
                mNearbySocket.close();
                mNearbySocket = null;
                mNearbyOutputStream = null;
            }

            // 调用accept函数，等待结果返回
            try {
                // Blocks up to ACCEPTSOCKET_MIX_TIMEOUT; on failure resetConnect also clears the
                // mIsConnected flag claimed above.
                mNearbySocket = requestChannel.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
            } catch (IOException e) {
                LogUtils.e(TAG, " onConnectRequest get socket error!");
                resetConnect("bluetooth accept error");
                return;
            }

            // A null socket from acceptTimer is ignored by handleNearbyReceiveThread, which leaves
            // mIsConnected set until a reset.
            handleNearbyReceiveThread(mNearbySocket);
        }
    };

    /**
     * Handles incoming Data channels; requests are handed to mSocketHandler so accept and setup
     * run off the SDK callback thread and in order with create results.
     */
    private SocketListener mUsbSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int implStatusCode) {
            LogUtils.i(TAG, "onStatusChange:" + implStatusCode);
            // Status 2004 ends the connection, but only when one is marked active, so repeated
            // 2004 codes after a reset do nothing.
            if (implStatusCode == 2004) {
                LogUtils.w(TAG, "receive the connect failed code.");
                if (!mIsConnected.get()) {
                    LogUtils.w(TAG, "already disconnected,no need to resetConnect");
                    return;
                }

                resetConnect(String.valueOf(2004));
            }

        }

        @Override
        public void onConnectRequest(final ChannelCreateRequest channelCreateRequest) {
            if (channelCreateRequest == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }
            LogUtils.i(TAG, "onConnectRequest:" + channelCreateRequest.getBusinessId());

            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSyncConnectRequest(channelCreateRequest);
                }
            });
        }

        // Same flow as the Bluetooth listener's onConnectRequest, except that there is no
        // block-list or isShowRunning check.
        private void onSyncConnectRequest(ChannelCreateRequest requestChannel) {

            LogUtils.i(TAG, "onSyncConnectRequest:" + requestChannel.getBusinessId());
            if (requestChannel.getBusinessType() != NearbyConfig.BusinessTypeEnum.Data) {
                LogUtils.i(TAG, "usb Socket business type:" + requestChannel.getBusinessType());
                return;
            }

            if (!mIsConnected.compareAndSet(false, true)) {
                LogUtils.w(TAG, "already is connected,so reject");
                requestChannel.reject();
                return;
            }

            if (null != mNearbySocket) {
                mNearbySocket.close();
                mNearbyOutputStream = null;
            }

            // 调用acceptTimer函数，等待结果返回
            try {
                LogUtils.e(TAG, " new thread run acceptTimer.");
                mNearbySocket = requestChannel.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
            } catch (IOException e) {
                LogUtils.e(TAG, " onConnectRequest get socket error!");
                resetConnect("usb accept error");
                return;
            }

            handleNearbyReceiveThread(mNearbySocket);
        }
    };

    /**
     * Result of openNearbySocket; both outcomes notify the auth callback, so the caller of
     * startNearbyConnect learns the result here.
     */
    private CreateSocketListener mCreateSocketListener = new CreateSocketListener() {
        @Override
        public void onCreateSuccess(final NearbySocket nearbySocket) {
            // Setup runs on mSocketHandler before the callback, so the receive thread and output
            // stream exist by the time notifyBluetoothCallback(true) is delivered.
            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.w(TAG, "on Create Success.");
                    onSyncCreateSuccess(nearbySocket);
                    AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter
                            .getInstance().getAuthCallbackMethods();
                    if (authCallbackMethods != null) {
                        authCallbackMethods.notifyBluetoothCallback(nearbySocket != null);
                    }
                }
            });

        }

        private void onSyncCreateSuccess(NearbySocket nearbySocket) {
            // A success with a null socket counts as a failure: it releases the connection flag
            // and reports false.
            if (null == nearbySocket) {
                mIsConnected.set(false);
                LogUtils.w(TAG, " create connect fail, nearbySocket is null");
                return;
            }

            LogUtils.i(TAG, "create connect sucess");
            if (null != mNearbySocket) {
                mNearbySocket.close();
                mNearbySocket = null;
                mNearbyOutputStream = null;
            }

            // 保存socket
            mNearbySocket = nearbySocket;
            handleNearbyReceiveThread(mNearbySocket);
        }

        @Override
        public void onCreateFail(int errorCode) {
            // Runs on the SDK callback thread, not mSocketHandler; it only clears the flag and
            // reports, without closing any socket.
            DfxWrapper.getInstance().handshakeFail();
            LogUtils.w(TAG, " create connect fail, code:" + errorCode);
            mIsConnected.set(false);
            AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter
                    .getInstance().getAuthCallbackMethods();
            if (authCallbackMethods != null) {
                authCallbackMethods.notifyBluetoothCallback(false);
            }
        }

    };

    /**
     * Opens the pending outgoing socket; run from startNearbyConnect through mSocketHandler, or
     * directly by onAdapterGet, which is already on that thread.
     */
    private Runnable mWaitOpenNearSocketRunnable = new Runnable() {
        @Override
        public void run() {
            // Null means nothing is pending, which is the normal case when onAdapterGet runs
            // without a prior startNearbyConnect.
            if (null == mWaitLinkDevice) {
                LogUtils.w(TAG, "mWaitLinkDevice is null");
                return;
            }

            // Returning here keeps mWaitLinkDevice, so the request is opened once onAdapterGet
            // supplies the adapter.
            if (null == mNearbyAdapter) {
                LogUtils.w(TAG, "mNearbyAdapter is null");
                return;
            }

            // checkCarModeId also publishes the model id to the SDK; it must succeed before a
            // socket is opened.
            if (!checkCarModeId()) {
                LogUtils.w(TAG, "modeId is invalid.");
                resetConnect("modeId is invalid");
                return;
            }

            // Returns only whether the request was issued; the socket itself arrives later in
            // mCreateSocketListener.
            boolean result = mNearbyAdapter.openNearbySocket(
                    NearbyConfig.BusinessTypeEnum.InstantMessage,
                    2,
                    mWaitLinkDevice.getBusinessId(),
                    mWaitLinkDevice.getHuaweiIdName(),
                    mWaitLinkDevice, OPENSOCKET_MIX_TIMEOUT, mCreateSocketListener);

            LogUtils.i(TAG, "openNearbySocket result:" + result);
            if (!result) {
                /* 请求连接失败处理 */
                DfxWrapper.getInstance().callNearByInterfaceFail();
                resetConnect("open socket fail");
            }
            // Cleared after every attempt, so a later onAdapterGet cannot open the same device
            // twice.
            mWaitLinkDevice = null;
        }
    };

    /**
     * 构造函数
     */
    public NearbyConnectControl() {
        // Socket work runs on this background-priority thread instead of the caller's thread.
        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        if (mHandlerThread.getLooper() != null) {
            mSocketHandler = new Handler(mHandlerThread.getLooper());
        } else {
            LogUtils.w(TAG, "get looper is null.");
            // The no-argument Handler binds to the calling thread's Looper, so in this branch
            // posted work runs on the constructing thread.
            mSocketHandler = new Handler();
        }
    }

    /**
     * Cancels the session timer; Timer.cancel drops the pending task, though a task already
     * running is not stopped.
     */
    public void clearCountRunnable() {
        LogUtils.i(TAG, "clear timer.");
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * 初始化nearby环境
     * @param context application context
     */
    public synchronized void initConnectControl(Context context) {

        // The adapter is delivered asynchronously to mNearbyAdapterCallback, so until it arrives
        // each call with a context requests an instance again.
        if (null == mNearbyAdapter && context != null) {
            mContext = context;
            NearbyAdapter.createInstance(mContext, mNearbyAdapterCallback);
        }

    }

    /**
     * 销毁NearbySdk
     */
    public synchronized void destroyConnect() {
        // Also invoked from onBinderDied; it releases the socket and the SDK instance but leaves
        // the receive thread, the session timer and stored device data as they are.
        if (null != mNearbySocket) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }

        if (null != mNearbyAdapter) {
            mNearbyAdapter.unRegisterSocketListener(mBlueToothSocketListener);
            mNearbyAdapter.unRegisterSocketListener(mUsbSocketListener);
            mNearbyAdapter = null;
            NearbyAdapter.releaseInstance();
        }
        mIsConnected.set(false);
    }

    /**
     * 重置连接
     * @param reason 重置原因
     */
    public void resetConnect(String reason) {
        LogUtils.i(TAG, "reset Connect = " + reason);
        // 防止resetConnect被同时调用并发执行
        if (!mIsResetConnect.compareAndSet(false, true)) {
            LogUtils.i(TAG, "now is reset connecting");
            return;
        }

        // The socket is closed before the receive thread is stopped; when the receive thread
        // itself calls this, handleInterruptNearbyReceiveThread skips the join.
        if (null != mNearbySocket) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }

        // 停止计时任务
        clearCountRunnable();
        // 停止NearbyDevice请求
        mWaitLinkDevice = null;
        // 停止接收线程
        handleInterruptNearbyReceiveThread();

        // 重置状态
        mIsConnected.set(false);
        LogUtils.i(TAG, "reset isConnected status : " + mIsConnected.get());
        // 重置存储信息
        DeviceStorageAdapter.getInstance().removeHiChainExtraDeviceId();
        // true is passed here, while the HiChain message branch passes false after each message.
        HiChainAuthControl.getInstance().resetAuth(true);
        DeviceStorageAdapter.getInstance().resetDeviceInfoStatus();

        mIsResetConnect.set(false);
        LogUtils.i(TAG, "reset Connect finished.");
    }

    /**
     * 开始Nearby连接
     * @param deviceInfo 连接设备属性
     * @return boolean
     */
    public boolean startNearbyConnect(DeviceInfo deviceInfo) {
        // Returns true only when a request was accepted for opening; the actual result comes later
        // through notifyBluetoothCallback or a reset.
        if (null == deviceInfo) {
            LogUtils.w(TAG, "startNearbyConnect param deviceInfo is null");
            return false;
        }

        // Both refusal cases return false; as in the Bluetooth listener, a running show stops the
        // flag from being claimed.
        if (CarInfoAdapter.getInstance().isShowRunning()
                || !mIsConnected.compareAndSet(false, true)) {
            // 正在投屏或已连接时返回
            LogUtils.w(TAG, "now is connect");
            return false;
        }

        // 构造属性
        mWaitLinkDevice = new NearbyDevice.Builder().withSummary(deviceInfo.getSummary())
                .withBrMac(deviceInfo.getDeviceMac())
                .withHuaWeiIdName(deviceInfo.getDeviceName())
                .withBusinessId(19)
                .withBusinessType(NearbyConfig.BusinessTypeEnum.InstantMessage)
                .withIsAvailability(false).withIsSameHwAccount(false).build();

        // Without an adapter the device stays in mWaitLinkDevice and is opened by onAdapterGet
        // after initConnectControl completes.
        if (null != mNearbyAdapter) {
            mSocketHandler.post(mWaitOpenNearSocketRunnable);
        } else {
            LogUtils.i(TAG, "mNearbyAdapter unfinished, pending create connect");
        }

        LogUtils.i(TAG, "startNearbyConnect finished");
        return true;
    }

    /**
     * 设置carinfo中的车型id到nearbysdk中
     * @return boolean
     */
    private boolean checkCarModeId() {
        // Splits the mode id into a prefix ending at MODULE_ID_END_INDEX and a suffix from
        // SUBMODULE_ID_START_INDEX and publishes both to the SDK.
        String carModeId = CarInfoAdapter.getInstance().getCarInfo()
                .getCarDetail(HiCarAuthenticationConstant.CAR_MODE_ID);

        boolean isValid = isModeIdValid(carModeId);
        String ids = null;
        String modelId = null;
        // When the id is invalid, both parts stay null and are still passed to publishModelId,
        // whose return value decides the result.
        if (isValid) {
            ids = carModeId.substring(0, HiCarAuthenticationConstant.MODULE_ID_END_INDEX);
            modelId = carModeId.substring(HiCarAuthenticationConstant.SUBMODULE_ID_START_INDEX);
        }

        return mNearbyAdapter.getDeviceManager().publishModelId(ids, modelId);
    }

    /**
     * Valid means non-empty and exactly CAR_MODE_ID_LENGTH characters long; the content is not
     * checked.
     */
    private boolean isModeIdValid(String modeId) {
        if (TextUtils.isEmpty(modeId)) {
            LogUtils.w(TAG, "modeId is empty");
            return false;
        }

        if (modeId.length() != HiCarAuthenticationConstant.CAR_MODE_ID_LENGTH) {
            LogUtils.w(TAG, "modeId length is not 8");
            return false;
        }

        return true;
    }

    /**
     * Every connected socket gets a fresh receive thread and a TOTAL_TIMEOUT (2 minutes) timer.
     * Callers always pass mNearbySocket, and the output stream is taken from the field.
     */
    private void handleNearbyReceiveThread(NearbySocket nearbySocket) {
        if (null == nearbySocket) {
            LogUtils.w(TAG, "handleSocketReadThread socket is null");
            return;
        }
        // Stops and joins any previous receive thread first, so only one thread ever reads and the
        // block-list MAC comes from the new socket.
        handleInterruptNearbyReceiveThread();
        mCurrentReceivethread = new ReceiveThread(nearbySocket);
        mNearbyOutputStream = mNearbySocket.getOutputStream();

        mCurrentReceivethread.start();

        // Each new socket restarts the 120-second window, so the timeout measures time since the
        // latest socket, not since startNearbyConnect.
        clearCountRunnable();
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task only records the MAC and closes the socket; it does not call
                // resetConnect, so mIsConnected is cleared only if a reset follows, for example
                // from a failing read.
                LogUtils.w(TAG, "time task run, reset connect.");
                recordBlockListMac();
                if (null != mNearbySocket) {
                    mNearbySocket.close();
                    mNearbySocket = null;
                    mNearbyOutputStream = null;
                }
            }
        };
        // 接收线程生成后，开始计时，2mins后标识鉴权失败，超时退出
        mTimer.schedule(task, TOTAL_TIMEOUT);
    }

    /**
     * The MAC comes from the current receive thread, that is the remote device of the socket that
     * timed out.
     */
    private void recordBlockListMac() {
        if (null == mCurrentReceivethread) {
            LogUtils.w(TAG, "received thread null.");
            return;
        }
        final String mac = mCurrentReceivethread.mDeviceMac;
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "mac is empty.");
            return;
        }

        // For example, the first timeout stores 1, and the fifth stores 5, which reaches
        // MAX_TIMES.
        if (mBlockListMacMap.containsKey(mac)) {
            mBlockListMacMap.put(mac, mBlockListMacMap.get(mac) + ONCE);
        } else {
            mBlockListMacMap.put(mac, ONCE);
        }
        startRemoveBlockListTask(mac);
    }

    private void startRemoveBlockListTask(final String mac) {
        // Below MAX_TIMES nothing is scheduled; from the fifth timeout on, each further timeout
        // schedules another removal task.
        if (mBlockListMacMap.get(mac) < MAX_TIMES) {
            LogUtils.i(TAG, "current times:" + String.valueOf(mBlockListMacMap.get(mac)));
            return;
        }
        LogUtils.w(TAG, "add to the block list.");
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LogUtils.w(TAG, "time task run, remove device from block list.");
                // Removing the entry drops the whole count, so after the first removal task fires,
                // the MAC starts again from zero.
                if (mBlockListMacMap.containsKey(mac)) {
                    mBlockListMacMap.remove(mac);
                }
            }
        };
        // 加入BlockList后开始计时，30min后将移出BlockList
        timer.schedule(task, BLACK_LIST_LOCK_TIME);

    }

    /**
     * An empty MAC, or a remote device without one, is never blocked.
     */
    private boolean isMacInBlockList(final String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }

        if (!mBlockListMacMap.containsKey(mac)) {
            return false;
        }

        if (mBlockListMacMap.get(mac) >= MAX_TIMES) {
            return true;
        }

        return false;
    }

    /**
     * Called before each new receive thread and during reset; the join waits for the old thread to
     * leave run().
     */
    private void handleInterruptNearbyReceiveThread() {
        // 结束ReceiveThread线程
        if (null != mCurrentReceivethread && mCurrentReceivethread.isAlive()) {
            mCurrentReceivethread.interrupt();
            // 在接收线程自身中调用时不能等待自身结束
            if (mCurrentReceivethread != Thread.currentThread()) {
                try {
                    mCurrentReceivethread.join();
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, " Interrupt nearby socket error!");
                }
            }
            mCurrentReceivethread = null;

        }
    }

    /**
     * 接收数据线程类
     */
    private class ReceiveThread extends Thread {
        /**
         * Reused for every read; only the first size bytes of a read are merged into mDatas.
         */
        private byte[] mBytes = new byte[RECEIVE_BUFFER_SIZE];

        /**
         * Bytes received since the last complete JSON object; null between messages.
         */
        private byte[] mDatas;

        private NearbySocket mReceiveNearbySocket;

        private String mDeviceSummary;

        /**
         * Taken from the socket's remote device at construction; used as the block-list key and as
         * the MAC stored for the peer.
         */
        private String mDeviceMac;

        ReceiveThread(NearbySocket nearbySocket) {
            mReceiveNearbySocket = nearbySocket;
            NearbyDevice remoteNearbyDevice = nearbySocket.getRemoteNearbyDevice();
            if (remoteNearbyDevice != null) {
                mDeviceSummary = remoteNearbyDevice.getSummary();
                mDeviceMac = remoteNearbyDevice.getBluetoothMac();
            }
        }

        @Override
        public void run() {
            LogUtils.i(TAG, "ReceiveThread start running");
            InputStream inputStream = null;
            try {
                if (null != mReceiveNearbySocket) {
                    inputStream = mReceiveNearbySocket.getInputStream();
                }
                int size;
                if (null == inputStream) {
                    LogUtils.w(TAG, "socket inputStream is null");
                    return;
                }

                // The loop ends only on end of stream, an IOException or a runtime exception; the
                // interrupt from handleInterruptNearbyReceiveThread is not checked here.
                while (true) {
                    size = inputStream.read(mBytes);
                    if (size < 0) {
                        // The peer closed the channel: the connection ends as on a read error.
                        resetConnect("remote closed");
                        break;
                    }
                    LogUtils.i(TAG, "read data size: " + size);

                    // For example, if ten 1024-byte reads never form valid JSON, mDatas reaches
                    // 10240 bytes and the eleventh read's bytes are thrown away together with the
                    // buffer.
                    if (mDatas != null && mDatas.length >= RECEIVE_MAX_SIZE) {
                        // 超过最大长度时丢弃已缓存的数据和本次读取的数据
                        mDatas = null;
                        continue;
                    }

                    if (mDatas == null) {
                        mDatas = new byte[0];
                    }

                    mDatas = CommonUtil.byteMerger(mDatas, mBytes, size);

                    // A parse attempt follows every read; a message split over several reads keeps
                    // accumulating until the whole buffer parses.
                    JSONObject jsonObject = convertJsonObject(mDatas);
                    if (jsonObject != null) {
                        handleReceiveData(jsonObject);
                        LogUtils.i(TAG, "handleReceiveData end.");
                        // The buffer is cleared only after a successful parse, so each JSON object
                        // must start a fresh buffer.
                        mDatas = null;
                    }
                }
            } catch (IOException e) {
                LogUtils.e(TAG, " receive data error!");
                resetConnect("receive error");
            } finally {
                // Closing the input stream may affect the shared socket, which the send path also
                // uses.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "close input stream io exception.");
                    }
                }
            }

        }

        /**
         * null covers both an unconvertible byte array and JSON that is not yet complete; the
         * caller keeps buffering in either case.
         */
        private JSONObject convertJsonObject(byte[] byteDatas) {
            String correctData = CommonUtil.bytesToString(byteDatas);
            if (null == correctData) {
                return null;
            }

            LogUtils.i(TAG, "receive data size : " + correctData.length());
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(correctData);
            } catch (JSONException e) {
                LogUtils.e(TAG, " receive data form fail!");
                return null;
            }
            return jsonObject;
        }

        private void handleReceiveData(JSONObject jsonObject) {
            if (null == jsonObject) {
                LogUtils.w(TAG, " receive data form fail, is empty json!");
                return;
            }

            // The version is only logged; no message is rejected because of it.
            String version = jsonObject.optString(ConstantDevicePair.VERSION_KEY);
            if (TextUtils.isEmpty(version)) {
                LogUtils.i(TAG, "version is empty!");
            }

            // optInt yields 0 for a missing or non-numeric operType, so such messages fall to the
            // default case unless a constant equals 0.
            int operType = jsonObject.optInt(ConstantDevicePair.OPERTYPE_KEY);
            LogUtils.i(TAG, " remote version:"
                    + version + ",operType:" + operType);
            switch (operType) {
                case ConstantDevicePair.HANDSHAKE_OPER_TYPE:
                    String dataStr = jsonObject.optString(ConstantDevicePair.DATA_KEY);
                    DfxWrapper.getInstance().traceBegin(jsonObject.optString(ConstantDevicePair.TRACE_ID));
                    // The peer's device data arrives as a JSON string nested inside the DATA_KEY
                    // field.
                    DeviceInfo deviceInfo = getDeviceInfoByJsonData(dataStr);
                    if (deviceInfo == null) {
                        LogUtils.w(TAG, "device info is empty.");
                        return;
                    }
                    // The summary comes from the socket's remote device, not from the message.
                    deviceInfo.setSummary(mDeviceSummary);
                    // 保存对端数据
                    DeviceStorageAdapter.getInstance().setLinkDeviceInfo(deviceInfo);
                    // 发送车机信息
                    handleNearbySendData(getHandShakeData());
                    break;

                case ConstantDevicePair.THROUGH_HICHAIN_OPER_TYPE:
                    String hiChainSendData = jsonObject.optString(ConstantDevicePair.DATA_KEY);
                    DeviceInfo remoteInfo = DeviceStorageAdapter.getInstance()
                            .getLinkDeviceInfo();
                    if (remoteInfo != null) {
                        String pinCode = null;
                        // The PIN is passed only if the peer said it has one; mPinCode is the
                        // value created in getSendData while the handshake reply was built.
                        if (remoteInfo.hasPin()) {
                            pinCode = mPinCode;
                        }
                        LogUtils.i(TAG, "has Pin: " + remoteInfo.hasPin());
                        HiChainAuthControl.getInstance().receiveData(
                                CommonUtil.stringToBytes(hiChainSendData),
                                CarInfoAdapter.getInstance()
                                        .getCarInfo().getDeviceId(),
                                remoteInfo.getDeviceId(), pinCode);
                        LogUtils.i(TAG, "auth step finished.");
                    } else {
                        LogUtils.w(TAG, "now link device is null");
                    }
                    // Runs after every HiChain message, including when no link device is stored.
                    HiChainAuthControl.getInstance().resetAuth(false);
                    break;

                default:
                    LogUtils.i(TAG, " invalid data");
                    break;
            }
        }

        /**
         * A missing DATA_KEY gives an empty string, which fails to parse and yields null, so the
         * handshake is dropped.
         */
        private DeviceInfo getDeviceInfoByJsonData(String dataStr) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(dataStr);
            } catch (JSONException e) {
                LogUtils.i(TAG, " receive data form fail!");
                return null;
            }

            DeviceInfo deviceInfo = new DeviceInfo();

            String deviceId = jsonObject.optString(ConstantDevicePair.DEVICE_ID);
            String deviceName = jsonObject.optString(ConstantDevicePair.DEVICE_NAME);
            deviceInfo.setDeviceId(deviceId);
            deviceInfo.setDeviceName(deviceName);
            // The MAC is taken from the socket rather than the payload, so it matches the
            // block-list key.
            deviceInfo.setDeviceMac(mDeviceMac);
            deviceInfo.setSaveTime(System.currentTimeMillis());
            // optBoolean gives false for a missing key, so peers that omit these fields are
            // treated as having no PIN and no USB connection.
            boolean hasPin = jsonObject.optBoolean(ConstantDevicePair.HAS_PIN);
            LogUtils.i(TAG, "has pin : " + hasPin);
            deviceInfo.setHasPin(hasPin);
            boolean isUsbConnection = jsonObject.optBoolean(ConstantDevicePair.USB_CONNECTION);
            LogUtils.i(TAG, "is usb connection : " + isUsbConnection);
            deviceInfo.setIsUsbConnection(isUsbConnection);
            return deviceInfo;
        }
    }

    /**
     * 获取nearby回调接口
     */
    private NearbyAdapterCallback mNearbyAdapterCallback = new NearbyAdapterCallback() {

        @Override
        public void onAdapterGet(final NearbyAdapter nearbyAdapter) {
            // Work is posted to mSocketHandler so listener registration and the pending open run
            // in order with other socket work.
            mSocketHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (null == nearbyAdapter) {
                        LogUtils.w(TAG, "nearby input adapter is null");
                        return;
                    }

                    LogUtils.i(TAG, "nearby server is connect");

                    mNearbyAdapter = nearbyAdapter;

                    // Data channels go to the USB listener and InstantMessage channels go to the
                    // Bluetooth listener, both under business id 19.
                    mNearbyAdapter.registerSocketListener(
                            NearbyConfig.BusinessTypeEnum.Data,
                            19, mUsbSocketListener);

                    mNearbyAdapter.registerSocketListener(
                            NearbyConfig.BusinessTypeEnum.InstantMessage,
                            19, mBlueToothSocketListener);

                    // Called directly, since this already runs on the handler thread; it opens any
                    // request queued while the adapter was missing.
                    mWaitOpenNearSocketRunnable.run();
                }
            });
        }

        @Override
        public void onBinderDied() {
            LogUtils.i(TAG, "nearby server is die");
            // Runs on the callback thread; afterwards mNearbyAdapter is null, so
            // initConnectControl has to be called again before new connections.
            destroyConnect();
        }
    };

    /**
     * 生成车机端握手数据
     * @return byte[]
     */
    public byte[] getHandShakeData() {
        // The DATA_KEY payload is the car info serialized to a string by CarInfoAdapter.
        JSONObject jsonObject = getSendData(ConstantDevicePair.HANDSHAKE_OPER_TYPE,
                CarInfoAdapter.getInstance().transCarInfoToStr());
        byte[] sendData;
        if (jsonObject != null) {
            sendData = CommonUtil.stringToBytes(jsonObject.toString());
        } else {
            // If building the JSON failed, an empty array is returned and handleNearbySendData
            // writes zero bytes.
            sendData = new byte[0];
        }

        return sendData;
    }

    /**
     * Builds the outgoing envelope with version, discover type 1, operation type and payload,
     * which mirrors the fields read in handleReceiveData.
     */
    private JSONObject getSendData(int operType, String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ConstantDevicePair.VERSION_KEY,
                    ParamHandler.getInstance().getVersionInfo());
            jsonObject.put(ConstantDevicePair.DISCOVERTYPE_KEY, 1);
            jsonObject.put(ConstantDevicePair.OPERTYPE_KEY, operType);
            jsonObject.put(ConstantDevicePair.DATA_KEY, data);
            // The stored link device is dereferenced without a check; in the handshake path it was
            // stored just before this call.
            DeviceInfo deviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
            jsonObject.put(ConstantDevicePair.USB_CONNECTION, deviceInfo.isUsbConnection());
            // A new PIN is created only for a USB peer with a PIN whose socket reports channel 6,
            // and it replaces any earlier mPinCode.
            if (deviceInfo.isUsbConnection()
                    && deviceInfo.hasPin() && null != mNearbySocket
                    && mNearbySocket.getChannel() == 6) {
                // 车机模式usb链接带pinCode流程
                jsonObject.put(ConstantDevicePair.PIN_CODE, getNewPinCode());
            }
        } catch (JSONException e) {
            LogUtils.i(TAG, "getSendData get send data exception.");
            return null;
        }
        return jsonObject;
    }

    /**
     * 发送Nearby数据
     * @param sendDataBytes byte数据
     */
    public void handleNearbySendData(byte[] sendDataBytes) {
        // Silently returns when no socket is held, for example after a reset or timeout.
        if (null == sendDataBytes || null == mNearbySocket) {
            LogUtils.w(TAG, "send data param is invalid");
            return;
        }

        LogUtils.i(TAG, "send data size: " + sendDataBytes.length);

        if (null == mNearbyOutputStream) {
            LogUtils.w(TAG, "socket outputStream is null");
            return;
        }

        try {
            // Called from the receive thread during the handshake and from outside through this
            // public method; a write failure resets the whole connection.
            mNearbyOutputStream.write(sendDataBytes);
            mNearbyOutputStream.flush();
        } catch (IOException e) {
            LogUtils.e(TAG, " send data error!");
            resetConnect("send error");
        }
    }

    /**
     * 获取新的pin码
     * @return String pincode
     */
    public String getNewPinCode() {
        // Each call replaces the stored PIN, so only the latest value reaches HiChain in the
        // HiChain message branch.
        mPinCode = PinCodeProducer.producePinCode();
        return mPinCode;
    }

    /**
     * Clears both the PIN held by HiChainAuthControl and the one kept here.
     */
    public void clearPinCode() {
        LogUtils.i(TAG, "Clear pin code.");
        HiChainAuthControl.getInstance().clearPinCode();
        mPinCode = null;
    }
}
