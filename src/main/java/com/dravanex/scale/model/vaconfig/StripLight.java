/*
 * Carries the strip-light byte for the 0x19 frame; only NO_CHANGE, with code 0x00, exists.
 */
package com.dravanex.scale.model.vaconfig;

/**
 * 灯带设置，code 为 0x19 指令里的取值
 */
public enum StripLight {
    /** 不改变 */
    NO_CHANGE(0x00);

    private final int code;

    StripLight(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
