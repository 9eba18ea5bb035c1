/*
 * Callbacks across one device connection: connecting, connected, services found, scale ready to
 * interact, disconnecting and disconnected. onConnectError reports a failure with an int code from
 * either Bluetooth or CheckStatus.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 连接状态监听
 */
public interface QNBleConnectionChangeListener {

    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    /**
     * 连接出错，code 为蓝牙错误码或 CheckStatus 码
     */
    void onConnectError(QNBleDevice device, int errorCode);

    /**
     * 秤端允许交互
     */
    void onStartInteracting(QNBleDevice device);
}
