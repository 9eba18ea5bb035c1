/*
 * Describes one scale to connect to: its Bluetooth address, model, category and algorithm,
 * optional WSP Wi-Fi and OTA payloads, a location pair held as strings, and twenty-one capability
 * flags. Callers fill an instance through the setters and read it back through the getters. The
 * object crosses component boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * must walk the fields in exactly the same order, and CREATOR is the entry point the framework
 * uses to rebuild an instance on the receiving side.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 要连接的秤：地址、类型、算法及能力标志（作为 EXTRA_SCALE 随广播传递）
 */
public class BleScale implements Parcelable {
    private String mac; // 蓝牙地址
    private String modelId; // 型号
    private int scaleCategory; // 秤类型（ScaleType）
    private int algorithm; // 测量使用的算法
    private WSPWiFIInfo wspWiFIInfo; // WSP秤的 WiFi 配置
    private WspOTAInfo wspOTAInfo; // WSP秤的 OTA 信息
    private String longitude; // 经度
    private String latitude; // 纬度
    private boolean is18888Screen; // 18888 屏
    private boolean supportChangeScaleBodyAge; // 支持修改秤端身体年龄
    private boolean supportUpdateUserInfoWithoutVisit; // 支持不访问直接更新用户信息
    private boolean supportOverwriteResistance; // 支持阻抗反写
    private boolean supportSwitchMeasureFat; // 支持开关测脂
    private boolean vaSupportBabyMeasure; // VA 支持抱婴测量
    private boolean vaSupportBuzzer; // VA 支持蜂鸣器
    private boolean vaSupportSwitchStripLight; // VA 支持灯条开关
    private boolean vaSupportReadBattery; // VA 支持读电量
    private boolean vaSupportReadScaleUserInfo; // VA 支持读取秤端用户信息
    private boolean vaSupportSendRecentMeasureData; // VA 支持下发最近测量数据
    private boolean supportWSPReadDeviceInfo; // WSP 支持读设备信息
    private boolean useResistanceEncrypt; // 秤端阻抗加密
    private boolean supportWSPEight; // WSP 八电极
    private boolean supportVisitorResistanceAdjust; // 支持游客阻抗调整
    private boolean supportIdentifyWeight; // 支持识别体重
    private boolean supportBow; // 支持鞠躬
    private boolean qardioScale; // Qardio 秤
    private boolean readSN; // 读取 SN
    private boolean delayScreenOff; // 延迟熄屏
    private boolean supportWSPReadSN; // WSP 支持读 SN

    /**
     * No-argument constructor for building an instance field by field. Every flag starts false,
     * the ints start at 0 and the references start as null until a setter runs.
     */
    public BleScale() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * The category is stored as given; no range check is done here, so any int is accepted.
     */
    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean is18888Screen() {
        return is18888Screen;
    }

    public boolean isSupportChangeScaleBodyAge() {
        return supportChangeScaleBodyAge;
    }

    public void setSupportChangeScaleBodyAge(boolean supportChangeScaleBodyAge) {
        this.supportChangeScaleBodyAge = supportChangeScaleBodyAge;
    }

    public boolean isSupportUpdateUserInfoWithoutVisit() {
        return supportUpdateUserInfoWithoutVisit;
    }

    public void setSupportUpdateUserInfoWithoutVisit(boolean supportUpdateUserInfoWithoutVisit) {
        this.supportUpdateUserInfoWithoutVisit = supportUpdateUserInfoWithoutVisit;
    }

    public boolean isSupportOverwriteResistance() {
        return supportOverwriteResistance;
    }

    public void setSupportOverwriteResistance(boolean supportOverwriteResistance) {
        this.supportOverwriteResistance = supportOverwriteResistance;
    }

    public void setSupportSwitchMeasureFat(boolean supportSwitchMeasureFat) {
        this.supportSwitchMeasureFat = supportSwitchMeasureFat;
    }

    public boolean isVaSupportBabyMeasure() {
        return vaSupportBabyMeasure;
    }

    public void setVaSupportBabyMeasure(boolean vaSupportBabyMeasure) {
        this.vaSupportBabyMeasure = vaSupportBabyMeasure;
    }

    public boolean isVaSupportBuzzer() {
        return vaSupportBuzzer;
    }

    public void setVaSupportBuzzer(boolean vaSupportBuzzer) {
        this.vaSupportBuzzer = vaSupportBuzzer;
    }

    public boolean isVaSupportSwitchStripLight() {
        return vaSupportSwitchStripLight;
    }

    public boolean isVaSupportReadBattery() {
        return vaSupportReadBattery;
    }

    public boolean isVaSupportReadScaleUserInfo() {
        return vaSupportReadScaleUserInfo;
    }

    public void setVaSupportReadScaleUserInfo(boolean vaSupportReadScaleUserInfo) {
        this.vaSupportReadScaleUserInfo = vaSupportReadScaleUserInfo;
    }

    public boolean isVaSupportSendRecentMeasureData() {
        return vaSupportSendRecentMeasureData;
    }

    public boolean isSupportWSPReadDeviceInfo() {
        return supportWSPReadDeviceInfo;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public boolean isUseResistanceEncrypt() {
        return useResistanceEncrypt;
    }

    public void setUseResistanceEncrypt(boolean useResistanceEncrypt) {
        this.useResistanceEncrypt = useResistanceEncrypt;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public void setSupportVisitorResistanceAdjust(boolean supportVisitorResistanceAdjust) {
        this.supportVisitorResistanceAdjust = supportVisitorResistanceAdjust;
    }

    public boolean isSupportIdentifyWeight() {
        return supportIdentifyWeight;
    }

    public void setSupportIdentifyWeight(boolean supportIdentifyWeight) {
        this.supportIdentifyWeight = supportIdentifyWeight;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public void setQardioScale(boolean qardioScale) {
        this.qardioScale = qardioScale;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public boolean isSupportWSPReadSN() {
        return supportWSPReadSN;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        this.supportWSPReadSN = supportWSPReadSN;
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel. The reads mirror the writes one
     * for one: two strings, two ints, two parcelables, two strings, then one boolean array.
     * Adding, removing or reordering a field in one method without the other shifts every later
     * value.
     */
    protected BleScale(Parcel in) {
        mac = in.readString();
        modelId = in.readString();
        scaleCategory = in.readInt();
        algorithm = in.readInt();
        // Each nested parcelable is read with its own class's loader so its creator can be found.
        // A null written on the other side comes back as null.
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        wspOTAInfo = in.readParcelable(WspOTAInfo.class.getClassLoader());
        longitude = in.readString();
        latitude = in.readString();
        // All flags travel as one boolean array, and the array index is the only link to each
        // field. The array must hold at least 21 entries, or the reads below throw
        // ArrayIndexOutOfBoundsException.
        boolean[] b = in.createBooleanArray();
        is18888Screen = b[0];
        supportChangeScaleBodyAge = b[1];
        supportUpdateUserInfoWithoutVisit = b[2];
        supportOverwriteResistance = b[3];
        supportSwitchMeasureFat = b[4];
        vaSupportBabyMeasure = b[5];
        vaSupportBuzzer = b[6];
        vaSupportSwitchStripLight = b[7];
        vaSupportReadBattery = b[8];
        vaSupportReadScaleUserInfo = b[9];
        vaSupportSendRecentMeasureData = b[10];
        supportWSPReadDeviceInfo = b[11];
        useResistanceEncrypt = b[12];
        supportWSPEight = b[13];
        supportVisitorResistanceAdjust = b[14];
        supportIdentifyWeight = b[15];
        supportBow = b[16];
        qardioScale = b[17];
        readSN = b[18];
        delayScreenOff = b[19];
        supportWSPReadSN = b[20];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the layout the Parcel constructor reads back, so both must
        // stay in step.
        dest.writeString(mac);
        dest.writeString(modelId);
        dest.writeInt(scaleCategory);
        dest.writeInt(algorithm);
        dest.writeParcelable(wspWiFIInfo, flags);
        dest.writeParcelable(wspOTAInfo, flags);
        dest.writeString(longitude);
        dest.writeString(latitude);
        // The array literal fixes each flag's index, from is18888Screen at 0 to supportWSPReadSN
        // at 20, and the constructor reads b[0] to b[20] in the same sequence. A new flag belongs
        // at the end of both lists so that the existing indices keep their meaning.
        dest.writeBooleanArray(new boolean[]{is18888Screen, supportChangeScaleBodyAge,
                supportUpdateUserInfoWithoutVisit, supportOverwriteResistance, supportSwitchMeasureFat,
                vaSupportBabyMeasure, vaSupportBuzzer, vaSupportSwitchStripLight, vaSupportReadBattery,
                vaSupportReadScaleUserInfo, vaSupportSendRecentMeasureData, supportWSPReadDeviceInfo,
                useResistanceEncrypt, supportWSPEight, supportVisitorResistanceAdjust, supportIdentifyWeight,
                supportBow, qardioScale, readSN, delayScreenOff, supportWSPReadSN});
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator the framework calls to unparcel an instance, for example from an Intent extra or a
     * Bundle. createFromParcel delegates to the protected constructor, and newArray only allocates
     * an array of nulls of the given size.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };
}
