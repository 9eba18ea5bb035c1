package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleKitchenDataListener;

import app.util.SdkLogger;

/**
 * Turns the kitchen scale broadcasts of ScaleFoodietManager into QNBleKitchenDataListener calls
 * for the device set here, matched by the address extra. The unit is the kitchen unit 10 g,
 * 11 ml, 12 oz, 13 lb:oz, 14 ml (milk). A BLE error is only logged: the manager's teardown that
 * follows it sends the disconnected state.
 */
public class KitchenDataReceiver extends BroadcastReceiver {

    private final QNBleKitchenDataListener listener;
    private QNBleKitchenDevice kitchenDevice;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    /**
     * Holds one device at a time. Setting another makes broadcasts for the previous mac be
     * ignored.
     */
    public void setKitchenDevice(QNBleKitchenDevice kitchenDevice) {
        this.kitchenDevice = kitchenDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a setKitchenDevice call during handling cannot change the
        // device between the checks and the listener calls.
        QNBleKitchenDevice device = kitchenDevice;
        if (intent == null || intent.getAction() == null || device == null || listener == null) {
            return;
        }
        // The connection actions are shared with every other device.
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // A broadcast without the address extra fails equals and is dropped. getMac must not be
        // null.
        if (!device.getMac().equals(mac)) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                // Missing extras read as weight 0, unit 10 (g) and every flag false.
                listener.onGetKitchenScaleData(device,
                        intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0),
                        intent.getIntExtra("com.dravanex.scale.constant.EXTRA_UNIT", 10),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_ZERO", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false));
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // 0 to 3 only; link loss (-1) is followed by 0.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                if (state >= 0 && state <= 3) {
                    listener.onKitchenConnectionChange(device, state);
                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_ERROR":
                SdkLogger.error("KitchenDataReceiver", "厨房秤蓝牙错误: " + intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0)
                        + " " + intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE"));
                break;
            default:
                break;
        }
    }
}
