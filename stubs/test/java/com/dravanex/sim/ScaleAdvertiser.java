package com.dravanex.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for scales advertising (no radio here): builds the advertisement bytes of a plain BLE scale, a
 * weight-only VA scale, a broadcast scale, a kitchen scale or some other device, in the layouts
 * ScaleBleUtils.checkScaleType reads, and hands them to Robolectric's BluetoothLeScanner shadow.
 */
public final class ScaleAdvertiser {
    public final String mac;
    public final String name;
    public final BluetoothDevice device;
    public final byte[] record;

    private ScaleAdvertiser(String mac, String name, byte[] record) {
        this.mac = mac;
        this.name = name;
        this.record = record;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Plain BLE scale (type 100): flags, name, service fff0, company ffff with the model in bytes 0-1. */
    public static ScaleAdvertiser plainScale(String mac, String name, int model) {
        return bleScale(mac, name, model, 0x00);
    }

    /** VA weight-only scale (type 128, byte 11 = 0x66). */
    public static ScaleAdvertiser weightOnlyScale(String mac, String name, int model) {
        return bleScale(mac, name, model, 0x66);
    }

    private static ScaleAdvertiser bleScale(String mac, String name, int model, int kind) {
        byte[] manu = new byte[12];
        manu[0] = (byte) (model >> 8);
        manu[1] = (byte) model;
        manu[11] = (byte) kind;
        return new ScaleAdvertiser(mac, name, concat(flags(), ad(0x09, ascii(name)),
                ad(0x03, new byte[]{(byte) 0xF0, (byte) 0xFF}), manufacturer(0xFFFF, manu)));
    }

    /** Broadcast scale "QN-S3" (type 120): model little-endian in manufacturer bytes 13-14. */
    public static ScaleAdvertiser broadcastScale(String mac, int model) {
        byte[] manu = new byte[17];
        manu[13] = (byte) model;
        manu[14] = (byte) (model >> 8);
        return new ScaleAdvertiser(mac, "QN-S3", concat(flags(), ad(0x09, ascii("QN-S3")), manufacturer(0xFFFF, manu)));
    }

    /** Kitchen scale "KitchenScale" (type 123): record starts with manufacturer data 7A 5F, model at bytes 8-9. */
    public static ScaleAdvertiser kitchenScale(String mac, int model) {
        byte[] manu = new byte[10];
        manu[4] = (byte) (model >> 8);
        manu[5] = (byte) model;
        return new ScaleAdvertiser(mac, "KitchenScale", concat(manufacturer(0x5F7A, manu), ad(0x09, ascii("KitchenScale"))));
    }

    /** A device of no known kind: another company's data, no scale service. */
    public static ScaleAdvertiser otherDevice(String mac) {
        return new ScaleAdvertiser(mac, "Headset", concat(flags(), ad(0x09, ascii("Headset")),
                manufacturer(0x004C, new byte[12])));
    }

    public ScanResult scanResult(int rssi) {
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        return new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Queues one advertisement; the scanner shadow replays it to each scan started later. */
    public void advertise(int rssi) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult(rssi));
    }

    public String hexRecord() {
        StringBuilder sb = new StringBuilder();
        for (byte b : record) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] flags() {
        return ad(0x01, new byte[]{0x06});
    }

    private static byte[] manufacturer(int company, byte[] data) {
        byte[] value = new byte[data.length + 2];
        value[0] = (byte) company;
        value[1] = (byte) (company >> 8);
        System.arraycopy(data, 0, value, 2, data.length);
        return ad(0xFF, value);
    }

    private static byte[] ad(int type, byte[] data) {
        return concat(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
