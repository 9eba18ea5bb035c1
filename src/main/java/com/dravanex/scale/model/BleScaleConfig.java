/*
 * Holds global scale settings in mutable fields that start at defaults: weight unit flag 1, height
 * unit 1, light interval 16 and a null company ID. The accessors do no validation, so any int is
 * accepted as a unit value.
 */
package com.dravanex.scale.model;

/**
 * 秤的全局配置（ScaleConfigManager 持有）
 */
public class BleScaleConfig {
    /**
     * 体重单位位标志：1 kg, 2 lb, 4 斤, 8 st:lb, 16 st
     */
    private int scaleUnit = 1;
    /**
     * 身高单位：1 cm, 2 ft:in
     */
    private int heightUnit = 1;
    /**
     * 灯光间隔，默认 16
     */
    private int lightInterval = 16;
    /**
     * 厂商 ID（十六进制字符串），为空时使用默认值
     */
    private String companyId;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getLightInterval() {
        return lightInterval;
    }

    public String getCompanyId() {
        return companyId;
    }
}
