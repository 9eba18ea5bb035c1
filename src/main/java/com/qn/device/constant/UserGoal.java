package com.qn.device.constant;

/**
 * 健身目标；QNUser 按 ordinal 写入 parcel
 */
public enum UserGoal {
    /**
     * Parcels carry the ordinal, not getCode; add new goals after this one so old ordinals keep
     * their meaning.
     */
    GOAL_NONE(0);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
