/*
 * Answers hardware-manager requests that arrive over the data channel, using hardware details the
 * host app has stored. feedbackHardwareInfo saves a HardwareInfo and a Context. When a listener
 * from produceDataListener gets a feature request, queryHardwareInfo merges values read on this
 * device through HardwareUtils with the saved details, hashes them and sends the result back on
 * data type 17. A network request gets the two IP addresses instead. Feature and network replies
 * are each sent once until setInitStates clears their flags, and log and event port requests are
 * passed to DataSocketMgr.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datachannel.IDataListenerManager;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.hardware.IHardwareManager;
import com.huawei.managementsdk.hardware.constant.HardwareConstant;
import com.huawei.managementsdk.hardware.data.HardwareInfo;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HardwareManagerImpl, handle hardware message.
 */
public class HardwareManagerImpl implements IHardwareManager, IDataListenerManager {
    private static final String TAG = "HardwareManagerImpl ";

    // car to phone
    private static final String FEATURE_COMMAND = "1";
    private static final String NETWORK_COMMAND = "2";
    private static final String LOG_PORT_COMMAND = "3";
    private static final String EVENT_PORT_COMMAND = "4";

    private static final String INVALID_RESPONSE = "-1";

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static HardwareManagerImpl sInstance;

    private HardwareInfo mHardwareInfo;

    private Context mContext;

    /**
     * Set the first time a feature request is answered; later feature requests fall through to the
     * invalid-command branch until setInitStates clears it.
     */
    private boolean mIsFeatureReply = false;

    /**
     * Guards the network reply the same way the feature flag guards the feature reply.
     */
    private boolean mIsNetWorkReply = false;

    /**
     * get instance.
     *
     * @return manager instance of HardwareManagerImpl.
     */
    public static synchronized HardwareManagerImpl getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init Hardware Manager.");
            sInstance = new HardwareManagerImpl();
        }

        return sInstance;
    }

    @Override
    public void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        if (context == null) {
            LogUtils.w(TAG, "context is null.");
            return;
        }

        if (hardwareInfo == null) {
            LogUtils.w(TAG, "hardwareInfo is null.");
            return;
        }

        // A later call replaces both values; queryHardwareInfo reads mContext for screen details
        // and mHardwareInfo for fallback values.
        mHardwareInfo = hardwareInfo;
        mContext = context;
        mHardwareInfo.printDetails();
    }

    @Override
    public DataListener produceDataListener() {
        return new HardwareDataListener();
    }

    /**
     * Reads and writes the outer instance's reply flags, so every listener produced by the
     * singleton shares one reply state.
     */
    private class HardwareDataListener implements DataListener {
        @Override
        public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
            // 17 is the hardware manager data type
            if (dataType != 17) {
                LogUtils.i(TAG, "it is not hardware manager.");
                return;
            }

            String commandStr = CommonUtils.bytesToString(data);
            JSONObject jsonObj = new JSONObject();
            // If the payload is not a JSON object, for example the plain text "1", parsing throws,
            // commandStr keeps the raw text and jsonObj stays empty, so plain commands still match
            // the checks below.
            try {
                jsonObj = new JSONObject(commandStr);
                commandStr = jsonObj.optString("cmdId");
            } catch (JSONException jsonEx) {
                LogUtils.i(TAG, "old command, decode error");
            }

            LogUtils.i(TAG, "cmd id = " + commandStr);

            // The flag is set before the reply is built, so a repeated request is not answered
            // again even if this reply fails to send.
            if (FEATURE_COMMAND.equals(commandStr) && !mIsFeatureReply) {
                mIsFeatureReply = true;
                replyFeatureToClient();
            } else if (NETWORK_COMMAND.equals(commandStr) && !mIsNetWorkReply) {
                mIsNetWorkReply = true;
                replyNetworkToClient();
            } else if (LOG_PORT_COMMAND.equals(commandStr) || EVENT_PORT_COMMAND.equals(commandStr)) {
                // DataSocketMgr is initialized before each port is handed over; the port object is
                // the parsed request, or an empty object when the payload was not JSON.
                DataSocketMgr.getInstance().init();
                handleSocketPort(commandStr, jsonObj);
            } else {
                LogUtils.w(TAG, "Invalid command, not send to client.");
            }
        }
    }

    /**
     * handle socket port.
     *
     * @param command command
     * @param portObj port object
     */
    private void handleSocketPort(String command, JSONObject portObj) {
        if (portObj == null) {
            return;
        }

        // Any command other than the log port command is treated as the event port command; the
        // only caller passes one of those two.
        if (LOG_PORT_COMMAND.equals(command)) {
            DataSocketMgr.getInstance().setHiLogPort(portObj);
        } else {
            DataSocketMgr.getInstance().setHiEventPort(portObj);
        }
    }

    private void replyFeatureToClient() {
        String info = queryHardwareInfo();
        ConnectionController.getInstance().sendDataToDevice(17,
                info.getBytes(Charset.forName("UTF-8")));
    }

    private void replyNetworkToClient() {
        LogUtils.i(TAG, "reply network");
        String info = getNetworkInfo();
        ConnectionController.getInstance().sendDataToDevice(17,
                info.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Each field prefers the value read on this device and falls back to the value stored by
     * feedbackHardwareInfo; car model and both chip names come only from the stored details.
     */
    private String queryHardwareInfo() {
        String carModel = getDetail(HardwareConstant.CAR_MODEL);
        String manufacturer = getValue(HardwareUtils.getManufacturer(), getDetail(HardwareConstant.MANUFACTURER));
        String centralControlModel = getValue(HardwareUtils.getCentralControlModel(),
                getDetail(HardwareConstant.CENTRAL_CONTROL_MODEL));
        String osVersion = getValue(HardwareUtils.getOsVersion(), getDetail(HardwareConstant.OS_VERSION));
        String cpu = getValue(HardwareUtils.getCpu(), getDetail(HardwareConstant.CPU));
        String ram = getValue(HardwareUtils.getRam(), getDetail(HardwareConstant.RAM));
        String rom = getValue(HardwareUtils.getRom(), getDetail(HardwareConstant.ROM));

        // Screen values start from the stored details. When no context or window manager was
        // available, getScreenInfo returns an object with null fields, so getValue falls back to
        // the stored values.
        ScreenInfo screenInfo = HardwareUtils.getScreenInfo(mContext);
        String screenSize = getDetail(HardwareConstant.SCREEN_SIZE);
        String screenMetrics = getDetail(HardwareConstant.SCREEN_METRICS);
        if (screenInfo != null) {
            screenSize = getValue(screenInfo.getScreenSizeStr(), getDetail(HardwareConstant.SCREEN_SIZE));
            screenMetrics = getValue(screenInfo.getScreenResolution(), getDetail(HardwareConstant.SCREEN_METRICS));
        }
        String linuxKernel = getValue(HardwareUtils.getLinuxKernel(), getDetail(HardwareConstant.LINUX_KERNEL));
        String btChip = getDetail(HardwareConstant.BT_CHIP);
        String wifiChip = getDetail(HardwareConstant.WIFI_CHIP);

        // The fields are joined without separators, in an order that differs from the order they
        // were computed in; reordering, adding or dropping a field changes the hash sent back. The
        // 5 is only the starting capacity.
        StringBuffer buffer = new StringBuffer(5);
        buffer.append(carModel).append(manufacturer).append(centralControlModel).append(cpu).append(ram);
        buffer.append(rom).append(screenSize).append(screenMetrics).append(btChip).append(wifiChip).append(osVersion);
        buffer.append(linuxKernel);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cmdId", FEATURE_COMMAND);
            jsonObj.put("version", "3.0");
            // Only the SHA-256 hex of the joined text is sent, not the field values themselves; if
            // every field is empty the hash is empty text.
            jsonObj.put("hash", HashCalculatorUtils.hashSignatureText(buffer.toString()));
            return jsonObj.toString();
        } catch (JSONException jsonException) {
            LogUtils.e(TAG, "JSONException");
            // On failure the reply is the plain text "-1", not a JSON object.
            return INVALID_RESPONSE;
        }
    }

    private String getNetworkInfo() {
        try {
            JSONObject jsonIPObj = new JSONObject();
            // carIp is the connection's remote address and phoneIp its local address, both as
            // reported by ConnectionController.
            jsonIPObj.put("carIp", ConnectionController.getInstance().getRemoteIp());
            jsonIPObj.put("phoneIp", ConnectionController.getInstance().getLocalIp());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cmdId", NETWORK_COMMAND);
            jsonObj.put("version", "3.0");
            jsonObj.put("info", jsonIPObj);

            return jsonObj.toString();
        } catch (JSONException jsonException) {
            LogUtils.e(TAG, "JSONException");
            return INVALID_RESPONSE;
        }
    }

    /**
     * Returns localValue when it is non-empty, otherwise carValue, otherwise empty text; for
     * example ("", "ABC") gives "ABC" and (null, null) gives "".
     */
    private String getValue(String localValue, String carValue) {
        if (TextUtils.isEmpty(localValue)) {
            if (TextUtils.isEmpty(carValue)) {
                return "";
            }
            return carValue;
        }
        return localValue;
    }

    private String getDetail(String key) {
        // Every lookup yields empty text until feedbackHardwareInfo has stored details, and keys
        // missing from the map also yield empty text through HardwareInfo.getValue.
        if (mHardwareInfo == null) {
            LogUtils.i(TAG, "mHardwareInfo is null.");
            return "";
        }

        return mHardwareInfo.getValue(key);
    }

    /**
     * reset the reply states.
     */
    public void setInitStates() {
        // After this, the next feature request and the next network request are each answered
        // again.
        LogUtils.i(TAG, "reset states");
        mIsFeatureReply = false;
        mIsNetWorkReply = false;
    }
}
