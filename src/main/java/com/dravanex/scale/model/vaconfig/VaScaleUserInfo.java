/*
 * Extends SimpleScaleUserInfo with the scale-side user index, key, fat grade, algorithm body age
 * and weight, and carries them through a Parcel. writeToParcel, the Parcel constructor and
 * readFromParcel share one layout: the superclass portion first, then the five own fields, then
 * gender, age, height, algorithm and the athlete flag. Changing the order on one side alone shifts
 * every later value. The CREATOR here rebuilds instances as this subclass.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.constant.Gender;
import com.dravanex.scale.model.SimpleScaleUserInfo;

/**
 * VA 秤用户基本信息
 */
public class VaScaleUserInfo extends SimpleScaleUserInfo {
    /**
     * 秤端用户序号
     */
    private int index ;

    /**
     * 秤端用户ID
     */
    private int key;

    /**
     * 秤计算的体脂肥胖等级
     */
    private int fatGrade;

    /**
     * 算法身体年龄
     */
    private int algorithmBodyAge;

    /**
     * 体重
     */
    private double weight;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getFatGrade() {
        return fatGrade;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public int getAlgorithmBodyAge() {
        return algorithmBodyAge;
    }

    public void setAlgorithmBodyAge(int algorithmBodyAge) {
        this.algorithmBodyAge = algorithmBodyAge;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "{\"VaScaleUserInfo\": {\"index\":" + index + ", \"key\":" + key + ", \"fatGrade\":" + fatGrade + ", \"algorithmBodyAge\":" + algorithmBodyAge + ", \"weight\":" + weight + ", \"gender\": \"" + gender + '\"' + ", \"age\":" + age + ", \"height\":" + height + ", \"algorithm\":" + algorithm + ", \"isAthlete\":" + isAthlete + "}}";
    }

    public VaScaleUserInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.index);
        dest.writeInt(this.key);
        dest.writeInt(this.fatGrade);
        dest.writeInt(this.algorithmBodyAge);
        dest.writeDouble(this.weight);
        // 性别为空时写入 -1
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeInt(this.age);
        dest.writeDouble(this.height);
        dest.writeInt(this.algorithm);
        // The boolean is written as one byte, 1 or 0. On reading, any nonzero byte counts as true.
        dest.writeByte(this.isAthlete ? (byte) 1 : (byte) 0);
    }

    protected VaScaleUserInfo(Parcel in) {
        // The superclass constructor consumes its portion of the parcel first, so the reads below
        // start where super.writeToParcel stopped.
        super(in);
        this.index = in.readInt();
        this.key = in.readInt();
        this.fatGrade = in.readInt();
        this.algorithmBodyAge = in.readInt();
        this.weight = in.readDouble();
        int genderOrdinal = in.readInt();
        this.gender = genderOrdinal == -1 ? null : Gender.values()[genderOrdinal];
        this.age = in.readInt();
        this.height = in.readDouble();
        this.algorithm = in.readInt();
        this.isAthlete = in.readByte() != 0;
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.index = source.readInt();
        this.key = source.readInt();
        this.fatGrade = source.readInt();
        this.algorithmBodyAge = source.readInt();
        this.weight = source.readDouble();
        int genderOrdinal = source.readInt();
        this.gender = genderOrdinal == -1 ? null : Gender.values()[genderOrdinal];
        this.age = source.readInt();
        this.height = source.readDouble();
        this.algorithm = source.readInt();
        this.isAthlete = source.readByte() != 0;
    }

    /**
     * Declaring CREATOR here makes unparceling produce VaScaleUserInfo, so the subclass fields are
     * read back.
     */
    public static final Parcelable.Creator<VaScaleUserInfo> CREATOR = new Parcelable.Creator<VaScaleUserInfo>() {
        @Override
        public VaScaleUserInfo createFromParcel(Parcel source) {
            return new VaScaleUserInfo(source);
        }

        @Override
        public VaScaleUserInfo[] newArray(int size) {
            return new VaScaleUserInfo[size];
        }
    };
}
