/*
 * Holds the scale, the user and the FoodMeasureBleCallback that each kitchen-scale decoder
 * subclass receives at construction. The fields stay protected so subclasses read them directly.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Base of the food (kitchen) scale decoders.
 */
public abstract class FoodietMeaureDecoder implements Decoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected FoodMeasureBleCallback mCallback;

    public FoodietMeaureDecoder(BleScale scale, BleUser user, FoodMeasureBleCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
    }
}
