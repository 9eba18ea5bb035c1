/*
 * Firmware update callbacks: start, upgrading, completed, failed with an error code, and progress
 * within a numbered stage.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * OTA 监听
 */
public interface QNBleOTAListener {

    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    void onOTACompleted(QNBleDevice device);

    void onOTAFailed(QNBleDevice device, int errorCode);

    /**
     * step: 1 第一阶段，2 第二阶段
     */
    void onOTAProgress(QNBleDevice device, int progress, int step);
}
