package com.dravanex.sim;

import com.dravanex.scale.constant.DecoderConst;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a VA user scale (four-electrode, category 128), speaking the frames VADecoderImpl reads and
 * builds: service FFF0 with FFF1 (notify), FFF2 (write), FFF3, FFF4, and the OTA service AE00 with AE01
 * (write) and AE02 (notify) in JieLiOtaManager's layout. When FFF1 notifications come on it sends its info
 * (0x12: 0.01 kg weights, fat switch and identify weight supported); it answers 0x13 with 0x14, 0x20 with
 * 0x21, 0xA0 with 0xA1 (a registration gets {@link #registerSlot}), 0xA2 with 0xA3 and 0x22 with the queued
 * stored records of the users in the request's mask. OTA: each step gets half of {@link #otaSize} bytes; after step 1 the scale
 * restarts (drops the link).
 */
public class SimulatedVaScale extends SimulatedGattDevice {
    public static final UUID SERVICE = uuid16(0xFFF0);
    public static final UUID NOTIFY = uuid16(0xFFF1);
    public static final UUID WRITE = uuid16(0xFFF2);
    public static final UUID OTA_WRITE = uuid16(0xAE01);
    public static final UUID OTA_NOTIFY = uuid16(0xAE02);

    public int deviceType = 0x01;
    public int bleVersion = 3;
    public int battery = 80;
    public int registerSlot = 3;
    /** false: the scale never answers the time (0x20). */
    public boolean answerTime = true;
    /** Stored records (0x23 frames) sent after a 0x22 request that asks for their user. */
    public final List<byte[]> stored = new ArrayList<>();
    /** Size of the upgrade file the scale expects; each step takes half. */
    public int otaSize;
    /** Drops the link instead of answering this OTA packet (-1: never). */
    public int dropAtOtaPacket = -1;
    public final ByteArrayOutputStream otaReceived = new ByteArrayOutputStream();
    private int otaStep;
    private int otaPackets;

    public SimulatedVaScale(String mac, String name) {
        super(mac, name, SERVICE, NOTIFY, WRITE, uuid16(0xFFF3), uuid16(0xFFF4));
        addService(uuid16(0xAE00), OTA_WRITE, OTA_NOTIFY);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Advertisement (scan record) of this scale: FFF0 listed, company 0xFFFF, VA marker 0x60, baby measure. */
    public byte[] scanRecord() {
        byte[] manu = {(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x60, 0, 0, 0, 0x08};
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, (byte) (manu.length + 1), (byte) 0xFF};
        byte[] r = new byte[head.length + manu.length];
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(manu, 0, r, head.length, manu.length);
        return r;
    }

    @Override
    protected void onNotificationsEnabled(UUID uuid) {
        if (NOTIFY.equals(uuid)) {
            notify(NOTIFY, frame(0x12, deviceType, 0, 0, 0, 0, 0, 0, 1, 0x01, bleVersion, 0, 0, 0, 0, 0x30, 0, 0));
        }
    }

    @Override
    protected void onWrite(UUID uuid, byte[] f) {
        if (OTA_WRITE.equals(uuid)) {
            onOtaWrite(f);
            return;
        }
        switch (f[0] & 0xFF) {
            case 0x13:
                notify(NOTIFY, frame(0x14, deviceType, 0, 0, 1, 0, 2, 0, 0));
                break;
            case 0x20:
                if (answerTime) {
                    notify(NOTIFY, frame(0x21, deviceType, 1, battery));
                }
                break;
            case 0xA0: {
                int op = f[2];
                notify(NOTIFY, frame(0xA1, op, op == 1 ? registerSlot : f[3] & 0xFF, 1));
                break;
            }
            case 0xA2:
                notify(NOTIFY, frame(0xA3, 1));
                break;
            case 0x22: {
                // Only the users whose bit the phone set: bit n for user n, bit 0 for records of no user.
                int mask = (f[3] & 0xFF) << 8 | (f[4] & 0xFF);
                for (byte[] record : stored) {
                    int user = record[5] & 0xFF;
                    if ((mask >> (user >= 1 && user <= 15 ? user : 0) & 1) != 0) {
                        notify(NOTIFY, record);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** Weight frame 0x10: status 0 live, 2 final; weight in kg, resistances in ohm, body fat in %. */
    public void sendWeight(int userIndex, int status, double kg, int resL, int resR, double fat) {
        int w = (int) Math.round(kg * 100);
        int bf = (int) Math.round(fat * 10);
        notify(NOTIFY, frame(0x10, deviceType, userIndex, status, w >> 8, w, resL >> 8, resL, resR >> 8, resR,
                bf >> 8, bf, 0));
    }

    /** Queues stored record {@code current} of {@code total} (0x23), measured at {@code timeMillis}. */
    public void storeRecord(int total, int current, int userIndex, long timeMillis, double kg, int res, double fat) {
        long s = timeMillis / 1000 - DecoderConst.BASE_TIME_2000_YEAR_SECONDS_EAST_EIGHT;
        int w = (int) Math.round(kg * 100);
        int bf = (int) Math.round(fat * 10);
        stored.add(frame(0x23, deviceType, total, current, userIndex, (int) s, (int) (s >> 8), (int) (s >> 16),
                (int) (s >> 24), w >> 8, w, res >> 8, res, res >> 8, res, bf >> 8, bf, 0));
    }

    private void onOtaWrite(byte[] f) {
        if ((f[0] & 0xFF) == 0xB0) {
            otaStep = f[2];
            otaPackets = 0;
            int half = otaSize / 2;
            int offset = otaStep == 1 ? 0 : half;
            int length = otaStep == 1 ? half : otaSize - half;
            notify(OTA_NOTIFY, frame(0xB1, otaStep, offset >> 24, offset >> 16, offset >> 8, offset,
                    length >> 24, length >> 16, length >> 8, length));
        } else if ((f[0] & 0xFF) == 0xB2) {
            if (otaPackets++ == dropAtOtaPacket) {
                dropLink();
                return;
            }
            otaReceived.write(f, 4, f.length - 5);
            notify(OTA_NOTIFY, frame(0xB3, f[2], f[3], 0));
            int expected = otaStep == 1 ? otaSize / 2 : otaSize;
            if (otaStep == 1 && otaReceived.size() == expected) {
                handler.post(this::dropLink);
            }
        }
    }
}
