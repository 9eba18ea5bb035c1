/*
 * Turns a BleManager's GATT callbacks into in-process local broadcasts about one device address:
 * connection changes, service discovery, bonding, battery level and errors. A subclass supplies
 * the manager through initializeManager. The Context constructor calls it and registers this
 * object as the manager's callbacks. onStart records the address, removes any existing bond and
 * asks the manager to connect; each later callback tags its Intent with that stored address.
 * Disconnect and error paths cancel the manager's pending connectOverRunnable and
 * discoverServicesRunnable and end in onDestroy, which closes and drops the manager, so a later
 * onStart only logs instead of connecting.
 */
package com.dravanex.qnble.blemanage.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNBleLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BleProfileServiceManager implements BleManagerCallbacks {

    /**
     * Set only by the Context constructor; used for the Bluetooth system service lookup and for
     * every LocalBroadcastManager call.
     */
    protected Context mContext;

    protected BluetoothDevice targetDevice;

    /**
     * Cleared to null by onDestroy; onStart and the disconnect and link-loss paths check for null
     * before using it.
     */
    private BleManager<BleManagerCallbacks> mBleManager;

    /**
     * A main-looper handler created in the constructor; in this class it only serves as a non-null
     * guard in onDestroy, while runnables are cancelled on the manager's own mHandler.
     */
    protected Handler mHandler;

    /**
     * Set true only in onDeviceConnected; cleared by disconnect, link loss and onDestroy.
     */
    protected boolean mConnected;
    /**
     * Assigned in onStart before the address is validated, so it can hold a null or empty value;
     * it is attached to every broadcast.
     */
    protected String mDeviceAddress;
    private String mDeviceName;

    public BluetoothDevice getTargetDevice() {
        return targetDevice;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Runs from the superclass constructor, before the subclass constructor body, so subclass
     * fields assigned there are still unset when it executes.
     */
    protected abstract BleManager initializeManager();

    /**
     * Leaves the context, handler and manager null.
     */
    protected BleProfileServiceManager() {
    }

    /**
     * Initializes the profile service.
     *
     * @param context the context
     */
    protected BleProfileServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        // The manager must exist before the callbacks are set on it, so these two steps keep this
        // order.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    /**
     * Call this method to start profile manager
     */
    @SuppressLint("MissingPermission")
    public void onStart(String address) {
        mDeviceAddress = address;

        // This broadcast goes out before the address and device checks, so listeners receive it
        // even when the method returns early without connecting.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 2);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (address == null || TextUtils.isEmpty(address)) {
            QNBleLogger.e("开始连接设备时，设备蓝牙地址异常:" + address);
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            QNBleLogger.e("通过蓝牙地址获取蓝牙设备失败:" + address);
            return;
        }


        targetDevice = device;
        mDeviceName = device.getName();

        // Any state other than BOND_NONE triggers removal. The result is only logged, and the
        // connect below proceeds whether or not removal succeeded.
        int bondState = device.getBondState();
        QNBleLogger.i("开始连接设备时，设备绑定状态:" + bondState);
        if (bondState != BluetoothDevice.BOND_NONE) {
            boolean success = removeBond(device);
            QNBleLogger.i("开始连接设备时，设备是绑定状态:" + success);
        }

        if (this.mBleManager != null) {
            this.mBleManager.connect(device);
        } else {
            QNBleLogger.e("mBleManager还未初始化");
        }
    }

    /**
     * Call this method when service should be stopped.
     */
    public void onDestroy() {
        // Any exception is printed, and the fields not yet reset keep their values.
        try {
            if (mBleManager != null && mHandler != null) {
                // Pending runnables are cancelled before close so they cannot fire against a
                // closed manager.
                mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);//取消任务
                mBleManager.mHandler.removeCallbacks(mBleManager.discoverServicesRunnable);//取消服务发现任务
                mBleManager.close();
            }
            mBleManager = null;
            mDeviceAddress = null;
            targetDevice = null;
            mDeviceName = null;
            mConnected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_NAME", mDeviceName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnecting() {
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 3);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnected() {
        // Notify user about changing the state to DISCONNECTED
        mConnected = false;
        // The address is kept until after the broadcast below so the Intent still carries it.
        targetDevice = null;
        mDeviceName = null;
        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);//取消连接任务
            mBleManager.mHandler.removeCallbacks(mBleManager.discoverServicesRunnable);//取消服务发现任务
        }

        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        mDeviceAddress = null;
        // Closing the manager here means this instance cannot reconnect after a disconnect; a new
        // instance is needed.
        onDestroy();
    }

    /**
     * Calls BluetoothDevice's removeBond through reflection. A missing method or a failure inside
     * the call is printed and reported as false.
     */
    protected boolean removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond");
            if (m == null) return false;
            return (Boolean) m.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void onLinklossOccur() {
        // Unlike onDeviceDisconnected, this keeps the address, device, name and manager and does
        // not call onDestroy, so the instance stays usable after link loss.
        mConnected = false;

        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);//取消连接任务
            mBleManager.mHandler.removeCallbacks(mBleManager.discoverServicesRunnable);//取消服务发现任务
        }

        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }


    @Override
    public void onServicesDiscovered(final boolean secondaryService) {
        // Discovery has finished, so the connect and discovery runnables are cancelled before the
        // result is announced.
        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);//取消连接任务
        mBleManager.mHandler.removeCallbacks(mBleManager.discoverServicesRunnable);//取消服务发现任务
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The primary flag is always true here. onDeviceNotSupported sends the same action with
        // both flags false, so receivers tell the two cases apart by this flag.
        broadcast.putExtra("com.dravanex.ble.EXTRA_SERVICE_PRIMARY", true);
        broadcast.putExtra("com.dravanex.ble.EXTRA_SERVICE_SECONDARY", secondaryService);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceReady() {
        final Intent broadcast = new Intent("com.dravanex.ble.DEVICE_READY");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * Not a callback override; callers or subclasses invoke it to announce that interaction may
     * begin.
     */
    public void noticeAllowInteract() {
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported() {
        // Notify user about missing service
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_SERVICE_PRIMARY", false);
        broadcast.putExtra("com.dravanex.ble.EXTRA_SERVICE_SECONDARY", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBatteryValueReceived(final int value) {
        // The level is forwarded exactly as the manager reported it.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_BATTERY_LEVEL");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_BATTERY_LEVEL", value);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBondingRequired() {
        // Bond extras carry BluetoothDevice constants, BOND_BONDING here and BOND_BONDED in
        // onBonded.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_BOND_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBonded() {
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_BOND_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @RequiresApi(api = 18)
    @Override
    public void onError(final String message, final int errorCode) {
        // The error is broadcast first, while the address is still set. The runnables are then
        // cancelled, the manager disconnects, and onDestroy closes it and clears all state.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);//取消连接任务
        mBleManager.mHandler.removeCallbacks(mBleManager.discoverServicesRunnable);//取消服务发现任务
        mBleManager.disconnect();
        onDestroy();
    }


    /**
     * Returns null after a disconnect or onDestroy, and before onStart.
     */
    protected String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Holds the name read in onStart; it is null after a disconnect or onDestroy.
     */
    protected String getDeviceName() {
        return mDeviceName;
    }

}
