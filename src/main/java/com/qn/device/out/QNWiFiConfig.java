package com.qn.device.out;

import android.text.TextUtils;

/**
 * Wi-Fi settings sent to a dual-mode scale: network name, password and the server the scale
 * uploads to.
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;
    private String serveUrl;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    /**
     * True when the serve url can be used (an http or https url); connectDeviceSetWiFi refuses a
     * WSP scale otherwise.
     */
    public boolean checkServerVail() {
        return !TextUtils.isEmpty(serveUrl) && (serveUrl.startsWith("http://") || serveUrl.startsWith("https://"));
    }

    /**
     * An open network has no password; otherwise WPA needs 8 to 63 characters.
     */
    public boolean checkPWDVail() {
        return TextUtils.isEmpty(pwd) || (pwd.length() >= 8 && pwd.length() <= 63);
    }

    /**
     * Any non-empty name passes; its length and characters are not checked.
     */
    public boolean checkSSIDVail() {
        return !TextUtils.isEmpty(ssid);
    }
}
