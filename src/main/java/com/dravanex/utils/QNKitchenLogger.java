/*
 * Kitchen-scale debug logging: the parts go with the Kitchen tag through QNBleLogger.withTag to
 * QNBleLogger.d.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * 厨房秤日志
 */
public class QNKitchenLogger {

    private static final String TAG = "Kitchen";

    public static void d(String... parts) {
        QNBleLogger.d(QNBleLogger.withTag(TAG, parts));
    }
}
