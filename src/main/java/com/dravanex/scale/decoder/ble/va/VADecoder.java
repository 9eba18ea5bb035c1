/*
 * Extends QNDecoder with the commands a VA connection manager can send. These cover clock and user
 * sync, reading, switching, updating and deleting scale users, weight identification, and the
 * fat-measurement, baby-carrying and buzzer settings. The results return through
 * VADecoderCallback.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.CurveWeight;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands the VA connection manager sends through its decoder.
 */
public interface VADecoder extends QNDecoder {

    void syncTime();

    void syncUserInfo();

    boolean updateUserInfoWithoutVisit(BleUser user);

    void deleteUser(ArrayList<VisitUser> users);

    void deleteUserByIndexes(List<Integer> indexes);

    /**
     * This overload deletes one user, named by its scale index together with its key. The other
     * delete methods take VisitUser records or bare indexes.
     */
    void deleteUser(int index, int userKey);

    boolean readScaleUserInfo(List<Integer> indexes);

    void switchUser(BleUser user);

    boolean identifyWeight(Double weight);

    boolean setFatMeasurementSwitch(boolean openMeasureFat, boolean effectDurable);

    boolean setBabyCarryingModelSwitch(boolean enable);

    boolean setBuzzerSwitch(Buzzer buzzer);

    void sendVaAdjustVisitorData(ScaleMeasuredBean bean);

    void overwriteResistance(int index, OverwriteResistanceData data);

    void sendRecentMeasureData(ArrayList<Double> weightList, CurveWeight curveWeight, boolean ifStable, int userIndex);
}
