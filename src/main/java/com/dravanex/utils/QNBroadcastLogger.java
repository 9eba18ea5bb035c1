/*
 * Logs for broadcast scales. Each call passes its parts with the Broadcast tag through
 * QNBleLogger.withTag. e logs at error level, innerD at the inner debug level, and innerI at the
 * plain info level.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * 广播秤日志
 */
public class QNBroadcastLogger {

    private static final String TAG = "Broadcast";

    public static void e(String... parts) {
        QNBleLogger.e(QNBleLogger.withTag(TAG, parts));
    }

    public static void innerD(String... parts) {
        QNBleLogger.innerD(QNBleLogger.withTag(TAG, parts));
    }

    public static void innerI(String... parts) {
        QNBleLogger.i(QNBleLogger.withTag(TAG, parts));
    }
}
