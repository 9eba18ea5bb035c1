/*
 * Manages a BLE scale connection that exposes a primary service with read, write and two extra
 * characteristics, an optional JieLi service used for OTA, and a battery characteristic. All
 * outgoing writes go through one FIFO queue: writeBleData and writeOtaData enqueue a command and
 * call continueWrite, which starts a write only when latestCmdUUID is null. writeData sets that
 * field and arms a 2-second timeout. A write callback, a descriptor-write callback or the timeout
 * clears it again and pulls the next command. Reads, notifications, indications and MTU changes
 * are all passed to the ScaleVAManagerCallback.
 */
package com.dravanex.scale.measure.ble.va;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.TransUtil;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.ota.jieli.JieLiUUID;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.utils.QNVaLogger;
import com.dravanex.utils.QNWspLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleVAManager extends BleManager<ScaleVAManager.ScaleVAManagerCallback> {
    // Required service.
    private BluetoothGattCharacteristic yolandaReadBgc, yolandaWriteBgc;
    private BluetoothGattCharacteristic batteryBgc;
    private BluetoothGattCharacteristic vaExtraNotifyBgc;
    private BluetoothGattCharacteristic vaExtraWriteBgc;
    private BluetoothGattCharacteristic jieLiWriteBgc;
    private BluetoothGattCharacteristic jieLiNotifyBgc;

    public BluetoothGattCharacteristic getJieLiNotifyBgc() {
        return jieLiNotifyBgc;
    }

    /**
     * Pending commands in FIFO order; a command is removed by poll just before its write starts,
     * so a failed write is not retried.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Busy flag for the write queue: non-null while a write is in flight. Only its nullness is
     * checked; the UUID string itself is never compared.
     */
    private volatile String latestCmdUUID;
    /**
     * Posted 2000 ms after each write that starts, and cancelled when the write callback arrives.
     * Without it, a lost callback would leave latestCmdUUID set and stall the queue for good. It
     * resumes the queue only while the service reports a connection; otherwise it drops every
     * pending command.
     */
    private Runnable writeDataTimeout = new Runnable() {
        @Override
        public void run() {
            latestCmdUUID = null;
            QNVaLogger.innerD("特征值写入数据超时");
            if (!cmdQueue.isEmpty()) {
                QNVaLogger.innerD("------------------------剩余待发送命令 start------------------------");
                for (BleCmd cmd : cmdQueue) {
                    QNVaLogger.innerD(TransUtil.bytes2HexString(cmd.getData()));
                }
                QNVaLogger.innerD("------------------------剩余待发送命令 end------------------------");
            }
            if (ScaleVAManagerService.getInstance(getContext()).isConnected()) {
                QNVaLogger.innerD("超时，继续队列");
                continueWrite();
            } else {
                QNVaLogger.innerD("已断开，清除队列");
                cmdQueue.clear();
            }
        }
    };

    @Override
    protected void initTag() {
        TAG = "VA";
    }

    ScaleVAManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService yolandaService = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            logFindService(yolandaService);
            yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
            yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            vaExtraNotifyBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_VA_FFF3);
            vaExtraWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_VA_FFF4);
            final BluetoothGattService jieLiService = gatt.getService(JieLiUUID.JIE_LI_SERVICE_AE00.getUUID());
            logFindService(jieLiService);
            jieLiWriteBgc = getCharacteristic(gatt, JieLiUUID.JIE_LI_SERVICE_AE00.getUUID(), JieLiUUID.JIE_LI_CHARACTERISTIC_AE01.getUUID());
            jieLiNotifyBgc = getCharacteristic(gatt, JieLiUUID.JIE_LI_SERVICE_AE00.getUUID(), JieLiUUID.JIE_LI_CHARACTERISTIC_AE02.getUUID());
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            // A device qualifies if it has both primary read and write characteristics, or only
            // the JieLi write characteristic, so a device exposing just the OTA service still
            // connects. Battery and the FFF3/FFF4 characteristics are optional.
            return (yolandaReadBgc != null && yolandaWriteBgc != null) || jieLiWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            // Notifications are enabled only for characteristics that were found, in the order
            // JieLi, primary read, then FFF3.
            final LinkedList<BleManager.Request> initGattRequests = new LinkedList<>();
            if (jieLiNotifyBgc != null) {
                initGattRequests.add(BleManager.Request.newEnableNotificationsRequest(jieLiNotifyBgc));
            }
            if (yolandaReadBgc != null) {
                initGattRequests.add(BleManager.Request.newEnableNotificationsRequest(yolandaReadBgc));
            }
            if (vaExtraNotifyBgc != null) {
                initGattRequests.add(BleManager.Request.newEnableNotificationsRequest(vaExtraNotifyBgc));
            }
            // When the link dropped during an OTA, the flag is cleared before the MTU request so
            // the resume runs once. The 300 ms delay lets the notification requests above get
            // going first. Any exception ends the OTA with onOtaFail(null).
            if (OtaEventUtil.otaNeedReconnect) {
                // Resume the OTA after an automatic reconnect
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OtaEventUtil.otaNeedReconnect = false;
                            QNVaLogger.e("重连自动后继续ota2");
                            requestMtu();
                        } catch (Exception e) {
                            QNVaLogger.e("重连自动后继续ota2 " + e);
                            OtaEventUtil.onOtaFail(null);
                        }

                    }
                }, 300L);
            }
            return initGattRequests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // The JieLi characteristics are not cleared here; the next service discovery reassigns
            // them.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            vaExtraWriteBgc = null;
            vaExtraNotifyBgc = null;
            batteryBgc = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);
            // Reads, notifications and indications all go to the same onReceiveData, so the
            // receiver must tell sources apart by the characteristic's UUID.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicNotified(gatt, characteristic);
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Leaves a 50 ms gap before the next queued write. Writes to JieLi AE01 (OTA data)
            // continue with no delay, though they still go through the handler.
            long delayTime = 50;
            if (characteristic.getUuid().equals(JieLiUUID.JIE_LI_CHARACTERISTIC_AE01.getUUID())) {
                delayTime = 0;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    latestCmdUUID = null;
                    QNVaLogger.innerD("特征值写入数据成功，继续队列");
                    // Cancels this write's pending timeout. If it fired later, it would clear the
                    // busy flag in the middle of the next write and start a second one at the same
                    // time.
                    mHandler.removeCallbacks(writeDataTimeout);
                    continueWrite();
                }
            }, delayTime);

        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // Descriptor writes come from the initGatt requests, not from writeData, so no timeout
            // needs cancelling here.
            latestCmdUUID = null;
            QNVaLogger.innerD("特征值使能成功，继续队列");
            continueWrite();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            mCallbacks.onMtuChanged(gatt, mtu, status);
        }
    };


    /**
     * Synchronized so that callers on different threads (public write methods and handler
     * callbacks) cannot both see a null flag and start two writes. Each call starts at most one
     * write. Exceptions are only logged, so the queue then waits for the next enqueue or callback.
     */
    private void continueWrite() {
        synchronized (ScaleVAManager.this) {
            try {
                if (latestCmdUUID == null) {
                    if (!cmdQueue.isEmpty()) {
                        final BleCmd cmd = cmdQueue.poll();
                        writeData(cmd.getCharacteristics(), cmd.getData());
                    } else {
                        latestCmdUUID = null;
                    }
                } else {
                    QNVaLogger.innerD("latestCmdUUID不为空 等待任务完成");
                }
            } catch (Exception e) {
                QNVaLogger.innerD("continueWrite 出错 " + e);
            }
        }
    }

    private void writeData(BluetoothGattCharacteristic bgc, byte[] data) {
        // Set before the write is issued so that a concurrent continueWrite sees the link as busy.
        latestCmdUUID = bgc.getUuid().toString();
        bgc.setValue(data);
        // 当写入数据时返回false，1.蓝牙可能处于断开状态，2.characteristic写入值时内部有问题
        if (!writeCharacteristic(bgc)) {
            // When writeCharacteristic returns false, no callback will come, so the flag is
            // cleared and no timeout is armed. The command has already been polled, so it is lost,
            // and the queue moves on only at the next enqueue or callback.
            latestCmdUUID = null;
        } else {
            mHandler.postDelayed(writeDataTimeout, 2000L);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery() {
        if (batteryBgc != null) {
            return readCharacteristic(batteryBgc);
        }
        return false;
    }

    /**
     * Requires the service 1 write characteristic even when the command targets FFF4. An FFF4
     * command is queued with vaExtraWriteBgc as its characteristic, and dropped if the device
     * lacks it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(UUID cmdType, byte[] data) {
        if (yolandaWriteBgc != null) {
            final BleCmd cmd = new BleCmd();
            if (BleConst.UUID_VA_FFF4.equals(cmdType)) {
                if (vaExtraWriteBgc == null) {
                    QNVaLogger.e("writeBleData发送命令时vaExtraWriteBgc为null");
                    return;
                }
                cmd.setCharacteristics(vaExtraWriteBgc);
            } else {
                cmd.setCharacteristics(yolandaWriteBgc);
            }
            cmd.setData(data);
            cmdQueue.add(cmd);
            // Starts the write right away if the link is idle; otherwise the command waits for the
            // current write's callback or timeout.
            continueWrite();
        } else {
            QNVaLogger.e("writeBleData发送命令时yolandaWriteBgc为null");
        }

    }

    /**
     * OTA packets share the same queue as scale commands, so the two interleave in FIFO order.
     * Each OTA packet waits for the previous write to complete.
     */
    public void writeOtaData(byte[] data) {
        if (jieLiWriteBgc != null) {
            final BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(jieLiWriteBgc);
            cmd.setData(data);
            cmdQueue.add(cmd);
            continueWrite();
        } else {
            QNVaLogger.e("writeOtaData发送命令时jieLiWriteBgc为null");
        }
    }

    @SuppressLint("MissingPermission")
    public void requestMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestMtu(500);
        } else {
            QNWspLogger.e("requestMtu SDK_INT低于21");
        }
    }


    /**
     * Implemented by the receiver of parsed traffic: every incoming characteristic value and every
     * MTU result are delivered here.
     */
    public interface ScaleVAManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic bgc);

        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }
}
