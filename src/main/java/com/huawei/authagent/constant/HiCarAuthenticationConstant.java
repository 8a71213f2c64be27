/*
 * Collects the fixed keys, length limits and string flag values shared across the authentication
 * module, so callers refer to one definition instead of repeating literals. CarInfo sizes its
 * detail map with CAR_DETAIL_SIIZE and fills it under CONNECT_ABILITY_KEY with
 * SUPPORT_USB_AND_WLAN. The authentication entry point rejects a car device id longer than
 * CAR_DEVICE_ID_MAX_LENGTH.
 */
package com.huawei.authagent.constant;

/**
 * The connection-ability flags are strings, not ints, because CarInfo stores them as values in a
 * String-to-String detail map.
 */
public class HiCarAuthenticationConstant {
    /**
     * 保存的文件名前缀
     */
    public static final String FILE_NAME = "deviceInfo";

    /**
     * iv 密钥的别名
     */
    public static final String IV_NAME = "deviceExtra";

    /**
     * 用于存储设备名称字段名
     */
    public static final String DEVICE_NAME = "deviceName";

    /**
     * 用于存储设备id字段名
     */
    public static final String DEVICE_ID = "deviceId";

    /**
     * 用于存储设备mac字段名
     */
    public static final String DEVICE_MAC = "deviceMac";

    /**
     * 用于存储设备保存时间字段
     */
    public static final String SAVE_TIME = "saveTime";

    /**
     * 车机pin码信息字段
     */
    public static final String SUMMARY = "summary";

    /**
     * 默认的列表长度
     */
    public static final int DEFAULT_LIST_SIZE = 10;

    /**
     * 车机id最大长度
     */
    public static final int CAR_DEVICE_ID_MAX_LENGTH = 64;

    /**
     * 获取版本号时，moduleId的末尾索引
     */
    public static final int MODULE_ID_END_INDEX = 6;

    /**
     * 获取版本号时，subModuleId的开始索引
     */
    public static final int SUBMODULE_ID_START_INDEX = 6;

    /**
     * 车机当前的连接能力
     * 1表示仅支持wlan，2表示仅支持usb，3表示两者都支持
     */
    public static final String CONNECT_ABILITY_KEY = "CONNECT_ABILITY_KEY";

    /**
     * 车机标识
     */
    public static final String CAR_MODE_ID = "CAR_MODE_ID";

    /**
     * 车机当前支持Wlan和USB连接
     */
    public static final String SUPPORT_USB_AND_WLAN = "3";

    /**
     * 车机当前仅支持Wlan连接
     */
    public static final String SUPPORT_WLAN_ONLY = "1";

    /**
     * 车机当前仅支持USB连接
     */
    public static final String SUPPORT_USB_ONLY = "2";

    /**
     * 车机标识长度
     */
    public static final int CAR_MODE_ID_LENGTH = 8;

    /**
     * 车机多信息map长度
     */
    public static final int CAR_DETAIL_SIIZE = 10;

    /**
     * Private so the class is never instantiated; every member is used statically.
     */
    private HiCarAuthenticationConstant() {

    }
}
