/*
 * Snapshot of a broadcast scale taken from one scan result. buildData fills the mac, name and
 * internal model, and the getters return them unchanged.
 */
package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A broadcast-only body scale (scale type 120 / 121) reported by scanning.
 */
public class QNBleBroadcastDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;

    /**
     * The context argument is not used. The truth local name is preferred, and the plain local
     * name is used when it is null or empty.
     */
    public void buildData(Context context, ScanResult scanResult) {
        mac = scanResult.getMac();
        bluetoothName = TextUtils.isEmpty(scanResult.getTruthLocalName()) ? scanResult.getLocalName() : scanResult.getTruthLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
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
}
