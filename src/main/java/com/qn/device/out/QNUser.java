/*
 * Holds one scale user's profile (id, height, gender, birthday, athlete settings, key, display
 * config and flags) and converts it to and from the BLE layer's BleUser, clamping height to 40–240
 * cm and age to 3–80 years on the way. fillUser sets the core fields and returns this, fromBleUser
 * feeds a BleUser's values through fillUser, and toBleUser builds a BleUser from a given user or
 * returns null when its gender is neither "male" nor "female". The class is Parcelable:
 * writeToParcel, the Parcel constructor and readFromParcel must handle fields in the same order,
 * with enums stored as ordinals and -1 standing for null.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.qn.device.constant.HeightDecision;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

import app.util.AlgorithmHelper;
import app.util.BuildInfo;
import util.DateUtils;
import app.util.SdkLogger;

public class QNUser implements Parcelable, Cloneable {
    private String userId;  //用户编号
    private int height;  //用户身高，范围在40-240之间，单位为cm
    private String gender; //性别male,female
    private Date birthDay; //出生日期
    private int athleteType = 0; //运动员类型
    private UserShape userShape = UserShape.SHAPE_NONE; //用户身材
    private UserGoal userGoal = UserGoal.GOAL_NONE; //健身目标
    private double clothesWeight; //衣服的重量
    private int index; //在蓝牙终端区分用户的序号
    private int secret = 0; //用户密钥
    private QNIndicateConfig indicateConfig; //体重秤显示配置
    private boolean measureFat; //是否测量脂肪
    private boolean indicateDis; //是否显示
    private int selfhood; //自我身份识别标识
    private boolean adjustBodyAge;//是否校正体龄

    private HeightDecision heightDecision = HeightDecision.ScaleDataHeight; //使用哪个身高数据参与算法
    private QNAreaType areaType = QNAreaType.AreaTypeOther; //所在区域

    /**
     * Package-private no-arg constructor; QNUtils creates an empty instance only to call toBleUser
     * on another user.
     */
    QNUser() {

    }

    /**
     * Copies each display flag one to one into the BLE-layer IndicateConfig; a null input gives
     * null, so the BleUser then carries no display config.
     */
    private IndicateConfig toBleIndicateConfig(QNIndicateConfig qnConfig) {
        if (qnConfig != null) {
            IndicateConfig config = new IndicateConfig();
            config.setShowUserName(qnConfig.isShowUserName());
            config.setShowBmi(qnConfig.isShowBmi());
            config.setShowBone(qnConfig.isShowBone());
            config.setShowFat(qnConfig.isShowFat());
            config.setShowMuscle(qnConfig.isShowMuscle());
            config.setShowWater(qnConfig.isShowWater());
            config.setShowHeartRate(qnConfig.isShowHeartRate());
            config.setShowWeather(qnConfig.isShowWeather());
            config.setWeightExtend(qnConfig.isWeightExtend());
            config.setSound(qnConfig.isSound());
            return config;
        }
        return null;
    }

    /**
     * Reverse of toBleIndicateConfig with the same flag set; adding a flag means changing both
     * methods to keep the round trip lossless.
     */
    private QNIndicateConfig fromBleIndicateConfig(IndicateConfig config) {
        if (config != null) {
            QNIndicateConfig qnConfig = new QNIndicateConfig();
            qnConfig.setShowUserName(config.isShowUserName());
            qnConfig.setShowBmi(config.isShowBmi());
            qnConfig.setShowBone(config.isShowBone());
            qnConfig.setShowFat(config.isShowFat());
            qnConfig.setShowMuscle(config.isShowMuscle());
            qnConfig.setShowWater(config.isShowWater());
            qnConfig.setShowHeartRate(config.isShowHeartRate());
            qnConfig.setShowWeather(config.isShowWeather());
            qnConfig.setWeightExtend(config.isWeightExtend());
            qnConfig.setSound(config.isSound());
            return qnConfig;
        }
        return null;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; a stored ordinal outside an
     * enum's range makes values()[...] throw ArrayIndexOutOfBoundsException.
     */
    protected QNUser(Parcel in) {
        userId = in.readString();
        height = in.readInt();
        gender = in.readString();
        long tmpBirthDay = in.readLong();
        birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        athleteType = in.readInt();
        int tmpUserShape = in.readInt();
        userShape = tmpUserShape == -1 ? null : UserShape.values()[tmpUserShape];
        int tmpUserGoal = in.readInt();
        userGoal = tmpUserGoal == -1 ? null : UserGoal.values()[tmpUserGoal];
        clothesWeight = in.readDouble();
        index = in.readInt();
        secret = in.readInt();
        indicateConfig = in.readParcelable(QNIndicateConfig.class.getClassLoader());
        measureFat = in.readByte() != 0;
        indicateDis = in.readByte() != 0;
        selfhood = in.readInt();
        adjustBodyAge = in.readByte() != 0;
        int tmpHeightDecision = in.readInt();
        heightDecision = tmpHeightDecision == -1 ? null : HeightDecision.values()[tmpHeightDecision];
        int areaType = in.readInt();
        // Any stored value other than 0 becomes Asia, matching the 0/1 encoding in writeToParcel.
        this.areaType = areaType == 0 ? QNAreaType.AreaTypeOther : QNAreaType.AreaTypeAsia;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same birthDay Date and
     * indicateConfig objects; if cloning throws, this same instance is returned.
     */
    protected QNUser copyUser() {
        QNUser copy = this;
        try {
            copy = (QNUser) super.clone();
        } catch (Exception e) {

        }
        return copy;
    }

    QNUser fillUser(String userId, int height, String gender, Date birthDay, int athleteType, UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig) {
        // Out-of-range heights are clamped rather than rejected, e.g. 250 is stored as 240 and 30
        // as 40.
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        // A birthday giving age 1 is replaced by the date for age 3, and one giving age 85 by the
        // date for age 80; birthdays inside 3–80 are kept unchanged.
        int age = DateUtils.getAge(birthDay);
        if (age < 3) {
            age = 3;
            birthDay = DateUtils.getDateOfAge(age);
        }
        if (age > 80) {
            birthDay = DateUtils.getDateOfAge(80);
        }
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * Converts the given user, not this instance, into a BleUser; returns null for a null user or
     * an unknown gender, after logging the error.
     */
    BleUser toBleUser(@Nullable QNUser qnUser, boolean canIgnoreAthleteAgeLimit) {
        BleUser phoneUser = null;
        if (qnUser != null) {
            phoneUser = new BleUser();
            int gender = -1;
            // Gender must match "male" or "female" exactly, case included; "Male" leaves gender at
            // -1 and the method returns null.
            if ("male".equals(qnUser.getGender())) {
                gender = 1;
            } else if ("female".equals(qnUser.getGender())) {
                gender = 0;
            }
            if (gender == -1) {
                SdkLogger.error("QNUser", "设置的性别异常");
                return null;
            }
            int height = qnUser.getHeight();
            if (height < 40) {
                height = 40;
            } else if (height > 240) {
                height = 240;
            }
            // Same 3–80 age clamp as fillUser, applied only to the birthday sent to the BleUser;
            // the user object itself is not changed.
            int age = DateUtils.getAge(qnUser.birthDay);
            Date birthday = qnUser.birthDay;
            if (age < 3) {
                age = 3;
                birthday = DateUtils.getDateOfAge(age);
            }
            if (age > 80) {
                birthday = DateUtils.getDateOfAge(80);
            }

            phoneUser.setBirthday(birthday);
            phoneUser.setGender(gender);
            phoneUser.setHeight(height);
            phoneUser.setUserId(qnUser.getUserId());
            phoneUser.setClothesWeight(qnUser.getClothesWeight());
            phoneUser.setUserIndex(qnUser.getIndex());
            phoneUser.setUserKey(qnUser.getSecret());
            phoneUser.setIndicateConfig(toBleIndicateConfig(indicateConfig));
            // Ignoring the athlete age limit needs both the caller's flag and BleScanManager's app
            // id check to be true.
            boolean isIgnoreRunnerAgeLimit = canIgnoreAthleteAgeLimit && BleScanManager.isRenphoAppId();
            // The age test uses the unclamped birthday; e.g. a 16-year-old with athleteType 1 is
            // sent as 0 unless the limit is ignored, while a 30-year-old gets 1 if either the
            // shape/goal pair is valid or athleteType is 1.
            if (DateUtils.getAge(qnUser.getBirthDay()) > 17 || isIgnoreRunnerAgeLimit) {
                if (AlgorithmHelper.isValidShapeGoal(qnUser.getUserShape(), qnUser.getUserGoal()) || qnUser.getAthleteType() == 1) {
                    phoneUser.setAthleteType(1);
                } else {
                    phoneUser.setAthleteType(0);
                }
            } else {
                phoneUser.setAthleteType(0);
            }
            SdkLogger.info("是否忽略运动员年龄限制: " + isIgnoreRunnerAgeLimit);
        } else {
            SdkLogger.error("QNUser", "getBleUser--传递的用户为null");
        }
        return phoneUser;
    }

    /**
     * Gender 1 maps to "male" and any other value to "female"; shape and goal are reset to none
     * because BleUser carries neither, and all values pass through fillUser's clamps.
     */
    QNUser fromBleUser(@Nullable BleUser bleUser) {
        String gender = bleUser.getGender() == 1 ? "male" : "female";
        return fillUser(bleUser.getUserId(), bleUser.getHeight(), gender,
                bleUser.getBirthday(), bleUser.getAthleteType(), UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                bleUser.getClothesWeight(), bleUser.getUserIndex(), bleUser.getUserKey(), fromBleIndicateConfig(bleUser.getIndicateConfig()));
    }

    @Override
    public String toString() {
        return "{\"QNUser\": {" +
                "\"userId\": \"" + userId + '"' +
                ", \"height\":" + height +
                ", \"gender\": \"" + gender + '"' +
                ", \"birthDay\":" + birthDay +
                ", \"athleteType\":" + athleteType +
                ", \"userShape\": \"" + userShape + '"' +
                ", \"userGoal\": \"" + userGoal + '"' +
                ", \"clothesWeight\":" + clothesWeight +
                ", \"index\":" + index +
                ", \"secret\":" + secret +
                ", \"indicateConfig\":" + indicateConfig +
                ", \"measureFat\":" + measureFat +
                ", \"indicateDis\":" + indicateDis +
                ", \"selfhood\":" + selfhood +
                ", \"isAdjustBodyAge\":" + adjustBodyAge +
                ", \"heightDecision\": \"" + heightDecision + '"' +
                ", \"qnAreaType\": \"" + areaType + '"' +
                "}}";
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }


    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }


    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        // Reading the key writes the default back into the field, so once read, later parcels and
        // toString show 1000 instead of 0.
        if (secret == 0) {
            secret = 1000; // 未设置时使用默认密钥
        }
        return secret;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isIndicateDis() {
        return indicateDis;
    }

    public void setIndicateDis(boolean indicateDis) {
        this.indicateDis = indicateDis;
    }

    /**
     * Self-identification counts only for product type 1 and a positive selfhood value; any
     * exception while checking yields false.
     */
    public boolean isSelfhoodValid() {
        try {
            if (BuildInfo.productType != 1) return false;
            return selfhood > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public int getSelfhood() {
        return selfhood;
    }

    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
    }

    public HeightDecision getHeightDecision() {
        return heightDecision;
    }

    public void setHeightDecision(HeightDecision heightDecision) {
        this.heightDecision = heightDecision;
    }

    public QNAreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(QNAreaType areaType) {
        this.areaType = areaType;
    }

    public boolean isAsia() {
        return this.areaType == QNAreaType.AreaTypeAsia;
    }

    /**
     * Exact, case-sensitive match, the same rule toBleUser uses to map gender.
     */
    public boolean isMale() {
        return "male".equals(this.gender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format; any change must be mirrored in the Parcel constructor
     * and readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        // Null dates and enums are written as -1, which both readers turn back into null.
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
        dest.writeInt(this.athleteType);
        dest.writeInt(this.userShape == null ? -1 : this.userShape.ordinal());
        dest.writeInt(this.userGoal == null ? -1 : this.userGoal.ordinal());
        dest.writeDouble(this.clothesWeight);
        dest.writeInt(this.index);
        dest.writeInt(this.secret);
        dest.writeParcelable(this.indicateConfig, flags);
        dest.writeByte(this.measureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.indicateDis ? (byte) 1 : (byte) 0);
        dest.writeInt(this.selfhood);
        dest.writeByte(this.adjustBodyAge ? (byte) 1 : (byte) 0);
        dest.writeInt(this.heightDecision == null ? -1 : this.heightDecision.ordinal());
        // Area type is stored as 0 for Other and 1 for anything else, since only two values are
        // told apart.
        dest.writeInt(areaType == QNAreaType.AreaTypeOther ? 0 : 1);
    }

    /**
     * Same decoding as the Parcel constructor, but fills an existing instance in place.
     */
    public void readFromParcel(Parcel source) {
        this.userId = source.readString();
        this.height = source.readInt();
        this.gender = source.readString();
        long tmpBirthDay = source.readLong();
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        this.athleteType = source.readInt();
        int tmpUserShape = source.readInt();
        this.userShape = tmpUserShape == -1 ? null : UserShape.values()[tmpUserShape];
        int tmpUserGoal = source.readInt();
        this.userGoal = tmpUserGoal == -1 ? null : UserGoal.values()[tmpUserGoal];
        this.clothesWeight = source.readDouble();
        this.index = source.readInt();
        this.secret = source.readInt();
        this.indicateConfig = source.readParcelable(QNIndicateConfig.class.getClassLoader());
        this.measureFat = source.readByte() != 0;
        this.indicateDis = source.readByte() != 0;
        this.selfhood = source.readInt();
        this.adjustBodyAge = source.readByte() != 0;
        int tmpHeightDecision = source.readInt();
        heightDecision = tmpHeightDecision == -1 ? null : HeightDecision.values()[tmpHeightDecision];
        int areaType = source.readInt();
        this.areaType = areaType == 0 ? QNAreaType.AreaTypeOther : QNAreaType.AreaTypeAsia;
    }

    /**
     * Delegates to copyUser, so it never throws CloneNotSupportedException and may return this
     * instance itself.
     */
    @Override
    protected Object clone() {
        return copyUser();
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in writeToParcel's
     * order.
     */
    public static final Parcelable.Creator<QNUser> CREATOR = new Parcelable.Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel source) {
            return new QNUser(source);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };
}
