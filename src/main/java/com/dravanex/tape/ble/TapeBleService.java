/*
 * Listens to a tape measure over one notify characteristic. The static start method creates a
 * single shared service and connects to the tape's MAC. onReceiveData checks each frame, decodes
 * the value and the unit, and broadcasts them locally with the device address. stop disconnects
 * and makes sure a disconnected state is broadcast before the static reference is cleared.
 */
package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.tape.model.TapeUser;

/**
 * 围度尺连接服务（service FFF0, notify FFF1; nothing is written to the tape).
 * <p>
 * Reading frame, in the format
 * [cmd][len][payload…][sum & 0xFF]: [0x10][0x06][value×10 hi][lo][unit][sum], value unsigned
 * big-endian, unit the tape's own code (0 cm, 1 inch), passed on unchanged. Each reading goes
 * out as BROADCAST_TAPE_DATA; connection states come from the base class.
 */
public class TapeBleService extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback {

    public static final String BROADCAST_TAPE_DATA = "com.dravanex.tape.BROADCAST_TAPE_DATA";
    public static final String EXTRA_TAPE_VALUE = "com.dravanex.tape.EXTRA_TAPE_VALUE";
    public static final String EXTRA_TAPE_UNIT = "com.dravanex.tape.EXTRA_TAPE_UNIT";

    private static final int CMD_TAPE_DATA = 0x10;

    /**
     * A single shared service. Like ScaleWspBleService, it keeps the Context from the call that
     * created it.
     */
    private static TapeBleService instance;

    /**
     * Created lazily in initializeManager and kept, so repeated calls return the same manager.
     */
    private ScaleBleManager mTapeManager;

    private TapeBleService(Context context) {
        super(context);
    }

    public static void start(Context context, TapeUser tapeUser) {
        if (instance == null) {
            instance = new TapeBleService(context);
        }
        instance.onStart(tapeUser.getMac());
    }

    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
        }
    }

    @Override
    protected BleManager initializeManager() {
        if (mTapeManager == null) {
            // The two nulls leave the manager with no write or Wi-Fi characteristic, only the
            // notify one.
            mTapeManager = new ScaleBleManager(mContext, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, null, null);
        }
        return mTapeManager;
    }

    /**
     * Sends state 0 itself unless the base class already reported the disconnect (also when the
     * disconnect below reports at once).
     */
    @Override
    public void onDestroy() {
        // Disconnects only while connected; otherwise it goes straight to the base teardown.
        if (mTapeManager != null && mConnected) {
            mTapeManager.disconnect();
        }
        // The address is copied before super.onDestroy, so the final broadcast still names the
        // device whatever the base class does to the field.
        final String address = mDeviceAddress;
        super.onDestroy();
        // A null address means no device was ever started, so no state is broadcast.
        if (address != null) {
            final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
            broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        }
        // Only the current instance clears the field, so a stale service cannot drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Null frames, frames shorter than the six-byte reading, and frames with any other command
        // byte are silently ignored.
        if (data == null || data.length < 6 || (data[0] & 0xff) != CMD_TAPE_DATA) {
            return;
        }
        QNBleLogger.i("TapeBleService 围度数据 " + ConvertUtils.bytes2HexString(data));
        Intent intent = new Intent(BROADCAST_TAPE_DATA);
        // The device address lets receivers tell several tapes apart.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Bytes 2 and 3 hold the value times ten, so 0x04 0xD2 gives 1234, which is 123.4.
        intent.putExtra(EXTRA_TAPE_VALUE, ConvertUtils.twoByte2Double(data[2], data[3], 0.1));
        intent.putExtra(EXTRA_TAPE_UNIT, ConvertUtils.byte2Int(data[4]));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
