/*
 * VA-scale logging under the VA tag through QNBleLogger.withTag, with one method each for debug,
 * error, inner debug and inner error.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * VA秤日志
 */
public class QNVaLogger {

    private static final String TAG = "VA";

    public static void d(String... parts) {
        QNBleLogger.d(QNBleLogger.withTag(TAG, parts));
    }

    public static void e(String... parts) {
        QNBleLogger.e(QNBleLogger.withTag(TAG, parts));
    }

    public static void innerD(String... parts) {
        QNBleLogger.innerD(QNBleLogger.withTag(TAG, parts));
    }

    /**
     * Uses the same QNBleLogger.e as e, so innerE and e produce the same output.
     */
    public static void innerE(String... parts) {
        QNBleLogger.e(QNBleLogger.withTag(TAG, parts));
    }
}
