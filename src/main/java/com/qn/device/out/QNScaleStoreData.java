/*
 * Holds one stored measurement until a user is known, then turns it into a QNScaleData. It is
 * filled either by buildStoreData, which keeps a decoded BleScaleData whole, or by the individual
 * setters. generateScaleData needs setUser to have been called first. With kept data the values
 * are converted unchanged; otherwise a new BleScaleData is computed from weight, time, resistances
 * and heart rate using the user and the device.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

import app.util.SdkLogger;

/**
 * A measurement kept on the scale (or rebuilt from an hmac) that still needs a user before it
 * becomes a QNScaleData. The two resistances are held in the scale's own form, the same form
 * BleScaleData carries; ScaleItemFactory turns them back into 50/500 kHz values.
 */
public class QNScaleStoreData {

    private QNUser user;
    private boolean hasUser;
    private QNBleDevice bleDevice;
    private double weight;
    private Date measureTime;
    private int innerResistance50;
    private int innerResistance500;
    private int heartRate;
    private int deviceCategory;
    private int userScaleFlag;
    private int scaleProtocolType;
    /**
     * 秤端已计算好的数据，由 buildStoreData 保存
     */
    private BleScaleData scaleData;

    /**
     * Keeps the whole BleScaleData as well as copying its fields, so generateScaleData will skip
     * recalculation. The device is read directly for its type and user-scale flag, so passing null
     * throws NullPointerException.
     */
    public QNScaleStoreData buildStoreData(BleScaleData scaleData, QNBleDevice device) {
        this.scaleData = scaleData;
        this.bleDevice = device;
        this.weight = scaleData.getWeight();
        this.measureTime = scaleData.getMeasureTime();
        this.innerResistance50 = scaleData.getResistance50();
        this.innerResistance500 = scaleData.getResistance500();
        this.heartRate = scaleData.getHeartRate();
        this.deviceCategory = device.getDecoderDeviceType();
        // Stored as 1 or 0; generateScaleData turns it back into a boolean with userScaleFlag == 1
        // for toBleUser.
        this.userScaleFlag = device.isUserScale() ? 1 : 0;
        return this;
    }

    /**
     * Needs a user. Data kept by buildStoreData is converted as the scale computed it; data set
     * field by field is computed here with the user's measure method.
     */
    public QNScaleData generateScaleData() {
        // Neither path can run without a user, so this logs and returns null rather than throwing.
        if (user == null) {
            SdkLogger.error("QNScaleStoreData", "generateScaleData--未设置用户");
            return null;
        }
        BleScaleData data = scaleData;
        if (data == null) {
            // A null BleUser also ends the conversion with null, the same as a missing user.
            BleUser bleUser = user.toBleUser(user, userScaleFlag == 1);
            if (bleUser == null) {
                return null;
            }
            data = new BleScaleData();
            data.setWeight(weight);
            data.setMeasureTime(measureTime);
            // The device is optional on this path; with no device the mac stays null.
            data.setMac(bleDevice == null ? null : bleDevice.getMac());
            data.setHeartRate(heartRate);
            // The raw and the true resistances get the same stored values before init computes the
            // indicators.
            data.setResistance50(innerResistance50);
            data.setResistance500(innerResistance500);
            data.setTrueResistance50(innerResistance50);
            data.setTrueResistance500(innerResistance500);
            // init uses the measure method chosen from the user and the device, plus the protocol
            // type. That type has to be set with setScaleProtocolType before this call, or it
            // stays 0.
            data.init(HmacParser.getMeasureMethod(user, bleDevice), bleUser, scaleProtocolType);
        }
        // The protocol type is copied onto the result on both paths. For kept data it is 0 unless
        // it was set, since buildStoreData does not set it.
        QNScaleData qnScaleData = new QNScaleData().convertData(bleDevice, data, user);
        qnScaleData.setScaleProtocolType(scaleProtocolType);
        return qnScaleData;
    }

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public boolean isHasUser() {
        return hasUser;
    }

    public void setHasUser(boolean hasUser) {
        // hasUser is only stored and returned; generateScaleData checks user itself, not this
        // flag.
        this.hasUser = hasUser;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setDeviceCategory(int deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }
}
