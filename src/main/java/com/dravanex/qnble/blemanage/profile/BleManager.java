/*
 * Drives a single GATT connection for a subclass that supplies a BleManagerGattCallback. connect
 * arms a 10 s timeout and opens the link. On connection the callbacks hear onDeviceConnected, and
 * service discovery starts 600 ms later. If the subclass accepts the services, its initGatt queue
 * of notification enables runs one descriptor write at a time, each completion starting the next,
 * and an empty queue reports onDeviceReady. mConnected and mUserDisconnected decide how a
 * disconnect is reported: a failed attempt as an error, a dropped link as link loss then
 * disconnect, and a requested one as disconnect only.
 */
package com.dravanex.qnble.blemanage.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNBleLogger;

import java.util.Queue;
import java.util.UUID;

/**
 * One GATT link: connect with a timeout, delayed service discovery, the subclass's
 * initialisation queue (notification enables), then characteristic traffic through the hooks of
 * {@link BleManagerGattCallback}. Events go to the callbacks set with setGattCallbacks.
 */
@SuppressLint("MissingPermission")
public abstract class BleManager<E extends BleManagerCallbacks> {

    /**
     * Both delays are in milliseconds and run on mHandler.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long DISCOVER_SERVICES_DELAY = 600;
    /**
     * The standard Client Characteristic Configuration descriptor. It is written to turn
     * notifications on and read again in onCharacteristicChanged.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected String TAG = "BleManager";

    private final Context mContext;
    protected final Handler mHandler;
    protected E mCallbacks;
    protected BluetoothGatt mBluetoothGatt;

    private String mDeviceAddress;
    /**
     * True only from a successful connected state until the next disconnect or close; connect,
     * discovery and the timeout all check it.
     */
    private boolean mConnected;
    /**
     * Set by disconnect and cleared by connect; it decides whether a later disconnect counts as
     * requested or as link loss.
     */
    private boolean mUserDisconnected;
    /**
     * Non-null only while notification enables are pending. It is set to null after the last one,
     * on disconnect and on close, which makes nextRequest do nothing.
     */
    private Queue<Request> mInitQueue;

    /**
     * Connect timeout: tells the app, then drops the pending attempt.
     */
    final Runnable connectOverRunnable = new Runnable() {
        @Override
        public void run() {
            QNBleLogger.e(TAG + " 连接设备超时 " + mDeviceAddress);
            final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
            // A link that is already up is left open. Normally onConnectionStateChange removes
            // this runnable before it fires.
            if (!mConnected && mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
    };

    final Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because the link may drop during the 600 ms delay.
            if (mConnected && mBluetoothGatt != null) {
                QNBleLogger.i(TAG + " 开始搜索服务");
                mBluetoothGatt.discoverServices();
            }
        }
    };

    public BleManager(Context context) {
        mContext = context;
        // Both runnables run on the main thread, whatever thread delivers the GATT callbacks.
        mHandler = new Handler(Looper.getMainLooper());
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialised.
        initTag();
    }

    protected void initTag() {
        TAG = "BleManager";
    }

    /**
     * Called on each connect; the subclass's callback may still be unset while this constructor
     * runs.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public Context getContext() {
        return mContext;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(BluetoothDevice device) {
        if (mConnected) {
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Reset so that a drop on this new link is reported as link loss, not as a requested
        // disconnect.
        mUserDisconnected = false;
        mDeviceAddress = device.getAddress();
        QNBleLogger.i(TAG + " 连接设备 " + mDeviceAddress);
        // Armed before connectGatt, which may already report the connection before it returns.
        mHandler.removeCallbacks(connectOverRunnable);
        mHandler.postDelayed(connectOverRunnable, CONNECT_TIMEOUT);
        BluetoothGatt gatt = device.connectGatt(mContext, false, getGattCallback());
        // onConnectionStateChange may already have stored the gatt if it ran first; that value is
        // kept.
        if (mBluetoothGatt == null) {
            mBluetoothGatt = gatt;
        }
    }

    /**
     * Requested disconnect; the callbacks hear onDeviceDisconnecting now and onDeviceDisconnected
     * when the link is down.
     */
    public boolean disconnect() {
        // Set even when nothing is connected; in that case false is returned and no callback
        // fires.
        mUserDisconnected = true;
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting();
            mBluetoothGatt.disconnect();
            return true;
        }
        return false;
    }

    public void close() {
        // Unlike disconnect, close reports nothing to the callbacks and drops any pending init
        // queue.
        mConnected = false;
        mInitQueue = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Either write property is enough. A true result only means the write was queued; its
        // outcome arrives in onCharacteristicWrite.
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        return gatt.writeCharacteristic(characteristic);
    }

    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        return gatt.readCharacteristic(characteristic);
    }

    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        final BluetoothGattService service = gatt.getService(serviceUuid);
        // A missing service gives null, and a null characteristic makes the read and write helpers
        // return false.
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    protected void logFindService(BluetoothGattService service) {
        if (service == null) {
            QNBleLogger.i(TAG + " 未找到服务");
        } else {
            QNBleLogger.i(TAG + " 找到服务 " + service.getUuid());
        }
    }

    private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }
        // Enabling locally lets Android pass updates on; the descriptor write asks the device to
        // send them. Its completion in onDescriptorWrite advances the init queue.
        gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Runs the next initialisation request; a request that cannot start is skipped. An empty
     * queue makes the device ready.
     */
    private void nextRequest() {
        final Queue<Request> queue = mInitQueue;
        if (queue == null) {
            return;
        }
        final Request request = queue.poll();
        if (request == null) {
            mInitQueue = null;
            mCallbacks.onDeviceReady();
            return;
        }
        // A request that cannot start is skipped by recursion. For example, with two requests
        // where the first characteristic lacks NOTIFY, the second is written at once; after its
        // descriptor write the queue is empty and onDeviceReady fires.
        if (!enableNotifications(request.characteristic)) {
            QNBleLogger.e(TAG + " 使能通知失败 " + (request.characteristic == null ? null : request.characteristic.getUuid()));
            nextRequest();
        }
    }

    public static final class Request {
        private final BluetoothGattCharacteristic characteristic;

        private Request(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(characteristic);
        }
    }

    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * The link is down; drop the characteristic references.
         */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            QNBleLogger.i(TAG + " onMtuChanged mtu=" + mtu + " status=" + status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            QNBleLogger.i(TAG + " onConnectionStateChange status=" + status + " newState=" + newState);
            // Only a success status together with STATE_CONNECTED counts as connected.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                mConnected = true;
                mHandler.removeCallbacks(connectOverRunnable);
                mCallbacks.onDeviceConnected();
                mHandler.postDelayed(discoverServicesRunnable, DISCOVER_SERVICES_DELAY);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                final boolean wasConnected = mConnected;
                mConnected = false;
                mInitQueue = null;
                mHandler.removeCallbacks(connectOverRunnable);
                // Both runnables are cancelled, so a late timeout or discovery cannot act on the
                // ended link.
                mHandler.removeCallbacks(discoverServicesRunnable);
                // The link was not connected before, the disconnect was not requested, and the
                // status is a failure. Only onError is sent, and neither disconnect callback runs.
                if (!wasConnected && !mUserDisconnected && status != BluetoothGatt.GATT_SUCCESS) {
                    // The connect attempt itself failed.
                    mCallbacks.onError("连接设备失败", status);
                    return;
                }
                // The subclass drops its characteristics first. The owner then hears link loss
                // (only when the disconnect was not requested) and finally onDeviceDisconnected.
                onDeviceDisconnected();
                if (!mUserDisconnected) {
                    // A dropped link still ends in a full disconnect, so the owner is torn down
                    // and a reconnect starts afresh.
                    mCallbacks.onLinklossOccur();
                }
                mCallbacks.onDeviceDisconnected();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Other states, such as connecting or disconnecting, are reported only when their
                // status is a failure.
                mCallbacks.onError("连接状态异常", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Results that arrive after a disconnect are ignored.
            if (!mConnected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("搜索服务出错", status);
                return;
            }
            if (isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(false);
                mInitQueue = initGatt(gatt);
                nextRequest();
            } else {
                QNBleLogger.e(TAG + " 设备不支持所需服务");
                mCallbacks.onDeviceNotSupported();
                // Goes through disconnect, so mUserDisconnected is set and the coming disconnect
                // is not reported as link loss.
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // On failure only onError is sent, and the subclass hook is skipped.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("写入描述符出错", status);
                return;
            }
            onDescribeWrite(gatt, descriptor);
            nextRequest();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("写入特征值出错", status);
                return;
            }
            onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("读取特征值出错", status);
                return;
            }
            onCharacteristicRead(gatt, characteristic);
        }

        // API 33 form: the value comes as an argument and is put on the characteristic, where the
        // hooks read it. It does not call super, whose default would report the read again.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.setValue(value);
            }
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            final byte[] cccdValue = cccd == null ? null : cccd.getValue();
            // Uses the value last set on this descriptor object. Bytes {0x02, 0x00} mean
            // indications, so the {0x01, 0x00} that enableNotifications writes, and a missing
            // descriptor, both lead to onCharacteristicNotified.
            if (cccdValue != null && cccdValue.length == 2 && cccdValue[0] == 0x02) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is put on the characteristic first, so the older form and its hooks read
            // it from there.
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }
    }
}
