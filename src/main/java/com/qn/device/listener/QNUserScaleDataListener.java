/*
 * Scale data callbacks plus one that reports a finished user registration on the scale.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * 用户管理秤数据监听
 */
public interface QNUserScaleDataListener extends QNScaleDataListener {

    void registerUserComplete(QNBleDevice device, QNUser user);
}
