package com.dravanex.scale.measure.broadcast;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.MacUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.util.Arrays;

/**
 * The phone's own advertisement, which broadcast scales read: the enhanced scan advertisement and
 * the QS1 reply. One advertisement at a time; a new payload replaces the current one.
 * <p>
 * Payload: manufacturer data, company id 0xFFFF, no name:
 * <pre>
 *  0     type: 0x01 enhanced scan advertisement, 0x02 QS1 reply
 *  1-6   scale MAC in written order (00.. for the enhanced one)
 *  7-8   model id, 4 hex digits ("0000" → 00 00)
 *  9-11  phone code: octets 3, 4, 5 of MacUtils.getAndroidIdAsMac; a QS1 scale copies them to its
 *        record bytes 19-21
 *  12    unit: 0 kg, 1 lb, 2 jin, 3 st:lb, 4 st (UnitTransform)
 *  13    QS1 reply: bit0 the packet was steady, bit1 it was a stored record
 *  14    QS1 reply: index of the stored record acknowledged
 * </pre>
 */
@RequiresApi(21)
@SuppressLint("MissingPermission")
public class QNAdvertiseManager {

    private static final int COMPANY_ID = 0xFFFF;
    private static final int TYPE_ENHANCED = 0x01;
    private static final int TYPE_QS1 = 0x02;

    /**
     * One advertiser per process. The phone sends only one advertisement at a time.
     */
    private static QNAdvertiseManager instance;

    private AdvertiseStatusCallback statusCallback;
    private BluetoothLeAdvertiser advertiser;
    private byte[] payload;
    private boolean advertising;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            QNBroadcastLogger.innerD("发送广播成功");
            // Set only once the stack confirms. start() relies on it to skip a repeat of the
            // payload already on air.
            advertising = true;
            if (statusCallback != null) {
                statusCallback.onStartSuccess();
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            QNBroadcastLogger.e("发送广播失败:" + errorCode);
            advertising = false;
            if (statusCallback != null) {
                statusCallback.onStartFailure();
            }
        }
    };

    private QNAdvertiseManager() {
    }

    /**
     * The callback given last receives the start results.
     */
    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        // Replaced on every call, including with null. ScaleBroadcastService passes null when
        // stopping, after which no caller hears start results.
        instance.statusCallback = callback;
        return instance;
    }

    public void advertise(Context context, String mac, String modelId, int unit) {
        start(context, buildPayload(context, TYPE_ENHANCED, mac, modelId, unit, false, false, 0));
    }

    public void advertiseQS1(Context context, String mac, String modelId, int unit, boolean isSteady,
                             boolean isStoreData, int currentStoreIndex) {
        start(context, buildPayload(context, TYPE_QS1, mac, modelId, unit, isSteady, isStoreData, currentStoreIndex));
    }

    /**
     * true restarts the current advertisement, so scales that missed it hear it again; false does
     * nothing.
     */
    public synchronized void setResetAdvertise(boolean reset) {
        // Works only between a start() that got an advertiser and the next stop(). Otherwise the
        // call does nothing.
        if (reset && payload != null && advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
            startAdvertising();
        }
    }

    public synchronized void stop(Context context) {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;
        payload = null;
        advertising = false;
    }

    /**
     * The same payload while it is on air is not restarted.
     */
    private synchronized void start(Context context, byte[] data) {
        // The call restarts when the payload differs or the last start is not yet confirmed.
        // Arrays.equals also treats two null arrays as equal.
        if (advertising && Arrays.equals(data, payload)) {
            return;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        BluetoothLeAdvertiser leAdvertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (leAdvertiser == null) {
            QNBroadcastLogger.e("本机不支持发送广播");
            if (statusCallback != null) {
                statusCallback.onStartFailure();
            }
            return;
        }
        // The one callback object serves every start, so the old advertisement is stopped before
        // the new one begins.
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = leAdvertiser;
        payload = data;
        startAdvertising();
    }

    private void startAdvertising() {
        // False until onStartSuccess. A repeat of the same payload while starting still restarts
        // it.
        advertising = false;
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addManufacturerData(COMPANY_ID, payload)
                .build();
        QNBroadcastLogger.innerD("发送广播 " + Arrays.toString(payload));
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    private static byte[] buildPayload(Context context, int type, String mac, String modelId, int unit,
                                       boolean isSteady, boolean isStoreData, int storeIndex) {
        // 15 bytes. With the 2-byte company id and the AD length and type bytes this makes a
        // 19-byte field, within a legacy 31-byte advertisement.
        byte[] data = new byte[15];
        data[0] = (byte) type;
        String[] macs = mac.split(":");
        // With fewer than 6 parts the remaining MAC bytes stay 0. A part that is not hex throws
        // NumberFormatException.
        for (int i = 0; i < 6 && i < macs.length; i++) {
            data[1 + i] = (byte) Integer.parseInt(macs[i], 16);
        }
        // Example: "1A2B" gives bytes 1A 2B. A null or empty id gives 00 00. Digits above the
        // fourth are cut off by the byte casts.
        int model = TextUtils.isEmpty(modelId) ? 0 : Integer.parseInt(modelId, 16);
        data[7] = (byte) (model >> 8);
        data[8] = (byte) model;
        // The phone code must have at least 6 colon-separated parts, or the index throws.
        String[] phone = MacUtils.getAndroidIdAsMac(context).split(":");
        data[9] = (byte) Integer.parseInt(phone[3], 16);
        data[10] = (byte) Integer.parseInt(phone[4], 16);
        data[11] = (byte) Integer.parseInt(phone[5], 16);
        // Only the low 8 bits are kept: a storeIndex of 256 is sent as 0.
        data[12] = (byte) unit;
        data[13] = (byte) ((isSteady ? 0x01 : 0) | (isStoreData ? 0x02 : 0));
        data[14] = (byte) storeIndex;
        return data;
    }
}
