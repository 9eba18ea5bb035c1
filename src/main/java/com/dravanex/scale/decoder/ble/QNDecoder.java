/*
 * Extends the base decoder with sending fat and BMI levels, ending automation, and an MTU-change
 * hook that does nothing by default.
 */
package com.dravanex.scale.decoder.ble;

import android.bluetooth.BluetoothGatt;

import com.dravanex.common.decoder.QNBaseDecoder;

import java.util.UUID;

public interface QNDecoder extends QNBaseDecoder {
    void sendFatAndBmiLevel(UUID deviceUUID, double fatValue, int fatLevelValue, double bmiValue, int bmiLevelValue);

    void endAutomation();

    default void notifyMtuChange(BluetoothGatt gatt, int mtu, int status){

    }

}
