package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * 厨房秤数据监听
 */
public interface QNBleKitchenDataListener {

    /**
     * 厨房秤重量，unit 为秤端单位码
     */
    void onGetKitchenScaleData(QNBleKitchenDevice device, double weight, int unit,
                               boolean isStable, boolean isZero, boolean isOverWeight);

    /**
     * 连接状态：0 已断开，1 已连接，2 正在连接，3 正在断开
     */
    void onKitchenConnectionChange(QNBleKitchenDevice device, int state);
}
