/*
 * Plain holder for a tape measure's address, mode id and advertised name; every field starts null
 * and changes only through its setter, which takes any value without checks.
 */
package com.qn.device.out;

/**
 * A Bluetooth tape measure, passed to connectRulerDevice.
 */
public class QNBleRulerDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
