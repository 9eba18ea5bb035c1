/*
 * Holds one pending BLE write: the characteristic it targets and the bytes to write, both null
 * until set.
 */
package com.dravanex.scale.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 一条待写入的蓝牙指令：目标特征值和数据
 */
public class BleCmd {
    private BluetoothGattCharacteristic characteristics;
    private byte[] data;

    public BluetoothGattCharacteristic getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(BluetoothGattCharacteristic characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
