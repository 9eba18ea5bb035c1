/*
 * Turns scale callbacks for one device into in-process broadcasts. Each overridden
 * MeasurePresenter callback packs its arguments into an Intent with a fixed action string and
 * sends it through LocalBroadcastManager on the inherited mCtx. Most of these Intents also carry
 * the inherited mDeviceAddress, so receivers tell events apart by action and devices apart by that
 * address. The class holds no state of its own, and the constructor only hands mac and ctx to
 * MeasurePresenter. Only onGetData does more than forward: it drops zero-weight readings, lets
 * ScaleMeasuredBean.generate build the outgoing bean, and decides which body-fat value that bean
 * carries.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.VaScaleConfigResult;
import com.dravanex.scale.model.vaconfig.VaScaleUserInfo;
import com.dravanex.scale.ota.jieli.OutSideOtaLogger;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

public class VAMeasurePresenter extends MeasurePresenter {

    public VAMeasurePresenter(String mac, Context ctx) {
        super(mac, ctx);
    }

    /**
     * Filters, rebuilds and broadcasts one measurement under the same real-time-data action that
     * onGetVATNData uses, so receivers get both through one action and the same extra keys.
     */
    @Override
    public void onGetData(ScaleMeasuredBean data, boolean is18888Screen, BleScale scale) {
        // A weight of exactly 0 is dropped with only a log line, and nothing is broadcast for it.
        if (data.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }
        // The clone is taken before generate runs, so the backup keeps the body fat and resistance
        // the scale reported even if generate alters the data object it works from.
        final BleScaleData backUpBleScaleData = data.getData().clone();

        final ScaleMeasuredBean bean = data.generate();
        // A null bean from generate ends the call silently, with no broadcast.
        if (bean == null) {
            return;
        }
        // If the scale reported 0 body fat but a positive resistance50, the bean keeps the value
        // generate produced; otherwise the scale's own figure overwrites it. For example, bodyfat
        // 0 with resistance50 480 keeps the generated value, bodyfat 23.4 sets 23.4, and bodyfat 0
        // with resistance50 0 forces the bean to 0.
        if (backUpBleScaleData.getBodyfat() == 0 && backUpBleScaleData.getResistance50() > 0) {
            QNBleLogger.innerD("直接使用计算得出的数据");
        } else {
            bean.getData().setBodyfat(backUpBleScaleData.getBodyfat());
        }
        // Receivers get the generated bean, not the raw data passed in, under the measured-data
        // key.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", userRegisterResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onUserVisitResult(UserVisitResult userVisitResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", userVisitResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onDeleteUserResult(UserDefinedDeleteResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onUpdateUserInfoWithoutVisit(int userIndex, boolean result) {
        // The user index and the success flag travel as two separate extras, so a receiver must
        // read both keys to pair a result with its user slot.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX", userIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * userId ：用户id
     * userIndex ：该用户在体脂秤存放的索引号
     * syncResult ：绑定用户信息结果，true  操作成功，false  操作失败
     */
    @Override
    public void syncUserInfoComplete(String userId, int userIndex, boolean syncResult) {
        // Unlike the register, visit and delete replies, this one carries the user id next to the
        // index and flag, letting receivers match the result to an app user.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", syncResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Sent on the same action and keys as onGetData, but the bean is forwarded as given: no
     * zero-weight filter, no generate call and no body-fat override.
     */
    @Override
    public void onGetVATNData(ScaleMeasuredBean data, boolean is18888Screen, BleScale scale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> data, boolean is18888Screen, boolean isStorageCalledNormally, BleScale scale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_STORAGE_IS_CALLED_NORMALLY", isStorageCalledNormally);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        // The cast needs the list to be an ArrayList of Parcelable elements; any other List
        // implementation throws ClassCastException here, before anything is sent.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<? extends Parcelable>) data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onGetIdentifyWeightResult(boolean identifyWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", identifyWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * @param result 是否成功
     */
    @Override
    public void onSetScaleConfigResult(boolean result) {
        // Only a boolean success flag is sent; onSetVaScaleConfigResult forwards a full
        // VaScaleConfigResult object on its own action instead.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onSetVaScaleConfigResult(VaScaleConfigResult vaScaleConfigResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_VA_SCALE_CONFIG_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_VA_SCALE_CONFIG_RESULT", vaScaleConfigResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onGetVaScaleUserInfoList(ArrayList<Integer> registerIndexes, ArrayList<VaScaleUserInfo> vaScaleUserInfos) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_READ_SCALE_USERINFO_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Register indexes and user infos go as two separate lists under their own keys; nothing
        // here checks that their lengths match, so receivers must not assume they line up.
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_VA_READ_SCALE_REGISTER_INDEXES_RESULT", registerIndexes);
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_VA_READ_SCALE_USERINFO_LIST_RESULT", vaScaleUserInfos);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onResOverwriteComplete(String userId, boolean resultState) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE");
        // The user id goes under the key ending in OVERWRITE_COMPLETE and the flag under
        // OVERWRITE_RESULT, so receivers must read these exact keys.
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE", userId);
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT", resultState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void getScaleInfo(int firwareVersion, int bleVersion) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Both versions are plain ints under the OTA version keys; getBleVersion reuses the same
        // BLE version key on a different action.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", firwareVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void getBleVersion(int bleVersion) {
        // Writes the version to the OTA logger before broadcasting it.
        OutSideOtaLogger.log("发送bleVersion " + bleVersion);
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onGetBatteryLevel(int batteryLevel, boolean isLowPower) {
        // The battery extras use short lowercase keys rather than the package-prefixed constants
        // used elsewhere, so receivers must match them exactly.
        Intent intent = new Intent("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_battery_level_new", batteryLevel);
        intent.putExtra("extra_battery_is_low_level_new", isLowPower);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void getHardwareVersion(int hardwareVersion) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_HARDWARE_VERSION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
                // The hardware version is forwarded unchanged as an int.
                intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_HARDWARE_VERSION",hardwareVersion);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void getIsSupportUpdateUserInfoWithoutVisit(boolean isSupport) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The support flag uses a short lowercase key, like the battery and capability extras.
        intent.putExtra("extra_is_support_update_userinfo_without_visit", isSupport);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void getSupportFunction(boolean isSupportFatMeasurement, boolean isIdentifyWeight, boolean isStorageHasUserInfo) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Three capability flags travel in one broadcast, each under its own lowercase key.
        intent.putExtra("extra_is_support_control_fat_measurement", isSupportFatMeasurement);
        intent.putExtra("extra_is_support_identify_weight", isIdentifyWeight);
        intent.putExtra("extra_is_storage_data_has_userinfo", isStorageHasUserInfo);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double preWeight, boolean is18888Screen, BleScale scale, int precision) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
            // The connection-state extra is always the constant 1 here, not a value read from any
            // connection.
            intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
            // preWeight is stored under the WEIGHT_LEFT key, next to the current weight.
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", preWeight);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
            // The precision is passed through as given, with no range check.
            intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", precision);
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void onSendRecentDataComplete(boolean success, BleScale scale) {
        // This broadcast carries no device address extra, so receivers can tell the device only
        // from the BleScale extra.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SEND_RECENTDATA_COMPLETE");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SEND_RECENTDATA_RESULT", success);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

}
