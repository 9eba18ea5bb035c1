/*
 * Parses a raw BLE advertisement into service UUIDs, manufacturer data keyed by company id, and
 * the local name, and keeps the raw bytes beside them. parseFromBytes walks the AD structures
 * once. It hands each UUID list to parseServiceUuids, which cuts the list into fixed-size pieces
 * and turns each piece into a UUID through parseUuidFrom; extractBytes copies each slice.
 * ScanResult builds a record from each scan hit, and again when it is read from a parcel, because
 * only the raw bytes are written.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 广播数据，按 android.bluetooth.le.ScanRecord 的方式解析 AD 结构.
 */
public final class ScanRecord {

    /**
     * AD type codes from the Bluetooth assigned numbers. Types not listed here, such as flags, are
     * skipped by their length.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Low 64 bits of the Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb; parseUuidFrom
     * places short UUIDs into it.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;
    /**
     * The full record as received, including any bytes after the first zero-length structure;
     * ScanResult writes these bytes to a parcel.
     */
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                       String deviceName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    /**
     * null when the advertisement carries no service UUID.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Keyed by company id; SparseArray keeps the keys sorted.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Each AD structure is [len][type][len - 1 data bytes]; a zero length ends the record. A
     * malformed record keeps its raw bytes and nothing else, as the platform parser does.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        try {
            while (currentPos < scanRecord.length) {
                // The byte is masked so it reads as unsigned: a length byte 0x80 is 128, not -128.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                // length counts the type byte, so the data is one byte shorter. For example, 03 03
                // 0F 18 has length 3, type 0x03 and two data bytes, 0F 18.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // The name is decoded with the platform default charset. The short and
                        // complete name types both write here, so the later one wins.
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The company id is the first two bytes, little-endian.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        // For example, data 34 12 01 02 gives key 0x1234 with value {01, 02}. A
                        // later entry with the same company id replaces the earlier one.
                        manufacturerData.put(manufacturerId, extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    default:
                        break;
                }
                // The position moves past the data whatever the type, so types that are skipped
                // need no code of their own.
                currentPos += dataLength;
            }
            // An empty list becomes null, as getServiceUuids documents; the manufacturer array
            // stays empty rather than null.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
            return new ScanRecord(serviceUuids, manufacturerData, localName, scanRecord);
        } catch (Exception e) {
            return new ScanRecord(null, null, null, scanRecord);
        }
    }

    private static void parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // Takes uuidLength bytes per UUID until the data is used up; for example, four data bytes
        // of a 16-bit list give two UUIDs.
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
    }

    /**
     * 16 and 32 bit UUIDs sit in the Bluetooth base UUID; all forms are little-endian on air.
     */
    private static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes.length == 16) {
            long lsb = 0;
            long msb = 0;
            // Byte 0 is the least significant: the first eight bytes form the low half and the
            // last eight form the high half.
            for (int i = 0; i < 8; i++) {
                lsb |= (uuidBytes[i] & 0xFFL) << (8 * i);
                msb |= (uuidBytes[i + 8] & 0xFFL) << (8 * i);
            }
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = 0;
        for (int i = 0; i < uuidBytes.length; i++) {
            shortUuid |= (uuidBytes[i] & 0xFFL) << (8 * i);
        }
        // The short value goes into bits 32 to 63 of the high half, beside the base's 0x1000. For
        // example, bytes 0F 18 give 0x180F and 0000180f-0000-1000-8000-00805f9b34fb.
        return new ParcelUuid(new UUID((shortUuid << 32) | 0x1000L, BASE_UUID_LSB));
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }
}
