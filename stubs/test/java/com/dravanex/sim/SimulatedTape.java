package com.dravanex.sim;

import java.util.UUID;

/**
 * Stands for the Bluetooth tape measure (service FFF0, notify FFF1): each reading is the SDK's
 * frame [0x10][len][value×10 hi][lo][unit][sum], unit 0 cm / 1 inch.
 */
public class SimulatedTape extends SimulatedGattDevice {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public SimulatedTape(String mac) {
        super(mac, "QN-Tape", SERVICE, NOTIFY);
    }

    public void measure(double value, int unit) {
        int v = (int) Math.round(value * 10);
        notify(NOTIFY, frame(0x10, v >> 8, v, unit));
    }

    @Override
    protected void onWrite(UUID uuid, byte[] frame) {
        // The phone writes nothing to the tape.
    }
}
