/*
 * Turns BLE broadcast intents into calls on one QNBleConnectionChangeListener, for devices
 * registered by MAC address. onReceive reads the address extra, looks the device up in the map
 * filled by addDevice, and calls the listener only when both the listener and the device are
 * present, so events for unknown addresses are only logged. While OtaEventUtil.otaNeedReconnect is
 * set, connection-state events are swallowed, and a disconnect schedules a reconnect with the
 * scale and user from the QNBleApi OTA backup getters. A connected event posts a delayed send of
 * the stored WiFi config, and a handled disconnect clears that config.
 */
package ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import java.util.HashMap;
import java.util.Map;

import app.util.SdkLogger;

/**
 * 蓝牙相关事件接收器
 */

public class BleEventReceiver extends BroadcastReceiver {

    /**
     * Bound to the main looper, so the delayed WiFi send always runs on the main thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private QNBleConnectionChangeListener connectionListener;
    /**
     * Keyed by MAC, so adding a device with a MAC already present replaces the earlier instance.
     * Lookups use the address extra of each intent, and a missing or unknown address yields null,
     * which suppresses the listener call.
     */
    private Map<String, QNBleDevice> devicesByMac;
    /**
     * 当前设备状态
     * 0 设备已断开
     * 1 设备已连接
     * 2 设备正在连接或已完成服务搜索
     * 3 正在断开连接或出现蓝牙错误
     */
    private int state;
    /**
     * Milliseconds between a connected event and the WiFi send posted on mainHandler.
     */
    private final long wifiSendDelay = 2000;//连接成功后下发WiFi信息的延时


    public BleEventReceiver() {
        devicesByMac = new HashMap<>();
    }

    // 保存最后一次配网信息
    private QNWiFiConfig wifiConfig;
    private WSPWiFIInfo wspWifiInfo;

    /**
     * Only one listener is held: a later call replaces the earlier one, and passing null stops all
     * forwarding.
     */
    public void setConnectionListener(QNBleConnectionChangeListener listener) {
        connectionListener = listener;
    }

    /**
     * 保存要监听的设备实例
     */
    public void addDevice(QNBleDevice bleDevice) {
        // Null devices are ignored, so the map never holds a null value.
        if (bleDevice != null) {
            devicesByMac.put(bleDevice.getMac(), bleDevice);
        }
    }

    /**
     * The delayed task reads this field when it fires, not when it is posted, so a config set
     * within the delay after connecting is still sent.
     */
    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // With no registered device every action is dropped here, including adapter changes and
        // OTA reconnect handling.
        if (devicesByMac.isEmpty()) {
            SdkLogger.error("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Reset on every event, so actions that set no state of their own, such as timeouts and
        // adapter changes, leave it at 0.
        state = 0;
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing extra defaults to 0 and is handled as a disconnect.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                SdkLogger.info("BleEventReceiver", "BROADCAST_CONNECTION_STATE 收到状态 " + connectionState + " 此时 otaNeedReconnect " + OtaEventUtil.otaNeedReconnect);
                //OTA需要重连时拦截蓝牙事件，设备断开后发起重连
                if (OtaEventUtil.otaNeedReconnect) {
                    // Only a disconnect starts the reconnect. Other states during OTA are logged
                    // and dropped without telling the listener.
                    if (connectionState == 0) {
                        OtaEventUtil.startReConnect(new Runnable() {
                            @Override
                            public void run() {
                                SdkLogger.info("BleEventReceiver", "执行重连任务");
                                ScaleVAManagerService.getInstance(context).startConnect(
                                        context,
                                        QNBleApi.getInstance(context).getOtaBackUpBleScale(),
                                        QNBleApi.getInstance(context).getOtaBackUpUser()
                                );
                            }
                        });
                    }
                    SdkLogger.info("BleEventReceiver", "otaNeedReconnect 为 true 拦截蓝牙事件");
                    break;
                } else {
                    // 1 connected, 2 connecting, 0 disconnected, 3 disconnecting, and -1 is
                    // treated as a failed connection; any other code only leaves state at 0.
                    switch (connectionState) {
                        case 1: {
                            state = 1;
                            if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                                connectionListener.onConnected(devicesByMac.get(deviceMac));
                            }
                            // 连接上设备后，同步wifi
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DoubleDecoderAdapter decoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                                    if (decoderAdapter != null) {
                                        if (wifiConfig != null) {
                                            decoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                        }
                                    }

                                }
                            }, wifiSendDelay);

                            SdkLogger.info("BleEventReceiver", "设备已连接 " + deviceMac);
                            break;
                        }
                        case 2: {
                            state = 2;
                            if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                                connectionListener.onConnecting(devicesByMac.get(deviceMac));
                            }
                            SdkLogger.info("BleEventReceiver", "设备正在连接 " + deviceMac);
                            break;
                        }
                        case 0:
                            // The OTA failure report, the listener call and the WiFi reset all
                            // need a known device and a listener; otherwise only the log line
                            // runs.
                            if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                                if (OtaEventUtil.isInOta) {
                                    OtaEventUtil.onOtaFail(null);
                                }
                                state = 0;
                                connectionListener.onDisconnected(devicesByMac.get(deviceMac));
                                // After this, a later connect sends no WiFi until setWifiConfig is
                                // called again.
                                wifiConfig = null;
                                wspWifiInfo = null;
                            }
                            SdkLogger.info("BleEventReceiver", "已断开设备连接" + deviceMac);
                            break;
                        case 3: {
                            if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                                state = 3;
                                connectionListener.onDisconnecting(devicesByMac.get(deviceMac));
                                SdkLogger.info("BleEventReceiver", "正在断开设备连接 " + deviceMac);
                            }
                            break;
                        }
                        // -1 is reported as disconnecting rather than disconnected, yet it fails a
                        // running OTA just as a normal disconnect does.
                        case -1:
                            state = 0;
                            if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                                if (OtaEventUtil.isInOta) {
                                    OtaEventUtil.onOtaFail(null);
                                }
                                connectionListener.onDisconnecting(devicesByMac.get(deviceMac));
                            }
                            break;
                    }

                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED": {
                // Service discovery reuses the value 2 that connecting also sets.
                state = 2;
                String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                    connectionListener.onServiceSearchComplete(devicesByMac.get(deviceMac));
                }
                SdkLogger.info("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            }
            case "com.dravanex.ble.BROADCAST_ERROR": {
                state = 3;
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMessage = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                SdkLogger.info("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMessage);
                if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                    connectionListener.onConnectError(devicesByMac.get(deviceMac), errorCode);
                }
                break;
            }
            // The timeout intent carries no error code, so the SDK's connect-overtime status code
            // is passed to onConnectError instead.
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME": {
                SdkLogger.info("BleEventReceiver", "出现连接超时错误");
                String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                    connectionListener.onConnectError(devicesByMac.get(deviceMac), CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            }
            case "android.bluetooth.adapter.action.STATE_CHANGED": {
                //蓝牙开关状态发生变化，这里只记录日志
                SdkLogger.info("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
            }
            // Only updates state; no listener is called.
            case "com.dravanex.ble.DEVICE_READY": {
                state = 1;
                break;
            }
            case "com.dravanex.ble.BROADCAST_ON_START_INTERACTING": {
                String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(deviceMac) != null) {
                    connectionListener.onStartInteracting(devicesByMac.get(deviceMac));
                }
                // Logs the device's capability flags whether or not a listener is set.
                if (devicesByMac.get(deviceMac) != null) {
                    SdkLogger.info("获取 isSupportControlFatMeasurement " + devicesByMac.get(deviceMac).isSupportControlFatMeasurement());
                    SdkLogger.info("获取 isSupportIdentifyWeight " + devicesByMac.get(deviceMac).isSupportUpdateIdentifyWeight());
                }
                SdkLogger.info("BleEventReceiver", "设备开始交互");
                break;
            }
        }
    }

}
