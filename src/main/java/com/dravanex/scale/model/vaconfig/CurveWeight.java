/*
 * Maps the scale's curve-weight byte to an enum; createByByte returns MIN only for 0x01 and LAST
 * for any other value.
 */
package com.dravanex.scale.model.vaconfig;

public enum CurveWeight {
    /** 最后一位体重 */
    LAST(0x00),
    /** 最小体重 */
    MIN(0x01);

    private final int code;

    CurveWeight(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static CurveWeight createByByte(int b) {
        if (b == MIN.code) {
            return MIN;
        }
        return LAST;
    }
}
