package com.huawei.managementsdk.hardware.constant;

/**
 * HardwareConstant
 */
public class HardwareConstant {
    /**
     * car model
     */
    public static final String CAR_MODEL = "CAR_MODEL";
    /**
     * central control model
     */
    public static final String CENTRAL_CONTROL_MODEL = "CENTRAL_CONTROL_MODEL";
    /**
     * CPU
     */
    public static final String CPU = "CPU";
    /**
     * RAM
     */
    public static final String RAM = "RAM";
    /**
     * ROM
     */
    public static final String ROM = "ROM";
    /**
     * screen size
     */
    public static final String SCREEN_SIZE = "SCREEN_SIZE";
    /**
     * screen metrics
     */
    public static final String SCREEN_METRICS = "SCREEN_METRICS";
    /**
     * manufacturer
     */
    public static final String MANUFACTURER = "MANUFACTURER";
    /**
     * linux kernel
     */
    public static final String LINUX_KERNEL = "LINUX_KERNEL";
    /**
     * bluetooth chip
     */
    public static final String BT_CHIP = "BT_CHIP";
    /**
     * wifi chip
     */
    public static final String WIFI_CHIP = "WIFI_CHIP";
    /**
     * os version
     */
    public static final String OS_VERSION = "OS_VERSION";

    /**
     * These strings are the keys HardwareManagerImpl looks up in HardwareInfo. Changing a value
     * changes which stored entry is read, and so changes the hash sent to the car. The class only
     * holds constants and cannot be instantiated.
     */
    private HardwareConstant() {
        // private constructor.
    }
}
