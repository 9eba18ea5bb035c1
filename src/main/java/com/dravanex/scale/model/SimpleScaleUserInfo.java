/*
 * Holds the basic user fields the scale stores, decodes the scale's gender and algorithm codes
 * into SDK form, and carries the fields across Parcels. The Parcel constructor and readFromParcel
 * share one reader, so both follow the order that writeToParcel writes.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.constant.Gender;

/**
 * 秤端记录的用户基本信息（存储数据、秤端用户列表）
 */
public class SimpleScaleUserInfo implements Parcelable {
    protected Gender gender;
    protected int age;
    protected double height;
    protected int algorithm;
    protected boolean isAthlete;

    public SimpleScaleUserInfo() {
    }

    /**
     * 秤端性别码与 SDK 相反：0 男，1 女
     */
    public void setGenderFromScaleData(int scaleGender) {
        // Any code other than 0 becomes FEMALE, so 1, and also 2, both map to FEMALE.
        this.gender = scaleGender == 0 ? Gender.MALE : Gender.FEMALE;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * 秤端算法码：运动员模式为算法 + 10（如八电极 7 → 17）
     */
    public void setAlgorithmScaleData(int scaleAlgorithm) {
        // Trace: 17 gives isAthlete true and algorithm 7; 7 gives false and 7; exactly 10 is not
        // over 10, so it stays 10 with isAthlete false.
        this.isAthlete = scaleAlgorithm > 10;
        this.algorithm = isAthlete ? scaleAlgorithm - 10 : scaleAlgorithm;
    }

    protected SimpleScaleUserInfo(Parcel in) {
        // 不调用可被子类覆盖的 readFromParcel：VaScaleUserInfo 的构造会自己接着读
        readFields(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for a null gender. Any other value is an index into Gender.values(), so the
        // enum's order must be the same where the Parcel is written and where it is read.
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeInt(this.age);
        dest.writeDouble(this.height);
        dest.writeInt(this.algorithm);
        dest.writeByte(this.isAthlete ? (byte) 1 : (byte) 0);
    }

    /**
     * Overwrites all five fields of an existing instance from the Parcel's current position.
     */
    public void readFromParcel(Parcel source) {
        readFields(source);
    }

    /**
     * Reads gender, age, height, algorithm and athlete flag in exactly the order writeToParcel
     * writes them.
     */
    private void readFields(Parcel source) {
        int genderOrdinal = source.readInt();
        this.gender = genderOrdinal == -1 ? null : Gender.values()[genderOrdinal];
        this.age = source.readInt();
        this.height = source.readDouble();
        this.algorithm = source.readInt();
        this.isAthlete = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleScaleUserInfo> CREATOR = new Creator<SimpleScaleUserInfo>() {
        @Override
        public SimpleScaleUserInfo createFromParcel(Parcel source) {
            return new SimpleScaleUserInfo(source);
        }

        @Override
        public SimpleScaleUserInfo[] newArray(int size) {
            return new SimpleScaleUserInfo[size];
        }
    };
}
