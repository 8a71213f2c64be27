package com.huawei.managementsdk.hardware.data;

/**
 * screen size and resolution information
 */
public class ScreenInfo {
    /**
     * Both fields stay null until set. getScreenInfo returns an instance with neither set when it
     * has no context or WindowManager.
     */
    private String mScreenSizeStr;
    /**
     * Formatted as width, " X ", height, e.g. "1920 X 720".
     */
    private String mScreenResolution;

    /**
     * get screen size string.
     *
     * @return screen size string.
     */
    public String getScreenSizeStr() {
        return mScreenSizeStr;
    }

    /**
     * set screen size string.
     *
     * @param screenSizeStr screen size string.
     */
    public void setScreenSizeStr(String screenSizeStr) {
        this.mScreenSizeStr = screenSizeStr;
    }

    /**
     * get screen actual resolution.
     *
     * @return screen actual resolution
     */
    public String getScreenResolution() {
        return mScreenResolution;
    }

    /**
     * set screen actual resolution.
     *
     * @param screenResolution screen actual resolution
     */
    public void setScreenResolution(String screenResolution) {
        this.mScreenResolution = screenResolution;
    }
}
