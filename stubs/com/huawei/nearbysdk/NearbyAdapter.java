// Stand-in for the Nearby SDK (com.huawei.nearbysdk) and the Nearby service behind it, with the
// called members only. The car's adapter keeps its socket listeners; a phone stand-in asks it for a
// channel with requestChannel and takes the channels the car opens to its Bluetooth MAC with setPeer.
// A channel is a pair of in-memory streams.
package com.huawei.nearbysdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class NearbyAdapter {
    private static final long ANSWER_TIMEOUT_MS = 10 * 1000;

    private static final int NO_PEER = -1;

    private static final Map<String, Consumer<NearbySocket>> PEERS = new ConcurrentHashMap<>();

    private static NearbyAdapter sInstance;

    private final Map<NearbyConfig.BusinessTypeEnum, SocketListener> mListeners = new ConcurrentHashMap<>();

    private final NearbyDeviceManager mDeviceManager = new NearbyDeviceManager();

    public static synchronized void createInstance(Context context, NearbyAdapterCallback callback) {
        if (sInstance == null) {
            sInstance = new NearbyAdapter();
        }
        callback.onAdapterGet(sInstance);
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    public void registerSocketListener(NearbyConfig.BusinessTypeEnum businessType, int businessId,
            SocketListener listener) {
        mListeners.put(businessType, listener);
    }

    public void unRegisterSocketListener(SocketListener listener) {
        mListeners.values().remove(listener);
    }

    public NearbyDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Opens a channel to the device's Bluetooth MAC; the result arrives on another thread.
     */
    public boolean openNearbySocket(final NearbyConfig.BusinessTypeEnum businessType, final int channel,
            int businessId, String tag, final NearbyDevice device, int timeout, final CreateSocketListener listener) {
        new Thread(() -> {
            Consumer<NearbySocket> peer = PEERS.get(device.getBluetoothMac());
            if (peer == null) {
                listener.onCreateFail(NO_PEER);
                return;
            }
            NearbySocket[] ends = NearbySocket.pair(device, null, channel);
            peer.accept(ends[1]);
            listener.onCreateSuccess(ends[0]);
        }, "NearbyOpenSocket").start();
        return true;
    }

    /**
     * Phone side: asks the car for a channel of the given type and returns the phone's end, or null
     * when the car has no adapter or listener for it or rejects the request.
     */
    public static NearbySocket requestChannel(NearbyDevice phone, NearbyConfig.BusinessTypeEnum businessType,
            int businessId, int channel) throws InterruptedException {
        NearbyAdapter car = sInstance;
        SocketListener listener = car == null ? null : car.mListeners.get(businessType);
        if (listener == null) {
            return null;
        }
        NearbySocket[] ends = NearbySocket.pair(phone, null, channel);
        ChannelCreateRequest request = new ChannelCreateRequest(businessType, businessId, ends[0]);
        listener.onConnectRequest(request);
        return request.awaitAccepted(ANSWER_TIMEOUT_MS) ? ends[1] : null;
    }

    /**
     * Phone side: takes the channels the car opens to this Bluetooth MAC; null stops taking them.
     */
    public static void setPeer(String bluetoothMac, Consumer<NearbySocket> peer) {
        if (peer == null) {
            PEERS.remove(bluetoothMac);
        } else {
            PEERS.put(bluetoothMac, peer);
        }
    }
}
