package com.dravanex.sim;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a WSP (Wi-Fi + Bluetooth) user scale, old or new, in the reply layout
 * written at the top of ScaleNewWspService / ScaleWspBleService: service FFA0, commands on FFA1,
 * replies and measurements notified on FFA2, Wi-Fi frames on FFA3. Each command is answered with
 * op + 1 and result 1; a registration gets the slot {@link #registerSlot}. Weight frames (0x10) and
 * stored records (0x12) go out with the values the test gives.
 */
public class SimulatedWspScale extends SimulatedGattDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");

    /** Slot a registration gets. */
    public int registerSlot = 3;
    /** Device info answer: bit0 fat switch, bit1 identify weight; then the SN. */
    public int functions = 0x03;
    public String sn = "SN0001";

    public SimulatedWspScale(String mac, String name) {
        super(mac, name, SERVICE, CMD, NOTIFY, WIFI);
    }

    @Override
    protected void onWrite(UUID uuid, byte[] f) {
        int cmd = f[0] & 0xFF;
        switch (cmd) {
            case 0xA2: {
                int op = f[2];
                notify(NOTIFY, frame(0xA3, op, op == 1 ? registerSlot : f[3] & 0xFF, 1));
                break;
            }
            case 0xAE: {
                byte[] s = sn.getBytes(StandardCharsets.US_ASCII);
                int[] payload = new int[s.length + 1];
                payload[0] = functions;
                for (int i = 0; i < s.length; i++) {
                    payload[i + 1] = s[i];
                }
                notify(NOTIFY, frame(0xAF, payload));
                break;
            }
            case 0x5B:
                notify(NOTIFY, frame(0x5C, f[2], 1));
                break;
            case 0xA0:
            case 0xA6:
            case 0xAC:
            case 0xB4:
            case 0xB6:
            case 0xB8:
                notify(NOTIFY, frame(cmd + 1, 1));
                break;
            default:
                break;
        }
    }

    /** Weight frame 0x10: live (result false) or result, weight in kg, resistances in ohm. */
    public void sendWeight(boolean result, double kg, int res50, int res500) {
        int w = (int) Math.round(kg * 100);
        notify(NOTIFY, frame(0x10, result ? 1 : 0, w, w >> 8, res50, res50 >> 8, res500, res500 >> 8));
    }

    /** Stored record 0x12, {@code seconds} since 2000-01-01 UTC. */
    public void sendStored(int total, int current, long seconds, double kg, int res50, int res500) {
        int w = (int) Math.round(kg * 100);
        notify(NOTIFY, frame(0x12, total, current, (int) seconds, (int) (seconds >> 8), (int) (seconds >> 16),
                (int) (seconds >> 24), w, w >> 8, res50, res50 >> 8, res500, res500 >> 8));
    }
}
