package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

/**
 * GATT link of the tape: it only notifies, on FFF1 of service FFF0.
 */
public class TapeBleManager extends BleManager<TapeBleManager.TapeManagerCallback> {

    private BluetoothGattCharacteristic readBgc;

    TapeBleManager(Context context) {
        super(context);
    }

    @Override
    protected void initTag() {
        TAG = "Tape";
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            logFindService(gatt.getService(BleConst.UUID_IBT_SERVICES_1));
            readBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
            return readBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(readBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            readBgc = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

    public interface TapeManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic bgc);
    }
}
