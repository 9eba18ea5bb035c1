/*
 * Bundle of the values written to a VA scale in the model-writing flow. It holds precision, unit
 * and display switches, indicator choices, battery count and heart-rate support, plus the id and
 * weight limits as hex text. Fields are exposed only through the getters here, and any field not
 * filled in reads as 0, false or null.
 */
package com.dravanex.scale.config;

/**
 * VA秤生产配置（写型号）
 */
public class VaProductionConfig {
    /** 称重精度，0.1 或其他 */
    private double weightPrecision;
    /** 固定kg单位 */
    private boolean fixKgUnit;
    /** 显示温度 */
    private boolean displayTemperature;
    /** 显示指标 1-4 */
    private int displayIndicator;
    /** 指标值显示方式，3-自定义 */
    private int indicatorValueDisplayType;
    /** 以下为十六进制字符串 */
    private String qnId;
    private String scaleMin;
    private String scaleMax;
    private String overWeight;
    /** 电池节数 2/3/9 */
    private int batteryNum;
    private boolean supportHeartRate;

    public double getWeightPrecision() {
        return weightPrecision;
    }

    public boolean isFixKgUnit() {
        return fixKgUnit;
    }

    public boolean isDisplayTemperature() {
        return displayTemperature;
    }

    public int getDisplayIndicator() {
        return displayIndicator;
    }

    public int getIndicatorValueDisplayType() {
        return indicatorValueDisplayType;
    }

    public String getQnId() {
        return qnId;
    }

    public String getScaleMin() {
        return scaleMin;
    }

    public String getScaleMax() {
        return scaleMax;
    }

    public String getOverWeight() {
        return overWeight;
    }

    public int getBatteryNum() {
        return batteryNum;
    }

    public boolean isSupportHeartRate() {
        return supportHeartRate;
    }
}
