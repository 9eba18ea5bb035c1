package com.dravanex.sim;

import java.util.UUID;

/**
 * Stands for the height-and-weight scale (service FFB0, notify FFB1, advertised as "QN-HS"): it only
 * notifies the SDK's result frame [0x10][len][weight×100 hi][lo][height×10 hi][lo][status][sum],
 * status 0 measured, 1 height failed.
 */
public class SimulatedHeightScale extends SimulatedGattDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    public SimulatedHeightScale(String mac) {
        super(mac, "QN-HS", SERVICE, NOTIFY);
    }

    public void measure(double weightKg, double heightCm) {
        int w = (int) Math.round(weightKg * 100);
        int h = (int) Math.round(heightCm * 10);
        notify(NOTIFY, frame(0x10, w >> 8, w, h >> 8, h, 0));
    }

    public void measureHeightFails() {
        notify(NOTIFY, frame(0x10, 0, 0, 0, 0, 1));
    }

    @Override
    protected void onWrite(UUID uuid, byte[] frame) {
        // The phone writes nothing to this scale.
    }

    public static byte[] advertisement() {
        return SimulatedYolandaScale.advertisement("QN-HS", 0xFFB0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
