package com.huawei.dmsdpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.dmsdpsdk.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides an entry to connect to the DMSDP service on Huawei smart
 * devices.
 *
 */
public final class DMSDPAdapter {
    private final static String TAG = "DMSDPServiceJar";

    private final static String DMSDP_PACKAGE_NAME = "com.huawei.dmsdpdevice";

    private final static String DMSDP_ACTION_NAME = "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE";

    private final static String DMSDP_SERVICE_NAME = "com.huawei.dmsdpdevice.DMSDPService";

    /**
     * Guards every static field below and the listener maps. It is handed out through
     * getDMSDPLock, so outside code holding it blocks all adapter operations and the connection
     * callbacks.
     */
    private static final Object DMSDP_LOCK = new Object();

    private static DMSDPAdapter mDMSDPAdapter;

    private static IDMSDPAdapter mDMSDPService;

    private static Context mDMSDPContext;

    private static boolean mDMSDPBound = false;

    /**
     * Each map holds one transport per client listener, so repeated registration reuses the same
     * transport and unregistration can pass that exact object back to the service. Plain HashMaps:
     * touch them only while holding DMSDP_LOCK.
     */
    private final HashMap<DiscoverListener, DiscoverListenerTransport> mDiscoverListenerTransportMap =
            new HashMap<DiscoverListener, DiscoverListenerTransport>(0);

    private final HashMap<DMSDPListener, DMSDPListenerTransport> mDMSDPListenerTransportMap =
            new HashMap<DMSDPListener, DMSDPListenerTransport>(0);

    private final HashMap<DataListener, DataListenerTransport> mDataListenerTransportMap =
            new HashMap<DataListener, DataListenerTransport>(0);

    private final HashMap<DMSDPCarAudioListener, DMSDPCarAudioListenerTransport> mDmsdpCarAudioListenerTransportMap =
            new HashMap<DMSDPCarAudioListener, DMSDPCarAudioListenerTransport>(0);

    private static DMSDPServiceConnection mConnection;

    /**
     * Thread whose looper the listener transports are built on. It is started lazily by the
     * constructor and quit and cleared on unbind or disconnect, so each new adapter after that
     * gets a fresh thread.
     */
    private static HandlerThread mThread = null;

    private final int KEY_ACTION_MIN = 0;

    private final int KEY_ACTION_MAX = 2;

    /**
     * Only reached from onServiceConnected while DMSDP_LOCK is held, so at most one looper thread
     * is started at a time.
     */
    private DMSDPAdapter() {
        if (mThread == null) {
            mThread = new HandlerThread("DMSDPAdapter Looper");
            mThread.start();
        }
        HwLog.d(TAG, "DMSDPAdapter init");
    }

    /**
     * Get an instance of DMSDPAdapter, this method must be called before using any DMSDPAdapter operations.
     *
     * @param context the context
     * @param callback call back to get the instance
     */
    public static void getDMSDPAdapter(Context context, DMSDPAdapterCallback callback) {
        // Null arguments return silently and the callback is never called. An existing adapter is
        // delivered synchronously on the calling thread, as is null for a refused bind; otherwise
        // delivery happens later in onServiceConnected. Either way the callback runs while
        // DMSDP_LOCK is held.
        HwLog.d(TAG, "getDMSDPAdapter");

        if (context == null) {
            HwLog.e(TAG, "context is null and return.");
            return;
        }

        if (callback == null) {
            HwLog.e(TAG, "callback is null and return.");
            return;
        }

        synchronized (DMSDP_LOCK) {
            if (mDMSDPAdapter != null) {
                callback.onAdapterGet(mDMSDPAdapter);
            } else {
                bindAidlService(context, callback);
            }
        }
    }

    private static void setDMSDPService(IDMSDPAdapter dmsdpService) {
        mDMSDPService = dmsdpService;
    }

    private boolean hasNullService() {
        return mDMSDPService == null;
    }

    /**
     * Create instance of DMSDPAdapter, this method must be called before using any DMSDPAdapter operations
     *
     * @param context the context
     * @param callback to ensure service of DMSDPAdapter bonded
     */
    public static void createInstance(Context context, DMSDPAdapterCallback callback) {
        // Unlike getDMSDPAdapter, null arguments throw IllegalArgumentException here instead of
        // being ignored.
        HwLog.d(TAG, "createInstance start ");
        if (context == null || callback == null) {
            HwLog.e(TAG, "createInstance context or callback null");
            throw new IllegalArgumentException("createInstance context or callback null");
        }
        synchronized (DMSDP_LOCK) {
            // DMSDPAdapter and DMSDPService already been generated
            if (mDMSDPAdapter != null) {
                // Replaces the stored context with the latest caller's. releaseInstance later
                // unbinds through whichever context was stored last.
                mDMSDPContext = context;
                callback.onAdapterGet(mDMSDPAdapter);
                return;
            }

            // DMSDPService is already generating but not get yet
            if (mDMSDPBound) {
                // A binding with no adapter is in flight, or waits for the service to come back.
                // It keeps its stored context and delivers the adapter to this callback too.
                bindAidlService(context, callback);
                return;
            }

            // DMSDPService got firstly
            mDMSDPContext = context;
            getDMSDPAdapter(context, callback);
        }
    }

    /**
     * Releases instance of DMSDPAdapter
     *
     * @see #getDMSDPAdapter(Context, DMSDPAdapterCallback)
     */
    public static void releaseInstance() {
        // A second release, or a release before any instance was created, is only logged.
        synchronized (DMSDP_LOCK) {
            if (mDMSDPContext == null) {
                HwLog.e(TAG, "Instance of DMDSPAdapter already released or have not got yet");
                return;
            }
            unbindAidlService(mDMSDPContext);
            mDMSDPContext = null;
        }
    }

    /**
     * Get looper
     *
     * @return HandlerThread looper
     */
    public Looper getLooper() {
        // Returns null once unbind or disconnect has cleared the thread; operations that build
        // transports then return -2.
        synchronized (DMSDP_LOCK) {
            if (mThread == null) {
                return null;
            }
            return mThread.getLooper();
        }
    }

    /**
     * Get AIDL binder
     *
     * @return IDMSDPAdapter
     */
    public IDMSDPAdapter getDMSDPService() {
        // Returns the shared static field, so every instance sees the current binder or null.
        synchronized (DMSDP_LOCK) {
            return mDMSDPService;
        }
    }

    /**
     * bindService with DMSDP service
     *
     * @param context the context
     * @param callback for result
     */
    public static void bindAidlService(Context context, DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "bindAidlService");
        synchronized (DMSDP_LOCK) {
            if (!mDMSDPBound) {
                // Action, package and explicit component are all set, so the intent resolves to
                // that one service in that one package. BIND_AUTO_CREATE starts the service if it
                // is not running.
                Intent intent = new Intent();
                intent.setAction(DMSDP_ACTION_NAME);
                intent.setPackage(DMSDP_PACKAGE_NAME);
                intent.setComponent(new ComponentName(DMSDP_PACKAGE_NAME, DMSDP_SERVICE_NAME));
                try {
                    // A new connection object per bind; mConnection records it as soon as the bind
                    // is made, so unbind releases it even before onServiceConnected fires. A
                    // refused bind gives the callback null.
                    DMSDPServiceConnection connection = new DMSDPServiceConnection(context, callback);
                    mDMSDPBound = context.bindService(intent,
                            connection, Context.BIND_AUTO_CREATE
                                    | Context.BIND_IMPORTANT);
                    if (mDMSDPBound) {
                        mConnection = connection;
                    } else if (callback != null) {
                        callback.onAdapterGet(null);
                    }
                } catch (SecurityException e) {
                    HwLog.e(TAG, "bindAidlService bindService DMSDPServiceConnection ERROR:"
                            + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onAdapterGet(null);
                    }
                }
            } else if (callback != null) {
                // The binding already made delivers the adapter to this callback as well.
                final DMSDPAdapterCallback earlier = mConnection.callback;
                mConnection.callback = earlier == null ? callback : adapter -> {
                    earlier.onAdapterGet(adapter);
                    callback.onAdapterGet(adapter);
                };
            }
        }
    }

    /**
     * unbindService with DMSDP service
     *
     * @param context the context
     */
    public static void unbindAidlService(Context context) {
        // Acts only when bound (from a successful bind until this unbind, even if the service
        // disconnected meanwhile). Clearing the adapter and service means the next
        // getDMSDPAdapter binds again, and clearing mThread lets the next adapter start a new
        // looper thread.
        try {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "unbindAidlService mDMSDPBound = " + mDMSDPBound);
                if (mDMSDPBound) {
                    mDMSDPService = null;
                    mDMSDPAdapter = null;
                    context.unbindService(mConnection);
                    mDMSDPBound = false;
                    if (mThread != null) {
                        // quitSafely exists from API 18; it lets messages already due be
                        // delivered, while quit drops everything still queued.
                        if (Build.VERSION.SDK_INT >= 18) {
                            mThread.quitSafely();
                        } else {
                            mThread.quit();
                        }
                        mThread = null;
                    }
                }
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, "error in unbindAidlService mDMSDPService" + e.getLocalizedMessage());
            // Marks the connection unbound even when unbindService failed, so a later bind attempt
            // is not skipped.
            mDMSDPBound = false;
        }
    }

    /**
     * The callback gets null before the unbind runs. This is called with DMSDP_LOCK already held;
     * Java monitors are reentrant, so unbindAidlService can take the same lock again without
     * blocking.
     */
    private static void callBackNull(Context context, DMSDPAdapterCallback callback) {
        callback.onAdapterGet(null);
        unbindAidlService(context);
    }

    private static class DMSDPServiceConnection implements ServiceConnection {
        private Context context;

        private DMSDPAdapterCallback callback;

        DMSDPServiceConnection(Context context, DMSDPAdapterCallback callback) {

            // The application context is kept so the connection does not hold on to a caller's
            // Activity.
            this.context = context.getApplicationContext();
            this.callback = callback;
            HwLog.d(TAG, "DMSDPServiceConnection construct");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "client onServiceConnected  || service " + service);
                // The binder is kept only if the service reports hasInit() as true. A
                // RemoteException from that call counts as not initialised, so mDMSDPService ends
                // up null and the caller is handed null below.
                mDMSDPService = IDMSDPAdapter.Stub.asInterface(service);
                boolean initFlag = false;
                try {
                    initFlag = mDMSDPService.hasInit();
                } catch (RemoteException e) {
                    HwLog.e(TAG, "error in onServiceConnected" + e.getLocalizedMessage());
                }

                if (!initFlag) {
                    HwLog.d(TAG, "DMSDPService has not init. set mDMSDPService = null");
                    mDMSDPService = null;
                }

                // An existing adapter is reused, along with its listener maps; a new one starts
                // the looper thread.
                if (mDMSDPAdapter == null) {
                    mDMSDPAdapter = new DMSDPAdapter();
                }
                setDMSDPService(mDMSDPService);
                mConnection = this;
                // Bound (already set by the bind) holds even when the service was rejected above,
                // so that callBackNull's unbindAidlService really releases the binding instead of
                // skipping it as unbound.
                mDMSDPBound = true;
                // Covers clients that called getDMSDPAdapter directly rather than createInstance;
                // without a stored context releaseInstance would treat the instance as never
                // created and never unbind.
                if (mDMSDPContext == null) {
                    mDMSDPContext = context;
                }

                if (callback != null) {
                    // A rejected service becomes a null adapter for the caller followed by an
                    // unbind.
                    if (mDMSDPAdapter.hasNullService()) {
                        DMSDPAdapter.callBackNull(this.context, callback);
                    } else {
                        callback.onAdapterGet(mDMSDPAdapter);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "onServiceDisconnected");
                // The binding stays registered (and bound) until unbindAidlService releases it.
                mDMSDPService = null;
                mDMSDPAdapter = null;
                if (mThread != null) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        mThread.quitSafely();
                    } else {
                        mThread.quit();
                    }
                    mThread = null;
                }
                // After this the connection holds no callback. If the system reconnects this same
                // binding, onServiceConnected restores the static state and notifies only the
                // callers that asked for an adapter since; the application context stays for its
                // unbind.
                callback = null;
            }
        }
    }

    /**
     * Register listener, this method should be called before startScan.
     *
     * @param protocol value passed through to the service
     * @param listener listener implements DMSDPListener interface
     * @return result of the service; -2 if listener or service is null; -3 on
     *         remote exception
     */
    public int registerDMSDPListener(int protocol, DMSDPListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "registerDMSDPListener listener null");
                return -2;
            }
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null
                    || mDMSDPAdapter.getLooper() == null) {
                HwLog.e(TAG, "registerDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Reusing an existing transport means registering the same listener twice passes the
            // identical transport to the service.
            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(listener);
            if (transport == null) {
                transport = new DMSDPListenerTransport(listener, mDMSDPAdapter.getLooper());
                mDMSDPListenerTransportMap.put(listener, transport);
            }

            try {
                return mDMSDPAdapter.getDMSDPService().registerDMSDPListener(protocol, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Unregister listener
     *
     * @param protocol value passed through to the service
     * @param listener listener implements DMSDPListener interface
     * @return result of the service; -2 if listener or service is null; -4 if
     *         listener was not registered; -3 on remote exception
     */
    public int unRegisterDMSDPListener(int protocol, DMSDPListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener listener null");
                return -2;
            }
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(listener);
            if (transport == null) {
                HwLog.d(TAG, "DMSDPListener was not register");
                return -4;
            }

            try {
                // The local entry is dropped before the remote call, so even when the call fails
                // with -3 the listener is forgotten here and a repeat unregister returns -4.
                mDMSDPListenerTransportMap.remove(listener);
                return mDMSDPAdapter.getDMSDPService().unRegisterDMSDPListener(protocol, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Start discover
     *
     * @param businessId value passed through to the service
     * @param protocol protocol to discover with, 1 to 767
     * @param deviceFilter filter devices to discover, 0 to 31
     * @param serviceFilter filter services to discover, 0 to 63
     * @param listener listener implements DiscoverListener interface
     * @return result of the service; -2 on invalid input or null service; -3
     *         on remote exception
     */
    public int startDiscover(int businessId, int protocol, int deviceFilter, int serviceFilter,
            DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDiscover start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null
                    || mDMSDPAdapter.getLooper() == null) {
                HwLog.e(TAG, "startDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // Inclusive ranges: protocol 1 to 767, deviceFilter 0 to 31, serviceFilter 0 to 63.
            // The service check comes first, so with no service the result is -2 whatever the
            // arguments.
            if (protocol < 1
                    || protocol > 767) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }
            if (deviceFilter < 0
                    || deviceFilter > 31) {
                HwLog.e(TAG, "startDiscover device filter is not valid");
                return -2;
            }
            if (serviceFilter < 0
                    || serviceFilter > 63) {
                HwLog.e(TAG, "startDiscover service filter is not valid");
                return -2;
            }
            // The same listener across several startDiscover calls shares one transport, which
            // stopDiscover later looks up.
            DiscoverListenerTransport transport = mDiscoverListenerTransportMap.get(listener);
            if (transport == null) {
                transport = new DiscoverListenerTransport(listener, mDMSDPAdapter.getLooper());
                mDiscoverListenerTransportMap.put(listener, transport);
            }
            try {
                return mDMSDPAdapter.getDMSDPService().startDiscover(businessId, protocol, deviceFilter,
                        serviceFilter, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startDiscover ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Stop discover
     *
     * @param businessId value passed through to the service
     * @param protocol protocol used for discovery, 1 to 767
     * @param listener listener implements DiscoverListener interface
     * @return result of the service; -2 on invalid input or null service; -4
     *         if listener was not registered; -3 on remote exception
     */
    public int stopDiscover(int businessId, int protocol, DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDiscover start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "stopDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }
            if (protocol < 1
                    || protocol > 767) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            DiscoverListenerTransport transport = mDiscoverListenerTransportMap.get(listener);
            if (transport == null) {
                HwLog.d(TAG, "DiscoverListener was not register");
                return -4;
            }
            try {
                // Removed before the remote call, so a RemoteException still forgets the transport
                // and a later stopDiscover for the same listener returns -4.
                mDiscoverListenerTransportMap.remove(listener);
                return mDMSDPAdapter.getDMSDPService().stopDiscover(businessId, protocol, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopDiscover ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Start scan
     *
     * @param businessId value passed through to the service
     * @param protocol protocol to scan with, 1 to 767
     * @return result of the service; -2 on invalid input or null service; -3
     *         on remote exception
     */
    public int startScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startScan start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "startScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            if (protocol < 1
                    || protocol > 767) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().startScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Stop scan
     *
     * @param businessId value passed through to the service
     * @param protocol protocol used for scanning, 1 to 767
     * @return result of the service; -2 on invalid input or null service; -3
     *         on remote exception
     */
    public int stopScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopScan start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "stopScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            if (protocol < 1
                    || protocol > 767) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().stopScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Connect with device
     *
     * @param businessId value passed through to the service
     * @param protocol protocol to connect with
     * @param device specified device, which is a remote DMSDP device
     * @param params args can be null
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     * @see DMSDPAdapterCallback
     */
    public int connectDevice(int businessId, int protocol, DMSDPDevice device,
            Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "connectDevice start.");
            // Sec:安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "connectDevice DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return mDMSDPAdapter.getDMSDPService().connectDevice(businessId, protocol, device, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Disconnect with specified device
     *
     * @param businessId value passed through to the service
     * @param protocol protocol used for the connection
     * @param device specified device, which is a remote DMSDP device
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     */
    public int disconnectDevice(int businessId, int protocol, DMSDPDevice device) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "disconnectDevice start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "disconnectDevice DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().disconnectDevice(businessId, protocol, device);
            } catch (RemoteException e) {
                HwLog.e(TAG, "disconnectDevice ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Request service(s) from other device.
     *
     * @param device device to request from
     * @param serviceMask services to request, min 1 and max 524287
     * @return result of the service; -2 if serviceMask is invalid or service
     *         is null; -3 on remote exception
     */
    public int requestDeviceService(int protocol, DMSDPDevice device, int serviceMask) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "requestDeviceService start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "requestDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }
            // Inclusive range 1 to 524287; a mask of 0 is rejected.
            if (serviceMask < 1
                    || serviceMask > 524287) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().requestDeviceService(protocol, device, serviceMask);
            } catch (RemoteException e) {
                HwLog.e(TAG, "requestDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Start a service after device connected;
     *
     * @param deviceService device service supplied
     * @param type service type to start
     * @param params args can be null
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     */
    public int startDeviceService(int protocol, DMSDPDeviceService deviceService, int type,
            Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDeviceService start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "startDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().startDeviceService(protocol, deviceService, type, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Stop a service
     *
     * @param deviceService device service supplied
     * @param type service type to stop
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     */
    public int stopDeviceService(int protocol, DMSDPDeviceService deviceService, int type) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDeviceService start");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "stopDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().stopDeviceService(protocol, deviceService, type);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Update service
     *
     * @param deviceService device service supplied
     * @param type service type to update
     * @param params args can be null
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     */
    public int updateDeviceService(int protocol, DMSDPDeviceService deviceService, int type,
            Map<String, Object> params) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "updateDeviceService");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "updateDeviceService DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().updateDeviceService(protocol, deviceService, type, params);
            } catch (RemoteException e) {
                HwLog.e(TAG, "updateDeviceService ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Register listener for data sent from specified device
     *
     * @param protocol value passed through to the service
     * @param device remote device to listen
     * @param type data type sent from remote device
     * @param listener listener implements DataListener interface
     * @return result of the service; -2 if listener or service is null; -3 on
     *         remote exception
     * @see DataListener
     */
    public int registerDataListener (int protocol, DMSDPDevice device, int type, DataListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "registerDataListener listener null");
                return -2;
            }
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null
                    || mDMSDPAdapter.getLooper() == null) {
                HwLog.e(TAG, "registerDataListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            DataListenerTransport transport = mDataListenerTransportMap.get(listener);
            if (transport == null) {
                transport = new DataListenerTransport(listener, mDMSDPAdapter.getLooper());
                mDataListenerTransportMap.put(listener, transport);
            }

            try {
                return mDMSDPAdapter.getDMSDPService().registerDataListener(protocol, device, type, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Unregister listener
     *
     * @param protocol value passed through to the service
     * @param device the device see {@link DMSDPDevice}
     * @param type data type
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     * @see DataListener
     */
    public int unRegisterDataListener(int protocol, DMSDPDevice device, int type) {
        synchronized (DMSDP_LOCK) {
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return mDMSDPAdapter.getDMSDPService().unRegisterDataListener(protocol, device, type);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Send data out
     *
     * @param protocol value passed through to the service
     * @param device the device see {@link DMSDPDevice}
     * @param type data type
     * @param data data to send
     * @return result of the service; -2 if service is null; -3 on remote
     *         exception
     */
    public int sendData(int protocol, DMSDPDevice device, int type, byte[] data) {
        synchronized (DMSDP_LOCK) {
            HwLog.d(TAG, "sendData");
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "sendData DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return mDMSDPAdapter.getDMSDPService().sendData(protocol, device, type, data);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendData ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Send key event from DMSDP client to DMSDP service
     *
     * @param keyCode
     * @param action
     * @return result of the service; -2 if action is invalid or service is
     *         null; -3 on remote exception
     */
    public int sendKeyEvent(int protocol, int keyCode, int action) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendKeyEvent start");
            // Action must be 0, 1 or 2 and is checked before the service state, so a bad action
            // gives -2 even with no service.
            if (action < KEY_ACTION_MIN || action > KEY_ACTION_MAX) {
                HwLog.e(TAG, "sendKeyEvent invalid action: " + action);
                return -2;
            }
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "sendKeyEvent DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            try {
                // payload is the key code bytes followed by the action bytes
                byte[] keyCodeBytes = Util.intToByteArray(keyCode);
                byte[] actionBytes = Util.intToByteArray(action);
                // Buffer length is the sum of both encodings, with the key code bytes first and
                // the action bytes directly after.
                byte[] sendBytes = new byte[keyCodeBytes.length + actionBytes.length];
                System.arraycopy(keyCodeBytes, 0, sendBytes, 0, keyCodeBytes.length);
                System.arraycopy(actionBytes, 0, sendBytes, keyCodeBytes.length, actionBytes.length);
                return mDMSDPAdapter.getDMSDPService().sendData(protocol, null, 3, sendBytes);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendKeyEvent ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Send hot word from DMSDP client to DMSDP service
     *
     * @param hotWordStr
     * @return result of the service; -2 if hot word is empty or service is
     *         null; -3 on remote exception
     */
    public int sendHotWord(int protocol, String hotWordStr) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendHotWord start");
            if (TextUtils.isEmpty(hotWordStr)) {
                HwLog.e(TAG, "sendHotWord hotWordStr is null or empty");
                return -2;
            }
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "sendHotWord DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            try {
                // getBytes() uses the platform default charset, which on Android is UTF-8.
                return mDMSDPAdapter.getDMSDPService().sendData(protocol, null, 2,
                        hotWordStr.getBytes());
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendHotWord ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Set device info
     *
     * @param protocol
     * @param deviceInfo
     */
    public int setDeviceInfo(int protocol, DeviceInfo deviceInfo) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setDeviceInfo start");
            if (null == deviceInfo) {
                HwLog.d(TAG, "setDeviceInfo: deviceInfo is null");
                return -2;
            }
            // 安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "setDeviceInfo DMSDPService is null, createInstance ERROR");
                return -2;
            }
            try {
                return mDMSDPAdapter.getDMSDPService().setDeviceInfo(protocol, deviceInfo);
            } catch (RemoteException e) {
                HwLog.e(TAG, "collectDeviceInfo ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Get the trusted device list
     *
     * @param protocol
     * @param deviceList
     * @return -2 if adapter, service or deviceList is null; -3 on remote
     *         exception; or else the result of the service
     */
    public int getTrustDeviceList(int protocol, List<DMSDPDevice> deviceList) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "getTrustDeviceList start");
            // Checks run in order adapter, service, list; each failure returns -2.
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "getTrustDeviceList mDMSDPAdapter is null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "getTrustDeviceList dmsdpService is null");
                return -2;
            }

            if (deviceList == null) {
                HwLog.e(TAG, "getTrustDeviceList devices is null");
                return -2;
            }

            // -3 is reached only through the caught RemoteException; every other path returns
            // inside the try.
            try {
                return dmsdpService.getTrustDeviceList(protocol, deviceList);
            } catch (RemoteException e) {
                HwLog.e(TAG, "getTrustDeviceList failed");
            }
            return -3;
        }
    }

    /**
     * Delete the device from the trusted device list
     *
     * @param protocol
     * @param deviceID
     * @return -2 if adapter or service is null or deviceID is empty; -3 on
     *         remote exception; or else the result of the service
     */
    public int deleteTrustDevice(int protocol, String deviceID) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "deleteTrustDevice start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "deleteTrustDevice mDMSDPAdapter is null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "deleteTrustDevice dmsdpService is null");
                return -2;
            }

            if (TextUtils.isEmpty(deviceID)) {
                HwLog.e(TAG, "deleteTrustDevice deviceId is empty");
                return -2;
            }

            try {
                return dmsdpService.deleteTrustDevice(protocol, deviceID);
            } catch (RemoteException e) {
                HwLog.e(TAG, "deleteTrustDevice failed");
            }
            return -3;
        }
    }

    /**
     * Set the secure file listener
     *
     * @param protocol
     * @param listener
     */
    public void setSecureFileListener(int protocol, ISecureFileListener listener) {
        // Failures are only logged because the method returns nothing. The listener goes to the
        // service as given, without a transport and without a null check.
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setSecureFileListener start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "setSecureFileListener mDMSDPAdapter is null");
                return;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "setSecureFileListener dmsdpService is null");
                return;
            }
            try {
                dmsdpService.setSecureFileListener(protocol, listener);
            } catch (RemoteException e) {
                HwLog.e(TAG, "setSecureFileListener failed");
            }
        }
    }

    /**
     * Sending MotionEvent
     *
     * @param event MotionEvent
     */
    public static int sendHiSightMotionEvent(MotionEvent event) {
        // Static and does not take DMSDP_LOCK; it reads mDMSDPService once into a local and works
        // without an adapter instance. Every local failure returns -1 rather than the -2 and -3
        // used elsewhere.
        HwLog.d(TAG, "sendMotionEvent start");
        IDMSDPAdapter dmsdpService = mDMSDPService;
        if (event == null || dmsdpService == null) {
            HwLog.e(TAG, "sendMotionEvent event but DMSDPService is null");
            return -1;
        }

        try {
            return dmsdpService.sendData(1, null, 4, Util.parcelableToByteArray(event));
        } catch (RemoteException e) {
            HwLog.e(TAG, "error in sendMotionEvent: " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Sending keyEvent
     *
     * @param event keyEvent
     */
    public static int sendHiSightKeyEvent(KeyEvent event) {
        // Same rules as sendHiSightMotionEvent: no lock, no adapter needed, -1 for a null event, a
        // null service or a RemoteException.
        HwLog.d(TAG, "sendKeyEvent start");
        IDMSDPAdapter dmsdpService = mDMSDPService;
        if (event == null || dmsdpService == null) {
            HwLog.e(TAG, "sendKeyEvent event or DMSDPService is null");
            return -1;
        }

        try {
            return dmsdpService.sendData(1, null, 5, Util.parcelableToByteArray(event));
        } catch (RemoteException e) {
            HwLog.e(TAG, "error in sendKeyEvent: " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Get lock object.
     */
    public static final Object getDMSDPLock() {
        // Callers that synchronize on this object serialize with every locked adapter method and
        // with the service connection callbacks.
        return DMSDP_LOCK;
    }

    /**
     * Report data to the service
     *
     * @param params data to report
     */
    public void reportData(Map params) {
        // Takes no lock and returns nothing; a null map, adapter or service is only logged.
        if (params == null || mDMSDPAdapter == null) {
            HwLog.e(TAG,"params or adapter is null");
            return;
        }
        IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
        if (dmsdpService == null) {
            HwLog.e(TAG,"service error");
            return;
        }

        try {
            dmsdpService.reportData(params);
        } catch (RemoteException e) {
            HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
        }
    }

    /**
     * Register dmsdpCarAudioListener
     *
     * @param type       value passed through to the service
     * @param listener   listener implements DMSDPCarAudioListener
     * @return result of the service; -2 if listener or service is null; -3 on
     *         remote exception
     */
    public int registerDmsdpCarAudioListener(int type, DMSDPCarAudioListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener listener null");
                return -2;
            }
            // Sec:安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Car audio transports are built without a looper, so unlike the other registrations
            // no looper is required here.
            DMSDPCarAudioListenerTransport transport = mDmsdpCarAudioListenerTransportMap.get(listener);
            if (transport == null) {
                transport = new DMSDPCarAudioListenerTransport(listener);
                mDmsdpCarAudioListenerTransportMap.put(listener, transport);
            }

            try {
                return mDMSDPAdapter.getDMSDPService().registerDmsdpCarAudioListener(type, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Unregister dmsdpCarAudioListener
     *
     * @param type       value passed through to the service
     * @param listener   listener implements DMSDPCarAudioListener
     * @return result of the service; -2 if listener or service is null; -4 if
     *         listener was not registered; -3 on remote exception
     */
    public int unRegisterDmsdpCarAudioListener(int type, DMSDPCarAudioListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener listener null");
                return -2;
            }
            // Sec:安全相关，如果未调用getDMSDPAdapter，则拒绝进行业务操作。
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
                return -2;
            }

            DMSDPCarAudioListenerTransport transport = mDmsdpCarAudioListenerTransportMap.get(listener);
            if (transport == null) {
                HwLog.d(TAG, "DMSDPCarAudioListenerTransport was not register");
                return -4;
            }

            try {
                // Removed before the remote call; after a -3 the listener is already forgotten
                // locally and a repeat returns -4.
                mDmsdpCarAudioListenerTransportMap.remove(listener);
                return mDMSDPAdapter.getDMSDPService().unRegisterDmsdpCarAudioListener(type, transport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Takeover dmsdp pin show operation
     *
     * @param listener  a listener already registered by registerDMSDPListener
     * @return -2 if listener, adapter or service is null or listener is not
     *         registered; -3 on remote exception; or else the result of the service
     */
    public int takeoverDmsdpPinShow(DMSDPListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow listener null");
                return -2;
            }
            // A missing looper is refused even though no transport is created here.
            if (mDMSDPAdapter == null || mDMSDPAdapter.getDMSDPService() == null || mDMSDPAdapter.getLooper() == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Only a listener already registered through registerDMSDPListener has a transport; an
            // unregistered one gives -2 here, not -4.
            DMSDPListenerTransport transport = mDMSDPListenerTransportMap.get(listener);
            if (transport == null) {
                HwLog.e(TAG, "takeoverDmsdpPinShow transport null");
                return -2;
            } else {
                try {
                    return mDMSDPAdapter.getDMSDPService().takeoverDmsdpPinShow(transport);
                } catch (RemoteException e) {
                    HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                    return -3;
                }
            }
        }
    }
}
