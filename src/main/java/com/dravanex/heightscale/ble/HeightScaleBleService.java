/*
 * Connects to one height-and-weight scale and turns its result frames into measurements. The
 * static start creates a single shared instance on first use and points it at the given scale and
 * user. stop, or a null argument, tears it down and clears the instance. The manager built lazily
 * in initializeManager feeds notify data to onReceiveData. That method either broadcasts a height
 * failure, or builds a ScaleMeasuredBean and hands it to the MeasurePresenter after a completed
 * state.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.heightscale.constant.WorkMode;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;

/**
 * 身高一体机连接服务（service FFB0, notify FFB1; nothing is written to the scale).
 * <p>
 * Result frame, in the format
 * [cmd][len][payload…][sum & 0xFF]:
 * [0x10][0x08][weight×100 hi][lo][height×10 hi][lo][status][sum], unsigned big-endian, weight in
 * kg, height in cm. Status 0: both measured, sent as BROADCAST_GET_REAL_TIME_DATA (height mode 1,
 * the all-in-one branch of ScaleMeasuredBean.generate); status 1: the height failed, sent as
 * ACTION_MEASURE_HEIGHT_FAIL.
 */
public class HeightScaleBleService extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback {

    private static final int CMD_RESULT = 0x10;
    /**
     * Compared with the signed status byte; the value 1 reads the same signed or unsigned.
     */
    private static final int STATUS_HEIGHT_FAIL = 1;

    private static HeightScaleBleService instance;

    private ScaleBleManager mHeightScaleManager;
    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;

    private HeightScaleBleService(Context context) {
        super(context);
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        if (instance == null) {
            instance = new HeightScaleBleService(context);
        }
        // A second start reuses the instance and its presenter, switching the presenter to the new
        // scale's mac.
        instance.startConnect(scale, user);
    }

    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
        }
    }

    @Override
    protected BleManager initializeManager() {
        if (mHeightScaleManager == null) {
            mHeightScaleManager = new ScaleBleManager(mContext, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                    HeightScaleConstant.UUID_HEIGHT_SCALE_READ, null, null);
        }
        return mHeightScaleManager;
    }

    private void startConnect(BleScale scale, BleUser user) {
        if (scale == null || user == null) {
            // Tearing down on a missing scale or user also clears the shared instance, so the next
            // start builds a new one.
            onDestroy();
            return;
        }
        mScale = scale;
        mUser = user;
        mDeviceAddress = scale.getMac();
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    /**
     * As ScaleBleService: state 0 is sent here unless the base class already reported the
     * disconnect (also when the disconnect below reports at once).
     */
    @Override
    public void onDestroy() {
        if (mHeightScaleManager != null && mConnected) {
            mHeightScaleManager.disconnect();
        }
        // Read before super.onDestroy, so the choice reflects whether a device address was set
        // when the teardown began.
        final boolean sendDisconnected = mDeviceAddress != null;
        super.onDestroy();
        if (sendDisconnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        // Only the current shared instance clears the static field; an older instance being
        // destroyed leaves it alone.
        if (instance == this) {
            instance = null;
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
        // A result frame is 8 bytes; shorter data or any other command byte is ignored.
        if (data == null || data.length < 8 || (data[0] & 0xff) != CMD_RESULT) {
            return;
        }
        QNBleLogger.i("HeightScaleBleService 测量结果 " + ConvertUtils.bytes2HexString(data));
        // Any status other than 1 is handled as a complete measurement.
        if (data[6] == STATUS_HEIGHT_FAIL) {
            Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            return;
        }
        BleScaleData scaleData = new BleScaleData();
        // Per the frame layout, bytes 0x1C 0x84 give 7300 × 0.01 = 73.00 kg, and bytes 0x06 0xB8
        // at indexes 4 and 5 give 1720 × 0.1 = 172.0 cm.
        scaleData.setWeight(ConvertUtils.twoByte2Double(data[2], data[3], 0.01));
        scaleData.setHeight(ConvertUtils.twoByte2Double(data[4], data[5], 0.1));
        scaleData.setHeightMode(1);
        scaleData.setMeasureTime(new Date());
        // mScale and mUser are set by startConnect before super.onStart connects, so they belong
        // to the scale this frame came from.
        scaleData.setMac(mScale.getMac());
        scaleData.setMethod(mScale.getAlgorithm());
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(scaleData);
        bean.setUser(mUser);
        bean.setHeightModeStatus(new HeightModeStatus(null, WorkMode.HEIGHT_AND_WEIGHT, null));
        // The completed state is sent before the data, so a listener sees the measurement end
        // before the result arrives.
        mPresenter.onMeasureStateChange(DecoderConst.STATE_MEASURE_COMPLETED);
        mPresenter.onGetData(bean, false, mScale);
    }
}
