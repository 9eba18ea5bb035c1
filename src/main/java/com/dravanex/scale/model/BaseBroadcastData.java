package com.dravanex.scale.model;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;

import java.util.Date;

/**
 * One QS1 (scale type 124, one-to-one) advertisement, parsed from the raw scan record.
 * <p>
 * Raw record bytes, all multi-byte values big-endian unless said otherwise:
 * <pre>
 *  0-2   02 01 06            flags AD
 *  3-4   1B FF               manufacturer AD, 27 bytes
 *  5-6   company id, little-endian (FF FF)
 *  7-8   AA BB measurement, AA CC stored record
 *  9     BLE version
 *  10    state, read by ScaleBleUtils.decodeState only (1 or 3 = screen off)
 *  11    scale version
 *  12    unit: 0 kg, 1 lb, 2 jin, 3 st:lb, 4 st (UnitTransform)
 *  13    bit0 steady, bit1 the scale has the st unit
 *  14-15 weight, 0.01 kg
 *  16-17 resistance, 0 = none
 *  18    measure code, a new value for each new steady measurement
 *  19-21 the phone code echoed (octets 3, 4, 5 of MacUtils.getAndroidIdAsMac), FF FF FF unbound
 *  22    bit4: the scale needs configuring (ScaleBleUtils.checkBroadCastType)
 *  23-26 measure time, seconds since 2000-01-01 00:00 UTC (stored records)
 *  27-28 model id, little-endian (ScaleBleUtils.decodeInternalModel)
 *  29    index of this stored record, from 1
 *  30    stored records left including this one, 1 = the last
 * </pre>
 * The local name "QS1" follows in the scan response.
 */
public class BaseBroadcastData {

    /**
     * A record must be long enough to reach byte 30, the last byte read.
     */
    private static final int MIN_LENGTH = 31;

    private String appMac;
    private boolean steady;
    private int unitType;
    private int bleVersion;
    private int scaleVersion;
    private boolean supportStUnit;
    private boolean storeData;
    private int currentSendStoreDataCount;
    private int totalStoreDataCount;
    private double weight;
    private int resistanceValue;
    private Date measureDate;
    private int measureCode;

    /**
     * null when the record is not a QS1 packet of the given scale type.
     */
    public static BaseBroadcastData buildData(byte[] data, int scaleType) {
        if (scaleType != ScaleType.SCALE_BROADCAST_DOUBLE_QS1 || data == null || data.length < MIN_LENGTH) {
            return null;
        }
        // Both the flags AD and the manufacturer AD header must match. The company id bytes 5-6
        // are not checked.
        if (data[0] != 0x02 || data[1] != 0x01 || data[2] != 0x06 || data[3] != 0x1B || data[4] != (byte) 0xFF
                || data[7] != (byte) 0xAA || (data[8] != (byte) 0xBB && data[8] != (byte) 0xCC)) {
            return null;
        }
        BaseBroadcastData result = new BaseBroadcastData();
        result.storeData = data[8] == (byte) 0xCC;
        result.bleVersion = data[9] & 0xff;
        result.scaleVersion = data[11] & 0xff;
        result.unitType = data[12] & 0xff;
        result.steady = (data[13] & 0x01) == 0x01;
        result.supportStUnit = (data[13] & 0x02) == 0x02;
        // Example: 1A 2C is 6700, so 67.0 kg.
        result.weight = (((data[14] & 0xff) << 8) + (data[15] & 0xff)) / 100.0;
        result.resistanceValue = ((data[16] & 0xff) << 8) + (data[17] & 0xff);
        result.measureCode = data[18] & 0xff;
        // Bytes 21, 20, 19 in that order, so octets 5, 4, 3 of the phone code. Bytes 11 22 33 give
        // "332211". A Byte with %02X prints two hex digits even when negative.
        result.appMac = String.format("%02X%02X%02X", data[21], data[20], data[19]);
        // The first shift is done on a long, so a top byte of 0x80 or more does not turn negative.
        // Example: 86400 gives 2000-01-02 00:00 UTC.
        long seconds = ((long) (data[23] & 0xff) << 24) + ((data[24] & 0xff) << 16) + ((data[25] & 0xff) << 8)
                + (data[26] & 0xff);
        result.measureDate = new Date((DecoderConst.BASE_TIME_2000_YEAR_SECONDS + seconds) * 1000L);
        // Filled for live measurements too, though it is set only for stored records (AA CC).
        result.currentSendStoreDataCount = data[29] & 0xff;
        result.totalStoreDataCount = data[30] & 0xff;
        return result;
    }

    public String getAppMac() {
        return appMac;
    }

    public boolean isSteady() {
        return steady;
    }

    public int getUnitType() {
        return unitType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public boolean isSupportStUnit() {
        return supportStUnit;
    }

    public boolean isStoreData() {
        return storeData;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public double getWeight() {
        return weight;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public int getMeasureCode() {
        return measureCode;
    }
}
