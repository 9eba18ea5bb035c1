package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.utils.QNWspLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT link of the WSP scales (old and new): service FFA0, commands to FFA1, WiFi data to FFA3
 * (optional), every reply and measurement notified on FFA2. The FFA2 notify characteristic is
 * the project's own choice; NewWspSendManager names only FFA1 and FFA3. Writes go one at a time.
 */
public class WspBleManager extends BleManager<WspBleManager.WspBleManagerCallback> implements AddWSPCmd {

    static final UUID UUID_SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CMD = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFY = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WIFI = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCharacteristic cmdBgc, notifyBgc, wifiBgc;

    private final ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean writing;

    /**
     * A write whose callback never comes frees the queue after 2 s.
     */
    private final Runnable writeDataTimeout = new Runnable() {
        @Override
        public void run() {
            QNWspLogger.e(TAG + " 特征值写入数据超时");
            writing = false;
            continueWrite();
        }
    };

    WspBleManager(Context context) {
        super(context);
    }

    @Override
    protected void initTag() {
        TAG = "WspBle";
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            logFindService(gatt.getService(UUID_SERVICE));
            cmdBgc = getCharacteristic(gatt, UUID_SERVICE, UUID_CMD);
            notifyBgc = getCharacteristic(gatt, UUID_SERVICE, UUID_NOTIFY);
            wifiBgc = getCharacteristic(gatt, UUID_SERVICE, UUID_WIFI);
            return cmdBgc != null && notifyBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(notifyBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            cmdBgc = null;
            notifyBgc = null;
            wifiBgc = null;
            cmdQueue.clear();
            writing = false;
            mHandler.removeCallbacks(writeDataTimeout);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mHandler.removeCallbacks(writeDataTimeout);
            writing = false;
            continueWrite();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            continueWrite();
        }
    };

    /**
     * Queues a command for the characteristic its UUID names (FFA1 or FFA3).
     */
    @Override
    public void addWspCmd(WspCmd wspCmd) {
        final BluetoothGattCharacteristic bgc = UUID_WIFI.equals(UUID.fromString(wspCmd.getUuid())) ? wifiBgc : cmdBgc;
        if (bgc == null) {
            QNWspLogger.e(TAG + " 发送命令时特征值为null " + wspCmd.getUuid());
            return;
        }
        final BleCmd cmd = new BleCmd();
        cmd.setCharacteristics(bgc);
        cmd.setData(wspCmd.getData());
        cmdQueue.add(cmd);
        continueWrite();
    }

    private synchronized void continueWrite() {
        while (!writing) {
            final BleCmd cmd = cmdQueue.poll();
            if (cmd == null) {
                return;
            }
            cmd.getCharacteristics().setValue(cmd.getData());
            // Marked before the write: its callback may come before writeCharacteristic returns.
            writing = true;
            mHandler.postDelayed(writeDataTimeout, 2000L);
            if (!writeCharacteristic(cmd.getCharacteristics())) {
                mHandler.removeCallbacks(writeDataTimeout);
                writing = false;
                QNWspLogger.e(TAG + " 写入特征值失败，丢弃该命令");
            }
        }
    }

    public interface WspBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic bgc);
    }
}
