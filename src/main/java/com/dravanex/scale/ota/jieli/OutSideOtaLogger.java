/*
 * Passes each OTA flow message to the shared BLE logger, tagged "OTA".
 */
package com.dravanex.scale.ota.jieli;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * OTA流程日志
 */
public class OutSideOtaLogger {

    public static void log(String msg) {
        QNBleLogger.d("OTA", msg);
    }
}
