/*
 * Collects scan results broadcast by BleScanService for the scan id "qn-sdk-scan" and reports them
 * to a QNBleDeviceDiscoveryListener. Start and stop actions reset the found-device cache and the
 * scanning flag, and arm or cancel a timed stop on the supplied handler. Each appearing device is
 * parsed on the scan executor thread and then handed to the main thread. There it is matched
 * against the cache by MAC, and it is either reported as a broadcast or kitchen device or filtered
 * by the duplicate and screen-on rules of the QNConfig before onDeviceDiscover. The scanning flag
 * is checked on both threads, so results that arrive after a stop are dropped.
 */
package ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNScreenState;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.DeviceConfigStore;
import app.util.SdkLogger;

/**
 * 设备广播接收器
 */

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {

    /**
     * Written in the main-thread task and cleared in onReceive; entries are matched by MAC string
     * equality.
     */
    List<QNBleDevice> foundDevices = new CopyOnWriteArrayList<>();

    QNBleDeviceDiscoveryListener discoveryListener;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fetched once in the constructor; the scan duration and the duplicate and screen-on rules all
     * come from it.
     */
    QNConfig scanConfig;

    /**
     * Set by a start action and cleared by a stop action or a scan failure; stopScan itself does
     * not change it.
     */
    boolean scanning;

    private Handler handler;

    private Context appContext;

    /**
     * Posted on handler by a start action; start, stop, failure and stopScan all remove it, so at
     * most one is pending.
     */
    private Runnable stopScanTask = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Asks the scan service to stop the "qn-sdk-scan" scan and cancels any pending timed stop, so
     * an early call prevents a second stop later.
     */
    public void stopScan() {
        BleScanService.stopScan(appContext, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }


    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context appContext){
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.appContext = appContext;
        scanConfig = DeviceConfigStore.getInstance().getConfig();
    }

    /**
     * Linear search by MAC that returns -1 when the device is absent; it is called only inside the
     * main-thread task.
     */
    private int indexOfDevice(QNBleDevice device) {
        int existIndex = -1;
        for (int i = 0; i < foundDevices.size(); i++) {
            if (foundDevices.get(i).getMac().equals(device.getMac())) {
                existIndex = i;
                break;
            }
        }
        return existIndex;
    }

    /**
     * 缓存扫描到的设备信息
     *
     * @param bleDevice 待存储的设备
     * @param index     存储位置
     */
    final void storeDevice(QNBleDevice bleDevice, int index) {
        // An index of -1 or one out of range appends; a valid index replaces the entry in place,
        // so the device keeps its position. Exceptions are logged, not rethrown.
        try {
            if (index > -1 && foundDevices.size() > index) {
                foundDevices.set(index, bleDevice);
            } else {
                foundDevices.add(bleDevice);
            }
        } catch (Exception e) {
            SdkLogger.error("DeviceReceiver", "存储扫描设备信息出错 " + e);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        switch (intent.getAction()) {
            case "action_start_scan": {
                String scanId = intent.getStringExtra("extra_scan_id");
                // Broadcasts for any other scan id are ignored, so scans started under another id
                // neither reset this cache nor notify the listener.
                if (scanId == null || !scanId.equals("qn-sdk-scan")) {
                    return;
                }
                scanning = true;
                foundDevices.clear();
                discoveryListener.onStartScan();
                handler.removeCallbacks(stopScanTask);
                // For example, 1500 becomes 3000 ms, 5000 stays 5000, a negative value also
                // becomes 3000, and 0 arms no timed stop, so the scan runs until it is stopped.
                int scanTime = scanConfig.getDuration();
                if (scanTime != 0 && scanTime < 3000) {
                    scanTime = 3000;
                }
                if (scanTime != 0) {
                    handler.postDelayed(stopScanTask, scanTime);
                }
                SdkLogger.info("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            }
            case "action_stop_scan": {
                String scanId = intent.getStringExtra("extra_scan_id");
                if (scanId == null || !scanId.equals("qn-sdk-scan")) {
                    return;
                }
                foundDevices.clear();
                discoveryListener.onStopScan();
                scanning = false;
                handler.removeCallbacks(stopScanTask);
                SdkLogger.info("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            }
            case "action_device_appear":
                // Parsing runs off the main thread on the single-thread executor, so results are
                // processed one at a time in arrival order.
                ScanExecutorHolder.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //不处于扫描状态的时候，不处理
                        if (!scanning) {
                            return;
                        }
                        ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                        if (scanResult == null) {
                            if (!BleScanManager.isRenphoAppId()) {
                                SdkLogger.error("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                            }
                            return;
                        }
                        final QNBleDevice bleDevice;
                        QNBleDevice deviceFactory = new QNBleDevice();
                        // A one-to-one broadcast scale that is already connected is skipped before
                        // parsing.
                        if (ScaleBleUtils.checkoutBroadCastConnected(scanResult, context)) {
                            if (!BleScanManager.isRenphoAppId()) {
                                SdkLogger.error("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                            }
                            return;
                        }
                        bleDevice = deviceFactory.getBleDevice(scanResult);
                        if (bleDevice == null) {
                            return;
                        }
                        // Checked after parsing; while the config is null, every result is
                        // dropped.
                        if (scanConfig == null) {
                            if (!BleScanManager.isRenphoAppId()) {
                                SdkLogger.debug("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                            }
                            return;
                        }

                        // Cache changes and reports happen on the main thread, and scanning is
                        // checked again there because a stop can arrive between parsing and this
                        // task.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!scanning) {
                                    return;
                                }
                                // Looked up on the main thread, which stores the devices, so two
                                // results of one device parsed back to back see each other.
                                int index = indexOfDevice(bleDevice);
                                if (!BleScanManager.isRenphoAppId()) {
                                    SdkLogger.debug("DeviceReceiver", "mDeviceReceiver--index " + index);
                                }
                                if (discoveryListener != null) {
                                    if (!BleScanManager.isRenphoAppId()) {
                                        SdkLogger.error("DeviceReceiver", "mDeviceReceiver hashcode " + System.identityHashCode(discoveryListener));
                                    }
                                }
                                // Type 120 that is not one-to-one is reported as a broadcast
                                // device and still goes through the filters below. Type 130 is
                                // reported as a kitchen device and returns early, so it is never
                                // cached.
                                if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
                                    QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                                    qnBleBroadcastDevice.buildData(context, scanResult);
                                    discoveryListener.onBroadcastDeviceDiscover(qnBleBroadcastDevice);
                                } else if (bleDevice.getDeviceType() == 130) {
                                    boolean isBle = bleDevice.isBleKitchen();
                                    final QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                                    kitchenDevice.setBluetooth(isBle);
                                    kitchenDevice.buildData(scanResult, isBle);
                                    discoveryListener.onKitchenDeviceDiscover(kitchenDevice);
                                    return;
                                }
                                // With duplicates allowed, every result that passes the screen
                                // filter is reported again and stored at its existing index or
                                // appended.
                                if (scanConfig.isAllowDuplicates()) {
                                    if (!scanConfig.isOnlyScreenOn()
                                            || bleDevice.getScreenState() == QNScreenState.OPEN || bleDevice.getScreenState() == QNScreenState.NEW_MODE_OPEN) {
                                        storeDevice(bleDevice, index);
                                        discoveryListener.onDeviceDiscover(bleDevice);
                                    }
                                } else {
                                    // 不允许重复设备

                                    if (index == -1) { //没有重复设备
                                        // The screen filter passes when only-screen-on is off, or
                                        // when the screen state is OPEN or NEW_MODE_OPEN.
                                        if (!scanConfig.isOnlyScreenOn()
                                                || bleDevice.getScreenState() == QNScreenState.OPEN || bleDevice.getScreenState() == QNScreenState.NEW_MODE_OPEN) {
                                            storeDevice(bleDevice, index);
                                            discoveryListener.onDeviceDiscover(bleDevice);
                                        }

                                    } else if (index >= 0 && index < foundDevices.size() && foundDevices.get(index).getScreenState() != bleDevice.getScreenState()) {
                                        storeDevice(bleDevice, index);
                                        discoveryListener.onDeviceDiscover(bleDevice);
                                    }
                                }

                                if (!BleScanManager.isRenphoAppId()) {
                                    SdkLogger.debug("DeviceReceiver", "扫描到的设备：" + bleDevice.getMac() + "--" + bleDevice.getBluetoothName());
                                }

                            }
                        });

                    }
                });

                break;
            case "action_scan_fail": {
                scanning = false;
                foundDevices.clear();
                handler.removeCallbacks(stopScanTask);
                int feedbackCode = intent.getIntExtra("extra_scan_fail_type", 0);
                // Code 6 resets the state like any other failure but is not reported to the
                // listener.
                if (feedbackCode != 6) {
                    discoveryListener.onScanFail(feedbackCode);
                    SdkLogger.info("DeviceReceiver", "扫描反馈码:" + feedbackCode);
                }
                break;
            }
        }
    }

}
