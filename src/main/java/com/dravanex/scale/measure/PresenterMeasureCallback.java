/*
 * A connection class implements only getPresenter and getScale and inherits the rest. Each
 * forwarding default looks up the presenter on every call and fills in the values the plain
 * callback lacks: no 18888 screen, lb precision 0, and storage marked as called normally.
 */
package com.dravanex.scale.measure;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * A decoder's measurement callbacks handed on to the connection's MeasurePresenter for its scale, as the plain,
 * broadcast, WSP and app-driven connections all do. Nothing is sent while the presenter is null.
 */
public interface PresenterMeasureCallback extends MeasureCallback {

    MeasurePresenter getPresenter();

    BleScale getScale();

    @Override
    default void onMeasureStateChange(int state) {
        if (getPresenter() != null) {
            getPresenter().onMeasureStateChange(state);
        }
    }

    @Override
    default void onGetRealTimeWeight(double weight, double resistance) {
        if (getPresenter() != null) {
            // The resistance fills the presenter's preWeight slot, so receivers read it under
            // EXTRA_WEIGHT_LEFT.
            getPresenter().onGetRealTimeWeight(weight, resistance, false, getScale(), 0);
        }
    }

    @Override
    default void onGetData(ScaleMeasuredBean data, BleScale bleScale) {
        if (getPresenter() != null) {
            // The bleScale argument is ignored; the connection's own scale from getScale() goes
            // into the broadcast instead.
            getPresenter().onGetData(data, false, getScale());
        }
    }

    @Override
    default void onGetStoreData(List<ScaleMeasuredBean> scaleStoreDataList) {
        if (getPresenter() != null) {
            getPresenter().onGetStoreData(scaleStoreDataList, false, true, getScale());
        }
    }

    @Override
    default void onGetSupportUnitList(byte[] supportUnitList) {
        // 不上报
    }

    @Override
    default void getStableWeightData(double weight, int index) {
        if (getPresenter() != null) {
            getPresenter().onGetStableWeight(weight, index);
        }
    }

    @Override
    default void onGetOriginData(ScaleMeasuredBean data, BleScale bleScale) {
        if (getPresenter() != null) {
            getPresenter().onGetOriginData(data, getScale());
        }
    }
}
