/*
 * Each method builds an Intent for one action, tags it with the current address under
 * EXTRA_DEVICE_ADDRESS and adds its payload extras. The Intent is then posted through
 * LocalBroadcastManager, so only receivers in this app process get it. The address is set at
 * construction and can be swapped with setDeviceAddress when one presenter is reused for another
 * scale; every later event carries the new address. All methods from onGetBatteryLevel to the end
 * have empty bodies here, so they broadcast nothing unless a subclass overrides them.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.VaScaleConfigResult;
import com.dravanex.scale.model.vaconfig.VaScaleUserInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a connection manager's measure callbacks into local broadcasts tagged with the device
 * address. The measurement events are sent here; the user-scale events are left to the
 * protocol's own presenter.
 */
public class MeasurePresenter {

    protected Context mCtx;
    protected String mDeviceAddress;

    public MeasurePresenter(String mac, Context ctx) {
        this.mDeviceAddress = mac;
        this.mCtx = ctx;
    }

    public void setDeviceAddress(String mac) {
        this.mDeviceAddress = mac;
    }

    /**
     * Every event goes out through this one method, so a subclass that overrides it changes
     * delivery for all of them.
     */
    protected void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Measure states (5 to 11) and the disconnect state 0 go out as connection states.
     */
    public void onMeasureStateChange(int state) {
        // Only the state number and the address travel. ScaleBleService also sends its WiFi
        // progress values 20 to 22 under this same action.
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * preWeight lands under EXTRA_WEIGHT_LEFT and precision under EXTRA_LB_PRECISION.
     * PresenterMeasureCallback fills these with the resistance and 0.
     */
    public void onGetRealTimeWeight(double weight, double preWeight, boolean is18888Screen, BleScale scale, int precision) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", preWeight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", precision);
        sendBroadcast(intent);
    }

    public void onGetStableWeight(double weight, int index) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        sendBroadcast(intent);
    }

    /**
     * The result with its indices computed; a bean without a user is dropped.
     */
    public void onGetData(ScaleMeasuredBean data, boolean is18888Screen, BleScale scale) {
        // The bean that generate() returns is the one broadcast, not the argument.
        ScaleMeasuredBean bean = data.generate();
        if (bean == null) {
            return;
        }
        // Reusing onGetVATNData means computed and uncomputed results share the
        // BROADCAST_GET_REAL_TIME_DATA action and the same extras, so a receiver cannot tell them
        // apart from the intent.
        onGetVATNData(bean, is18888Screen, scale);
    }

    /**
     * The result as given, without computing indices.
     */
    public void onGetVATNData(ScaleMeasuredBean data, boolean is18888Screen, BleScale scale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        sendBroadcast(intent);
    }

    /**
     * The measurement as the scale reported it, before any adjustment.
     */
    public void onGetOriginData(ScaleMeasuredBean data, BleScale scale) {
        // Its own action and extra key keep the raw measurement apart from the adjusted result
        // sent by onGetData.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_ORIGIN_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ORIGIN_MEASURED_DATA", data);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> data, boolean is18888Screen, boolean isStorageCalledNormally, BleScale scale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        // PresenterMeasureCallback always passes true for this flag.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_STORAGE_IS_CALLED_NORMALLY", isStorageCalledNormally);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        // putParcelableArrayListExtra needs an ArrayList of Parcelable, so the list is copied into
        // one in the same order. An empty list still sends the broadcast, with an empty extra.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", new ArrayList<Parcelable>(data));
        sendBroadcast(intent);
    }

    /**
     * Empty: this class sends no battery broadcast, whatever the level or low-power flag.
     */
    public void onGetBatteryLevel(int batteryLevel, boolean isLowPower) {
    }

    /**
     * This user-scale result and those that follow are dropped silently by a connection that uses
     * this base presenter unchanged.
     */
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
    }

    public void onUserVisitResult(UserVisitResult userVisitResult) {
    }

    public void onDeleteUserResult(UserDefinedDeleteResult result) {
    }

    public void onUpdateUserInfoWithoutVisit(int userIndex, boolean result) {
    }

    public void syncUserInfoComplete(String userId, int userIndex, boolean syncResult) {
    }

    public void onGetIdentifyWeightResult(boolean result) {
    }

    public void onSetScaleConfigResult(boolean result) {
    }

    public void onSetVaScaleConfigResult(VaScaleConfigResult result) {
    }

    public void onGetVaScaleUserInfoList(ArrayList<Integer> registerIndexes, ArrayList<VaScaleUserInfo> vaScaleUserInfos) {
    }

    public void onResOverwriteComplete(String userId, boolean resultState) {
    }

    public void getScaleInfo(int scaleVersion, int bleVersion) {
    }

    public void getBleVersion(int bleVersion) {
    }

    public void getHardwareVersion(int hardwareVersion) {
    }

    public void getIsSupportUpdateUserInfoWithoutVisit(boolean isSupport) {
    }

    public void getSupportFunction(boolean isSupportFatMeasurement, boolean isIdentifyWeight, boolean isStorageHasUserInfo) {
    }

    public void onSendRecentDataComplete(boolean success, BleScale scale) {
    }
}
