/*
 * Runs one plain-BLE scale connection as a process-wide singleton, reached through the static
 * start, stop and setMeasureFatMode methods. startConnect records the scale and user, points the
 * presenter at the scale's address, registers for dual-mode WiFi setup when the category matches,
 * and hands the address to the base class. onDeviceConnected then picks the decoder. onReceiveData
 * handles WiFi results itself and gives every other frame to the decoder. The decoder answers
 * through onWriteScaleData and the PresenterMeasureCallback defaults, which reach the presenter's
 * broadcasts. onDestroy undoes these steps and clears the singleton.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.common.decoder.QNBaseDecoder;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.Decoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaMetalDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.PresenterMeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 蓝牙体脂秤（非 VA / WSP）连接服务。Category 2 (YOLANDA_BLE_OLD_METAL) uses
 * YolandaMetalDecoderImpl, every other category YolandaDecoderImpl. Notifications come on FFF1,
 * commands go to FFF2 (service FFF0).
 * <p>
 * Two more frames, in the format
 * [cmd][len][payload…][sum & 0xFF], len counting the whole frame:
 * <ul>
 * <li>0x20 measure fat mode, app → scale: [0x20][0x04][1 open / 0 weight only][sum]; no reply.</li>
 * <li>0x22 WiFi config, app → scale, dual-mode scales (category 130) only:
 * [0x22][len][mode][option][ssidLen][ssid UTF-8…][pwdLen][pwd UTF-8…][sum], mode and option as
 * the caller passes them (BleEventReceiver: 3 and 4). Reply 0x23, scale → app:
 * [0x23][0x04][1 success / 0 fail][sum]. Progress goes out as connection states 20 (sent),
 * 22 (success) and 21 (fail).</li>
 * </ul>
 */
public class ScaleBleService extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback,
        QNDecoderCallback, PresenterMeasureCallback, DoubleDecoderAdapter {

    private static final int CMD_MEASURE_FAT_MODE = 0x20;
    private static final int CMD_WIFI_CONFIG = 0x22;
    private static final int CMD_WIFI_CONFIG_RESULT = 0x23;

    /**
     * These go out through the same connection-state broadcast as the measure states 5 to 11 and
     * 0, so receivers tell WiFi progress apart only by these values.
     */
    private static final int STATE_WIFI_SETTING = 20;
    private static final int STATE_WIFI_FAIL = 21;
    private static final int STATE_WIFI_SUCCESS = 22;

    private static ScaleBleService instance;

    private ScaleBleManager mScaleBleManager;
    private QNDecoder mDecoder;
    private BleScale mScale;
    private BleUser mUser;
    private ScaleBleMeasurePresenter mPresenter;

    private ScaleBleService(Context context) {
        super(context);
    }

    /**
     * The service is created on the first call and kept until onDestroy clears it, so the context
     * of that first call is the one kept for the service and its presenter.
     */
    private static ScaleBleService getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBleService(context);
        }
        return instance;
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        getInstance(context).startConnect(scale, user);
    }

    /**
     * Does nothing when no connection was started or it was already stopped.
     */
    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
        }
    }

    /**
     * 孕妇秤测脂开关；未连接时返回 false
     */
    public static boolean setMeasureFatMode(Context context, boolean open) {
        ScaleBleService service = instance;
        if (service == null || !service.mConnected || service.mScaleBleManager == null) {
            return false;
        }
        // True only means the frame was queued on the write characteristic. The fat-mode frame
        // gets no reply, so nothing confirms the scale applied it.
        return service.mScaleBleManager.writeBleData(ConvertUtils.cmdWithCntCheckSum(CMD_MEASURE_FAT_MODE, open ? 1 : 0));
    }

    @Override
    protected BleManager initializeManager() {
        // Built once with the default FFF0/FFF1/FFF2 UUIDs and no second write characteristic,
        // then reused on every later start.
        if (mScaleBleManager == null) {
            mScaleBleManager = new ScaleBleManager(mContext);
        }
        return mScaleBleManager;
    }

    private void startConnect(BleScale scale, BleUser user) {
        // A missing scale or user stops before any field is set. It tears down whatever a previous
        // start left, including sending state 0 if that start had an address.
        if (scale == null || user == null) {
            onDestroy();
            return;
        }
        mScale = scale;
        mUser = user;
        mDeviceAddress = scale.getMac();
        // A reused presenter is re-addressed so its broadcasts carry the new scale's MAC.
        if (mPresenter == null) {
            mPresenter = new ScaleBleMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // Only this category registers; onDestroy unregisters only while the registration still
        // points to this service.
        if (scale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(this);
        }
        super.onStart(mDeviceAddress);
    }

    /**
     * After a link-level disconnect the base class has already sent state 0 and cleared the
     * address (also when the disconnect below reports at once); otherwise (stop while connecting
     * or connected) state 0 is sent here, because the closed link reports nothing more.
     */
    @Override
    public void onDestroy() {
        // The decoder is torn down first and nulled, so onReceiveData drops any frame that still
        // arrives during shutdown.
        if (mDecoder instanceof Decoder) {
            ((Decoder) mDecoder).doOnDestroy();
        }
        mDecoder = null;
        if (DecoderAdapterManager.getInstance().getDoubleDecoderAdapter() == this) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (mScaleBleManager != null && mConnected) {
            mScaleBleManager.disconnect();
        }
        final boolean sendDisconnected = mDeviceAddress != null;
        super.onDestroy();
        if (sendDisconnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        // Only the live singleton clears the reference, so a later start builds a fresh service.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // mScale is non-null here because startConnect returns early without it. Until this runs,
        // mDecoder is null and notifications are dropped.
        if (mScale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD_METAL) {
            mDecoder = new YolandaMetalDecoderImpl(mScale, mUser, this);
        } else {
            mDecoder = new YolandaDecoderImpl(mScale, mUser, this);
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        noticeAllowInteract();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // A length of 3 or more guarantees the result byte data[2] exists. This reply is never
        // passed to the decoder.
        if (data != null && data.length >= 3 && (data[0] & 0xff) == CMD_WIFI_CONFIG_RESULT) {
            QNBleLogger.i("ScaleBleService 配网结果 " + ConvertUtils.bytes2HexString(data));
            // A result byte of 1 means success and gives state 22; any other value, such as 0,
            // gives state 21.
            onMeasureStateChange(data[2] == 1 ? STATE_WIFI_SUCCESS : STATE_WIFI_FAIL);
            return;
        }
        QNBaseDecoder decoder = mDecoder;
        if (decoder == null) {
            return;
        }
        // The decoder receives the characteristic UUID with the raw bytes, which may be null here.
        decoder.decode(characteristic.getUuid(), data);
    }

    @Override
    public void sendWIFIInfo(String ssid, String pwd, int mode, int option) {
        // When the scale is not connected, nothing is queued and no WiFi state is reported.
        if (!mConnected || mScaleBleManager == null) {
            QNBleLogger.e("ScaleBleService sendWIFIInfo 设备未连接");
            return;
        }
        // A null SSID or password becomes an empty field with length 0. Lengths count UTF-8 bytes,
        // not characters. Example: ssid "ab" and a null pwd give
        // [0x22][9][mode][option][2]['a']['b'][0][sum], nine bytes in all.
        byte[] ssidBytes = ssid == null ? new byte[0] : ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.UTF_8);
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(CMD_WIFI_CONFIG, mode, option,
                ssidBytes.length, ssidBytes, pwdBytes.length, pwdBytes);
        // State 20 goes out only when the frame was queued. State 21 or 22 follows when the 0x23
        // reply arrives in onReceiveData.
        if (mScaleBleManager.writeBleData(cmd)) {
            onMeasureStateChange(STATE_WIFI_SETTING);
        }
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        if (mScaleBleManager != null) {
            mScaleBleManager.writeBleData(data);
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State reports from the decoder are dropped once the link is down. onDestroy's final
        // state 0 calls the presenter directly, bypassing this check.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public MeasurePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public BleScale getScale() {
        return mScale;
    }
}
