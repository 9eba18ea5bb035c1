/*
 * Command surface of the new WSP scale: OTA start, clock sync, three ways to delete users (bit
 * mask, VisitUser list or index list), Wi-Fi data and the scan steps, weight unit, user info with
 * feature flags, reading device info, hold-baby mode, goals and weight identification. The
 * interface only declares these calls.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.fuction.ScaleUserGoal;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 新版WSP秤下发的指令
 */
public interface NewWspSend {

    void startBleOTA(int type, long fileSize);

    void syncTime(Date date);

    void deleteUser(int indexBits, int none);

    void deleteUserWithDefined(ArrayList<VisitUser> list);

    void deleteUserByIndexes(List<Integer> indexes);

    void sendWIFIData(byte[] wifiData);

    void writeWeightUnit(int unit);

    void startWifiScan();

    /**
     * The choice is passed as a raw byte, not as a boolean.
     */
    void writeWifiReply(byte isChoose);

    void writeWifiScanOver();

    void newSyncUserInfo(BleUser bleUser, NewWspSupportFunction supportFunction);

    void readWspDeviceInfo();

    void switchHoldBabyMode(boolean isOpen);

    void setGoal(ScaleUserGoal scaleUserGoal);

    void identifyWeight(Double weight, int unit);
}
