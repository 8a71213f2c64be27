/*
 * Loads hicar_param.json from the app assets and keeps the SDK version and version time from its
 * version object for getVersionInfo. initParam must be called with a Context before getVersionInfo
 * can return anything other than ConstantDevicePair.DEFAULT_VERSION. On the first load, a read
 * failure, a parse failure or missing version fields all leave that default in effect.
 */
package com.huawei.authagent.service.common;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.service.common.param.ParamData;
import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamHandler {
    private static final String TAG = "ParamHandler ";

    private static final String PARAM_FILE = "hicar_param.json";

    /**
     * Size of each chunk read from the asset stream.
     */
    private static final int BUFFER_SIZE = 64;

    /**
     * Limit compared with the byte count of each single read.
     */
    private static final int RECEIVE_MAX_SIZE = 5 * 1024;

    private static ParamHandler sInstance;

    /**
     * Null until initParam parses valid JSON; set afresh on every successful parse.
     */
    private ParamData mParamData;

    public static synchronized ParamHandler getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init ParamHandler instance.");
            sInstance = new ParamHandler();
        }
        return sInstance;
    }

    /**
     * 初始化版本号
     *
     * @param context 上下文
     */
    public void initParam(Context context) {
        String fileStr = getJsonStrByFile(context);
        if (TextUtils.isEmpty(fileStr)) {
            LogUtils.w(TAG, "param is empty.");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(fileStr);
            parseParam(jsonObject);
        } catch (JSONException jsonException) {
            LogUtils.e(TAG, "comes JSONException.");
        }
    }

    /**
     * Falls back to DEFAULT_VERSION unless both the SDK version and the version time are
     * non-empty; otherwise returns the combined string from ParamData.
     */
    public String getVersionInfo() {
        if (mParamData == null) {
            LogUtils.i(TAG, "param is null.");
            return ConstantDevicePair.DEFAULT_VERSION;
        }
        if (TextUtils.isEmpty(mParamData.getSdkVersion())
                || TextUtils.isEmpty(mParamData.getVersionTime())) {
            LogUtils.i(TAG, "version info is not complete.");
            return ConstantDevicePair.DEFAULT_VERSION;
        }
        return mParamData.getVersionInfo();
    }

    /**
     * Reads the whole asset in BUFFER_SIZE chunks and appends only the valid bytes of each chunk
     * with byteMerger; the first chunk starts from an empty array. After an IO error, whatever was
     * read so far is converted through bytesToString, and this is still null if opening failed.
     */
    private String getJsonStrByFile(Context context) {
        InputStream inputStream = null;
        byte[] result = null;
        try {
            inputStream = context.getAssets().open(PARAM_FILE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read() returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) >= 0) {
                if ((result != null) && (length > RECEIVE_MAX_SIZE)) {
                    LogUtils.i(TAG, "param data size is too large : " + length);
                    return "";
                } else if ((result != null) && (length <= RECEIVE_MAX_SIZE)) {
                    result = CommonUtil.byteMerger(result, buffer, length);
                } else {
                    result = new byte[0];
                    result = CommonUtil.byteMerger(result, buffer, length);
                }
            }
        } catch (IOException ioException) {
            LogUtils.e(TAG, "init param io exception.");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    LogUtils.e(TAG, "close input stream io exception.");
                }
            }
        }
        return CommonUtil.bytesToString(result);
    }

    /**
     * Replaces mParamData even when there is no version object; both fields then stay unset, and
     * getVersionInfo falls back to the default.
     */
    private void parseParam(JSONObject paramJson) {
        mParamData = new ParamData();
        Object versionValue = paramJson.opt(ConstantDevicePair.VERSION_KEY);
        if ((versionValue != null) && (versionValue instanceof JSONObject)) {
            JSONObject versionJson = (JSONObject) versionValue;
            // optString gives an empty string for a missing key, which getVersionInfo treats as
            // incomplete.
            String sdkVersion = versionJson.optString(ConstantDevicePair.SDK_VERSION);
            mParamData.setSdkVersion(sdkVersion);
            String versionTime = versionJson.optString(ConstantDevicePair.VERSION_TIME);
            mParamData.setVersionTime(versionTime);
        }
    }
}
