/*
 * Extends MeasureCallback with what a VA decoder passes up to its connection manager. Measurement
 * data carries an 18888-screen flag. Results answer the VADecoder commands: register, visit,
 * delete, update, identify weight and config. Device facts report versions, battery and supported
 * functions. Link actions are requests the decoder cannot do itself, such as writing bytes,
 * reading the battery service and disconnecting. The manager implements every method, so the
 * decoder needs no knowledge of the GATT link.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.VaScaleConfigResult;
import com.dravanex.scale.model.vaconfig.VaScaleUserInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the VA decoder reports to its connection manager.
 */
public interface VADecoderCallback extends MeasureCallback {

    /**
     * Unlike MeasureCallback's two-value form, this adds the screen flag and the lb precision,
     * which MeasurePresenter's real-time weight broadcast also carries.
     */
    void onGetRealTimeWeight(double weight, double currentR, boolean is18888Screen, int lbPrecision);

    void onGetData(ScaleMeasuredBean data, boolean is18888Screen);

    void onGetVATNData(ScaleMeasuredBean data, boolean is18888Screen);

    void onGetStoreData(List<ScaleMeasuredBean> datas, boolean is18888Screen, boolean isStoreComplete);

    /**
     * @param protocolUUID null for the default write characteristic
     */
    void onWriteBleData(UUID protocolUUID, byte[] data);

    void onUserRegisterResult(UserRegisterResult result);

    void onUserVisitResult(UserVisitResult result);

    void onDeleteUserResult(UserDefinedDeleteResult result);

    void onUpdateUserInfoWithoutVisit(int userIndex, boolean ok);

    void onGetIdentifyWeightResult(boolean result);

    void onSetScaleConfigResult(boolean result);

    void onSetVaScaleConfigResult(VaScaleConfigResult result);

    void onGetVaScaleUserInfoList(ArrayList<Integer> registerIndexes, ArrayList<VaScaleUserInfo> vaScaleUserInfoList);

    void onStartInteracting();

    void tryOverwriteResistance(int result);

    void onSendRecentDataComplete(boolean isComplete);

    void getScaleInfo(int scaleVersion, int bleVersion);

    void getBleVersion(int bleVersion);

    void getHardwareVersion(int hardwareVersion);

    void getIsSupportUpdateUserInfoWithoutVisit(boolean isSupport);

    void getSupportFunction(boolean isSupportCloseMeasureFat, boolean isSupportIdentifyWeight, boolean isStorageHasUserInfo);

    void readBattery(UUID batteryServiceUUID);

    void onGetBatteryInfo(int batteryLevel);

    void writeScaleModelSuccess();

    void writeScaleModelFail();

    void callDisconnect();
}
