package com.qn.device.out;

/**
 * Firmware handed to a WSP / user scale during connect: the image bytes and its version.
 */
public class QNBleOTAConfig {
    private byte[] OTAData;
    private int OTAVer;

    public byte[] getOTAData() {
        return OTAData;
    }

    /**
     * The array itself is kept, not a copy, so later changes to it are seen by whoever reads the
     * config.
     */
    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }
}
