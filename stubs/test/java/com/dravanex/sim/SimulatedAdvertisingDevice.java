package com.dravanex.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a scale that only advertises (no GATT), on Robolectric's scanner shadow: each
 * advertisement reaches the scans running now, in the order sent (filters honoured); sent while no
 * scan runs, it is queued with addScanResult and replayed when a scan starts. Subclasses build one
 * scale's raw scan records.
 */
public abstract class SimulatedAdvertisingDevice {

    public final String mac;
    public final BluetoothDevice device;

    protected SimulatedAdvertisingDevice(String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Sends one raw scan record (advertisement plus scan response). */
    public void advertise(byte[] record) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        boolean heard = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(result)))) {
                // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES. This stub never sends first-match
                // or match-lost callbacks, unlike Android scans that ask for them.
                scan.scanCallback().onScanResult(1, result);
                heard = true;
            }
        }
        if (!heard) {
            shadowOf(scanner).addScanResult(result);
        }
    }

    /** true while a scan is running that would hear this device. */
    public boolean isScanned() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult probe = new ScanResult(device, ScanRecord.parseFromBytes(new byte[0]), -50, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters() != null && scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(probe))) {
                return true;
            }
        }
        return false;
    }
}
