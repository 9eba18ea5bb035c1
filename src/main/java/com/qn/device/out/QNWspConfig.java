/*
 * Option holder for a WSP connection with no logic of its own; QNUserScaleConfig extends it.
 * visitor, change and regist are separate fields, so nothing here stops several of them being true
 * at once, and the caller decides how they combine. Every field starts false or null, except
 * deleteUsers, which starts as an empty list.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for connectWspDevice: which user to register, switch to or measure as a visitor, the
 * Wi-Fi and server settings, firmware to push and the users to delete from the scale.
 */
public class QNWspConfig {
    private boolean visitor;
    private boolean change;
    private boolean regist;
    private QNUser curUser;
    private QNBleOTAConfig otaConfig;
    private QNWiFiConfig wifiConfig;
    private String dataUrl;
    private String otaUrl;
    /**
     * 配网加密密钥，16 位
     */
    private String encryption;
    /**
     * 要删除的用户坑位；默认空列表，调用方直接判断 isEmpty()
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    /**
     * The coordinates are kept as strings, so no numeric range or format is checked here.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public QNUser getCurUser() {
        return curUser;
    }

    /**
     * Stores the reference, not a copy, so changes made to the QNUser after this call are seen
     * through getCurUser.
     */
    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    /**
     * The setter does no length check, so the 16-character rule in the field comment is not
     * enforced here.
     */
    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public List<Integer> getDeleteUsers() {
        // Returns the live list, so callers can add slot numbers to it directly instead of setting
        // a new list.
        return deleteUsers;
    }

    /**
     * Replaces the default empty list with the caller's own list object. A null here makes
     * getDeleteUsers return null, and a caller that calls isEmpty() on it throws
     * NullPointerException.
     */
    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers;
    }

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }
}
