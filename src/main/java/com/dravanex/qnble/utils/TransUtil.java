package com.dravanex.qnble.utils;

import com.dravanex.scale.utils.ConvertUtils;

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
        // Same formatter as the scale package, so both packages log hex alike.
        return ConvertUtils.bytes2HexString(bytes);
    }
}
