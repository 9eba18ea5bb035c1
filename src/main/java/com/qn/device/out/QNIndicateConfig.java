/*
 * Holds ten on/off switches for what a user's scale screen shows and whether it sounds, and
 * carries them between Android components as a Parcelable. writeToParcel writes one byte per
 * switch and the Parcel constructor reads them back in the same fixed order, and that shared order
 * is the only thing tying the two together. The public no-argument constructor leaves every switch
 * false.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the scale shows on its screen for a user; converted to IndicateConfig by QNUser.
 */
public class QNIndicateConfig implements Parcelable {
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

    public QNIndicateConfig() {
    }

    /**
     * Reads the ten bytes in exactly the order writeToParcel writes them, and any nonzero byte
     * counts as true. Adding, removing or reordering a field means changing both methods together,
     * or each flag after the change would take its neighbour's value.
     */
    protected QNIndicateConfig(Parcel in) {
        showUserName = in.readByte() != 0;
        showBmi = in.readByte() != 0;
        showBone = in.readByte() != 0;
        showFat = in.readByte() != 0;
        showMuscle = in.readByte() != 0;
        showWater = in.readByte() != 0;
        showHeartRate = in.readByte() != 0;
        showWeather = in.readByte() != 0;
        weightExtend = in.readByte() != 0;
        sound = in.readByte() != 0;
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

    @Override
    public int describeContents() {
        // Nothing written here needs special marshalling, such as a file descriptor, so no content
        // flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ten bytes in all, each 1 or 0. The order here is the format the Parcel constructor
        // expects; for example, sound is always the tenth byte.
        dest.writeByte(showUserName ? (byte) 1 : (byte) 0);
        dest.writeByte(showBmi ? (byte) 1 : (byte) 0);
        dest.writeByte(showBone ? (byte) 1 : (byte) 0);
        dest.writeByte(showFat ? (byte) 1 : (byte) 0);
        dest.writeByte(showMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(showWater ? (byte) 1 : (byte) 0);
        dest.writeByte(showHeartRate ? (byte) 1 : (byte) 0);
        dest.writeByte(showWeather ? (byte) 1 : (byte) 0);
        dest.writeByte(weightExtend ? (byte) 1 : (byte) 0);
        dest.writeByte(sound ? (byte) 1 : (byte) 0);
    }

    /**
     * The Parcelable contract needs this so readers of a Parcel can rebuild instances.
     * createFromParcel hands the work to the protected constructor, and newArray returns an array
     * filled with nulls.
     */
    public static final Parcelable.Creator<QNIndicateConfig> CREATOR = new Parcelable.Creator<QNIndicateConfig>() {
        @Override
        public QNIndicateConfig createFromParcel(Parcel source) {
            return new QNIndicateConfig(source);
        }

        @Override
        public QNIndicateConfig[] newArray(int size) {
            return new QNIndicateConfig[size];
        }
    };
}
