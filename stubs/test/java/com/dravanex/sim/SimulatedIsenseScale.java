package com.dravanex.sim;

/**
 * Stand-in for an iSense broadcast body scale (scale type 146): it carries each reading in one
 * 21-byte manufacturer record, company 0xFFFF, as BroadcastIsenseDecoderImpl reads it:
 * 30 03 03 09 2F, five filler bytes, status (A0 live, AA finished, BB finished with impedance),
 * precision (2 = 0.01), weight (4 bytes, big-endian, in 0.01), impedance (2 bytes), resistance (2 bytes).
 */
public class SimulatedIsenseScale extends SimulatedAdvertisingDevice {

    public SimulatedIsenseScale(String mac) {
        super(mac);
    }

    /** The raw record of a live (finished false) or finished reading. */
    public byte[] record(double weightKg, int impedance, boolean finished) {
        int w = (int) Math.round(weightKg * 100);
        return new byte[]{0x02, 0x01, 0x06, 0x18, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                0x30, 0x03, 0x03, 0x09, 0x2F, 0, 0, 0, 0, 0, 0,
                (byte) (!finished ? 0xA0 : impedance > 0 ? 0xBB : 0xAA), 0x02,
                (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (impedance >> 8), (byte) impedance, 0, 0};
    }

    public void send(double weightKg, int impedance, boolean finished) {
        advertise(record(weightKg, impedance, finished));
    }
}
