package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT link of the height scale: it only notifies, on the read characteristic of its service. The tape's link
 * is the same on its own service and characteristic.
 */
public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.HeightScaleManagerCallback> {

    private final UUID serviceUuid;
    private final UUID readUuid;
    private BluetoothGattCharacteristic readBgc;

    HeightScaleBleManager(Context context) {
        this(context, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ);
    }

    public HeightScaleBleManager(Context context, UUID serviceUuid, UUID readUuid) {
        super(context);
        this.serviceUuid = serviceUuid;
        this.readUuid = readUuid;
    }

    @Override
    protected void initTag() {
        TAG = "HeightScale";
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            logFindService(gatt.getService(serviceUuid));
            readBgc = getCharacteristic(gatt, serviceUuid, readUuid);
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

    public interface HeightScaleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic bgc);
    }
}
