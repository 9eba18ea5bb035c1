/*
 * Routes OTA broadcasts to one QNBleOTAListener. The device is looked up by the address extra in a
 * mac-keyed map that addDevice fills. Start, upgrading, completed, failed and progress events
 * reach the listener only for a device that was added; other addresses are dropped. A BLE error is
 * handled whatever its address, but only while OtaEventUtil reports that an upgrade is in
 * progress.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.qn.device.listener.QNBleOTAListener;

import java.util.HashMap;
import java.util.Map;

import app.util.SdkLogger;

/**
 * Turns OTA broadcasts into QNBleOTAListener calls for the devices added here, matched by the
 * address extra. A BLE error during an upgrade fails the upgrade.
 */
public class OtaEventReceiver extends BroadcastReceiver {

    private final QNBleOTAListener otaListener;
    /**
     * Keyed by mac. Adding a device with a mac already present replaces the earlier entry, and
     * nothing in this class removes entries.
     */
    private final Map<String, QNBleDevice> devices = new HashMap<>();

    public OtaEventReceiver(QNBleOTAListener otaListener) {
        this.otaListener = otaListener;
    }

    public QNBleOTAListener getOtaListener() {
        return otaListener;
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || otaListener == null) {
            return;
        }
        // A missing address extra looks up the null key, which finds nothing unless a device with
        // a null mac was added.
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        QNBleDevice device = devices.get(mac);
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_ERROR": {
                // Reported through OtaEventUtil, which reaches this listener via QNBleApi and
                // clears the upgrade, so the disconnect that follows does not report it again.
                if (OtaEventUtil.isInOta) {
                    int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                    SdkLogger.error("OtaEventReceiver", "OTA过程中出现蓝牙错误: " + errorCode);
                    // No device is passed, so the error is not tied to the address that sent it.
                    OtaEventUtil.onOtaFail(null, errorCode);
                }
                break;
            }
            case "action_ota_start":
                if (device != null) {
                    otaListener.onOTAStart(device);
                }
                break;
            case "action_ota_upgrading":
                if (device != null) {
                    otaListener.onOTAUpgrading(device);
                }
                break;
            case "action_ota_completed":
                if (device != null) {
                    otaListener.onOTACompleted(device);
                }
                break;
            case "action_ota_failed":
                if (device != null) {
                    // The error code defaults to 0 when the extra is absent.
                    otaListener.onOTAFailed(device, intent.getIntExtra("extra_ota_error_code", 0));
                }
                break;
            case "action_ota_progress":
                if (device != null) {
                    // Progress defaults to 0 and step to 1 when their extras are absent.
                    otaListener.onOTAProgress(device, intent.getIntExtra("extra_ota_progress", 0),
                            intent.getIntExtra("extra_ota_step", 1));
                }
                break;
            default:
                break;
        }
    }
}
