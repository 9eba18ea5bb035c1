/*
 * Plain holder for one indicator: type code, display name, value and value kind. QNScaleData fills
 * all four through the setters, and nothing here checks them.
 */
package com.qn.device.out;

/**
 * One measured indicator of a QNScaleData.
 */
public class QNScaleItemData {
    private int type;
    private String name;
    /**
     * Always a double, even when valueType marks a grade or a whole number.
     */
    private double value;
    /**
     * 0 为数值，1 为等级/整数
     */
    private int valueType;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }
}
