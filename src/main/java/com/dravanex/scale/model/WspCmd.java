/*
 * Pairs a characteristic UUID string with the bytes to write to it; setData and getData pass the
 * same array reference, so later changes to that array show up here.
 */
package com.dravanex.scale.model;

/**
 * 一条待写入的WSP指令：特征值UUID和数据
 */
public class WspCmd {
    private String uuid;
    private byte[] data;

    public String getUuid() {
        return uuid;
    }

    public byte[] getData() {
        return data;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
