package com.qn.device.listener;

import com.qn.device.out.QNBleRulerDevice;

/**
 * 围度尺数据监听
 */
public interface QNBleRulerListener {

    /**
     * 围度尺读数，unit 为尺端单位码
     */
    void onGetRulerData(QNBleRulerDevice device, double value, int unit);

    /**
     * 连接状态：0 已断开，1 已连接，2 正在连接，3 正在断开
     */
    void onRulerConnectionChange(QNBleRulerDevice device, int state);
}
