/*
 * Holds the OTA file, its version and the model and version details read for a WSP scale, and
 * carries them across Parcels. Values come in only through setters, and the Parcel constructor
 * reads them in the exact order writeToParcel writes them.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WSP秤的OTA信息：升级文件与版本，以及广播包里的型号和版本
 */
public class WspOTAInfo implements Parcelable {
    /**
     * Kept as the array reference passed to setOTAData, with no copy made.
     */
    private byte[] OTAData;
    private int OTAVer;
    private int hardware_model;
    private String internal_model;
    private int current_firmware_version;
    private int scaleVersion;
    private String mac;

    public WspOTAInfo() {
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public void setInternal_model(String internal_model) {
        this.internal_model = internal_model;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    protected WspOTAInfo(Parcel in) {
        // createByteArray gives null when writeByteArray wrote a null array, so an unset file
        // stays null.
        this.OTAData = in.createByteArray();
        this.OTAVer = in.readInt();
        this.hardware_model = in.readInt();
        this.internal_model = in.readString();
        this.current_firmware_version = in.readInt();
        this.scaleVersion = in.readInt();
        this.mac = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is data, OTA version, hardware model, internal model, firmware version, scale
        // version, MAC; a new field must go to the same position in the Parcel constructor.
        dest.writeByteArray(this.OTAData);
        dest.writeInt(this.OTAVer);
        dest.writeInt(this.hardware_model);
        dest.writeString(this.internal_model);
        dest.writeInt(this.current_firmware_version);
        dest.writeInt(this.scaleVersion);
        dest.writeString(this.mac);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WspOTAInfo> CREATOR = new Creator<WspOTAInfo>() {
        @Override
        public WspOTAInfo createFromParcel(Parcel source) {
            return new WspOTAInfo(source);
        }

        @Override
        public WspOTAInfo[] newArray(int size) {
            return new WspOTAInfo[size];
        }
    };
}
