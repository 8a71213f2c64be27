/*
 * A lazily created singleton that passes pairing-connection work to the one NearbyConnectControl
 * it owns: starting and tearing down connections, PIN handling, sending bytes and clearing the
 * countdown. It also builds the JSON payload for data relayed through hichain. getAuthData wraps a
 * string with version info from ParamHandler, a fixed discovery type and operation type 3. It then
 * encodes the JSON text as UTF-8 bytes through CommonUtil.
 */
package com.huawei.authagent.service.connect;

import android.content.Context;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配对adapter类。
 */
public class DevicePairAdapter {
    private static final String TAG = "DevicePairAdapter ";

    /**
     * Written under the discover_type key of every payload that getSendData builds.
     */
    private static final int TYPE_NUM = 1;

    /**
     * 单实例
     */
    private static DevicePairAdapter sInstance;

    /**
     * Because the adapter is a singleton, all callers share this single control object and its
     * connection and PIN state.
     */
    private NearbyConnectControl mNearbyConnectControl = new NearbyConnectControl();

    /**
     * getInstance
     *
     * @return DevicePairAdapter instance
     */
    public static synchronized DevicePairAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DevicePairAdapter();
        }
        return sInstance;
    }

    /**
     * 建立nearby transfer连接
     *
     * @param context context
     */
    public void initConnection(Context context) {
        LogUtils.i(TAG, "initConnection");
        mNearbyConnectControl.initConnectControl(context);
    }

    /**
     * 发起nearby connect
     *
     * @param deviceInfo 对端设备信息
     */
    public boolean startConnect(DeviceInfo deviceInfo) {
        LogUtils.i(TAG, "startConnect");
        return mNearbyConnectControl.startNearbyConnect(deviceInfo);
    }

    /**
     * 断开nearby连接
     *
     * @param context context
     */
    public void disConnection(Context context) {
        mNearbyConnectControl.destroyConnect();
    }

    /**
     * 获取配对pin码
     *
     * @return pin码
     */
    public String getPinCode() {
        return mNearbyConnectControl.getNewPinCode();
    }

    /**
     * 清除配对pin码
     */
    public void releasePinCode() {
        mNearbyConnectControl.clearPinCode();
    }

    /**
     * 通过hichain传输数据
     *
     * @param data 鉴权
     * @return byte[]
     */
    public byte[] getAuthData(String data) {
        // A null result means a put failed. An empty array is returned instead, so callers can
        // check the length rather than test for null.
        JSONObject dataJsonObject = getSendData(ConstantDevicePair.THROUGH_HICHAIN_OPER_TYPE, data);
        if (dataJsonObject != null) {
            return CommonUtil.stringToBytes(dataJsonObject.toString());
        } else {
            return new byte[0];
        }
    }

    /**
     * 获取待发送数据
     *
     * @param operType 表示握手业务或传递authtoken业务
     * @param data     待发送数据对象
     * @return JSONObject
     */
    private JSONObject getSendData(int operType, String data) {
        JSONObject dataJsonObject = new JSONObject();
        try {
            // For getAuthData("abc") the object becomes {"version":<version
            // info>,"discover_type":1,"oper_type":3,"data":"abc"}. Android's JSONObject.put
            // removes the key when given a null value, so a null data leaves the data field out.
            dataJsonObject.put(ConstantDevicePair.VERSION_KEY, ParamHandler.getInstance().getVersionInfo());
            dataJsonObject.put(ConstantDevicePair.DISCOVERTYPE_KEY, TYPE_NUM);
            dataJsonObject.put(ConstantDevicePair.OPERTYPE_KEY, operType);
            dataJsonObject.put(ConstantDevicePair.DATA_KEY, data);
        } catch (JSONException exception) {
            LogUtils.e(TAG, "getSendData get send data exception.");
            return null;
        }
        return dataJsonObject;
    }

    /**
     * nearby发送数据到对端
     *
     * @param sendData 待发送数据
     */
    public void handleSendDataToRemote(byte[] sendData) {
        mNearbyConnectControl.handleNearbySendData(sendData);
    }

    /**
     * 重置所有连接状态，清空连接，释放pin码
     */
    public void resetConnect() {
        mNearbyConnectControl.resetConnect("out use");
    }

    /**
     * 清除倒计时
     */
    public void clearCountTime() {
        mNearbyConnectControl.clearCountRunnable();
    }
}
