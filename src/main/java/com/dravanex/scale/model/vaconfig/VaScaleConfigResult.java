/*
 * Holds whether the buzzer and strip-light settings succeeded, as reported in the 0x1A reply, and
 * carries both flags across Parcels as one byte each. Both flags are false until their setters
 * run.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * VA秤功能开关设置结果（0x1A 回复）
 */
public class VaScaleConfigResult implements Parcelable {
    private boolean setBuzzerResult;
    private boolean setStripLightResult;

    public VaScaleConfigResult() {
    }

    /**
     * The value is stored as passed; no check is made here.
     */
    public void setSetBuzzerResult(boolean setBuzzerResult) {
        this.setBuzzerResult = setBuzzerResult;
    }

    public void setSetStripLightResult(boolean setStripLightResult) {
        this.setStripLightResult = setStripLightResult;
    }

    @Override
    public String toString() {
        return "VaScaleConfigResult{setBuzzerResult=" + setBuzzerResult + ", setStripLightResult=" + setStripLightResult + '}';
    }

    /**
     * Reads the buzzer flag first and then the strip-light flag, matching writeToParcel; any
     * non-zero byte counts as true.
     */
    protected VaScaleConfigResult(Parcel in) {
        this.setBuzzerResult = in.readByte() != 0;
        this.setStripLightResult = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.setBuzzerResult ? (byte) 1 : (byte) 0);
        dest.writeByte(this.setStripLightResult ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaScaleConfigResult> CREATOR = new Creator<VaScaleConfigResult>() {
        @Override
        public VaScaleConfigResult createFromParcel(Parcel source) {
            return new VaScaleConfigResult(source);
        }

        @Override
        public VaScaleConfigResult[] newArray(int size) {
            return new VaScaleConfigResult[size];
        }
    };
}
