package com.dravanex.sim;

import java.util.UUID;

/**
 * Stand-in for a Bluetooth kitchen scale (scale type 101) on GATT FFF0 (notify FFF1, write FFF2),
 * speaking QNFoodDecoderImpl's frames: it sends 0x10 weight frames
 * [10][len][0][0][0][0][0][unit][flags][net hi][net lo][abilities][unit mask][sum]
 * (unit 1 g, 2 ml, 4 oz, 8 lb:oz, 16 milk ml; flags bit0 steady, bit2 zero, bit3 overload;
 * abilities bit0 standby, bit2 app tare; mask: every unit) and answers 0x13 commands: a unit
 * switches its unit, 0x20 tares the load on the pan, each acknowledged with 0x14 [1 unit | 2 tare].
 */
public class SimulatedKitchenScale extends SimulatedGattDevice {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public int unit = 1;
    private int load;
    private int tare;

    public SimulatedKitchenScale(String mac) {
        super(mac, "QN-KS", SERVICE, NOTIFY, WRITE);
    }

    /** Its advertisement: service FFF0, company 0xFFFF data with model 0x0A01 and type byte 0x21. */
    public byte[] advertisement() {
        return new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF0, (byte) 0xFF,
                0x10, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0A, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x21, 0,
                0x06, 0x09, 'Q', 'N', '-', 'K', 'S'};
    }

    /** Puts {@code load} (in the scale's unit) on the pan and sends the net weight frame. */
    public void weigh(int load, boolean steady, boolean overload) {
        this.load = load;
        int net = Math.max(load - tare, 0);
        int flags = (steady ? 0x01 : 0) | (net == 0 ? 0x04 : 0) | (overload ? 0x08 : 0);
        notify(NOTIFY, frame(0x10, 0, 0, 0, 0, 0, unit, flags, net >> 8, net & 0xFF, 0x05, 0x1F));
    }

    @Override
    protected void onWrite(UUID uuid, byte[] frame) {
        if (frame.length < 4 || frame[0] != 0x13) {
            return;
        }
        int value = frame[2] & 0xFF;
        if (value == 0x20) {
            tare = load;
            notify(NOTIFY, frame(0x14, 2));
        } else if (value != 0x40) {
            unit = value;
            notify(NOTIFY, frame(0x14, 1));
        }
    }
}
