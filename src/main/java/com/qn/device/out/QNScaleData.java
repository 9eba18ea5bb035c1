/*
 * Builds the list of indicator items for one measurement. Both public builders first empty the
 * list and add the 17 base items read from BleScaleData. convertData then appends the user-derived
 * items and, for eight-electrode data, five more. Each builder returns the same object, so a call
 * can be chained straight after new. Because every build starts by clearing the list, converting
 * an instance again replaces its earlier items instead of adding to them.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.ArrayList;
import java.util.List;

import app.util.ScaleItemFactory;

/**
 * One finished measurement as the app sees it: a list of indicator items. Types 1-17 are read
 * straight from BleScaleData; 21-34 and 111-117 are derived by ScaleItemFactory from the data and
 * the user.
 */
public class QNScaleData {

    /**
     * Types built by ScaleItemFactory for every measurement, in this order, after the base items.
     * There are 16 entries, so a full list holds 33 items, or 38 with eight-electrode data.
     */
    private static final int[] USER_ITEM_TYPES = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 111, 112};
    /**
     * 八电极分段脂肪量
     */
    private static final int[] EIGHT_ITEM_TYPES = {113, 114, 115, 116, 117};

    private final List<QNScaleItemData> items = new ArrayList<>();
    private int scaleProtocolType;
    private String cur_origin_resistances;

    /**
     * Fills this object from a measurement and returns it. The device may be null (share codes).
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData scaleData, QNUser user) {
        // This must come first because it clears the list; calling it after the loops would throw
        // away the derived items.
        addBaseItems(scaleData);
        for (int type : USER_ITEM_TYPES) {
            items.add(ScaleItemFactory.buildScaleItem(user, scaleData, type));
        }
        // For example, ordinary data gives types 1-17 and then 21-34, 111 and 112. Only when
        // isEightData is true are 113-117 appended at the end.
        if (scaleData.isEightData()) {
            for (int type : EIGHT_ITEM_TYPES) {
                items.add(ScaleItemFactory.buildScaleItem(user, scaleData, type));
            }
        }
        return this;
    }

    /**
     * 体质推算：只有由体重和用户资料估算的基础指标
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData scaleData) {
        addBaseItems(scaleData);
        return this;
    }

    private void addBaseItems(BleScaleData data) {
        items.clear();
        // valueType 1 marks visceral fat, BMR, body type, metabolic age and heart rate; every
        // other base item uses 0.
        addItem(1, "weight", 0, data.getWeight());
        addItem(2, "bmi", 0, data.getBmi());
        addItem(3, "body fat rate", 0, data.getBodyfat());
        addItem(4, "subcutaneous fat", 0, data.getSubfat());
        addItem(5, "visceral fat", 1, data.getVisfat());
        addItem(6, "body water rate", 0, data.getWater());
        addItem(7, "skeletal muscle rate", 0, data.getMuscle());
        addItem(8, "bone mass", 0, data.getBone());
        addItem(9, "BMR", 1, data.getBmr());
        addItem(10, "body type", 1, data.getBodyShape());
        addItem(11, "protein", 0, data.getProtein());
        addItem(12, "lean body weight", 0, data.getLbm());
        addItem(13, "muscle mass", 0, data.getMuscleMass());
        addItem(14, "metabolic age", 1, data.getBodyAge());
        addItem(15, "health score", 0, data.getScore());
        addItem(16, "heart rate", 1, data.getHeartRate());
        addItem(17, "heart index", 0, data.getHeartIndex());
    }

    /**
     * Makes a new item on each call and appends it, so the order of the list follows the order of
     * the calls.
     */
    private void addItem(int type, String name, int valueType, double value) {
        QNScaleItemData item = new QNScaleItemData();
        item.setType(type);
        item.setName(name);
        item.setValueType(valueType);
        item.setValue(value);
        items.add(item);
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller show up in this object, and
     * the next convert call wipes them.
     */
    public List<QNScaleItemData> getAllItem() {
        return items;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * 八电极原始阻抗，逗号分隔
     */
    public String getCur_origin_resistances() {
        return cur_origin_resistances;
    }

    public void setCur_origin_resistances(String cur_origin_resistances) {
        this.cur_origin_resistances = cur_origin_resistances;
    }
}
