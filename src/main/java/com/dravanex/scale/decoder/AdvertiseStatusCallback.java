package com.dravanex.scale.decoder;

/**
 * Result of starting a BLE advertisement.
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    /**
     * No reason code is passed; callers learn only that starting failed.
     */
    void onStartFailure();
}
