package com.dravanex.heightscale.constant;

/**
 * 身高一体机用户模式；按 ordinal 写入 parcel，顺序不可改
 */
public enum UserMode {
    /**
     * ADULT is ordinal 0 and CHILD is 1; new values go at the end.
     */
    ADULT,
    CHILD
}
