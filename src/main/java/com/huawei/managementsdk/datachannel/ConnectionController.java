package com.huawei.managementsdk.datachannel;

import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

import java.util.Map;

/**
 * Data channel to the connected phone: the car adapter and phone of the connection, the link
 * addresses the device service reports with it and the session key of the pairing.
 *
 */
public class ConnectionController {
    private static final String TAG = "ConnectionController ";

    private static final int HARDWARE_DATA_TYPE = 17;

    private static final String CAR_IP = "CAR_IP";

    private static final String PHONE_IP = "PHONE_IP";

    private static ConnectionController sInstance;

    private CarAdapter mCarAdapter;

    private DMSDPDevice mDevice;

    private String mRemoteIp;

    private String mLocalIp;

    /**
     * get instance
     *
     * @return ConnectionController
     */
    public static synchronized ConnectionController getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionController();
        }
        return sInstance;
    }

    /**
     * A phone connected: keeps the channel and listens for the phone's hardware messages.
     *
     * @param carAdapter car adapter
     * @param device connected phone
     * @param extra connect event extras with the link addresses
     */
    public void onDeviceConnect(CarAdapter carAdapter, DMSDPDevice device, Map<String, Object> extra) {
        LogUtils.i(TAG, "device connect");
        mCarAdapter = carAdapter;
        mDevice = device;
        if (extra != null) {
            mRemoteIp = (String) extra.get(CAR_IP);
            mLocalIp = (String) extra.get(PHONE_IP);
        }
        carAdapter.registerDataListener(device, HARDWARE_DATA_TYPE,
                HardwareManagerImpl.getInstance().produceDataListener());
    }

    /**
     * The phone disconnected: the log sockets close and the next phone's requests are answered anew.
     */
    public void onDeviceDisconnect() {
        LogUtils.i(TAG, "device disconnect");
        DataSocketMgr.getInstance().closeClients();
        DataSocketMgr.release();
        HardwareManagerImpl.getInstance().setInitStates();
        mDevice = null;
    }

    /**
     * The car's address on the link
     *
     * @return ip
     */
    public String getRemoteIp() {
        return mRemoteIp;
    }

    /**
     * The phone's address on the link
     *
     * @return ip
     */
    public String getLocalIp() {
        return mLocalIp;
    }

    /**
     * The session key the pairing stored
     *
     * @return session key
     */
    public byte[] getSessionKey() {
        return AuthInfoAdapter.getInstance().getSessionKey();
    }

    /**
     * Sends data to the connected phone
     *
     * @param dataType data type
     * @param data data
     * @return result code
     */
    public int sendDataToDevice(int dataType, byte[] data) {
        return mCarAdapter.sendData(mDevice, dataType, data);
    }
}
