/*
 * Lazily created singleton that loads the native auth library, passes received pairing data and
 * connection parameters to it, answers trusted-peer queries, and tears the native state down once
 * a final result is known. The constructor loads the libraries, calls nativeSetup, and then passes
 * the car's device id and a random session id. The native calls depend on that order.
 * ConnectAuthCallBack.saveServiceResult stores each result through setAuthResult. resetAuth reads
 * it to decide whether to destroy the native side and drop the singleton, so that the next
 * getInstance call builds a new one.
 */
package com.huawei.authagent.service.auth;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

/*
 * record Authentication Result
 */
public class HiChainAuthControl {

    /**
     * These are loaded explicitly, before NATIVE_LIB, only on API levels below JELLY_BEAN_MR2.
     */
    private static final String[] DEPENDENCY_LIB_ARRAY = {"securec", "crypto",
            "HwKeystoreSDK", "HwDeviceAuthSDK",};

    private static final String NATIVE_LIB = "ConnectAuthNative";

    /**
     * checkTrustPeer and deleteTrustPeer return this for a null or empty device id, without
     * calling into native code.
     */
    private static final int EXCEPTION_CODE = 1;

    private static final String TAG = "HiChainAuthControl ";

    private static final int AUTH_SUCCESS = 0;        // Authentication Success

    private static final int AUTH_FAILED = 1;           // Authentication Failure

    private static HiChainAuthControl sInstance;

    /**
     * This starts at 0, which equals AUTH_SUCCESS. A resetAuth(false) call before any result is
     * set is therefore treated as final.
     */
    private int mAuthResult;

    private HiChainAuthControl() {
        LogUtils.i(TAG, "init");
        // The library must be loaded before initNativeMethods calls any native method; otherwise
        // UnsatisfiedLinkError is thrown.
        initConnectAuthLibrary();
        initNativeMethods();
    }

    public static synchronized HiChainAuthControl getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "start getInstance");
            sInstance = new HiChainAuthControl();
        }
        return sInstance;
    }

    /**
     * Only the reference is cleared. The next getInstance call builds a new instance, which calls
     * nativeSetup again and passes a fresh session id.
     */
    public static synchronized void releaseHiChainAuthControl() {
        sInstance = null;
    }

    private int getSessionId() {
        SecureRandom random = new SecureRandom();
        // This can be any int, negative values included.
        return random.nextInt();
    }

    /**
     * Load libraries
     */
    public void initConnectAuthLibrary() {
        LogUtils.i(TAG, "initConnectAuthLibrary");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtils.i(TAG, "load dependency.");
            for (String libName : DEPENDENCY_LIB_ARRAY) {
                System.loadLibrary(libName);
            }
        }
        System.loadLibrary(NATIVE_LIB);
        ConnectAuthNative.nativeSetup();
    }

    private void initNativeMethods() {
        ConnectAuthNative.nativeTransmitDeviceId(
                CarInfoAdapter.getInstance().getCarInfo().getDeviceId());
        // Each instance sends its own random session id.
        ConnectAuthNative.nativeGetInstance(getSessionId());
    }

    /**
     * Receive Data
     *
     * @param receiveData receiveData
     * @param selfEasyConnId selfEasyConnId
     * @param peerEasyConnId peerEasyConnId
     * @param pinCode pinCode
     */
    public void receiveData(byte[] receiveData,
            String selfEasyConnId, String peerEasyConnId, String pinCode) {
        // A null self id is only logged and is still passed to native code. The peer id and the
        // data are required.
        if (selfEasyConnId == null) {
            LogUtils.w(TAG, "sel id is null");
        }
        if (peerEasyConnId == null) {
            LogUtils.w(TAG, "sel peer id is null");
            return;
        }
        if (receiveData == null) {
            LogUtils.w(TAG, "receive data is null");
            return;
        }
        // The connection parameters are handed over before the data, so the native side has them
        // when it handles the data.
        ConnectAuthNative.nativeTransmitHiChainParams(selfEasyConnId, peerEasyConnId, pinCode);
        LogUtils.i(TAG, "receiveData len:" + receiveData.length);
        ConnectAuthNative.nativeHandleReceivedData(receiveData);
    }

    /**
     * check Trust Peer
     *
     * @param deviceId deviceId
     * @return int
     */
    public int checkTrustPeer(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "checkTrustPeer authId is null");
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeIsTrustPeer(deviceId);
    }

    /**
     * delete Trust Peer
     *
     * @param deviceId deviceId
     * @return int
     */
    public int deleteTrustPeer(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "deleteTrustPeer authId is null");
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeDeleteTrustPeer(deviceId);
    }

    /**
     * get Trust Peer Lists
     *
     * @param deviceId deviceId
     * @return trust peer lists
     */
    public ArrayList<String> getTrustPeerLists(String deviceId) {
        // There is no empty check here, so deviceId goes to native code unchanged.
        return ConnectAuthNative.nativeListTrustPeers(deviceId);
    }

    /**
     * clear pin code
     */
    public void clearPinCode() {
        ConnectAuthNative.nativeClearPin();
    }

    public void setAuthResult(int result) {
        mAuthResult = result;
    }

    /**
     * reset auth result.
     *
     * @param isForce 强制销毁
     */
    public void resetAuth(boolean isForce) {
        LogUtils.i(TAG, "reset Auth.");
        // The forced path skips the result check and the failure report.
        if (isForce) {
            DfxWrapper.getInstance().clearTraceId();
            ConnectAuthNative.nativeDestroy();
            releaseHiChainAuthControl();
            return;
        }
        // A failure is reported to DfxWrapper before teardown.
        if (mAuthResult == AUTH_FAILED) {
            DfxWrapper.getInstance().authenticationFail();
        }
        // For example, a result of 2 is logged, and the method returns with the native state and
        // the singleton left as they are.
        if (mAuthResult != AUTH_SUCCESS && mAuthResult != AUTH_FAILED) {
            LogUtils.w(TAG, "it is not the final result." + "current result is: " + mAuthResult);
            return;
        }
        DfxWrapper.getInstance().clearTraceId();
        ConnectAuthNative.nativeDestroy();
        releaseHiChainAuthControl();
    }

    public void destroyAuth() {
        // Unlike resetAuth, this keeps the singleton and the trace id, so getInstance keeps
        // returning the same instance.
        ConnectAuthNative.nativeDestroy();
    }

}
