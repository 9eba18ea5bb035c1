package com.qn.device.constant;

/**
 * 用户身材；QNUser 按 ordinal 写入 parcel
 */
public enum UserShape {
    /**
     * Parcels carry the ordinal, not getCode; add new shapes after this one so old ordinals keep
     * their meaning.
     */
    SHAPE_NONE(0);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
