package com.dravanex.scale.ota.jieli;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.utils.ConvertUtils;

/**
 * Sends OtaEventUtil.otaData to the scale's BLE chip: writes go to AE01, answers come on AE02.
 * <p>
 * The exchange uses the frame format of the VA commands: [cmd][len][payload…][sum], len counting
 * the whole frame, sum the low byte of all bytes before it, numbers big-endian.
 * <ul>
 * <li>app B0 [step]: start step 1 (FIRST) or 2 (SECOND)</li>
 * <li>scale B1 [step][offset:4][length:4]: the part of the file this step sends; length 0 refuses</li>
 * <li>app B2 [index:2][data…]: packet index of that part, as long as the MTU allows (at most 250 bytes)</li>
 * <li>scale B3 [index:2][result]: 0 takes the packet, any other value stops the upgrade</li>
 * </ul>
 * After the last packet of step 1 the scale restarts; the SDK reconnects and, once the MTU is set
 * again, runs step 2. The last packet of step 2 completes the upgrade.
 */
public class JieLiOtaManager {

    /**
     * The ATT header (opcode and handle) takes 3 bytes of each write, so the payload is MTU − 3.
     */
    private static final int ATT_HEADER = 3;
    /**
     * A B2 frame adds cmd, len, a 2-byte index and sum, which is 5 bytes.
     */
    private static final int FRAME_OVERHEAD = 5;
    /**
     * len is one byte, so a frame is at most 255 bytes. That leaves 250 for data.
     */
    private static final int MAX_PACKET = 0xFF - FRAME_OVERHEAD;
    private static final int DEFAULT_MTU = 23;

    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Until an MTU is known, 23 − 3 − 5 = 15 bytes per packet.
     */
    private int packetSize = DEFAULT_MTU - ATT_HEADER - FRAME_OVERHEAD;
    private JieLiOtaStep step;
    private int offset;
    private int length;
    private int packetCount;
    private int sentIndex;

    public JieLiOtaManager(String tag) {
        this.tag = tag;
    }

    /**
     * The MTU is requested when an upgrade starts and again after the reconnect, so a new MTU
     * (re)starts the current step. It runs from the main looper, after the caller has marked the
     * upgrade as started.
     */
    public void notifyMtuChange(BluetoothGatt gatt, int mtu, int status) {
        if (!OtaEventUtil.isInOta) {
            return;
        }
        // A failed MTU request falls back to 23. MTU 185 gives 177 bytes per packet. MTU 512 gives
        // 504, which the next line caps at 250.
        int usable = (status == BluetoothGatt.GATT_SUCCESS ? mtu : DEFAULT_MTU) - ATT_HEADER - FRAME_OVERHEAD;
        // The floor of 1 keeps the packetCount division from dividing by zero.
        packetSize = Math.max(1, Math.min(usable, MAX_PACKET));
        OutSideOtaLogger.log(tag + " MTU " + mtu + " 每包 " + packetSize);
        // startStep checks isInOta again because the upgrade may stop before the post runs.
        handler.post(startStep);
    }

    private final Runnable startStep = new Runnable() {
        @Override
        public void run() {
            if (!OtaEventUtil.isInOta) {
                return;
            }
            byte[] data = OtaEventUtil.otaData;
            if (data == null || data.length == 0) {
                OtaEventUtil.onOtaFail(null, OtaEventUtil.ERROR_OTA_NO_DATA);
                return;
            }
            step = OtaEventUtil.otaStep;
            // While this is 0, B3 answers are ignored until the scale accepts the new step with
            // B1.
            packetCount = 0;
            OutSideOtaLogger.log(tag + " 开始OTA步骤 " + step);
            write(ConvertUtils.cmdWithCntCheckSum(0xB0, stepCode(step)));
        }
    };

    public void onGetReceiveDeviceData(byte[] data) {
        // step is null after a failure or a finished step, so late answers are dropped. At least 3
        // bytes are needed before reading data[2].
        if (!OtaEventUtil.isInOta || step == null || data == null || data.length < 3) {
            return;
        }
        switch (data[0] & 0xff) {
            case 0xB1:
                onStepAnswer(data);
                break;
            case 0xB3:
                onPacketAnswer(data);
                break;
            default:
                break;
        }
    }

    private void onStepAnswer(byte[] data) {
        // A B1 frame is 12 bytes: cmd, len, step, offset(4), length(4), sum. An answer for another
        // step is ignored.
        if (data.length < 12 || (data[2] & 0xff) != stepCode(step)) {
            return;
        }
        byte[] file = OtaEventUtil.otaData;
        offset = readInt(data, 3);
        length = readInt(data, 7);
        // The long sum keeps offset + length from overflowing int. Fields above 0x7FFFFFFF read
        // back negative and are refused here.
        if (file == null || length <= 0 || offset < 0 || (long) offset + length > file.length) {
            OutSideOtaLogger.log(tag + " 秤拒绝OTA步骤 " + step + " offset " + offset + " length " + length);
            step = null;
            OtaEventUtil.onOtaFail(null, OtaEventUtil.ERROR_OTA_REFUSED);
            return;
        }
        // Ceiling division. Length 1000 with packetSize 240 gives 5 packets.
        packetCount = (length + packetSize - 1) / packetSize;
        if (step == JieLiOtaStep.FIRST) {
            // Upgrading is reported once, at step 1. Step 2 continues the same upgrade.
            OtaEventUtil.onOtaUpgrading();
        }
        sendPacket(0);
    }

    private void onPacketAnswer(byte[] data) {
        // Packet answers count only after the scale has accepted the step.
        if (data.length < 6 || packetCount == 0) {
            return;
        }
        int index = (data[2] & 0xff) << 8 | (data[3] & 0xff);
        // Only one packet is in flight at a time. Repeated or stale answers for other indices are
        // dropped.
        if (index != sentIndex) {
            return;
        }
        if (data[4] != 0) {
            OutSideOtaLogger.log(tag + " 秤拒绝OTA数据包 " + index + " 结果 " + (data[4] & 0xff));
            step = null;
            OtaEventUtil.onOtaFail(null, OtaEventUtil.ERROR_OTA_REFUSED);
            return;
        }
        // Progress counts within the current step. Index 1 of 5 packets gives 40.
        OtaEventUtil.onOtaProgress((index + 1) * 100 / packetCount, step);
        if (index + 1 < packetCount) {
            sendPacket(index + 1);
        } else if (step == JieLiOtaStep.FIRST) {
            // The scale restarts now; the next disconnect leads to the reconnect of step 2.
            OutSideOtaLogger.log(tag + " OTA步骤1完成，等待秤重启");
            step = null;
            // After the reconnect, startStep reads this and sends B0 with step 2.
            OtaEventUtil.otaStep = JieLiOtaStep.SECOND;
            OtaEventUtil.otaNeedReconnect = true;
        } else {
            step = null;
            OtaEventUtil.onOtaEnd();
        }
    }

    private void sendPacket(int index) {
        byte[] file = OtaEventUtil.otaData;
        int start = offset + index * packetSize;
        // The last packet may be shorter. With length 1000 and packetSize 240, index 4 starts 960
        // bytes in and carries 40.
        int size = Math.min(packetSize, offset + length - start);
        byte[] packet = new byte[size];
        System.arraycopy(file, start, packet, 0, size);
        sentIndex = index;
        write(ConvertUtils.cmdWithCntCheckSum(0xB2, ConvertUtils.int2Bytes(index, 2), packet));
    }

    private void write(byte[] frame) {
        ScaleVAManagerService.getInstance(OtaEventUtil.ctx).getVAManager().writeOtaData(frame);
    }

    private static int stepCode(JieLiOtaStep step) {
        // Anything other than FIRST, including SECOND, is sent as 2.
        return step == JieLiOtaStep.FIRST ? 1 : 2;
    }

    private static int readInt(byte[] data, int from) {
        // Big-endian. Bytes 00 00 03 E8 read as 1000.
        return (data[from] & 0xff) << 24 | (data[from + 1] & 0xff) << 16 | (data[from + 2] & 0xff) << 8 | (data[from + 3] & 0xff);
    }
}
