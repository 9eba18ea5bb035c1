package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT link of the plain BLE scales: notifications on FFF1, commands to FFF2 (service FFF0).
 * Writes go one at a time, like ScaleVAManager's queue. The height scale, the tape (notify only, no write
 * characteristic) and the WSP scales (a second write characteristic) use the same link on their own UUIDs.
 */
public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    private final UUID serviceUuid, readUuid, writeUuid, secondWriteUuid;
    private BluetoothGattCharacteristic readBgc, writeBgc, secondWriteBgc;

    private final ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * This flag is true while a write awaits its callback. It is volatile because it is also set
     * outside the synchronized continueWrite.
     */
    private volatile boolean writing;

    /**
     * A write whose callback never comes frees the queue after 2 s.
     */
    private final Runnable writeDataTimeout = new Runnable() {
        @Override
        public void run() {
            QNBleLogger.e(TAG + " 特征值写入数据超时");
            // The timed-out command is not retried; freeing the flag just lets the next queued
            // command go.
            writing = false;
            continueWrite();
        }
    };

    ScaleBleManager(Context context) {
        this(context, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1, null);
    }

    /**
     * writeUuid null: the device only notifies; secondWriteUuid null or absent on the device: no second one.
     */
    public ScaleBleManager(Context context, UUID serviceUuid, UUID readUuid, UUID writeUuid, UUID secondWriteUuid) {
        super(context);
        this.serviceUuid = serviceUuid;
        this.readUuid = readUuid;
        this.writeUuid = writeUuid;
        this.secondWriteUuid = secondWriteUuid;
    }

    @Override
    protected void initTag() {
        TAG = "ScaleBle";
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            logFindService(gatt.getService(serviceUuid));
            // The link counts as usable when the notify characteristic exists and, if a write UUID
            // was given, the write characteristic too. A missing second write characteristic does
            // not fail it.
            readBgc = getCharacteristic(gatt, serviceUuid, readUuid);
            writeBgc = writeUuid == null ? null : getCharacteristic(gatt, serviceUuid, writeUuid);
            secondWriteBgc = secondWriteUuid == null ? null : getCharacteristic(gatt, serviceUuid, secondWriteUuid);
            return readBgc != null && (writeUuid == null || writeBgc != null);
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Only notifications are enabled here; continueWrite runs again after each descriptor
            // write.
            requests.add(Request.newEnableNotificationsRequest(readBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Everything is reset so a reconnect starts with no characteristics, an empty queue
            // and no pending timeout. Queued commands are dropped, not resent.
            readBgc = null;
            writeBgc = null;
            secondWriteBgc = null;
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
            // The timeout must be removed before continueWrite runs. Removing it afterwards would
            // also cancel the timeout just posted for the next command, since it is the same
            // Runnable.
            mHandler.removeCallbacks(writeDataTimeout);
            writing = false;
            continueWrite();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // Commands queued while descriptors were being written start from here.
            continueWrite();
        }
    };

    /**
     * Queues a command for the write characteristic; false when the link has none.
     */
    public boolean writeBleData(byte[] data) {
        return writeBleData(writeUuid, data);
    }

    /**
     * Queues a command for the second write characteristic when uuid names it, else for the first.
     */
    public boolean writeBleData(UUID uuid, byte[] data) {
        // A null uuid, or the first write UUID, selects the first characteristic. When
        // secondWriteUuid is null, every uuid selects the first.
        final BluetoothGattCharacteristic bgc = uuid != null && uuid.equals(secondWriteUuid) ? secondWriteBgc : writeBgc;
        // A characteristic that was not requested, not found, or cleared by a disconnect rejects
        // the command instead of queueing it.
        if (bgc == null) {
            QNBleLogger.e(TAG + " writeBleData发送命令时特征值为null " + uuid);
            return false;
        }
        final BleCmd cmd = new BleCmd();
        cmd.setCharacteristics(bgc);
        cmd.setData(data);
        // The command is queued first, so one added while another is in flight waits its turn.
        cmdQueue.add(cmd);
        continueWrite();
        return true;
    }

    /**
     * This is synchronized so two callers cannot both take a command while writing is false.
     */
    private synchronized void continueWrite() {
        while (!writing) {
            final BleCmd cmd = cmdQueue.poll();
            if (cmd == null) {
                return;
            }
            // Queued commands can share one characteristic object, so its value is set only just
            // before that command's own write.
            cmd.getCharacteristics().setValue(cmd.getData());
            // Marked in flight before the write, so a write callback arriving early finds it.
            writing = true;
            mHandler.postDelayed(writeDataTimeout, 2000L);
            // When the write is refused, the command is dropped and the loop tries the next queued
            // command at once.
            if (!writeCharacteristic(cmd.getCharacteristics())) {
                mHandler.removeCallbacks(writeDataTimeout);
                writing = false;
                QNBleLogger.e(TAG + " 写入特征值失败，丢弃该命令");
            }
        }
    }

    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic bgc);
    }
}
