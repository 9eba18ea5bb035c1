/*
 * Runs one app-wide BLE scan at a time. The scan is kept in two static fields that startScan,
 * stopScan and the scan callback's failure path all change under the class lock. startScan stops
 * any earlier scan, shows a notification on Android 8.0 and later, broadcasts the start with the
 * caller's scanId, then scans without filters in low-latency mode. Each raw result is parsed again
 * into the SDK's ScanResult and broadcast only when one of the two scale checks accepts it.
 * stopScan, or a scan failure, ends the scan and removes the notification.
 */
package com.dravanex.qnble.scanner;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 蓝牙扫描：在 BluetoothLeScanner 上扫描，把结果以本地广播发给 DeviceReceiver.
 * Broadcasts: "action_start_scan" / "action_stop_scan" (extra "extra_scan_id"),
 * "action_device_appear" (extra "extra_device_appear", a ScanResult), "action_scan_fail"
 * (extra "extra_scan_fail_type", the ScanCallback error code).
 */
public class BleScanService {

    /**
     * Notification text shown while scanning (QNBleApi.setNotificationInfo); null shows the
     * NotificationBuild defaults.
     */
    public static String notificationTitle;
    public static String notificationDesc;

    /**
     * Both fields are set together in startScan and cleared together; a non-null pair means a scan
     * is running and can be stopped with this callback.
     */
    private static BluetoothLeScanner scanner;
    private static ScanCallback scanCallback;

    public static synchronized void startScan(Context context, String scanId, boolean notCheckGPS) {
        // The callback and the broadcasts keep the application context, so the caller's own
        // context is not held for as long as the scan runs.
        final Context appContext = context.getApplicationContext();
        // A closed location setting only logs, and the scan still goes ahead; notCheckGPS skips
        // even the log.
        if (!notCheckGPS && !BleUtils.isLocationOpen(appContext)) {
            QNBleLogger.i("BleScanService 定位未开启，可能扫描不到设备");
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(appContext);
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With no adapter or no LE scanner, listeners get action_scan_fail with
        // SCAN_FAILED_INTERNAL_ERROR and no action_start_scan. An earlier scan keeps running,
        // because stopScanner has not been reached yet.
        if (leScanner == null) {
            QNBleLogger.e("BleScanService 无法获取 BluetoothLeScanner");
            sendScanFail(appContext, ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // A scan already running is replaced by the new one.
        stopScanner();
        scanner = leScanner;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // Results without a scan record have nothing to parse and are dropped.
                if (result.getScanRecord() == null) {
                    return;
                }
                ScanResult scanResult = new ScanResult(result.getDevice(),
                        ScanRecord.parseFromBytes(result.getScanRecord().getBytes()),
                        result.getRssi(), result.getTimestampNanos());
                // Only advertisements that one of the two scale checks accepts reach the
                // broadcast; all others stop here.
                if (!BleUtils.isQNScale(scanResult) && !ScaleBleUtils.isQNScale(scanResult)) {
                    return;
                }
                Intent intent = new Intent("action_device_appear");
                intent.putExtra("extra_device_appear", scanResult);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }

            @Override
            public void onScanFailed(int errorCode) {
                QNBleLogger.e("BleScanService 扫描失败:" + errorCode);
                synchronized (BleScanService.class) {
                    // A failure can come from a callback that a newer startScan has already
                    // replaced. That failure must not clear the newer scan's state or
                    // notification, so state is cleared only while this callback is still the
                    // current one. The failure is broadcast either way.
                    if (scanCallback == this) {
                        scanner = null;
                        scanCallback = null;
                        cancelNotification(appContext);
                    }
                }
                sendScanFail(appContext, errorCode);
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        showNotification(appContext);
        // Sent before the scan starts so that the receiver is scanning when the first result
        // arrives (local broadcasts keep their order).
        sendScanState(appContext, "action_start_scan", scanId);
        // With null filters every advertisement arrives, and onScanResult does all the filtering.
        leScanner.startScan(null, settings, scanCallback);
    }

    /**
     * Always answers with "action_stop_scan", whether or not a scan was running.
     */
    public static synchronized void stopScan(Context context, String scanId) {
        Context appContext = context.getApplicationContext();
        stopScanner();
        cancelNotification(appContext);
        sendScanState(appContext, "action_stop_scan", scanId);
    }

    private static void stopScanner() {
        // Only a running pair is stopped. Both fields are cleared in every case, so a stopScan
        // that throws still leaves the service idle.
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                // The adapter may already be off.
                QNBleLogger.e("BleScanService 停止扫描出错:" + e);
            }
        }
        scanner = null;
        scanCallback = null;
    }

    private static void showNotification(Context context) {
        // Below Android 8.0 no notification is shown, though cancelNotification still runs on
        // stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationBuild notificationBuild = new NotificationBuild(context);
        // The description is used only when a title is set; a title with a null description passes
        // null through.
        if (notificationTitle == null) {
            notificationBuild.sendNotification();
        } else {
            notificationBuild.sendNotification(notificationTitle, notificationDesc);
        }
    }

    // NotificationBuild.cancelNotification() is empty, so the manager is asked directly.
    private static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NotificationBuild.Notification_ID);
        }
    }

    /**
     * Start and stop broadcasts echo the caller's scanId, so a receiver can match each broadcast
     * to its request.
     */
    private static void sendScanState(Context context, String action, String scanId) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_scan_id", scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void sendScanFail(Context context, int errorCode) {
        Intent intent = new Intent("action_scan_fail");
        intent.putExtra("extra_scan_fail_type", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
