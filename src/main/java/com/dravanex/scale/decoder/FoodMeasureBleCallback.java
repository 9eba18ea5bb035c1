package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.ArrayList;

/**
 * Food (kitchen) scale decoder → its connection manager.
 */
public interface FoodMeasureBleCallback {

    /**
     * One real-time frame. scanResult is null on the GATT link; supportUnits holds the unit flags
     * 1, 2, 4, 8, 16 of the scale's mask.
     */
    void getFoodScaleData(boolean isStable, boolean isDataStable, boolean isZero, double weight, int weightHigh,
                          boolean isOverWeight, ScanResult scanResult, double weightRadio, boolean isSupportStandby,
                          boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnits,
                          double scaleCapacity, int curUnitRatio, boolean isSupportSetScaleOvertime,
                          boolean isSupportMicroMeasureMode, int weightLow, int rangeAccuracy);

    /**
     * The scale started (true) or ended a tare by itself.
     */
    void onFetchIsStartPeel(boolean isStartPeel);

    /**
     * Reply to a set-overtime command that was written through writBleData.
     */
    void onSetScaleOvertimeResult(boolean isSuccess);

    /**
     * Reply to a micro-measure mode switch that was written through writBleData.
     */
    void onSwitchMicroMeasureModeResult(boolean isSuccess);

    /**
     * A command frame to write to the scale.
     */
    void writBleData(byte[] data);
}
