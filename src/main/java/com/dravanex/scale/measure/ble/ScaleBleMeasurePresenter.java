/*
 * Only onGetData is narrowed: a result whose weight is exactly zero is logged and dropped before
 * its indices are computed. Every other event goes out as MeasurePresenter sends it.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * Broadcasts of the plain BLE scales; as VAMeasurePresenter, a zero weight is no result.
 */
public class ScaleBleMeasurePresenter extends MeasurePresenter {

    public ScaleBleMeasurePresenter(String mac, Context ctx) {
        super(mac, ctx);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data, boolean is18888Screen, BleScale scale) {
        // This is an exact double comparison, so only a zero weight is filtered; a weight such as
        // 0.01 passes on.
        if (data.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }
        super.onGetData(data, is18888Screen, scale);
    }
}
