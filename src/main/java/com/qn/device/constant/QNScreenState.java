/*
 * Three screen states with no explicit codes; the ordinals are CLOSE 0, OPEN 1 and NEW_MODE_OPEN
 * 2.
 */
package com.qn.device.constant;

/**
 * 秤的屏幕状态
 */
public enum QNScreenState {
    CLOSE,
    OPEN,
    NEW_MODE_OPEN
}
