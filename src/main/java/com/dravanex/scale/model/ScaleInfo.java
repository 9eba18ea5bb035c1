/*
 * Holds the scale's category, current unit and two version numbers as plain ints. Category and
 * unit can be read back, while the two versions only have setters.
 */
package com.dravanex.scale.model;

/**
 * 秤的基本信息：类型、当前单位、版本号
 */
public class ScaleInfo {
    private int scaleCategory;
    /**
     * The raw int the caller passes; no unit mapping happens in this class.
     */
    private int scaleUnit;
    private int bleVersion;
    private int scaleVersion;

    public ScaleInfo() {
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }
}
