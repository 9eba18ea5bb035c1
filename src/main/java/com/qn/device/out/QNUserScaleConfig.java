/*
 * Extends the WSP options with settings used only when connecting a user scale. It adds no logic,
 * so every field is read back exactly as set. Defaults are buzzer mode DEFAULT, the area code of
 * AreaTypeOther, every switch false and no user list.
 */
package com.qn.device.out;

import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;

import java.util.List;

/**
 * Options for connectUserScaleDevice: the WSP options plus the users already registered on the
 * scale, buzzer, fat-measure and baby-carrying switches and the area used for fat grading.
 */
public class QNUserScaleConfig extends QNWspConfig {
    /**
     * 已注册的用户；为 null 时不删除任何坑位
     */
    private List<QNUser> userlist;
    private QNBuzzerMode buzzerMode = QNBuzzerMode.DEFAULT;
    private boolean closeMeasureFat;
    private boolean longTimeValid;
    private boolean babyCarryingModel;
    /**
     * Kept as the enum's int code rather than the enum, so setQnAreaType accepts any int without
     * checking it against QNAreaType.
     */
    private int qnAreaType = QNAreaType.AreaTypeOther.getCode();

    public List<QNUser> getUserlist() {
        return userlist;
    }

    /**
     * Stores the caller's list object itself, so later changes to that list are seen here.
     */
    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
    }

    public QNBuzzerMode getBuzzerMode() {
        return buzzerMode;
    }

    public void setBuzzerMode(QNBuzzerMode buzzerMode) {
        this.buzzerMode = buzzerMode;
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isLongTimeValid() {
        return longTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        this.longTimeValid = longTimeValid;
    }

    public boolean isBabyCarryingModel() {
        return babyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        this.babyCarryingModel = babyCarryingModel;
    }

    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
