package com.dravanex.qnble.utils;

/**
 * 数据转换工具.
 */
public final class TransUtil {

    private TransUtil() {
    }

    /**
     * Upper-case hex with one space between bytes, e.g. "A0 0D 01".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
