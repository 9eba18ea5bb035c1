/*
 * WSP-scale logging: e logs at error level and innerD at the inner debug level, both under the WSP
 * tag through QNBleLogger.withTag.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * WSP秤日志
 */
public class QNWspLogger {

    private static final String TAG = "WSP";

    public static void e(String... parts) {
        QNBleLogger.e(QNBleLogger.withTag(TAG, parts));
    }

    public static void innerD(String... parts) {
        QNBleLogger.innerD(QNBleLogger.withTag(TAG, parts));
    }
}
