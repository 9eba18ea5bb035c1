/*
 * Five system Bluetooth states, with ordinals from Unknown at 0 to PoweredOn at 4.
 */
package com.qn.device.constant;

/**
 * 系统蓝牙状态；getCurSystemBleState 返回其 ordinal，顺序不可改
 */
public enum QNBLEState {
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
