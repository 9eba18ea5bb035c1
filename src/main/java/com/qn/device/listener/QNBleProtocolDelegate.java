/*
 * A single method that writes a byte payload to a characteristic named by service and
 * characteristic UUID strings.
 */
package com.qn.device.listener;

/**
 * 应用自行收发蓝牙数据时，SDK 通过它写入特征值
 */
public interface QNBleProtocolDelegate {
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);
}
