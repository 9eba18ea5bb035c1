package com.dravanex.scale.model.vaconfig;

/**
 * 蜂鸣器设置，code 为 0x19 指令里的取值
 */
public enum Buzzer {
    /** 不设置 */
    NO_SET(0x00),
    /** 关闭 */
    DISABLE(0x01),
    /** 开启 */
    ENABLE(0x02);

    /**
     * code is the byte sent to the scale. VaScaleConfig parcels the ordinal instead, so reordering
     * these constants changes parcelled values while the codes stay the same.
     */
    private final int code;

    Buzzer(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
