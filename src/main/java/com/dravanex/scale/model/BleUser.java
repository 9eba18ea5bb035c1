/*
 * Carries a user's profile for the scale: ID, user index and key on the scale, gender, height,
 * birthday, clothes weight, algorithm, athlete type, fat grade, nested display and
 * per-scale-family settings, and ten on/off options. calcAge turns the birthday into the age that
 * BleScaleData's calculations read, alongside height, gender and athlete type. The object is
 * Parcelable, with the same field order in writeToParcel and the Parcel constructor. clone gives a
 * shallow copy.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.model.vaconfig.VaScaleConfig;

import java.util.Date;

import util.DateUtils;

/**
 * 秤端使用的用户信息
 */
public class BleUser implements Parcelable, Cloneable {
    private String userId; // 用户 ID
    private int userIndex; // 秤端用户序号
    private int userKey; // 秤端用户密钥
    private int gender; // 性别：1 男，0 女
    private int height; // 身高 cm
    private Date birthday; // 生日
    private double clothesWeight; // 衣物重量 kg
    private int algorithm; // 算法
    private int athleteType; // 运动员类型：1 运动员
    private int fatGrade; // 体脂肥胖等级
    private IndicateConfig indicateConfig; // 秤端显示配置
    private VaCustomConfig vaCustomConfig; // VA 秤自定义配置
    private VaScaleConfig vaScaleConfig; // VA 秤设置（蜂鸣器、灯条）
    private WspCustomConfig wspCustomConfig; // WSP 秤自定义配置
    private boolean visitorMode; // 游客模式
    private boolean changeScaleBodyAge; // 修改秤端身体年龄
    private boolean eightScaleUseQuadMethod; // 八电极秤使用四电极算法
    private boolean pregnant; // 孕妇
    private boolean needSyncUserInfo; // 需要同步用户信息
    private boolean bleTransfer; // 蓝牙传输
    private boolean closeHeartRate; // 关闭心率
    private boolean closeMeasureBodyFat; // 关闭测脂
    private boolean hideIndicator; // 隐藏指标
    private boolean hideWeight; // 隐藏体重

    /**
     * Fields start at Java defaults: gender 0, height 0 and birthday null, so calcAge returns 0
     * until a birthday is set.
     */
    public BleUser() {
    }

    /**
     * 由生日计算的周岁，未设置生日时为 0
     */
    public int calcAge() {
        // A null birthday gives age 0, which BleScaleData's init methods use as is, so BMR then
        // gets no age term.
        return birthday == null ? 0 : DateUtils.getAge(birthday);
    }

    @Override
    public BleUser clone() {
        try {
            // super.clone is shallow: birthday and the four config objects are shared, so mutating
            // them through the copy also changes the original.
            return (BleUser) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public int getGender() {
        return gender;
    }

    /**
     * calc and calcHeartIndex in BleScaleData treat only the value 1 as male.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Height is in whole centimetres. With 0, BleScaleData's calc leaves every metric at 0.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getAthleteType() {
        return athleteType;
    }

    /**
     * athleteType 1 scales body fat by 0.85 in BleScaleData; any other value leaves body fat
     * unchanged.
     */
    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getFatGrade() {
        return fatGrade;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    public VaCustomConfig getVaCustomConfig() {
        return vaCustomConfig;
    }

    public void setVaCustomConfig(VaCustomConfig vaCustomConfig) {
        this.vaCustomConfig = vaCustomConfig;
    }

    public VaScaleConfig getVaScaleConfig() {
        return vaScaleConfig;
    }

    public void setVaScaleConfig(VaScaleConfig vaScaleConfig) {
        this.vaScaleConfig = vaScaleConfig;
    }

    public void setWspCustomConfig(WspCustomConfig wspCustomConfig) {
        this.wspCustomConfig = wspCustomConfig;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isChangeScaleBodyAge() {
        return changeScaleBodyAge;
    }

    public void setChangeScaleBodyAge(boolean changeScaleBodyAge) {
        this.changeScaleBodyAge = changeScaleBodyAge;
    }

    public boolean isEightScaleUseQuadMethod() {
        return eightScaleUseQuadMethod;
    }

    public boolean isPregnant() {
        return pregnant;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        this.closeMeasureBodyFat = closeMeasureBodyFat;
    }

    public void setHideIndicator(boolean hideIndicator) {
        this.hideIndicator = hideIndicator;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; any change to one method must be
     * mirrored in the other.
     */
    protected BleUser(Parcel in) {
        userId = in.readString();
        userIndex = in.readInt();
        userKey = in.readInt();
        gender = in.readInt();
        height = in.readInt();
        long birthdayTime = in.readLong();
        // −1 stands for a null birthday, matching writeToParcel.
        birthday = birthdayTime == -1 ? null : new Date(birthdayTime);
        clothesWeight = in.readDouble();
        algorithm = in.readInt();
        athleteType = in.readInt();
        fatGrade = in.readInt();
        // Nested configs are read with their own class loaders, and a null written on the other
        // side comes back as null.
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        vaCustomConfig = in.readParcelable(VaCustomConfig.class.getClassLoader());
        vaScaleConfig = in.readParcelable(VaScaleConfig.class.getClassLoader());
        wspCustomConfig = in.readParcelable(WspCustomConfig.class.getClassLoader());
        // The ten flags share one array. Indices 0–9 must match the literal in writeToParcel, and
        // a shorter array throws on the reads below.
        boolean[] b = in.createBooleanArray();
        visitorMode = b[0];
        changeScaleBodyAge = b[1];
        eightScaleUseQuadMethod = b[2];
        pregnant = b[3];
        needSyncUserInfo = b[4];
        bleTransfer = b[5];
        closeHeartRate = b[6];
        closeMeasureBodyFat = b[7];
        hideIndicator = b[8];
        hideWeight = b[9];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeInt(gender);
        dest.writeInt(height);
        // A null birthday is written as −1 so the constructor can restore null.
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeDouble(clothesWeight);
        dest.writeInt(algorithm);
        dest.writeInt(athleteType);
        dest.writeInt(fatGrade);
        dest.writeParcelable(indicateConfig, flags);
        dest.writeParcelable(vaCustomConfig, flags);
        dest.writeParcelable(vaScaleConfig, flags);
        dest.writeParcelable(wspCustomConfig, flags);
        // The array order fixes each flag's index, from visitorMode at 0 to hideWeight at 9. New
        // flags belong at the end of both lists.
        dest.writeBooleanArray(new boolean[]{visitorMode, changeScaleBodyAge, eightScaleUseQuadMethod,
                pregnant, needSyncUserInfo, bleTransfer, closeHeartRate, closeMeasureBodyFat, hideIndicator,
                hideWeight});
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that rebuilds users from parcels; newArray only allocates an array of nulls.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
