/*
 * Car configuration, filled in by Builder. Each with method writes directly into the single
 * CarConfig the builder owns, and build returns that same object. Fields never set keep their
 * start values: -1 for screen and physical sizes, -1000 for advertising power, and otherwise
 * Java's defaults of 0, false or null. Only the surface and video width and height can still
 * change after build, through the update methods. CarAuthentication.initCarAuth reads the hardware
 * info, model id and the USB and wireless flags from it.
 */
package com.huawei.hicarsdk;

import android.view.Surface;

import com.huawei.dmsdpsdk.camera.CameraCustomDefine;

import java.util.Map;

/**
 * 车机配置，通过Builder创建
 *
 */
public class CarConfig {
    /**
     * -1 marks a size that is not set; DmsdpAdapter then measures the display instead.
     */
    private static final int SIZE_NOT_SET = -1;

    /**
     * The same value DmsdpAdapter treats as an unset advertising power.
     */
    private static final int ADV_POWER_NOT_SET = -1000;

    /**
     * Bluetooth MAC of the car. DeviceId.isBrMacValid accepts six colon-separated hex pairs, and
     * DeviceId.setDeviceId hashes the upper-cased value into the car id.
     */
    private String mBrMac;

    /**
     * DeviceId.isModeIdValid accepts exactly 8 hex digits. initCarAuth passes this value to the
     * agent as the car mode detail.
     */
    private String mModelId;

    /**
     * initCarAuth calls its getters without a null check, so it must be set before init.
     */
    private HardwareInfo mHardwareInfo;

    private Map<String, String> mInitialConfig;

    /**
     * The only fields besides the video size that change after build, through updateSurface,
     * updateVideoWidth and updateVideoHeight.
     */
    private Surface mSurface;

    private int mVideoWidth;

    private int mVideoHeight;

    /**
     * Stays at SIZE_NOT_SET unless withScreenWidth is called. The screen height and physical sizes
     * below follow the same rule.
     */
    private int mScreenWidth = SIZE_NOT_SET;

    private int mScreenHeight = SIZE_NOT_SET;

    private int mPhysicsWidth = SIZE_NOT_SET;

    private int mPhysicsHeight = SIZE_NOT_SET;

    /**
     * Left at 0 unless withScreenSize sets it.
     */
    private float mScreenSize;

    private int mDefaultBitrate;

    private int mMaxBitrate;

    private int mMinBitrate;

    private int mDpi;

    private int mFps;

    private int mGop;

    private int mCodecType;

    private int mCodecConfigureFlag;

    /**
     * Starts at ADV_POWER_NOT_SET (-1000) rather than 0, so an explicit 0 stays distinct from a
     * value that was never set.
     */
    private int mAdvPower = ADV_POWER_NOT_SET;

    private int mDefaultAudioFormat;

    /**
     * The caller's array reference is kept as given, so later changes to that array show up here.
     */
    private int[] mSupport5gChannels;

    /**
     * Together with mIsSupportWireless, this chooses the connect ability in initCarAuth. For
     * example, USB true and wireless false gives USB only.
     */
    private boolean mIsSupportUsb;

    private boolean mIsSupportWireless;

    private boolean mIsSupportReconnect;

    private boolean mIsIgnoreAndroidCamera;

    private CameraCustomDefine mCameraCustomDefine;

    private CarConfig() {
    }

    /**
     * Callable after build. The object is shared, so anyone holding this config sees the new
     * surface.
     */
    public void updateSurface(Surface surface) {
        mSurface = surface;
    }

    public void updateVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public void updateVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public String getBrMac() {
        return mBrMac;
    }

    public String getModelId() {
        return mModelId;
    }

    public HardwareInfo getHardwareInfo() {
        return mHardwareInfo;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getPhysicsWidth() {
        return mPhysicsWidth;
    }

    public int getPhysicsHeight() {
        return mPhysicsHeight;
    }

    public float getScreenSize() {
        return mScreenSize;
    }

    public int getDefaultBitrate() {
        return mDefaultBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public int getDpi() {
        return mDpi;
    }

    public int getFps() {
        return mFps;
    }

    public int getGop() {
        return mGop;
    }

    public int getCodecType() {
        return mCodecType;
    }

    public int getCodecConfigureFlag() {
        return mCodecConfigureFlag;
    }

    public int getAdvPower() {
        return mAdvPower;
    }

    public int getDefaultAudioFormat() {
        return mDefaultAudioFormat;
    }

    public int[] getSupport5gChannels() {
        return mSupport5gChannels;
    }

    public boolean isSupportUsb() {
        return mIsSupportUsb;
    }

    public boolean isSupportWireless() {
        return mIsSupportWireless;
    }

    public boolean isSupportReconnect() {
        return mIsSupportReconnect;
    }

    public boolean isIgnoreAndroidCamera() {
        return mIsIgnoreAndroidCamera;
    }

    public CameraCustomDefine getCameraCustomDefine() {
        return mCameraCustomDefine;
    }

    /**
     * CarConfig Builder; fields not given keep the unset values above.
     *
     */
    public static class Builder {
        /**
         * Each Builder owns exactly one config from the start.
         */
        private final CarConfig mConfig = new CarConfig();

        public Builder withBrMac(String brMac) {
            mConfig.mBrMac = brMac;
            return this;
        }

        public Builder withModeId(String modelId) {
            mConfig.mModelId = modelId;
            return this;
        }

        public Builder withHardwareInfo(HardwareInfo hardwareInfo) {
            mConfig.mHardwareInfo = hardwareInfo;
            return this;
        }

        public Builder withInitialConfig(Map<String, String> initialConfig) {
            mConfig.mInitialConfig = initialConfig;
            return this;
        }

        public Builder withScreenWidth(int screenWidth) {
            mConfig.mScreenWidth = screenWidth;
            return this;
        }

        public Builder withScreenHeight(int screenHeight) {
            mConfig.mScreenHeight = screenHeight;
            return this;
        }

        public Builder withPhysicsWidth(int physicsWidth) {
            mConfig.mPhysicsWidth = physicsWidth;
            return this;
        }

        public Builder withPhysicsHeight(int physicsHeight) {
            mConfig.mPhysicsHeight = physicsHeight;
            return this;
        }

        public Builder withScreenSize(float screenSize) {
            mConfig.mScreenSize = screenSize;
            return this;
        }

        public Builder withDefaultBitrate(int defaultBitrate) {
            mConfig.mDefaultBitrate = defaultBitrate;
            return this;
        }

        public Builder withMaxBitrate(int maxBitrate) {
            mConfig.mMaxBitrate = maxBitrate;
            return this;
        }

        public Builder withMinBitrate(int minBitrate) {
            mConfig.mMinBitrate = minBitrate;
            return this;
        }

        public Builder withDpi(int dpi) {
            mConfig.mDpi = dpi;
            return this;
        }

        public Builder withFps(int fps) {
            mConfig.mFps = fps;
            return this;
        }

        public Builder withGop(int gop) {
            mConfig.mGop = gop;
            return this;
        }

        public Builder withCodecType(int codecType) {
            mConfig.mCodecType = codecType;
            return this;
        }

        public Builder withCodecConfigureFlag(int codecConfigureFlag) {
            mConfig.mCodecConfigureFlag = codecConfigureFlag;
            return this;
        }

        public Builder withAdvPower(int advPower) {
            mConfig.mAdvPower = advPower;
            return this;
        }

        public Builder withDefaultAudioFormat(int defaultAudioFormat) {
            mConfig.mDefaultAudioFormat = defaultAudioFormat;
            return this;
        }

        public Builder withSupport5gChannels(int[] support5gChannels) {
            mConfig.mSupport5gChannels = support5gChannels;
            return this;
        }

        public Builder withSupportUsb(boolean isSupportUsb) {
            mConfig.mIsSupportUsb = isSupportUsb;
            return this;
        }

        public Builder withSupportWireless(boolean isSupportWireless) {
            mConfig.mIsSupportWireless = isSupportWireless;
            return this;
        }

        public Builder withSupportReconnect(boolean isSupportReconnect) {
            mConfig.mIsSupportReconnect = isSupportReconnect;
            return this;
        }

        public Builder withIgnoreAndroidCamera(boolean isIgnoreAndroidCamera) {
            mConfig.mIsIgnoreAndroidCamera = isIgnoreAndroidCamera;
            return this;
        }

        /**
         * Returns the same instance on every call, so with calls made after build still change the
         * config that was already returned.
         */
        public CarConfig build() {
            return mConfig;
        }
    }
}
