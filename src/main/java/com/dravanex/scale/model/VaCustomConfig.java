/*
 * Holds a VA scale's custom options and packs three of them into the third and fourth parameter
 * bytes of the 0x13 command. The list of user numbers to read is only carried across Parcels. The
 * Parcel constructor reads the values in the order writeToParcel writes them, and a flag byte in
 * that stream keeps a null list null.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * VA秤的用户自定义配置，打包进0x13指令的第3、4个参数字节。
 */
public class VaCustomConfig implements Parcelable {
    /**
     * 关闭测脂
     */
    private boolean closeMeasureFat;
    /**
     * 关闭测脂是否长期有效
     */
    private boolean effectDurable;
    /**
     * 抱婴测量
     */
    private boolean babyMeasure;
    /**
     * 游客访问时需要读取存储数据的用户序号
     */
    private List<Integer> needReadStorageUserList;

    public VaCustomConfig() {
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }

    /**
     * Returns the list object itself, not a copy, so changes made by the caller alter this config.
     * It is null after the no-arg constructor.
     */
    public List<Integer> getNeedReadStorageUserList() {
        return needReadStorageUserList;
    }

    /**
     * 0x13 参数字节3：bit0 关闭测脂，bit1 长期有效
     */
    public int getValue3HexIntByBit() {
        // Starting from 0 means the byte is rebuilt from the current flags on every call, so
        // nothing left over from an earlier call can remain in it.
        int value = ConvertUtils.setBit(0, 0, closeMeasureFat ? 1 : 0);
        return ConvertUtils.setBit(value, 1, effectDurable ? 1 : 0);
    }

    /**
     * 0x13 参数字节4：bit0 抱婴测量
     */
    public int getValue4HexIntByBit() {
        return ConvertUtils.setBit(0, 0, babyMeasure ? 1 : 0);
    }

    protected VaCustomConfig(Parcel in) {
        this.closeMeasureFat = in.readByte() != 0;
        this.effectDurable = in.readByte() != 0;
        this.babyMeasure = in.readByte() != 0;
        // On a 0 flag no list follows in the Parcel, and the field stays null rather than becoming
        // an empty list.
        if (in.readByte() != 0) {
            this.needReadStorageUserList = new ArrayList<>();
            // The Integer class loader is passed so that readList can rebuild the boxed values.
            in.readList(this.needReadStorageUserList, Integer.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.closeMeasureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.effectDurable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.babyMeasure ? (byte) 1 : (byte) 0);
        // A leading flag keeps a null list null on the reading side.
        dest.writeByte(this.needReadStorageUserList != null ? (byte) 1 : (byte) 0);
        if (this.needReadStorageUserList != null) {
            dest.writeList(this.needReadStorageUserList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaCustomConfig> CREATOR = new Creator<VaCustomConfig>() {
        @Override
        public VaCustomConfig createFromParcel(Parcel source) {
            return new VaCustomConfig(source);
        }

        @Override
        public VaCustomConfig[] newArray(int size) {
            return new VaCustomConfig[size];
        }
    };
}
