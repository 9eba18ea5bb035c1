package com.dravanex.scale.ota.jieli;

import com.dravanex.scale.model.BleScale;

/**
 * Progress of a scale firmware upgrade.
 */
public interface OtaListener {
    void onOtaStart(BleScale scale);

    /**
     * The scale accepted the upgrade and the file transfer begins.
     */
    void onOtaUpgrading(BleScale scale);

    /**
     * @param progress 0 to 100 within the given step
     */
    void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step);

    /**
     * errorCode is one of the OtaEventUtil ERROR_OTA_ values, and scale may be null.
     */
    void onOtaFail(BleScale scale, int errorCode);

    void onOtaEnd(BleScale scale);
}
