/*
 * Connects to one kitchen scale through the BleProfileServiceManager lifecycle, decodes its
 * notifications with QNFoodDecoderImpl and passes each decoded reading on as a local broadcast.
 * startConnect stores the scale and starts the base connection. onDeviceConnected builds a fresh
 * decoder and clears the config flag. onReceiveData reads the unit byte, then hands the frame to
 * the decoder, which calls getFoodScaleData; the first reading of a connection triggers
 * applyKitchenConfig. Commands the decoder builds return through writBleData to the
 * FoodietBleManager link. onDestroy drops the singleton, so the next getInstance builds a new
 * manager.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.utils.QNKitchenLogger;
import com.qn.device.out.KitchenConfigManager;
import com.qn.device.out.QNBleKitchenConfig;

import java.util.ArrayList;

/**
 * 蓝牙厨房秤（category 101）连接管理：QNFoodDecoderImpl over FFF0 (notify FFF1, write FFF2), as
 * the plain BLE scales. The QNBleKitchenConfig settings go out once per connection, after the
 * first 0x10 frame, because the decoder learns the scale's abilities from it.
 * Each 0x10 frame goes out as BROADCAST_GET_FOOD_SCALE_DATA with the address, EXTRA_WEIGHT,
 * EXTRA_UNIT (kitchen unit 10-14), EXTRA_IS_STEADY, EXTRA_IS_ZERO and EXTRA_IS_WEIGHT_OVERLOAD.
 */
public class ScaleFoodietManager extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback,
        FoodMeasureBleCallback {

    /**
     * Set by getInstance and cleared by onDestroy, so a stopped manager is replaced rather than
     * reused.
     */
    private static ScaleFoodietManager instance;

    /**
     * Created lazily by initializeManager and kept for this instance's lifetime; it is also the
     * path for writBleData.
     */
    private FoodietBleManager mFoodietBleManager;
    /**
     * Rebuilt on each connection and nulled in onDestroy; while null, frames are not decoded and
     * no config is sent.
     */
    private QNFoodDecoderImpl mDecoder;
    /**
     * The scale given to startConnect, handed to every new decoder.
     */
    private BleScale mScale;
    /**
     * Kitchen unit of the last 0x10 frame.
     */
    private int mUnit = 10;
    /**
     * False from each connection until its first decoded reading, so the kitchen config goes out
     * once per connection.
     */
    private boolean mConfigApplied;

    private ScaleFoodietManager(Context context) {
        super(context);
    }

    /**
     * An existing instance is returned as is, so the context only counts on the first call after a
     * stop.
     */
    public static ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        // Repeated calls return the same link instead of building a second one.
        if (mFoodietBleManager == null) {
            mFoodietBleManager = new FoodietBleManager(mContext);
        }
        return mFoodietBleManager;
    }

    /**
     * The scale must be stored before connecting, because onDeviceConnected hands mScale to the
     * decoder; its MAC becomes the address in every broadcast.
     */
    public void startConnect(BleScale scale) {
        mScale = scale;
        mDeviceAddress = scale.getMac();
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        // Stopping is the full teardown, including dropping this instance as the singleton.
        onDestroy();
    }

    /**
     * As ScaleBleService: a stop while connecting or connected sends state 0 here, because the
     * closed link reports nothing more.
     */
    @Override
    public void onDestroy() {
        // The decoder is released and nulled first, so onReceiveData and applyKitchenConfig do
        // nothing afterwards.
        if (mDecoder != null) {
            mDecoder.doOnDestroy();
        }
        mDecoder = null;
        if (mFoodietBleManager != null && mConnected) {
            mFoodietBleManager.disconnect();
        }
        // The address is captured before super.onDestroy, so the state-0 broadcast names this
        // scale whatever the base teardown does with the field.
        final String address = mDeviceAddress;
        super.onDestroy();
        // If startConnect was never called the address is null and no state is sent.
        if (address != null) {
            final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
            broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address);
            sendBroadcast(broadcast);
        }
        // Cleared only while this is still the singleton, so an older instance's teardown cannot
        // drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Each connection starts with a new decoder and the config not yet sent.
        mConfigApplied = false;
        mDecoder = new QNFoodDecoderImpl(mScale, null, this);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        noticeAllowInteract();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // The decoder does not pass the unit on, so it is read here: byte 7 of the 0x10 frame.
        if (data != null && data.length > 7 && data[0] == 0x10) {
            // The mask keeps the byte unsigned before mapping: 0x80 gives 128, not -128. Frames of
            // other types leave mUnit unchanged.
            mUnit = UnitTransform.foodietBleToFoodietProtocol(data[7] & 0xff);
        }
        // The field is read once, so the null check and the call use the same decoder even if
        // onDestroy clears it in between.
        QNFoodDecoderImpl decoder = mDecoder;
        if (decoder != null) {
            decoder.decodeData(characteristic.getUuid(), data);
        }
    }

    @Override
    public void getFoodScaleData(boolean isStable, boolean isDataStable, boolean isZero, double weight, int weightHigh,
                                 boolean isOverWeight, ScanResult scanResult, double weightRadio, boolean isSupportStandby,
                                 boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnits,
                                 double scaleCapacity, int curUnitRatio, boolean isSupportSetScaleOvertime,
                                 boolean isSupportMicroMeasureMode, int weightLow, int rangeAccuracy) {
        // Of the decoder's values only weight, steadiness, zero and overload are sent, with the
        // unit taken from mUnit. The reading goes out before the config writes.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_UNIT", mUnit);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStable);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_ZERO", isZero);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverWeight);
        sendBroadcast(intent);
        if (!mConfigApplied) {
            // The flag is set before applying, so a missing config is not retried for the rest of
            // this connection.
            mConfigApplied = true;
            applyKitchenConfig();
        }
    }

    private void applyKitchenConfig() {
        // The config is read fresh on each call. A unit of 0 and a standby or overtime of 0 or
        // less leave those settings alone, while peel and micro mode are always sent.
        QNBleKitchenConfig config = KitchenConfigManager.getInstance().getConfig();
        QNFoodDecoderImpl decoder = mDecoder;
        if (config == null || decoder == null) {
            return;
        }
        QNKitchenLogger.d("下发厨房秤配置 unit=" + config.getUnit() + ",peel=" + config.isPeel() + ",standby="
                + config.getStandby() + ",overtime=" + config.getScaleOvertime() + ",micro=" + config.isMicroMeasureMode());
        if (config.getUnit() != 0) {
            // setUnit reads the shared scale config, which holds the body-scale unit; the kitchen
            // unit stands there for this call only.
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Example: body unit 0 is saved, kitchen unit 11 is set, setUnit reads 11, and 0 is
            // restored.
            int scaleUnit = scaleConfig.getScaleUnit();
            scaleConfig.setScaleUnit(config.getUnit());
            decoder.setUnit();
            scaleConfig.setScaleUnit(scaleUnit);
        }
        decoder.setPeel(config.isPeel());
        if (config.getStandby() > 0) {
            decoder.setStandby(config.getStandby());
        }
        if (config.getScaleOvertime() > 0) {
            decoder.setScaleOvertime(config.getScaleOvertime());
        }
        decoder.switchMicroMeasureMode(config.isMicroMeasureMode());
    }

    @Override
    public void onFetchIsStartPeel(boolean isStartPeel) {
        // Only logged; nothing else is done with it.
        QNKitchenLogger.d("秤端去皮:" + isStartPeel);
    }

    @Override
    public void onSetScaleOvertimeResult(boolean isSuccess) {
        // The result is forwarded with the scale address so listeners can match it to the device.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT", isSuccess);
        sendBroadcast(intent);
    }

    @Override
    public void onSwitchMicroMeasureModeResult(boolean isSuccess) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT", isSuccess);
        sendBroadcast(intent);
    }

    @Override
    public void writBleData(byte[] data) {
        // Decoder writes are dropped while no link manager exists.
        if (mFoodietBleManager != null) {
            mFoodietBleManager.writeBleData(data);
        }
    }

    private void sendBroadcast(Intent intent) {
        // Sent as local broadcasts, so they stay within this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The plain BLE scales' link (FFF0/FFF1/FFF2, queued writes) under the kitchen tag.
     */
    private static class FoodietBleManager extends ScaleBleManager {

        FoodietBleManager(Context context) {
            super(context);
        }

        @Override
        protected void initTag() {
            // Only the log tag differs from ScaleBleManager.
            TAG = "FoodietBle";
        }
    }
}
