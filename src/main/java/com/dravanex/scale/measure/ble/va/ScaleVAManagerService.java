/*
 * Runs a single shared Bluetooth service for one VA-protocol body-fat scale. It turns raw GATT
 * characteristic values into decoder calls and passes the decoder's callbacks on to a
 * VAMeasurePresenter bound to the scale's MAC address. startConnect stores the scale and user and
 * starts the base profile service. onDeviceConnected then builds the decoder, and user, weight and
 * setting commands reach the scale only through that decoder while connected; bytes the decoder
 * produces are written back out through ScaleVAManager. Disconnect, battery and model-write
 * results are sent as LocalBroadcastManager intents, and OTA state is shared through static fields
 * of OtaEventUtil.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.common.decoder.QNBaseDecoder;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.Decoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.CurveWeight;
import com.dravanex.scale.model.vaconfig.VaScaleConfigResult;
import com.dravanex.scale.model.vaconfig.VaScaleUserInfo;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.utils.QNVaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 无线体脂电子秤 VA 协议
 */
public class ScaleVAManagerService extends BleProfileServiceManager implements ScaleVAManager.ScaleVAManagerCallback, VADecoderCallback {

    private static final String TAG = "ScaleBleVAManagerService";
    /**
     * Static, so it keeps the last MAC given to startConnect even after instance is cleared;
     * sendSpecialOtaDisconnect reports this address when no scale is held.
     */
    private static String backUpOtaScaleMac = "";
    /**
     * Created lazily by getInstance and set to null by onDestroy and stopConnect, so the next
     * getInstance call builds a fresh service with empty scale, user and decoder fields.
     */
    private static ScaleVAManagerService instance;
    private ScaleVAManager mVAManager;
    private VADecoder mDecoder;
    private BleUser mUser;
    private BleScale mScale;
    private VAMeasurePresenter mPresenter;
    /**
     * Pending resistance overwrite: set by offerOverwriteResistanceData and cleared by
     * tryOverwriteResistance once a result of -1 or 0 arrives.
     */
    private OverwriteResistanceData mOverwriteResistanceData;

    private ScaleVAManagerService(Context context) {
        super(context);
    }

    /**
     * The context is used only when the instance is created; while an instance exists the argument
     * is ignored and the same object is returned.
     */
    public static ScaleVAManagerService getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleVAManagerService(context);
        }
        return instance;
    }

    /**
     * Clears OtaEventUtil.otaNeedReconnect and broadcasts connection state 0 for the backed-up
     * MAC; stopConnect uses this when there is no mScale to tear down.
     */
    private void sendSpecialOtaDisconnect() {
        OtaEventUtil.otaNeedReconnect = false;
        QNVaLogger.d("sendSpecialOtaDisconnect " + backUpOtaScaleMac);
        final Intent stateIntent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        stateIntent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        stateIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", backUpOtaScaleMac);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stateIntent);
    }

    public Context getCtx() {
        return mContext;
    }

    public BleScale getScale() {
        return mScale;
    }

    @Override
    protected BleManager initializeManager() {
        // Creates the ScaleVAManager at most once per service object, so repeated calls return the
        // same manager.
        if (mVAManager == null) {
            mVAManager = new ScaleVAManager(mContext);
        }
        return mVAManager;
    }

    public void startConnect(Context context, final BleScale scale, final BleUser user) {
        // With a null user or scale nothing is stored: without a manager the service tears itself
        // down, otherwise the existing manager is disconnected.
        if (user == null || scale == null) {
            if (mVAManager == null) {
                onDestroy();
            } else {
                mVAManager.disconnect();
            }
            return;
        }
        this.mUser = user;
        this.mScale = scale;
        // The MAC is kept three ways: in the static backup, as the base class device address, and
        // in the presenter, which is reused with the new address if it already exists.
        backUpOtaScaleMac = mScale.getMac();
        QNVaLogger.d("backUpOtaScaleMac " + backUpOtaScaleMac);
        mDeviceAddress = mScale.getMac();
        if (mPresenter == null) {
            mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void startConnect(final BleScale scale) {
        if (scale == null) {
            if (mVAManager == null) {
                onDestroy();
            } else {
                mVAManager.disconnect();
            }
            return;
        }
        // Only the scale is replaced; mUser keeps whatever an earlier call set, possibly null,
        // which getStableWeightData and offerOverwriteResistanceData check.
        this.mScale = scale;
        backUpOtaScaleMac = mScale.getMac();
        QNVaLogger.d("backUpOtaScaleMac " + backUpOtaScaleMac);
        mDeviceAddress = mScale.getMac();
        if (mPresenter == null) {
            mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        // Any pending OTA reconnect task is cancelled before either branch. With no scale, only a
        // disconnect broadcast is sent; otherwise the full teardown runs.
        OtaEventUtil.removeReConnectTask();
        QNVaLogger.d("调用stopConnect mScale " + mScale);
        if (mScale == null) {
            sendSpecialOtaDisconnect();
        } else {
            onDestroy();
            instance = null;
        }
    }

    @Override
    public void onDestroy() {
        // The decoder's destroy hook runs only when it also implements Decoder, and it runs before
        // the base class teardown.
        if (mDecoder != null && mDecoder instanceof Decoder) {
            ((Decoder) mDecoder).doOnDestroy();
        }
        super.onDestroy();
        // The manager is disconnected only if the connection was up, then mConnected is cleared so
        // onMeasureStateChange ignores any later state from the decoder.
        if (mVAManager != null && mConnected) {
            mVAManager.disconnect();
        }
        mConnected = false;
        QNVaLogger.e("ScaleVAManagerService", "onDestroy 时 mPresenter " + mPresenter);
        if (mPresenter != null) {
            // Sends state 0 to the presenter so listeners see the measurement end even though
            // state changes are now blocked.
            mPresenter.onMeasureStateChange(0);
        }
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        OtaEventUtil.ctx = mContext.getApplicationContext();
        OtaEventUtil.hasSendNeedOta = false;
        // A new decoder is built on every connection from the current scale and user, with this
        // service as its callback; data and MTU events before this point are dropped.
        mDecoder = new VADecoderImpl(mScale, mUser, this);
    }

    /**
     * 应用ota升级包
     *
     * @param data     升级包数据
     * @param listener 升级监听
     * @return 是否开始升级操作
     */
    public boolean applyOta(byte[] data, OtaListener listener) {
        // Only when connected: the package and listener go into OtaEventUtil statics and an MTU
        // request is sent before OTA starts. Otherwise nothing is stored and false is returned.
        if (isConnected()) {
            QNVaLogger.e("ScaleVAManagerService 调用applyData true");
            OtaEventUtil.otaData = data;
            OtaEventUtil.otaListener = listener;

            mVAManager.requestMtu();
            OtaEventUtil.onOtaStart();

            return true;
        }
        QNVaLogger.e("ScaleVAManagerService 调用applyData false");
        return false;
    }

    @Override
    public void onDeviceReady() {
        // 需要等到上层应用下发开始交互才能开始通信
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Copying the field to a local makes the null check and the decode call use the same
        // decoder reference.
        QNBaseDecoder decoder = mDecoder;
        if (decoder == null) {
            return;
        }
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        QNDecoder decoder = mDecoder;
        if (decoder == null) {
            return;
        }
        decoder.notifyMtuChange(gatt, mtu, status);
    }

    @Override
    public void onMeasureStateChange(int state) {
        // Once mConnected is false, for example after onDestroy has already sent 0, later states
        // are not forwarded.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double currentR, boolean is18888Screen, int lbPrecision) {
        if (mPresenter != null) {
            // The presenter receives the service's own mScale along with the reading.
            mPresenter.onGetRealTimeWeight(weight, currentR, is18888Screen, mScale, lbPrecision);
        }
    }

    /**
     * The second argument is passed on as currentR, with is18888Screen false and lbPrecision 0.
     */
    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        this.onGetRealTimeWeight(weight, resistance, false, 0);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data, BleScale scale) {
        // The scale argument is ignored; the data goes through the two-argument path with
        // is18888Screen false.
        onGetData(data, false);
    }

    /**
     * 称重原始数据回调
     */
    @Override
    public void onGetOriginData(ScaleMeasuredBean data, BleScale scale) {
        if (mPresenter != null) {
            mPresenter.onGetOriginData(data, mScale);
        }
    }

    /**
     * 存储历史数据回调
     */
    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> datas) {
        // Forwards with is18888Screen false and isStoreComplete false.
        onGetStoreData(datas, false, false);
    }

    /**
     * 获取到秤设置的配置信息<br/>
     *
     * @param support_units 设备包含的unit集合
     */
    @Override
    public void onGetSupportUnitList(byte[] support_units) {
        // 不实现
    }


    @Override
    public void onGetData(ScaleMeasuredBean data, boolean is18888Screen) {
        if (mPresenter != null) {
            //如果处理过阻抗后,测脂为0. 体重还有值.才进行反写体重值
            if (data.getData().getResistance50() > 0 && data.getData().getBodyfat() == 0 && data.getData().getWeight() > 0 && mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {
                QNVaLogger.innerE("有阻抗但测脂为0 反写体重 " + data.getData().getWeight());
                identifyWeight(data.getData().getWeight());
            }
            mPresenter.onGetData(data, is18888Screen, mScale);
        }
    }

    @Override
    public void onGetVATNData(ScaleMeasuredBean data, boolean is18888Screen) {
        if (mPresenter != null) {
            // Only eight-electrode measurements are adjusted, and only when an adjust adapter is
            // registered; the adjusted object replaces data before it reaches the presenter.
            if (data.isBleElectrodesMeasure()) {

                QNVaLogger.innerD("单蓝牙八电极调整之前(VA):" + data);
                ResistanceAdjust resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
                if (resistanceAdjust != null) {
                    if (data.isBleElectrodesMeasure()) {
                        data = resistanceAdjust.eightElectrodesAdjustResistance(data, true, mUser);
                    }
                }

                QNVaLogger.innerD("单蓝牙八电极调整之后(VA):" + data);
            }

            mPresenter.onGetVATNData(data, is18888Screen, mScale);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> datas, boolean is18888Screen, boolean isStoreComplete) {
        if (mPresenter != null) {
            QNVaLogger.innerD("VA存储数据条数 " + datas.size());
            mPresenter.onGetStoreData(datas, is18888Screen, isStoreComplete, mScale);
        }
    }

    /**
     * 发送当前最新的蓝牙数据
     *
     * @param protocolUUID 协议uuid
     * @param data         发送的原始数据
     */
    @Override
    public void onWriteBleData(UUID protocolUUID, byte[] data) {
        // Bytes built by the decoder go out through the manager on the characteristic named by
        // protocolUUID.
        mVAManager.writeBleData(protocolUUID, data);
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult result) {
        mPresenter.onUserRegisterResult(result);
    }

    @Override
    public void onUserVisitResult(UserVisitResult result) {
        mPresenter.onUserVisitResult(result);

        // Marks the sync for the current user's id and the slot index in the result; a visit
        // result of 1 counts as success, and any other value as failure. mUser must be set here.
        mPresenter.syncUserInfoComplete(mUser.getUserId(), result.getUserIndex(), result.getVisitResult() == 1);
    }

    @Override
    public void onDeleteUserResult(UserDefinedDeleteResult result) {
        mPresenter.onDeleteUserResult(result);
    }

    @Override
    public void onUpdateUserInfoWithoutVisit(int userIndex, boolean ok) {
        mPresenter.onUpdateUserInfoWithoutVisit(userIndex, ok);
    }

    @Override
    public void onGetIdentifyWeightResult(boolean result) {

        mPresenter.onGetIdentifyWeightResult(result);
    }

    @Override
    public void onSetScaleConfigResult(boolean result) {

        mPresenter.onSetScaleConfigResult(result);
    }

    @Override
    public void onSetVaScaleConfigResult(VaScaleConfigResult result) {
        mPresenter.onSetVaScaleConfigResult(result);
    }

    @Override
    public void onGetVaScaleUserInfoList(ArrayList<Integer> registerIndexes, ArrayList<VaScaleUserInfo> vaScaleUserInfoList) {
        mPresenter.onGetVaScaleUserInfoList(registerIndexes, vaScaleUserInfoList);
    }

    @Override
    public void onStartInteracting() {
        // Runs the base ready handling that onDeviceReady skipped, then tells listeners that
        // interaction is now allowed.
        super.onDeviceReady();
        noticeAllowInteract();
    }

    @Override
    public void tryOverwriteResistance(int result) {
        // Ignored unless a connected eight-electrode scale is in use and an overwrite is pending.
        if (!isConnected() || mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {
            return;
        }

        if (mOverwriteResistanceData != null) {
            // -1 and 0 finish the exchange: 0 reports success and -1 failure to the presenter
            // under the stored completeKey, and the pending data is dropped. Any other result is
            // passed to the decoder with the pending data so the overwrite continues.
            if (result == -1 || result == 0) {
                mPresenter.onResOverwriteComplete(mOverwriteResistanceData.getCompleteKey(), result == 0);

                mOverwriteResistanceData = null;
            } else {
                mDecoder.overwriteResistance(result, mOverwriteResistanceData);
            }
        }
    }

    @Override
    public void onSendRecentDataComplete(boolean isComplete) {
        mPresenter.onSendRecentDataComplete(isComplete, mScale);
    }

    public boolean readScaleUserInfo(List<Integer> userIndexList) {
        // Shared guard for commands: false without a manager, a decoder or a live connection;
        // otherwise the decoder's own result is returned.
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        return mDecoder.readScaleUserInfo(userIndexList);
    }


    public boolean setVaSupportReadScaleUserInfo(boolean vaSupportReadScaleUserInfo) {
        if (mScale != null) {
            // The flag is stored on the current BleScale, so a scale object passed to a later
            // startConnect does not carry it over.
            mScale.setVaSupportReadScaleUserInfo(vaSupportReadScaleUserInfo);
            return true;
        } else {
            QNVaLogger.innerD("mScale为空");
            return false;
        }

    }

    public boolean isVaSupportReadScaleUserInfo() {
        if (mScale != null) {
            return mScale.isVaSupportReadScaleUserInfo();
        } else {
            QNVaLogger.innerD("mScale为空");
            return false;
        }

    }

    public boolean switchUser(BleUser bleUser) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        // mUser is replaced before the decoder is told, so later callbacks such as
        // onUserVisitResult use the new user's id.
        this.mUser = bleUser;
        mDecoder.switchUser(mUser);
        return true;
    }

    public boolean deleteUser(List<Integer> userIndexList) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        // Returns true once the request is handed to the decoder, without waiting for the scale;
        // the outcome arrives later through onDeleteUserResult.
        mDecoder.deleteUserByIndexes(userIndexList);
        return true;
    }

    public boolean identifyWeight(Double weight) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        return mDecoder.identifyWeight(weight);
    }

    /**
     * Stable weight is forwarded only in visitor mode; with no user it is not forwarded.
     */
    @Override
    public void getStableWeightData(double weight, int lbPrecision) {
        // In visitor mode the stable weight goes to the presenter only if one exists.
        if (mUser == null || !mUser.isVisitorMode()) {
            return;
        }

        if (mPresenter != null) {
            mPresenter.onGetStableWeight(weight, lbPrecision);
        }

    }

    //过度瘦模式
    public boolean setFatMeasurementSwitch(boolean switchState, boolean isFatMeasurement) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        return mDecoder.setFatMeasurementSwitch(switchState, isFatMeasurement);
    }

    //婴儿体侧模式
    public boolean setBabyCarryingModelSwitch(boolean switchState) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        return mDecoder.setBabyCarryingModelSwitch(switchState);
    }

    //蜂鸣器
    @Deprecated
    public boolean setBuzzerSwitch(Buzzer buzzerType) {
        if (mVAManager == null || mDecoder == null || !mConnected) {
            return false;
        }
        return mDecoder.setBuzzerSwitch(buzzerType);
    }

    @Override
    public void getScaleInfo(int scaleVersion, int bleVersion) {
        // These device-information callbacks need the presenter to exist, which startConnect
        // ensures before any connection starts.
        mPresenter.getScaleInfo(scaleVersion, bleVersion);
    }

    @Override
    public void getBleVersion(int bleVersionNum) {
        mPresenter.getBleVersion(bleVersionNum);
    }

    @Override
    public void onGetBatteryLevel(int batteryLevel, boolean isLowPower) {
        mPresenter.onGetBatteryLevel(batteryLevel, isLowPower);
    }

    @Override
    public void getHardwareVersion(int hardwareVersion) {
        mPresenter.getHardwareVersion(hardwareVersion);
    }

    @Override
    public void getIsSupportUpdateUserInfoWithoutVisit(boolean isSupport) {
        mPresenter.getIsSupportUpdateUserInfoWithoutVisit(isSupport);
    }
    @Override
    public void getSupportFunction(boolean isSupportCloseMeasureFat, boolean isSupportIdentifyWeight, boolean isStorageHasUserInfo) {
        mPresenter.getSupportFunction(isSupportCloseMeasureFat, isSupportIdentifyWeight, isStorageHasUserInfo );
    }

    @Override
    public void readBattery(UUID batteryServiceUUID) {
        // The UUID argument is not used; the battery is read only if the scale is flagged as
        // supporting VA battery reads.
        if (mVAManager != null && mScale != null && mScale.isVaSupportReadBattery()) {
            mVAManager.readBattery();
        }
    }

    @Override
    public void onGetBatteryInfo(int batteryLevel) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryLevel);
        // The success and battery broadcasts carry the device address, but the write-fail
        // broadcast does not.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void writeScaleModelSuccess() {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void writeScaleModelFail() {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_FAIL");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void callDisconnect() {
        // Goes through getInstance: if instance has already been cleared, a new service with no
        // scale is created and stopConnect only broadcasts a disconnect for the backed-up MAC.
        ScaleVAManagerService.getInstance(mContext).stopConnect();
    }


    public void offerOverwriteResistanceData(EightResistanceData data, String completeKey) {
        // Needs a connected eight-electrode scale and a current user; otherwise any earlier
        // pending overwrite is left unchanged.
        if (!isConnected() || mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT || mUser == null) {
            return;
        }

        // Only scale slots 1 to 8 qualify. A user index of 3 is accepted, while 0 or 9 leave
        // nothing pending.
        if (data != null && mUser.getUserIndex() > 0 && mUser.getUserIndex() < 9) {
            mOverwriteResistanceData = new OverwriteResistanceData(mUser.getUserIndex(), completeKey, data);
            QNVaLogger.innerD("向坑位" + mUser.getUserIndex() + " 反写阻抗信息");
            // data is read back from the stored object, so the delayed weight comes from the
            // pending overwrite itself.
            data = mOverwriteResistanceData.getData();

            if (data != null) {
                final EightResistanceData temp = data;
                // After 300 ms the pending data's weight is sent as identifyWeight; the stored
                // overwrite stays in place for the results that tryOverwriteResistance handles.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDecoder.identifyWeight(temp.getWeight());
                    }
                }, 300);
            }
        }
    }

    public void sendRecentMeasureData(ArrayList<Double> recentWeightList, CurveWeight curveWeight, boolean isAllWeightSame, int unit) {
        // Disconnected or unsupported cases are only logged; nothing tells the caller that the
        // data was not sent.
        if (!isConnected()) {
            QNVaLogger.e("sendRecentMeasureData 未连接到设备");
        } else if (!mScale.isVaSupportSendRecentMeasureData()) {
            QNVaLogger.e("sendRecentMeasureData 设备不支持下发最近测量数据列表");
        } else {
            mDecoder.sendRecentMeasureData(recentWeightList, curveWeight, isAllWeightSame, unit);
        }
    }

    public boolean isResOverwriteScaleConnected() {
        // True only for a live connection to a scale that reports support for resistance
        // overwrite.
        return this.isConnected() && mScale != null && mScale.isSupportOverwriteResistance();
    }

    public boolean updateUserInfoWithoutVisit(BleUser user) {
        // Short-circuit order means the decoder is called only while connected and with a scale
        // set; its result is returned as is.
        return isConnected() && mScale != null && mDecoder.updateUserInfoWithoutVisit(user);
    }

    public ScaleVAManager getVAManager() {
        return mVAManager;
    }
}
