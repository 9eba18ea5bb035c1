package com.qn.device.constant;

/**
 * 单位标记接口（QNBleApi 实现）；单位本身以 int 码传递
 */
public interface QNUnit {
}
