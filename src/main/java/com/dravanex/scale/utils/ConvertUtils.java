package com.dravanex.scale.utils;

import com.dravanex.scale.constant.DecoderConst;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;

/**
 * 字节转换工具. Multi-byte values are big-endian unless a method says otherwise.
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    public static int byte2Int(byte b) {
        return b & 0xff;
    }

    /**
     * Unsigned result: 0xFF, 0x10 gives 65296 and never a negative number.
     */
    public static int bytes2Int(byte high, byte low) {
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    public static int twoByte2Int(byte high, byte low) {
        return bytes2Int(high, low);
    }

    /**
     * Unsigned 16-bit value times ratio, computed in decimal so 705 * 0.1 gives exactly 70.5.
     */
    public static double twoByte2Double(byte high, byte low, double ratio) {
        return new BigDecimal(bytes2Int(high, low)).multiply(BigDecimal.valueOf(ratio)).doubleValue();
    }

    public static int getBit(byte b, int pos) {
        // The sign-extending shift does no harm because only bit 0 is kept; bit 7 of 0x80 gives 1.
        return (b >> pos) & 1;
    }

    /**
     * Any bitValue other than 1 clears the bit.
     */
    public static int setBit(int value, int pos, int bitValue) {
        if (bitValue == 1) {
            return value | (1 << pos);
        }
        return value & ~(1 << pos);
    }

    public static byte[] int2Bytes(int value, int len) {
        return long2Bytes(value, len);
    }

    /**
     * Big-endian and keeps only the low len bytes: 0x01020304 with len 2 gives 03 04.
     */
    public static byte[] long2Bytes(long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value >> (8 * (len - 1 - i)));
        }
        return bytes;
    }

    /**
     * Only the low 16 bits count: 0x1234 little-endian gives 34 12.
     */
    public static byte[] int2TwoByte(int value, boolean littleEndian) {
        byte high = (byte) (value >> 8);
        byte low = (byte) value;
        return littleEndian ? new byte[]{low, high} : new byte[]{high, low};
    }

    public static byte[] listToBytes(List<Byte> list) {
        // A null element would throw while unboxing.
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Builds [cmd][len][parts…][sum]: len counts the whole frame and sum is the low byte of all
     * bytes before it. Parts are numbers (one byte each) or byte arrays (copied in order).
     */
    public static byte[] cmdWithCntCheckSum(int cmd, Object... parts) {
        // Three fixed bytes for cmd, len and sum. Since len is one byte, a frame must stay within
        // 255 bytes. Example: (0x5B, 1, {0x41}) gives 5B 05 01 41 A2.
        int len = 3;
        for (Object part : parts) {
            len += part instanceof byte[] ? ((byte[]) part).length : 1;
        }
        byte[] frame = new byte[len];
        frame[0] = (byte) cmd;
        frame[1] = (byte) len;
        int index = 2;
        for (Object part : parts) {
            if (part instanceof byte[]) {
                for (byte b : (byte[]) part) {
                    frame[index++] = b;
                }
            } else {
                // A part that is not an array must be a Number, and only its low byte is kept, so
                // 0x1FF is written as FF.
                frame[index++] = (byte) ((Number) part).intValue();
            }
        }
        int sum = 0;
        for (int i = 0; i < len - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[len - 1] = (byte) sum;
        return frame;
    }

    /**
     * Seconds since the 2000 base chosen by DecoderConst, as 4 bytes little-endian (the layout the
     * stored records are decoded with).
     */
    public static byte[] diffSecondUtc2Bytes(boolean isForceNewLogic) {
        long diff = System.currentTimeMillis() / 1000 - DecoderConst.getBaseTime2000YearSeconds(isForceNewLogic);
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Low byte first, unlike the big-endian methods above; only 32 bits of the difference
            // are kept.
            bytes[i] = (byte) (diff >> (8 * i));
        }
        return bytes;
    }

    /**
     * Current offset from UTC in seconds, daylight saving included; null means the default zone.
     */
    public static long getTimeZoneOffsetInSeconds(TimeZone timeZone) {
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        // Taken at this moment, so the value changes across a daylight-saving switch; UTC+8 gives
        // 28800.
        return zone.getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Upper-case hex with one space between bytes, e.g. "30 03 03 09 2F".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // No leading or trailing space, and an empty array gives "".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String bytesToHexStr(byte[] bytes) {
        return bytes2HexString(bytes);
    }

    public static String intsToHexString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Values above 0xFF print with more digits, and negative values print as their full
            // 32-bit hex.
            sb.append(String.format("%02X", value));
        }
        return sb.toString();
    }
}
