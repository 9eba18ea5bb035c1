/*
 * Region of the user, with explicit codes 0 for other and 1 for Asia, which here match the
 * ordinals.
 */
package com.qn.device.constant;

/**
 * 用户所在区域
 */
public enum QNAreaType {
    AreaTypeOther(0),
    AreaTypeAsia(1);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
