/*
 * Reacts to Bluetooth adapter state broadcasts by forwarding on and off to an optional
 * QNBleStateListener. When the adapter turns off, it also stops the scale, tape, height-scale, WSP
 * and broadcast connection services and managers, after the listener has been told.
 */
package ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

import app.util.SdkLogger;

/**
 * 蓝牙开关状态监听
 */

public class BluetoothStateReceiver extends BroadcastReceiver {

    private QNBleStateListener stateListener;

    public void setStateListener(QNBleStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which matches no case, so the intermediate turning-on and
        // turning-off states are ignored as well.
        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (bluetoothState) {
            case BluetoothAdapter.STATE_ON:
                if (stateListener != null) {
                    stateListener.onBleSystemState(QNBLEState.PoweredOn);
                }
                break;
            case BluetoothAdapter.STATE_OFF: {
                if (stateListener != null) {
                    stateListener.onBleSystemState(QNBLEState.PoweredOff);
                }
                // Some services are stopped through singleton managers and others through static
                // stop methods, all with the receiver's context.
                SdkLogger.info("蓝牙开关关闭，断开所有连接");
                ScaleFoodietManager.getInstance(context).stopConnect();
                TapeBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleVAManagerService.getInstance(context).stopConnect();
                ScaleWspBleService.stop(context);
                ScaleNewWspService.stop(context);
                HeightScaleBleService.stop(context);
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
                break;
            }
        }
    }

}
