/*
 * Wraps one DMSDPAdapter for the car side. createInstance asks DMSDPAdapter for an adapter
 * asynchronously and wraps it. It then links a death recipient to the service binder, and only
 * after that publishes the wrapper as the static instance and hands it to the callback.
 * releaseInstance unlinks that recipient, clears the instance and releases the DMSDPAdapter; the
 * death recipient runs the same release before calling onBinderDied. Every other method forwards
 * to the wrapped adapter with the fixed business id and returns its result unchanged.
 */
package com.huawei.dmsdpsdk.hicar;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.IDMSDPAdapter;

import java.util.Map;

/**
 * The car's entry to the DMSDP service: creates and releases the DMSDPAdapter, carries the car's
 * calls to it, and reports the death of the service's binder.
 *
 */
public final class CarAdapter {
    private static final String TAG = "CarAdapter";

    /**
     * Business id the car's calls carry to the DMSDP service.
     */
    private static final int BUSINESS_ID = 1;

    /**
     * Guards mCarAdapter, which the adapter callback sets and releaseInstance clears, including
     * when the death recipient calls it on a binder thread.
     */
    private static final Object LOCK = new Object();

    /**
     * Kept so releaseInstance can find the binder and recipient to unlink; nothing else in this
     * class reads it.
     */
    private static CarAdapter mCarAdapter;

    private final DMSDPAdapter mDmsdpAdapter;

    private final IBinder mServiceBinder;

    private final IBinder.DeathRecipient mDeathRecipient;

    /**
     * CarAdapter callback
     *
     */
    public interface CarAdapterCallback {
        /**
         * @param adapter the adapter, or null when the DMSDP service is not usable
         */
        void onAdapterGet(CarAdapter adapter);

        void onBinderDied();
    }

    private CarAdapter(DMSDPAdapter dmsdpAdapter, final CarAdapterCallback callback) {
        mDmsdpAdapter = dmsdpAdapter;
        IDMSDPAdapter service = dmsdpAdapter.getDMSDPService();
        // Null when the adapter has no service interface; then no death link is made and
        // releaseInstance skips the unlink.
        mServiceBinder = service == null ? null : service.asBinder();
        // Releases before notifying, so by the time onBinderDied runs the static instance is
        // cleared and the DMSDPAdapter released.
        mDeathRecipient = () -> {
            HwLog.e(TAG, "DMSDP service binder died");
            releaseInstance();
            callback.onBinderDied();
        };
    }

    /**
     * Binds the DMSDP service; the callback gets the adapter, or null when the service is not
     * usable.
     */
    public static void createInstance(Context context, final CarAdapterCallback callback) {
        HwLog.d(TAG, "createInstance");
        DMSDPAdapter.createInstance(context, new DMSDPAdapterCallback() {
            @Override
            public void onAdapterGet(DMSDPAdapter adapter) {
                if (adapter == null) {
                    HwLog.e(TAG, "DMSDPAdapter is null");
                    // Clears the stored context and releases any binding left, so the next
                    // createInstance binds afresh.
                    DMSDPAdapter.releaseInstance();
                    callback.onAdapterGet(null);
                    return;
                }
                CarAdapter carAdapter = new CarAdapter(adapter, callback);
                try {
                    if (carAdapter.mServiceBinder != null) {
                        // linkToDeath throws RemoteException when the binder is already dead,
                        // which the catch below reports as no adapter.
                        carAdapter.mServiceBinder.linkToDeath(carAdapter.mDeathRecipient, 0);
                    }
                } catch (RemoteException e) {
                    HwLog.e(TAG, "DMSDP service already died");
                    DMSDPAdapter.releaseInstance();
                    callback.onAdapterGet(null);
                    return;
                }
                // Published only once linking has succeeded or was skipped for a null binder.
                synchronized (LOCK) {
                    mCarAdapter = carAdapter;
                }
                callback.onAdapterGet(carAdapter);
            }
        });
    }

    /**
     * Unbinds the DMSDP service.
     */
    public static void releaseInstance() {
        HwLog.d(TAG, "releaseInstance");
        synchronized (LOCK) {
            // Unlinks only the stored wrapper; with no stored wrapper or a null binder, the
            // DMSDPAdapter is still released below.
            if (mCarAdapter != null && mCarAdapter.mServiceBinder != null) {
                mCarAdapter.mServiceBinder.unlinkToDeath(mCarAdapter.mDeathRecipient, 0);
            }
            mCarAdapter = null;
        }
        // Runs outside the lock, and runs even when no wrapper was stored.
        DMSDPAdapter.releaseInstance();
    }

    /**
     * Each forwarder passes BUSINESS_ID as the first argument and returns the adapter's int result
     * without checking it.
     */
    public int registerDMSDPListener(DMSDPListener listener) {
        return mDmsdpAdapter.registerDMSDPListener(BUSINESS_ID, listener);
    }

    public int unRegisterDMSDPListener(DMSDPListener listener) {
        return mDmsdpAdapter.unRegisterDMSDPListener(BUSINESS_ID, listener);
    }

    /**
     * @param type connection type, e.g. 4 for the wireless (Nearby) channel
     */
    public int connectDevice(int type, DMSDPDevice device) {
        return mDmsdpAdapter.connectDevice(BUSINESS_ID, type, device, null);
    }

    public int disconnectDevice(int type, DMSDPDevice device) {
        return mDmsdpAdapter.disconnectDevice(BUSINESS_ID, type, device);
    }

    /**
     * @param type service event the car asks for, e.g. 204 start, 202 pause, 205 stop
     */
    public int updateDeviceService(DMSDPDeviceService service, int type) {
        return mDmsdpAdapter.updateDeviceService(BUSINESS_ID, service, type, null);
    }

    public int registerDataListener(DMSDPDevice device, int type, DataListener listener) {
        return mDmsdpAdapter.registerDataListener(BUSINESS_ID, device, type, listener);
    }

    public int unRegisterDataListener(DMSDPDevice device, int type) {
        return mDmsdpAdapter.unRegisterDataListener(BUSINESS_ID, device, type);
    }

    public int sendData(DMSDPDevice device, int type, byte[] data) {
        return mDmsdpAdapter.sendData(BUSINESS_ID, device, type, data);
    }

    public int sendKeyEvent(int keyCode, int action) {
        return mDmsdpAdapter.sendKeyEvent(BUSINESS_ID, keyCode, action);
    }

    public int sendHotWord(String hotWord) {
        return mDmsdpAdapter.sendHotWord(BUSINESS_ID, hotWord);
    }

    public int setDeviceInfo(DeviceInfo deviceInfo) {
        return mDmsdpAdapter.setDeviceInfo(BUSINESS_ID, deviceInfo);
    }

    public int registerDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        return mDmsdpAdapter.registerDmsdpCarAudioListener(BUSINESS_ID, listener);
    }

    public int unRegisterDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        return mDmsdpAdapter.unRegisterDmsdpCarAudioListener(BUSINESS_ID, listener);
    }

    /**
     * Unlike the other forwarders, this one carries no business id and returns nothing.
     */
    public void reportData(Map<String, Object> params) {
        mDmsdpAdapter.reportData(params);
    }
}
