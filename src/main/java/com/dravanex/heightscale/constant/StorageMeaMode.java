package com.dravanex.heightscale.constant;

/**
 * 身高一体机是否存储离线测量；按 ordinal 写入 parcel，顺序不可改
 */
public enum StorageMeaMode {
    /**
     * OPEN is ordinal 0 and CLOSE is 1; new values go after CLOSE.
     */
    OPEN,
    CLOSE
}
