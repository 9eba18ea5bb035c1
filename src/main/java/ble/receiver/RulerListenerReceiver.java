/*
 * Forwards in-process broadcasts about one tape ruler to a QNBleRulerListener. register subscribes
 * the receiver to the connection-state and tape-data actions. onReceive drops any intent whose
 * device address differs from the set ruler's mac. Both setters must have been called before any
 * event is forwarded.
 */
package ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerDevice;

import app.util.SdkLogger;

/**
 * 围度尺事件接收器：只转发当前围度尺（按 mac）的读数与连接状态
 */
public class RulerListenerReceiver extends BroadcastReceiver {

    private QNBleRulerListener listener;
    private QNBleRulerDevice rulerDevice;

    public void setListener(QNBleRulerListener listener) {
        this.listener = listener;
    }

    public void setRulerDevice(QNBleRulerDevice rulerDevice) {
        this.rulerDevice = rulerDevice;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction(TapeBleService.BROADCAST_TAPE_DATA);
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, not
        // system-wide ones.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Events that arrive before setListener and setRulerDevice are dropped, not queued.
        if (intent == null || intent.getAction() == null || listener == null || rulerDevice == null) {
            return;
        }
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (mac == null || !mac.equals(rulerDevice.getMac())) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // 0 断开，1 已连接，2 正在连接，3 正在断开；链路丢失（-1）之后还会有 0
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                // A link-loss value of -1, or any other out-of-range state, is not forwarded. A
                // missing state extra reads as 0, disconnected.
                if (state >= 0 && state <= 3) {
                    listener.onRulerConnectionChange(rulerDevice, state);
                }
                break;
            }
            case TapeBleService.BROADCAST_TAPE_DATA: {
                // Missing extras read as a value of 0 and a unit of 0.
                double value = intent.getDoubleExtra(TapeBleService.EXTRA_TAPE_VALUE, 0);
                int unit = intent.getIntExtra(TapeBleService.EXTRA_TAPE_UNIT, 0);
                SdkLogger.info("RulerListenerReceiver", "围度尺读数 " + value + " unit " + unit);
                listener.onGetRulerData(rulerDevice, value, unit);
                break;
            }
        }
    }
}
