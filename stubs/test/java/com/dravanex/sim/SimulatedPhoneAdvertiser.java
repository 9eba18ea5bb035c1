package com.dravanex.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Stand-in for the phone's own BLE advertiser radio (Robolectric's shadow records only the last
 * data started): it knows what is on air now, cleared by stopAdvertising, and reports each start
 * as successful the way the Bluetooth stack does. Use with @Config(shadows = SimulatedPhoneAdvertiser.class).
 */
@Implements(BluetoothLeAdvertiser.class)
public class SimulatedPhoneAdvertiser extends ShadowBluetoothLeAdvertiser {

    private AdvertiseData onAir;

    /** The shadow of the default adapter's advertiser. */
    public static SimulatedPhoneAdvertiser get() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Implementation
    @Override
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        onAir = data;
        // Never calls onStartFailure, unlike Android, which can report start errors.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onAir == data) {
                callback.onStartSuccess(settings);
            }
        });
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        // Clears whatever is on air, whichever callback is given.
        onAir = null;
    }

    /** Manufacturer data (company 0xFFFF) of the advertisement on air, null when none. */
    public byte[] onAir() {
        return onAir == null ? null : onAir.getManufacturerSpecificData().get(0xFFFF);
    }
}
