/*
 * Builds the HiCar CarConfig that describes this head unit: its Bluetooth address, screen, video
 * encoding, audio and connection options. It also offers basic Bluetooth control. A lazily created
 * singleton first caches the Bluetooth MAC, then loads optional values from a properties file,
 * then assigns built-in values, so for keys set in both places the construction order decides
 * which value wins. createBasicCarConfig copies the resulting fields into a builder, skipping
 * several of them when they are zero or empty. Bluetooth state, enable and disable all go through
 * one static default adapter, which may be null.
 */
package cn.mellator.hicar.adapter;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import cn.mellator.hicar.utils.DeviceInfoUtil;
import cn.mellator.hicar.utils.ScreenUtils;

import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.HardwareInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class HiCarDemoCarAdapter {
    private static final int CONNECT_TYPE_WIRELESS_AND_USB = 3;
    /**
     * Returned and cached when the adapter is missing or reports a null address.
     */
    private static final String DEFAULT_BLUETOOTH_ADDRESS = "01:01:01:01:01:01";
    private static final String PROPERTIES_PATH = "/system/etc/hicar.properties";
    private static final String TAG = "HiCarDemoCarAdapter";
    /**
     * Obtained once at class load; Android returns null here on devices without Bluetooth, so
     * every method that uses it checks for null first.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Static cache shared by all callers; once it is set, the adapter is never queried again.
     */
    private static String mBluetoothMac;

    private static volatile HiCarDemoCarAdapter mHiCarDemoCarAdapter;
    private static String mModuleId;
    /**
     * These three bitrate defaults only last until the constructor finishes, because
     * initHiCarProperty always replaces them.
     */
    private int mDefaultBitrate = 5242880;
    /**
     * Zero means no value was configured; readVideoProperties fills these fields from the file,
     * and createBasicCarConfig passes them to the builder even when they are still zero.
     */
    private int mDpi = 0;
    private int mFps = 0;
    private int mGop = 0;
    private int mCodecType = 0;
    private int mCodecConfigureFlag = 0;
    private int mMaxBitrate = 20000000;
    private int mMinBitrate = 500000;
    private int mPhysicsWidth = 0;
    private int mPhysicsHeight = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private float mScreenSize = 0.0f;
    private int mDefaultAudioFormat = 0;
    private int mAdvPower = -1000;
    /**
     * Stays null unless the file supplies a channel list; becomes an empty array if the list is
     * malformed.
     */
    private int[] mSupport5gChannels = null;
    private boolean mIgnoreAndroidCamera = false;

    /**
     * Key of the only entry placed in the builder's initial config map.
     */
    private static final String BRAND = "CAR_BRAND";
    private static final String BRAND_VALUE = "ExampleBrand";
    /**
     * Keys looked up in the properties file; each value is read only if it is present and
     * non-empty.
     */
    private static final String DPI = "DPI";
    private static final String FPS = "FPS";
    private static final String GOP = "GOP";
    private static final String CODEC_TYPE = "CodecType";
    private static final String CODEC_CONFIGURE_FLAG = "CodecConfigureFlag";
    private static final String MODEL_ID = "ModelId";
    private static final String PHYSICS_WIDTH = "PhysicsWidth";
    private static final String PHYSICS_HEIGHT = "PhysicsHeight";
    private static final String SCREEN_WIDTH = "ScreenWidth";
    private static final String SCREEN_HEIGHT = "ScreenHeight";
    private static final String SCREEN_SIZE = "ScreenSize";
    private static final String IGNORE_ANDROID_CAMERA = "IgnoreAndroidCamera";
    private static final String DEFAULT_BITRATE = "DefaultBitrate";
    private static final String MAX_BITRATE = "MaxBitrate";
    private static final String MIN_BITRATE = "MinBitrate";
    private static final String DEFAULT_AUDIO_FORMAT = "DefaultAudioFormat";
    private static final String ADV_POWER = "AdvPower";
    private static final String SUPPORT_5G_CHANNEL = "Support5GChannel";

    /**
     * The order matters: the MAC is cached first, file values are loaded next, and the fixed
     * values assigned last override matching file entries.
     */
    private HiCarDemoCarAdapter() {
        getBlueToothMac();
        readConfigFile();
        initHiCarProperty();
    }

    // Runs after readConfigFile, so these values replace the ones read from the file.
    private void initHiCarProperty() {
        // Module id depends only on the platform checks, so any ModelId value read from the file
        // is discarded.
        if (DeviceInfoUtil.isTS7Platform() || DeviceInfoUtil.isT5Platform()) {
            mModuleId = "00043800";
        } else {
            mModuleId = "00040A00";
        }
        mScreenWidth = ScreenUtils.getScreenWidth();
        // The width is capped at 1920 and the height below at 1080; for example, a 2560 x 1600
        // panel is reported as 1920 x 1080. A width of 0 stays 0, and the builder then omits it.
        if (mScreenWidth > 1920) {
            mScreenWidth = 1920;
        }
        if (mScreenWidth != 0) {
            Log.d(TAG, "initHiCarProperty: mScreenWidth success");
        }

        mScreenHeight = ScreenUtils.getScreenHeight();
        if (mScreenHeight > 1080) {
            mScreenHeight = 1080;
        }
        if (mScreenHeight != 0) {
            Log.d(TAG, "initHiCarProperty: mScreenHeight success");
        }

        mPhysicsWidth = 215;
        mPhysicsHeight = 172;
        mScreenSize = 10.1f;
        mMaxBitrate = 8000000;
        mMinBitrate = 4000000;
        mDefaultBitrate = 8000000;
    }

    /**
     * Synchronized, so the null check and construction happen once even with concurrent callers;
     * the first caller pays for the file read and the Bluetooth query.
     */
    public static synchronized HiCarDemoCarAdapter getInstance() {
        if (mHiCarDemoCarAdapter == null) {
            mHiCarDemoCarAdapter = new HiCarDemoCarAdapter();
        }
        return mHiCarDemoCarAdapter;
    }

    /**
     * USB and reconnect support are always declared; isConnectWireless only toggles wireless
     * support and whether the 5G channel list is attached.
     */
    public CarConfig createBasicCarConfig(boolean isConnectWireless) {
        Log.d(TAG, "createBasicCarConfig enter");
        CarConfig.Builder builder = new CarConfig.Builder();
        Log.d(TAG, "createBasicCarConfig: mBluetoothMac:" + mBluetoothMac);
        // Guards like this one leave a field unset on the builder when its value is null, empty or
        // zero, rather than sending a placeholder.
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
        if (mDefaultBitrate != 0) {
            builder.withDefaultBitrate(mDefaultBitrate);
        }
        if (mMaxBitrate != 0) {
            builder.withMaxBitrate(mMaxBitrate);
        }
        if (mMinBitrate != 0) {
            builder.withMinBitrate(mMinBitrate);
        }
        builder.withAdvPower(-40);
        Log.d(TAG, "createBasicCarConfig: mAdvPower:" + mAdvPower);
        Log.d(TAG, "createBasicCarConfig: mSupport5gChannels:" + Arrays.toString(mSupport5gChannels));

        // From here on, values are passed without a zero check, so an unconfigured DPI, FPS, GOP,
        // codec type, flag or audio format reaches the builder as 0.
        builder.withDefaultAudioFormat(mDefaultAudioFormat);
        builder.withSupportUsb(true);
        builder.withSupportReconnect(true);
        if (isConnectWireless) {
            builder.withSupportWireless(true);
            // May be null when the file has no channel entry, or an empty array when the entry was
            // malformed.
            builder.withSupport5gChannels(mSupport5gChannels);
        } else {
            builder.withSupportWireless(false);
        }
        builder.withDpi(mDpi);
        builder.withFps(mFps);
        builder.withGop(mGop);
        builder.withCodecType(mCodecType);
        builder.withCodecConfigureFlag(mCodecConfigureFlag);
        builder.withIgnoreAndroidCamera(true);
        builder.withHardwareInfo(new HardwareInfo("ExampleMaker", "QCC5120", "BCM6338"));
        // A fresh map is built on each call, holding only the brand entry.
        Map<String, String> initialConfig = new HashMap<>();
        initialConfig.put(BRAND, BRAND_VALUE);
        builder.withInitialConfig(initialConfig);
        return builder.build();
    }

    /**
     * On the first call it asks the adapter for its address. If the adapter is missing or returns
     * null, the default address is cached, so later calls return it without retrying. An empty
     * string from the adapter is kept as is, and createBasicCarConfig then skips withBrMac.
     */
    public String getBlueToothMac() {
        if (mBluetoothMac != null) {
            return mBluetoothMac;
        }
        if (mBluetoothAdapter != null) {
            mBluetoothMac = mBluetoothAdapter.getAddress();
        } else {
            Log.d(TAG, "mBluetoothAdapter is null");
        }
        if (mBluetoothMac == null) {
            Log.i(TAG, "getBluetoothMac fail,set default bluetooth address");
            mBluetoothMac = DEFAULT_BLUETOOTH_ADDRESS;
            return DEFAULT_BLUETOOTH_ADDRESS;
        }
        Log.i(TAG, "getBlueToothMac success:" + mBluetoothMac);
        return mBluetoothMac;
    }

    /**
     * A missing file leaves every field at its default. A malformed number throws
     * NumberFormatException and stops the reads that follow: fields already parsed keep their file
     * values, and later ones keep their defaults. For example, DPI=abc leaves FPS, GOP, the codec
     * fields, audio format, advertising power, channels and the camera flag unread.
     */
    private void readConfigFile() {
        File file = new File(PROPERTIES_PATH);
        if (!file.exists()) {
            Log.d(TAG, "hicar file not exist");
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            Properties properties = new Properties();
            properties.load(inputStream);
            // Assigned even when the key is absent, which sets mModuleId to null; the result of
            // isPropertyNull is only logged here.
            mModuleId = properties.getProperty(MODEL_ID);
            isPropertyNull(mModuleId, MODEL_ID);
            String screenSize = properties.getProperty(SCREEN_SIZE);
            if (!isPropertyNull(screenSize, SCREEN_SIZE)) {
                // Float.valueOf throws NumberFormatException on text such as "ten", which the
                // catch below handles.
                mScreenSize = Float.valueOf(screenSize);
            }
            readVideoProperties(properties);
            String defaultAudioFormat = properties.getProperty(DEFAULT_AUDIO_FORMAT);
            if (!isPropertyNull(defaultAudioFormat, DEFAULT_AUDIO_FORMAT)) {
                mDefaultAudioFormat = Integer.valueOf(defaultAudioFormat);
            }

            String advPower = properties.getProperty(ADV_POWER);
            if (!isPropertyNull(advPower, ADV_POWER)) {
                mAdvPower = Integer.valueOf(advPower);
            }
            String support5gChannels = properties.getProperty(SUPPORT_5G_CHANNEL);
            if (!isPropertyNull(support5gChannels, SUPPORT_5G_CHANNEL)) {
                int[] array = getSupport5gChannel(support5gChannels);
                // The parsed array is copied so the field does not hold the array returned by the
                // parser.
                mSupport5gChannels = Arrays.copyOf(array, array.length);
            }
            String ignoreCamera = properties.getProperty(IGNORE_ANDROID_CAMERA);
            if (!isPropertyNull(ignoreCamera, IGNORE_ANDROID_CAMERA)) {
                // parseBoolean gives true only for "true" in any letter case; any other text gives
                // false.
                mIgnoreAndroidCamera = Boolean.parseBoolean(ignoreCamera);
            }
        } catch (IOException e) {
            Log.d(TAG, "readParam  IOException:" + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            Log.d(TAG, "readParam  NumberFormatException:" + e.getLocalizedMessage());
        } finally {
            // Closed in finally so that the stream is released after parse errors too.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "readParam file close IOException:" + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Returns true for null or empty values; callers then keep their current field value.
     */
    private boolean isPropertyNull(String property, String propertyName) {
        if (property == null || property.isEmpty()) {
            Log.d(TAG, propertyName + " is invalid");
            return true;
        }
        Log.i(TAG, "get " + propertyName + " success");
        return false;
    }

    private int[] getSupport5gChannel(String channelValue) {
        // The whole string must be a bracketed, comma-separated list of digits with no spaces. For
        // example, "[36,40,149]" becomes {36, 40, 149}, while "[36, 40]" or "36,40" gives an empty
        // array.
        if (!Pattern.matches("\\[\\d+(,\\d+)*\\]", channelValue)) {
            Log.e(TAG, "wrong format of support 5g channel");
            return new int[0];
        }
        String[] channelList = channelValue.replace("[", "").replace("]", "").split(",");
        int[] channels = new int[channelList.length];
        try {
            for (int i = 0; i < channelList.length; i++) {
                // The pattern does not limit digit count, so a value such as "[99999999999]"
                // overflows int here and the catch returns an empty array.
                channels[i] = Integer.parseInt(channelList[i]);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "support 5g channel number is invalid");
            return new int[0];
        }
        return channels;
    }

    /**
     * Each key is read on its own, but a NumberFormatException from any Integer.valueOf is not
     * caught here and propagates to readConfigFile, which skips the remaining keys.
     */
    private void readVideoProperties(Properties properties) {
        String physicsWidth = properties.getProperty(PHYSICS_WIDTH);
        if (!isPropertyNull(physicsWidth, PHYSICS_WIDTH)) {
            mPhysicsWidth = Integer.valueOf(physicsWidth);
        }
        String physicsHeight = properties.getProperty(PHYSICS_HEIGHT);
        if (!isPropertyNull(physicsHeight, PHYSICS_HEIGHT)) {
            mPhysicsHeight = Integer.valueOf(physicsHeight);
        }
        String screenWidth = properties.getProperty(SCREEN_WIDTH);
        if (!isPropertyNull(screenWidth, SCREEN_WIDTH)) {
            mScreenWidth = Integer.valueOf(screenWidth);
        }
        String screenHeight = properties.getProperty(SCREEN_HEIGHT);
        if (!isPropertyNull(screenHeight, SCREEN_HEIGHT)) {
            mScreenHeight = Integer.valueOf(screenHeight);
        }
        String defaultBitrate = properties.getProperty(DEFAULT_BITRATE);
        if (!isPropertyNull(defaultBitrate, DEFAULT_BITRATE)) {
            mDefaultBitrate = Integer.valueOf(defaultBitrate);
        }
        String maxBitrate = properties.getProperty(MAX_BITRATE);
        if (!isPropertyNull(maxBitrate, MAX_BITRATE)) {
            mMaxBitrate = Integer.valueOf(maxBitrate);
        }
        String minBitrate = properties.getProperty(MIN_BITRATE);
        if (!isPropertyNull(minBitrate, MIN_BITRATE)) {
            mMinBitrate = Integer.valueOf(minBitrate);
        }

        String dpi = properties.getProperty(DPI);
        if (!isPropertyNull(dpi, DPI)) {
            mDpi = Integer.valueOf(dpi);
        }
        String fps = properties.getProperty(FPS);
        if (!isPropertyNull(fps, FPS)) {
            mFps = Integer.valueOf(fps);
        }
        String gop = properties.getProperty(GOP);
        if (!isPropertyNull(gop, GOP)) {
            mGop = Integer.valueOf(gop);
        }
        String codecType = properties.getProperty(CODEC_TYPE);
        if (!isPropertyNull(codecType, CODEC_TYPE)) {
            mCodecType = Integer.valueOf(codecType);
        }
        String codecConfigureFlag = properties.getProperty(CODEC_CONFIGURE_FLAG);
        if (!isPropertyNull(codecConfigureFlag, CODEC_CONFIGURE_FLAG)) {
            mCodecConfigureFlag = Integer.valueOf(codecConfigureFlag);
        }
    }

    /**
     * Returns -1 when there is no adapter; otherwise it returns the adapter's own state constant.
     */
    public int getBluetoothState() {
        if (mBluetoothAdapter == null) {
            return -1;
        }
        return mBluetoothAdapter.getState();
    }

    /**
     * The return value of enable is ignored; this method and closeBluetooth do nothing when the
     * adapter is null.
     */
    public void openBluetooth() {
        if (mBluetoothAdapter != null) {
            Log.d(TAG, "openBluetooth: ");
            mBluetoothAdapter.enable();
        }
    }

    public void closeBluetooth() {
        if (mBluetoothAdapter != null) {
            Log.d(TAG, "closeBluetooth");
            mBluetoothAdapter.disable();
        }
    }
}
