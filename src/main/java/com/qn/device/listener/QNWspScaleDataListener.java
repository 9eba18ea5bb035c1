/*
 * Scale data callbacks extended with WSP scale results: serial number read, factory reset,
 * location sync and user registration, each reported with its device.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * WSP秤数据监听
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {

    void wspReadSnComplete(QNBleDevice device, String sn);

    void wspRestoreFactorySettings(QNBleDevice device, boolean isSuccess);

    void wspLocationSyncStatus(QNBleDevice device, boolean isSuccess);

    void wspRegisterUserComplete(QNBleDevice device, QNUser user);
}
