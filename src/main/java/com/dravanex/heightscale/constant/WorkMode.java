package com.dravanex.heightscale.constant;

/**
 * 身高一体机工作模式；按 ordinal 写入 parcel，顺序不可改
 */
public enum WorkMode {
    /**
     * Ordinals 0, 1, 2. HeightScaleBleService sends HEIGHT_AND_WEIGHT with each result.
     */
    HEIGHT_AND_WEIGHT,
    WEIGHT_ONLY,
    HEIGHT_ONLY
}
