/*
 * Callbacks for a connected scale: live and final weight data, stored records as a list, battery
 * and electric values, state and event codes, the serial number and the Bluetooth version. Each
 * callback also receives the device it came from.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * 秤测量数据与事件监听
 */
public interface QNScaleDataListener {

    /**
     * 实时（不稳定）体重
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    /**
     * 测量完成的数据
     */
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /**
     * 秤端存储数据
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    /**
     * 电量
     */
    void onGetElectric(QNBleDevice device, int electric);

    /**
     * 测量状态变化
     */
    void onScaleStateChange(QNBleDevice device, int status);

    /**
     * 秤端事件
     */
    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    /**
     * Delivers the serial number read from the device as a string.
     */
    void readSnComplete(QNBleDevice device, String sn);

    /**
     * Gives the battery level with a separate low-level flag, so callers need not pick their own
     * threshold.
     */
    void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel);

    void onGetBleVer(QNBleDevice device, int bleVer);
}
