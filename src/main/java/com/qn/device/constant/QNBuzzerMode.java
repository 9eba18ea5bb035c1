/*
 * Three buzzer settings with no explicit codes; the ordinals are DEFAULT 0, CLOSE 1 and OPEN 2.
 */
package com.qn.device.constant;

/**
 * 蜂鸣器设置：DEFAULT 不下发
 */
public enum QNBuzzerMode {
    DEFAULT,
    CLOSE,
    OPEN
}
