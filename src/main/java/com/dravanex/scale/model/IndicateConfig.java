/*
 * Holds ten on/off display flags for the scale and carries them across Android Parcels. All ten
 * travel as one boolean array, whose index order is the contract between writeToParcel and the
 * Parcel constructor.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤端显示配置
 */
public class IndicateConfig implements Parcelable {
    /**
     * Every flag is false after the no-arg constructor until its setter runs.
     */
    private boolean showUserName;
    private boolean showBmi;
    private boolean showBone;
    private boolean showFat;
    private boolean showMuscle;
    private boolean showWater;
    private boolean showHeartRate;
    private boolean showWeather;
    private boolean weightExtend;
    private boolean sound;

    public IndicateConfig() {
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowBone() {
        return showBone;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    /**
     * Rebuilds the flags from the array that writeToParcel wrote. Index i here must be the same
     * position i there, e.g. sound is 9 on both sides, so a new flag has to be appended at the
     * same index in both places.
     */
    protected IndicateConfig(Parcel in) {
        // createBooleanArray reads the length prefix that writeBooleanArray stored along with the
        // values.
        boolean[] b = in.createBooleanArray();
        showUserName = b[0];
        showBmi = b[1];
        showBone = b[2];
        showFat = b[3];
        showMuscle = b[4];
        showWater = b[5];
        showHeartRate = b[6];
        showWeather = b[7];
        weightExtend = b[8];
        sound = b[9];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The element order of this array is the wire order read back by the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{showUserName, showBmi, showBone, showFat, showMuscle,
                showWater, showHeartRate, showWeather, weightExtend, sound});
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel and to make typed
     * arrays of them.
     */
    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel source) {
            return new IndicateConfig(source);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
