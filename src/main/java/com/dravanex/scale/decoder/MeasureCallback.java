/*
 * Receiver through which scale decoders report measurement state, real-time and stable weights,
 * finished and stored records, and supported units.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public interface MeasureCallback {
    void onMeasureStateChange(int state);

    void onGetRealTimeWeight(double weight, double resistance);

    void onGetData(ScaleMeasuredBean data, BleScale bleScale);

    void onGetStoreData(List<ScaleMeasuredBean> scaleStoreDataList);

    void onGetSupportUnitList(byte[] supportUnitList);

    void getStableWeightData(double weight, int index);

    void onGetOriginData(ScaleMeasuredBean data, BleScale bleScale);

    /**
     * Empty default, so implementers that ignore battery reports need not override it.
     */
    default void onGetBatteryLevel(int battery, boolean isLowPower) {
    }
}
