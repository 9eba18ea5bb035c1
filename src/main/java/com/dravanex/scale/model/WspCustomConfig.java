/*
 * Holds the two fat-measurement switches of a WSP scale and carries them across Parcels as one
 * byte each. Both are false after the no-arg constructor.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WSP秤的用户自定义配置：关闭测脂及其是否长期有效
 */
public class WspCustomConfig implements Parcelable {
    private boolean closeMeasureFat;
    private boolean effectDurable;

    public WspCustomConfig() {
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    /**
     * Reads the two bytes in the order writeToParcel writes them; any non-zero byte counts as
     * true.
     */
    protected WspCustomConfig(Parcel in) {
        this.closeMeasureFat = in.readByte() != 0;
        this.effectDurable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.closeMeasureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.effectDurable ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WspCustomConfig> CREATOR = new Creator<WspCustomConfig>() {
        @Override
        public WspCustomConfig createFromParcel(Parcel source) {
            return new WspCustomConfig(source);
        }

        @Override
        public WspCustomConfig[] newArray(int size) {
            return new WspCustomConfig[size];
        }
    };
}
