/*
 * Measures a broadcast scale by scanning instead of connecting. start replaces any running
 * instance and runs a low-latency scan filtered on the scale's MAC; each matching advertisement
 * goes to a decoder chosen from the first one. Decoders report back through this object, which
 * acts as PresenterMeasureCallback and BroadcastManagerCallbacks: it supplies the presenter and
 * scale and takes connected or disconnected signals, which become connection-state broadcasts sent
 * once per change. onDestroy stops the scan, releases the decoder and, for QS1, the reply
 * advertisement, reports state 0 and clears the singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.Decoder;
import com.dravanex.scale.decoder.broadcast.BroadcastIsenseDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.decoder.broadcast.BroadcastQS1DecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.PresenterMeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.util.Collections;
import java.util.List;

/**
 * 广播秤测量服务：scans for the scale's advertisements (by mac) and decodes them. Category 124
 * (one-to-one QS1) uses BroadcastQS1DecoderImpl, an advertisement of type 146 (iSense)
 * BroadcastIsenseDecoderImpl; the decoder is picked on the first advertisement. Connection states
 * as BleProfileServiceManager sends them: 2 on start, 1 connected, 0 disconnected.
 */
@SuppressLint("MissingPermission")
public class ScaleBroadcastService implements PresenterMeasureCallback, BroadcastManagerCallbacks {

    /**
     * Only one scale is measured at a time; start always replaces the current one.
     */
    private static ScaleBroadcastService instance;

    private final Context mContext;
    private BleScale mScale;
    private BleUser mUser;
    /**
     * Null until a supported advertisement arrives; for an unsupported type it stays null, so each
     * later advertisement retries.
     */
    private Decoder mDecoder;
    private MeasurePresenter mPresenter;
    private BluetoothLeScanner mScanner;
    /**
     * The current callback. Callbacks compare themselves to it, so a stopped scan's late results
     * are ignored.
     */
    private ScanCallback mScanCallback;
    /**
     * -1 matches no real state, so the first state sent, 2, always goes out.
     */
    private int mConnectionState = -1;

    private ScaleBroadcastService(Context context) {
        mContext = context;
    }

    /**
     * A scale already started is stopped first.
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGPS) {
        // The old instance is torn down first, so its state 0 goes out before the new scale's 2.
        if (instance != null) {
            instance.onDestroy();
        }
        instance = new ScaleBroadcastService(context);
        instance.startScan(scale, user, notCheckGPS);
    }

    public static void stop(Context context) {
        // Does nothing when no scale is running.
        if (instance != null) {
            instance.onDestroy();
        }
    }

    private void startScan(BleScale scale, BleUser user, boolean notCheckGPS) {
        mScale = scale;
        mUser = user;
        mPresenter = new MeasurePresenter(scale.getMac(), mContext);
        // State 2 is sent before any check, so a start that fails still reports 2 and then 0.
        sendConnectionState(2);
        // Location being off is only logged; the scan still starts.
        if (!notCheckGPS && !BleUtils.isLocationOpen(mContext)) {
            QNBroadcastLogger.innerD("定位未开启，可能扫描不到广播秤");
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            QNBroadcastLogger.e("ScaleBroadcastService 无法获取 BluetoothLeScanner");
            onDeviceDisconnected();
            return;
        }
        mScanner = scanner;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // A callback that is no longer current, or a result without a scan record, is
                // dropped.
                if (mScanCallback != this || result.getScanRecord() == null) {
                    return;
                }
                // The platform result is turned into the library's ScanResult by parsing the raw
                // record bytes.
                onScanData(new ScanResult(result.getDevice(),
                        ScanRecord.parseFromBytes(result.getScanRecord().getBytes()),
                        result.getRssi(), result.getTimestampNanos()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                QNBroadcastLogger.e("ScaleBroadcastService 扫描失败:" + errorCode);
                // A failure from a stale callback does not report a disconnect.
                if (mScanCallback == this) {
                    onDeviceDisconnected();
                }
            }
        };
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setDeviceAddress(scale.getMac())
                .build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(filters, settings, mScanCallback);
    }

    private void onScanData(ScanResult scanResult) {
        // The scan filter already matches the MAC; this second check ignores case.
        if (!mScale.getMac().equalsIgnoreCase(scanResult.getMac())) {
            return;
        }
        // A null result means an unsupported type: the advertisement is dropped and the next one
        // tries again.
        if (mDecoder == null) {
            mDecoder = createDecoder(scanResult);
            if (mDecoder == null) {
                return;
            }
        }
        // Each decoder reads its own form and leaves the other call empty: iSense the parsed
        // record, QS1 the raw record bytes.
        mDecoder.decodeBroadcastData(scanResult);
        mDecoder.decodeData(null, scanResult.getScanRecord().getBytes());
    }

    private Decoder createDecoder(ScanResult scanResult) {
        // A category-124 scale always gets the QS1 decoder; other scales are classified from the
        // advertisement. This path sends no connected state.
        int scaleType = mScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_QS1 ? ScaleType.SCALE_BROADCAST_DOUBLE_QS1 : ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            return new BroadcastQS1DecoderImpl(mContext, mScale, mUser, this, this);
        }
        if (scaleType == ScaleType.SCALE_BROADCAST_ISENSE) {
            // iSense scales have no pairing: the first advertisement is the connection.
            onDeviceConnected();
            return new BroadcastIsenseDecoderImpl(mContext, mScale, mUser, this);
        }
        QNBroadcastLogger.e("ScaleBroadcastService 不支持的广播秤类型:" + scaleType);
        return null;
    }

    private void stopScan() {
        if (mScanner != null && mScanCallback != null) {
            // Errors are logged, and the fields are cleared anyway, so late callbacks are treated
            // as stale.
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                // The adapter may already be off.
                QNBroadcastLogger.e("ScaleBroadcastService 停止扫描出错:" + e);
            }
        }
        mScanner = null;
        mScanCallback = null;
    }

    /**
     * Stops scanning and the QS1 reply advertisement and, for a scale not yet reported
     * disconnected, sends state 0.
     */
    private void onDestroy() {
        // The scan stops first, so no advertisement reaches a decoder being torn down.
        stopScan();
        if (mDecoder != null) {
            mDecoder.doOnDestroy();
            if (mDecoder instanceof BroadcastQS1DecoderImpl) {
                // getInstance(null) also replaces the advertiser's status callback with null.
                QNAdvertiseManager.getInstance(null).stop(mContext);
            }
            mDecoder = null;
        }
        // State 0 must be sent before mScale is cleared, because sendConnectionState reads its
        // MAC.
        if (mScale != null) {
            onDeviceDisconnected();
        }
        mScale = null;
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Sends a connection state once per change.
     */
    private void sendConnectionState(int state) {
        // Example: calls with 2, 1, 1, 0 send three broadcasts. A 0 already sent after a scan
        // failure is not repeated by onDestroy.
        if (mConnectionState == state) {
            return;
        }
        mConnectionState = state;
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mScale.getMac());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceConnected() {
        sendConnectionState(1);
    }

    @Override
    public void onDeviceDisconnected() {
        sendConnectionState(0);
    }

    @Override
    public MeasurePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public BleScale getScale() {
        // Null after onDestroy.
        return mScale;
    }
}
