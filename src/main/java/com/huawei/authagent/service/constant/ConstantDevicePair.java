/*
 * Holds the package name, the JSON field names and the operation-type codes that the pairing code
 * shares. DevicePairAdapter.getSendData writes the version, discover_type, oper_type and data
 * keys, and uses operation type 3 for payloads relayed through hichain. Operation type 1 marks a
 * handshake message. Every member is a compile-time constant, so Java inlines the values into
 * calling classes, and changing one means rebuilding those callers.
 */
package com.huawei.authagent.service.constant;

/**
 * 配对常量
 *
 */
public class ConstantDevicePair {
    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "com.huawei.authagent";

    /**
     * 握手
     */
    public static final int HANDSHAKE_OPER_TYPE = 1;

    /**
     * hichain回传authtoken
     */
    public static final int THROUGH_HICHAIN_OPER_TYPE = 3;

    /**
     * version key
     */
    public static final String VERSION_KEY = "version";

    /**
     * discovery type key
     */
    public static final String DISCOVERTYPE_KEY = "discover_type";

    /**
     * operation type key
     */
    public static final String OPERTYPE_KEY = "oper_type";

    /**
     * 数据
     */
    public static final String DATA_KEY = "data";

    /**
     * 蓝牙mac key
     */
    public static final String BLUMAC_KEY = "bluetooth_mac";

    /**
     * 版本时间
     */
    public static final String VERSION_TIME = "versionTime";

    /**
     * sdkVersion信息
     */
    public static final String SDK_VERSION = "sdkVersion";

    /**
     * pin code
     */
    public static final String PIN_CODE = "pin_code";

    /**
     * device_id
     */
    public static final String DEVICE_ID = "deviceId";

    /**
     * device name
     */
    public static final String DEVICE_NAME = "devicename";

    /**
     * 链路信息：校验
     */
    public static final String TRACE_ID = "trace_id";

    /**
     * 本版本
     */
    public static final String DEFAULT_VERSION = "A_0";

    /**
     * 是否有pin码
     */
    public static final String HAS_PIN = "has_pin";

    /**
     * 是否是usb连接
     */
    public static final String USB_CONNECTION = "usb_connection";

    /**
     * The private constructor prevents instances, so the class only holds static values.
     */
    private ConstantDevicePair() {
    }
}
