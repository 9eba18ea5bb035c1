/*
 * Carries one scan hit through local broadcasts as a Parcelable: the device, the record parsed by
 * ScanRecord, the RSSI and a boxed timestamp. Only the record's raw bytes go into the parcel, and
 * they are parsed again on reading, so the parsed fields are always rebuilt from the same bytes.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * 扫描结果：设备、解析后的广播数据和信号强度.
 */
public class ScanResult implements Parcelable {

    // Bluetooth names of the old Yolanda scales; the names are unknown, so the sets start empty.
    public static final Set<String> OLD_METAL_DEVICES = new HashSet<>();
    public static final Set<String> OLD_WEIGHT_DEVICES = new HashSet<>();
    public static final Set<String> OLD_COMMON_DEVICES = new HashSet<>();

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    private final Long timestampNanos;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, Long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other corrupts every field that follows.
     */
    protected ScanResult(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        rssi = in.readInt();
        // writeValue and readValue keep a null timestamp null, which a plain long could not hold.
        timestampNanos = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord.getBytes());
        dest.writeInt(rssi);
        dest.writeValue(timestampNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        return device.getAddress();
    }

    /**
     * The name in the advertisement, or null when it carries none.
     */
    public String getTruthLocalName() {
        return scanRecord.getDeviceName();
    }

    /**
     * The advertised name, else the name the system knows for the device.
     */
    public String getLocalName() {
        String name = getTruthLocalName();
        // An empty advertised name also counts as missing, so it too falls back to the device's
        // system name.
        return TextUtils.isEmpty(name) ? device.getName() : name;
    }

    /**
     * The value of the first manufacturer entry (lowest company id), or null.
     */
    public byte[] getFirstManufacturerValue() {
        SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();
        if (data == null || data.size() == 0) {
            return null;
        }
        // Index 0 holds the smallest key: with entries for 0x05 and 0x0A, the 0x05 bytes are
        // returned.
        return data.valueAt(0);
    }
}
