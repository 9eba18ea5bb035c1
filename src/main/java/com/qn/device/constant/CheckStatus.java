/*
 * Result codes returned by the SDK calls. Each constant pairs a numeric code with a short English
 * message. OK is the only success value, at 0. The errors are grouped in hundreds: 10xx for
 * initialisation and the init file, 11xx for Bluetooth and connecting, 12xx for listeners and
 * parameters, 13xx for user fields, and 14xx for data checks.
 */
package com.qn.device.constant;

/**
 * 接口调用结果：OK 为 0，其余每个错误一个码和一句说明
 */
public enum CheckStatus {

    /**
     * Callers should compare getCode, not ordinal: OK has ordinal 0, but ERROR_NOT_INIT_SDK has
     * ordinal 1 and code 1001.
     */
    OK(0, "success"),

    // 初始化
    ERROR_NOT_INIT_SDK(1001, "SDK is not initialised"),
    ERROR_FIRST_DATA_FILE_URI(1002, "init file path is empty or wrong"),
    ERROR_INIT_FILE(1003, "init file could not be read"),
    ERROR_INVALIDATE_APP_ID(1004, "app id is invalid"),
    ERROR_PACKAGE_NAME(1005, "package name is not allowed"),

    // 蓝牙
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "BLE is not supported"),
    ERROR_BLUETOOTH_CLOSED(1102, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1103, "location permission not granted"),
    ERROR_BLE_CONNECT_OVERTIME(1104, "connect timed out"),

    // 监听与参数
    ERROR_MISS_DISCOVERY_LISTENER(1201, "discovery listener not set"),
    ERROR_MISS_DATA_LISTENER(1202, "data listener not set"),
    ERROR_ILLEGAL_ARGUMENT(1203, "illegal argument"),
    ERROR_DEVICE_TYPE(1204, "operation not supported by this device type"),
    ERROR_WIFI_PARAMS(1205, "invalid Wi-Fi parameters"),
    ERROR_REGISTER_DEVICE(1206, "device registration failed"),

    // 用户
    ERROR_USER_ID_EMPTY(1301, "user id is empty"),
    ERROR_USER_GENDER(1302, "gender must be male or female"),
    ERROR_USER_BIRTHDAY(1303, "birthday is missing or in the future"),
    ERROR_USER_ATHLETE_TYPE(1304, "athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1305, "no algorithm for this shape and goal"),
    /**
     * The plain user and the WSP user share the same ranges but have separate codes, so the caller
     * can tell which check failed.
     */
    ERROR_USER_INDEX(1306, "user index must be 1 to 8"),
    ERROR_USER_SECRET(1307, "user secret must be 1 to 9999"),
    ERROR_WSP_USER_INDEX(1308, "WSP user index must be 1 to 8"),
    ERROR_WSP_USER_SECRET(1309, "WSP user secret must be 1 to 9999"),

    // 数据
    SHOULD_ENABLE_RES_ENCRYPT(1401, "resistance encryption must be enabled"),
    INVALIDATE_HMAC(1402, "invalid hmac"),
    DATA_VALIDATION_FAILED(1403, "data validation failed"),
    /**
     * 1404 means a share code that could not be parsed. 1405 means one that parsed but is expired
     * or invalid.
     */
    ERROR_CODER(1404, "share code is malformed"),
    ERROR_CODER_INVALID(1405, "share code is expired or invalid");

    /**
     * This code and msg pair is what QNResultCallback.onResult receives.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
