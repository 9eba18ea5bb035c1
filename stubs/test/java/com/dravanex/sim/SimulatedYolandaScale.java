package com.dravanex.sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stands for a plain BLE body scale (service FFF0, notify FFF1, write FFF2) speaking the SDK's
 * Yolanda exchange: it opens with 0x12, takes the phone's 0x13 config, sends live 0x10 weights, a stable
 * 0x10 with resistance (stage 1) and, after the phone's 0x11 user info, the final 0x10 (stage 2).
 * With {@code metal} it speaks the Metal variant instead: after the phone's 0x13 it sends live 0x10 frames
 * and the result as stage 1 with both resistances (R50, and R500 = R50 + 20). A dual-mode scale also
 * answers the SDK's Wi-Fi frame 0x22 with 0x23 [1 success / 0 fail].
 */
public class SimulatedYolandaScale extends SimulatedGattDevice {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final int SCALE_TYPE = 0x21;

    private final boolean metal;
    private int weight10;
    private int resistance;
    /** What the scale answers to the Wi-Fi frame; the ssid and password it was given. */
    public boolean wifiOk = true;
    public String wifiSsid;
    public String wifiPwd;

    public SimulatedYolandaScale(String mac, String name, boolean metal) {
        super(mac, name, SERVICE, NOTIFY, WRITE);
        this.metal = metal;
    }

    /** Someone steps on: the scale opens the exchange. */
    public void stepOn(double weightKg, int resistance) {
        this.weight10 = (int) Math.round(weightKg * 10);
        this.resistance = resistance;
        notify(NOTIFY, frame(0x12, SCALE_TYPE, 0, 0, 0, 0, 0, 0));
    }

    @Override
    protected void onWrite(UUID uuid, byte[] f) {
        int cmd = f[0] & 0xFF;
        if (cmd == 0x13) {
            weight(weight10 - 10, 0, 0);
            weight(weight10, 0, 0);
            weight(weight10, 1, resistance);
        } else if (cmd == 0x11 && !metal) {
            weight(weight10, 2, resistance);
        } else if (cmd == 0x22) {
            int ssidLen = f[4] & 0xFF;
            wifiSsid = new String(f, 5, ssidLen, StandardCharsets.UTF_8);
            wifiPwd = new String(f, 6 + ssidLen, f[5 + ssidLen] & 0xFF, StandardCharsets.UTF_8);
            notify(NOTIFY, frame(0x23, wifiOk ? 1 : 0));
        }
    }

    private void weight(int w10, int stage, int res) {
        if (metal) {
            int res500 = res + 20;
            notify(NOTIFY, frame(0x10, SCALE_TYPE, w10 >> 8, w10, stage, res >> 8, res, res500 >> 8, res500));
        } else {
            notify(NOTIFY, frame(0x10, SCALE_TYPE, w10 >> 8, w10, stage, res >> 8, res));
        }
    }

    /** Advertisement bytes: flags, name, one 16-bit service, manufacturer data of company 0xFFFF. */
    public static byte[] advertisement(String name, int service16, int... manufacturer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        out.write(3);
        out.write(0x03);
        out.write(service16);
        out.write(service16 >> 8);
        out.write(manufacturer.length + 3);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        for (int b : manufacturer) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A scale's advertisement whose manufacturer byte 11 is {@code marker} (0x30 dual-mode, 0x70 pregnant). */
    public static byte[] advertisement(String name, int marker) {
        return advertisement(name, 0xFFF0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, marker, 0, 0);
    }
}
