package com.qn.device.constant;

/**
 * 使用哪个身高数据参与算法；QNUser 按 ordinal 写入 parcel
 */
public enum HeightDecision {
    /**
     * A parcel carries this value's ordinal, so new constants go after it, never before.
     */
    ScaleDataHeight
}
