/*
 * Holds Wi-Fi provisioning details for a WSP scale as five strings and carries them across
 * Parcels, with the Parcel constructor reading the strings in the order writeToParcel writes them.
 * The Parcel holds the password and key in full, while toString leaves them out.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WSP秤配网信息：WiFi名称、密码、服务地址、升级地址和密钥
 */
public class WSPWiFIInfo implements Parcelable {
    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    public WSPWiFIInfo() {
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The password and the key are left out because this string goes to the log.
     */
    @Override
    public String toString() {
        return "WSPWiFIInfo{wifiName='" + wifiName + "', serverUrl='" + serverUrl + "', fotaUrl='" + fotaUrl + "'}";
    }

    /**
     * readString returns null wherever writeString wrote null, so unset fields stay unset.
     */
    protected WSPWiFIInfo(Parcel in) {
        this.wifiName = in.readString();
        this.wifiPassword = in.readString();
        this.serverUrl = in.readString();
        this.fotaUrl = in.readString();
        this.encryptionKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, password, server, fota, key; the Parcel constructor depends on it, so
        // a new field must be added at the same position in both.
        dest.writeString(this.wifiName);
        dest.writeString(this.wifiPassword);
        dest.writeString(this.serverUrl);
        dest.writeString(this.fotaUrl);
        dest.writeString(this.encryptionKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WSPWiFIInfo> CREATOR = new Creator<WSPWiFIInfo>() {
        @Override
        public WSPWiFIInfo createFromParcel(Parcel source) {
            return new WSPWiFIInfo(source);
        }

        @Override
        public WSPWiFIInfo[] newArray(int size) {
            return new WSPWiFIInfo[size];
        }
    };
}
