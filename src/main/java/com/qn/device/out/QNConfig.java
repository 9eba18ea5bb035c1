package com.qn.device.out;

/**
 * SDK settings kept in DeviceConfigStore; QNBleApi.getConfig() hands out the stored instance, so
 * changes made on it apply to the next scan or connect.
 */
public class QNConfig {
    /**
     * 重量单位，0 为 kg
     */
    private int unit = 0;
    /**
     * 扫描时长，单位毫秒；0 表示不自动停止
     */
    private int duration = 0;
    /**
     * 是否重复回调同一设备
     */
    private boolean allowDuplicates = false;
    /**
     * 是否只回调亮屏的设备
     */
    private boolean onlyScreenOn = false;
    /**
     * 扫描前是否跳过定位检查
     */
    private boolean notCheckGPS = false;
    /**
     * 扫描与广播秤连接时是否发送增强广播
     */
    private boolean enhanceBleBroadcast = false;
    /**
     * 身高单位，0 为 cm，1 为 ft/in
     */
    private int heightUnit = 0;

    public int getUnit() {
        return unit;
    }

    /**
     * Stored as given with no range check; only 0 (kg) is named here.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Not validated, so negative values are stored as given, and 0 keeps scanning until it is
     * stopped.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    /**
     * Stored without a check, so values other than 0 and 1 pass through unchanged.
     */
    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }
}
