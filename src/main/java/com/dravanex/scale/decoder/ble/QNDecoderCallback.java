package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * A plain BLE decoder reports through this callback, and it also hands back the commands to be
 * written to the scale.
 */
public interface QNDecoderCallback extends MeasureCallback {
    /**
     * Writes a command to the scale; the UUID is the characteristic the answered data came from.
     */
    void onWriteScaleData(UUID uuid, byte[] data);
}
