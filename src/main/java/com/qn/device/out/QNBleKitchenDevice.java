/*
 * Snapshot of a kitchen scale taken from one scan result. buildData copies the mac, the preferred
 * name and the internal model, and stores the caller's isBle flag, which setBluetooth can change
 * later.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale reported by scanning: a connectable BLE one (scale type 101) or a broadcast one.
 */
public class QNBleKitchenDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private boolean bluetooth;

    /**
     * isBle is taken as given and is not checked against the scan record; the truth local name is
     * preferred over the plain one when it is set.
     */
    public void buildData(ScanResult scanResult, boolean isBle) {
        mac = scanResult.getMac();
        bluetoothName = TextUtils.isEmpty(scanResult.getTruthLocalName()) ? scanResult.getLocalName() : scanResult.getTruthLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        bluetooth = isBle;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    /**
     * 是否为可连接的蓝牙厨房秤
     */
    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }
}
