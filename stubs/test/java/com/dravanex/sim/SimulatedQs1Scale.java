package com.dravanex.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import com.dravanex.scale.constant.DecoderConst;

import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for a QS1 one-to-one broadcast body scale (scale type 124), speaking the
 * record layout of BaseBroadcastData (local name "QS1" in the scan response). It starts unbound
 * (phone code FF FF FF) and binds to the phone whose QS1 reply advertisement (QNAdvertiseManager,
 * read from the advertiser shadow before each record) names this scale's mac, echoing that phone
 * code from then on; a scale made with a code stays bound to that other phone.
 */
public class SimulatedQs1Scale extends SimulatedAdvertisingDevice {

    private byte[] phoneCode;
    private final byte[] macBytes = new byte[6];

    public SimulatedQs1Scale(String mac, byte[] phoneCode) {
        super(mac);
        this.phoneCode = phoneCode;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    /** An unbound scale. */
    public SimulatedQs1Scale(String mac) {
        this(mac, null);
    }

    /** The phone code this scale echoes, null while unbound. */
    public byte[] boundTo() {
        return phoneCode;
    }

    public void live(double kg) {
        advertise(liveRecord(kg));
    }

    /** The raw record of a live weight, as a scan would report it. */
    public byte[] liveRecord(double kg) {
        return record(false, false, kg, 0, 0, null, 0, 0);
    }

    public void steady(double kg, int resistance, int measureCode) {
        advertise(record(false, true, kg, resistance, measureCode, null, 0, 0));
    }

    public void stored(double kg, int resistance, Date time, int index, int left) {
        advertise(record(true, true, kg, resistance, 0, time, index, left));
    }

    private byte[] record(boolean store, boolean steady, double kg, int resistance, int code, Date time, int index,
                          int left) {
        readPhoneReply();
        int w = (int) Math.round(kg * 100);
        long secs = time == null ? 0 : time.getTime() / 1000 - DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
        byte[] p = phoneCode == null ? new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF} : phoneCode;
        return new byte[]{0x02, 0x01, 0x06, 0x1B, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xAA, (byte) (store ? 0xCC : 0xBB), 1, 0, 1, 0, (byte) (steady ? 1 : 0),
                (byte) (w >> 8), (byte) w, (byte) (resistance >> 8), (byte) resistance, (byte) code,
                p[0], p[1], p[2], 0,
                (byte) (secs >> 24), (byte) (secs >> 16), (byte) (secs >> 8), (byte) secs,
                0x34, 0x12, (byte) index, (byte) left,
                0x04, 0x09, 'Q', 'S', '1'};
    }

    /** An unbound scale adopts the phone code of a QS1 reply addressed to it. */
    private void readPhoneReply() {
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData();
        byte[] reply = data == null ? null : data.getManufacturerSpecificData().get(0xFFFF);
        if (phoneCode == null && reply != null && reply.length >= 12 && reply[0] == 0x02
                && Arrays.equals(Arrays.copyOfRange(reply, 1, 7), macBytes)) {
            phoneCode = Arrays.copyOfRange(reply, 9, 12);
        }
    }
}
