/*
 * Shared constants for the data socket: message flags, port command codes, buffer sizes, file type
 * codes, port range values, the key names protocol, port and hiviewAbility, and lengths for
 * AES-GCM session traffic. MsgBody uses MSG_HEAD as the size of the body it returns when it has no
 * data. DfxWrapper checks IV and session key lengths against MSG_HEAD_IV_LENGTH and
 * SESSION_KEY_LENGTH. MsgCryptTool keeps its own private copies of the same 12, 16 and 16 values,
 * so changing them here does not change that class.
 */
package com.huawei.managementsdk.datasocket.constant;

/**
 * DataSocketConstant
 *
 */
public class DataSocketConstant {

    /**
     * MSG_HEAD
     */
    public static final int MSG_HEAD = 4;

    /**
     * REQUEST_LOG_FLAG
     */
    public static final int REQUEST_LOG_FLAG = 1;

    /**
     * LOG_START_FLAG
     */
    public static final int LOG_START_FLAG = 2;

    /**
     * LOG_END_FLAG
     */
    public static final int LOG_END_FLAG = 3;

    /**
     * LOG_FILE_NAME_FLAG
     */
    public static final int LOG_FILE_NAME_FLAG = 4;

    /**
     * LOG_PORT_COMMAND
     */
    public static final String LOG_PORT_COMMAND = "3";

    /**
     * EVENT_PORT_COMMAND
     */
    public static final String EVENT_PORT_COMMAND = "4";

    /**
     * MAX_BUF_SIZE
     */
    public static final int MAX_BUF_SIZE = 128;

    /**
     * LOG_DATA_END
     */
    public static final int LOG_DATA_END = -1;

    /**
     * MAX_LOG_DATA_BUF_SIZE
     */
    public static final int MAX_LOG_DATA_BUF_SIZE = 1024;

    /**
     * LOG_FILE_TYPE
     */
    public static final int LOG_FILE_TYPE = 0;

    /**
     * EVENT_FILE_TYPE
     */
    public static final int EVENT_FILE_TYPE = 1;

    /**
     * TCP
     */
    public static final String TCP = "TCP";

    /**
     * BIND_RETRY_TIME
     */
    public static final int BIND_RETRY_TIME = 1000;

    /**
     * SOCKET_PORT_START
     */
    public static final int SOCKET_PORT_START = 30000;

    /**
     * SOCKET_PROTOCOL
     */
    public static final String SOCKET_PROTOCOL = "protocol";

    /**
     * SERVER_PORT
     */
    public static final String SERVER_PORT = "port";

    /**
     * SUPPORT_HIVIEW_ABILITY
     */
    public static final String SUPPORT_HIVIEW_ABILITY = "hiviewAbility";

    /**
     * SOCKET_PORT_RANGE
     */
    public static final int SOCKET_PORT_RANGE = 30000;

    /**
     * MSG_HEAD_IV_LENGTH
     */
    public static final int MSG_HEAD_IV_LENGTH = 12;

    /**
     * SESSION_KEY_LENGTH
     */
    public static final int SESSION_KEY_LENGTH = 16;

    /**
     * GCM_TAG_LENGTH
     */
    public static final int GCM_TAG_LENGTH = 16;

    /**
     * Private so the class only holds static constants and is never instantiated.
     */
    private DataSocketConstant() {

    }
}
