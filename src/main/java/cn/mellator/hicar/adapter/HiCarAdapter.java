/*
 * Builds the HiCar SDK CarConfig for this head unit from the Bluetooth address, the screen size
 * reported by ScreenUtils, and a per-resolution entry chosen from the bundled conf.json asset. The
 * constructor caches the Bluetooth MAC, parses the asset's configList into hashMap, then reads the
 * screen size and copies the matching entry's physical size and bitrates into fields. getInstance
 * lazily creates one shared instance, and createBasicCarConfig turns its fields into a CarConfig
 * with fixed connection flags, hardware info and brand. readConfigFile can fill the same fields
 * from a system properties file.
 */
package cn.mellator.hicar.adapter;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import cn.mellator.hicar.App;
import cn.mellator.hicar.utils.DFLog;
import cn.mellator.hicar.utils.FileUtils;
import cn.mellator.hicar.utils.ScreenUtils;

import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.HardwareInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiCarAdapter {
    private static final String TAG = "HiCarAdapter";

    private static final String PROPERTIES_PATH = "/system/etc/hicar.properties";
    private static final String MODEL_ID = "ModelId";
    private static final String PHYSICS_WIDTH = "PhysicsWidth";
    private static final String PHYSICS_HEIGHT = "PhysicsHeight";
    private static final String SCREEN_WIDTH = "ScreenWidth";
    private static final String SCREEN_HEIGHT = "ScreenHeight";
    private static final String SCREEN_SIZE = "ScreenSize";

    private static final String VIDEO_WIDTH = "VideoWidth";
    private static final String VIDEO_HEIGHT = "VideoHeight";

    private static final int CONNECT_TYPE_WIRELESS_AND_USB = 3;

    /**
     * Captured once at class load; it can be null on a device without Bluetooth, which
     * getBlueToothMac checks before use.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Static, so the MAC and module id are shared by every instance; initHiCarProperty resets
     * mModuleId on each construction.
     */
    private static String mBluetoothMac;
    private static String mModuleId;
    private static volatile HiCarAdapter mHiCarAdapter;

    private int mPhysicsWidth;
    private int mPhysicsHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private float mScreenSize;
    private int mMaxBitrate;
    private int mMinBitrate;
    private int mDefaultBitrate;
    /**
     * Maps a display key such as "1280x560", or "default", to that entry's config JSON text, which
     * getConfig parses later.
     */
    private HashMap hashMap;

    /**
     * The order matters: hashMap must exist before readFromAssets fills it, and initHiCarProperty
     * sets the screen size before getConfig builds its lookup key from it.
     */
    public HiCarAdapter() {
        hashMap = new HashMap();
        getBlueToothMac();
        readFromAssets();
        initHiCarProperty();
    }

    private void readFromAssets() {
        // A non-empty map is never reparsed, so the second call from initHiCarProperty only does
        // work when the first pass stored nothing.
        if (hashMap == null || hashMap.size() != 0) return;
        String json = FileUtils.getStringFromAssets(App.getApp(), "conf.json");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            JSONArray jsonArray = object.optJSONArray("configList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject configObject = (JSONObject) jsonArray.get(i);
                String display = configObject.optString("display");
                boolean defaultConfig = configObject.optBoolean("default");
                String config = configObject.optString("config");
                // An entry is stored under its display key only when both display and config are
                // non-empty.
                if (!display.isEmpty() && !config.isEmpty()) {
                    hashMap.put(display, config);
                }
                // An entry flagged default is also stored under "default"; if several are flagged,
                // the last one wins because put replaces the earlier value.
                if (defaultConfig) {
                    hashMap.put("default", config);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initHiCarProperty() {
        // Fixed value; readConfigFile overwrites it with the properties file's ModelId.
        mModuleId = "00040A00";
        mScreenWidth = ScreenUtils.getScreenWidth();
        // Zero is kept as is; createBasicCarConfig skips zero fields, so the builder's own value
        // applies.
        if (mScreenWidth != 0) {
            DFLog.d("get mScreenWidth success");
        }
        mScreenHeight = ScreenUtils.getScreenHeight();
        if (mScreenHeight != 0) {
            DFLog.d("get mScreenHeight success");
        }
        if (hashMap == null || hashMap.size() == 0) {
            readFromAssets();
        }
        getConfig();
    }

    private void getConfig() {
        String config;
        // configs are keyed by resolution, e.g. "1280x560"
        String key = mScreenWidth + "x" + mScreenHeight;
        if (hashMap == null) return;
        // If no entry matches, for example when the screen reports 0x0 and the key becomes "0x0",
        // the "default" entry is used.
        if (hashMap.containsKey(key)) {
            config = (String) hashMap.get(key);
            DFLog.d("getConfig:" + key + ",config:" + config);
        } else {
            config = (String) hashMap.get("default");
            DFLog.d("getConfig:" + "default" + ",config:" + config);
        }
        // Null when neither the key nor "default" is present; the fields then keep their current
        // values, zero on first run.
        if (config != null) {
            try {
                JSONObject object = new JSONObject(config);
                // optString also accepts JSON numbers, so "mMaxBitrate": 8000 and "mMaxBitrate":
                // "8000" both yield the text "8000".
                String physicsWidth = object.optString("mPhysicsWidth");
                String physicsHeight = object.optString("mPhysicsHeight");
                String screenSize = object.optString("mScreenSize");
                String maxBitrate = object.optString("mMaxBitrate");
                String minBitrate = object.optString("mMinBitrate");
                String defaultBitrate = object.optString("mDefaultBitrate");
                // All six values must be present; if any is missing, none of the six fields is
                // updated.
                if (!physicsHeight.isEmpty() && !screenSize.isEmpty() && !physicsWidth.isEmpty() && !maxBitrate.isEmpty() && !minBitrate.isEmpty() && !defaultBitrate.isEmpty()) {
                    mPhysicsWidth = Integer.parseInt(physicsWidth);
                    mPhysicsHeight = Integer.parseInt(physicsHeight);
                    mScreenSize = Float.parseFloat(screenSize);
                    mMaxBitrate = Integer.parseInt(maxBitrate);
                    mMinBitrate = Integer.parseInt(minBitrate);
                    mDefaultBitrate = Integer.parseInt(defaultBitrate);
                    DFLog.d("getConfig :" + mDefaultBitrate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized, so concurrent first callers still create only one instance; later calls return
     * the cached one.
     */
    public static synchronized HiCarAdapter getInstance() {
        if (mHiCarAdapter == null) {
            mHiCarAdapter = new HiCarAdapter();
        }
        return mHiCarAdapter;
    }

    public CarConfig createBasicCarConfig() {
        DFLog.d("createBasicCarConfig enter");
        CarConfig.Builder builder = new CarConfig.Builder();

        // Each value is passed only when set (non-empty, non-zero or positive), so an absent
        // config leaves those fields to the builder.
        if (mBluetoothMac != null && !mBluetoothMac.isEmpty()) {
            builder.withBrMac(mBluetoothMac);
        }
        if (mModuleId != null && !mModuleId.isEmpty()) {
            builder.withModeId(mModuleId);
        }
        if (mPhysicsWidth != 0) {
            builder.withPhysicsWidth(mPhysicsWidth);
        }
        if (mPhysicsHeight != 0) {
            builder.withPhysicsHeight(mPhysicsHeight);
        }
        if (mScreenWidth != 0) {
            builder.withScreenWidth(mScreenWidth);
        }
        if (mScreenHeight != 0) {
            builder.withScreenHeight(mScreenHeight);
        }
        if (mScreenSize > 0) {
            builder.withScreenSize(mScreenSize);
        }
        if (mMaxBitrate > 0) {
            builder.withMaxBitrate(mMaxBitrate);
        }
        if (mMinBitrate > 0) {
            builder.withMinBitrate(mMinBitrate);
        }
        if (mDefaultBitrate > 0) {
            builder.withDefaultBitrate(mDefaultBitrate);
        }

        // These capabilities are set on every config regardless of the screen entry.
        builder.withSupportWireless(true);
        builder.withSupportUsb(true);
        builder.withSupportReconnect(true);
        builder.withIgnoreAndroidCamera(true);

        // Hardware info and the CAR_BRAND initial config are fixed literals, not read from
        // conf.json.
        builder.withHardwareInfo(new HardwareInfo("ExampleMotors", "QCC5120", "BCM6338"));
        Map<String, String> initialConfig = new HashMap<>();
        initialConfig.put("CAR_BRAND", "ExampleBrand");
        builder.withInitialConfig(initialConfig);
        return builder.build();

    }

    private String getBlueToothMac() {
        // Once a non-null address is cached it is reused; if getAddress returned null, the next
        // call asks the adapter again.
        if (mBluetoothMac != null) return mBluetoothMac;
        if (mBluetoothAdapter != null) {
            mBluetoothMac = mBluetoothAdapter.getAddress();
        } else {
            DFLog.d("mBluetoothAdapter is null");
        }
        DFLog.d("getBlueToothMac success:" + mBluetoothMac);
        return mBluetoothMac;
    }


    private void readConfigFile() {
        // Absent file means the fields keep their current values.
        File file = new File(PROPERTIES_PATH);
        if (!file.exists()) {
            DFLog.d("hicar file not exist");
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Properties props = new Properties();
            props.load(in);


            // A missing ModelId sets mModuleId to null, which createBasicCarConfig then leaves
            // out; the null is only logged.
            mModuleId = props.getProperty(MODEL_ID);
            if (mModuleId == null || mModuleId.isEmpty()) {
                DFLog.d("modelId is null");
            } else {
                DFLog.d("get ModelID success" + mModuleId);
            }


            String physicsWidth = props.getProperty(PHYSICS_WIDTH);
            if (physicsWidth == null || physicsWidth.isEmpty()) {
                DFLog.d("PhysicsWidth is invalid");
            } else {
                // Integer.valueOf throws NumberFormatException on text like "31 0"; the catch
                // below ends reading there, so fields assigned before it keep their new values and
                // later ones are untouched.
                mPhysicsWidth = Integer.valueOf(physicsWidth);
                DFLog.d("get PhysicsWidth success");
            }


            String physicsHeight = props.getProperty(PHYSICS_HEIGHT);
            if (physicsHeight == null || physicsHeight.isEmpty()) {
                DFLog.d("PhysicsHeight is invalid");
            } else {
                mPhysicsHeight = Integer.valueOf(physicsHeight);
                DFLog.d("get PhysicsHeight success");
            }


            String screenWidth = props.getProperty(SCREEN_WIDTH);
            if (screenWidth == null || screenWidth.isEmpty()) {
                DFLog.d("ScreenWidth is invalid");
            } else {
                mScreenWidth = Integer.valueOf(screenWidth);
                DFLog.d("get ScreenWidth success");
            }


            String screenHeight = props.getProperty(SCREEN_HEIGHT);
            if (screenHeight == null || screenHeight.isEmpty()) {
                DFLog.d("ScreenHeight is invalid");
            } else {
                mScreenHeight = Integer.valueOf(screenHeight);
                DFLog.d("get ScreenHeight success");
            }

            String screenSize = props.getProperty(SCREEN_SIZE);
            if (screenSize == null || screenSize.isEmpty()) {
                DFLog.d("ScreenSize is invalid");
            } else {
                // Float.valueOf accepts decimals such as "10.25" for the diagonal size.
                mScreenSize = Float.valueOf(screenSize);
                DFLog.d("get ScreenSize success");
            }


        } catch (IOException e) {
            DFLog.d("readParam  IOException:" + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            DFLog.d("readParam  NumberFormatException:" + e.getLocalizedMessage());
        } finally {
            // Closed in finally so the stream is released whether reading succeeded or threw.
            if (in != null) {
                try {

                    in.close();
                } catch (IOException e) {
                    DFLog.d("readParam file close IOException:" + e.getLocalizedMessage());
                }
            }
        }
    }

}
