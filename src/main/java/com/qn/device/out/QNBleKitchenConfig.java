package com.qn.device.out;

/**
 * Settings a connected Bluetooth kitchen scale receives once it has reported its abilities.
 */
public class QNBleKitchenConfig {

    /**
     * Kitchen unit: 10 g, 11 ml, 12 oz, 13 lb:oz, 14 ml (milk); 0 keeps the scale's unit.
     */
    private int unit;
    /**
     * Tare after connecting.
     */
    private boolean peel;
    /**
     * Standby step of scales without a settable power-off time: 1 up to 120 min, 2 up to 210 min,
     * 3 longer; 0 not set.
     */
    private int standby;
    /**
     * Minutes without use before the scale powers off; 0 not set.
     */
    private double scaleOvertime;
    /**
     * Micro (fine) measure mode on scales that have it.
     */
    private boolean microMeasureMode;

    public int getUnit() {
        return unit;
    }

    /**
     * Stored as given, with no range check, so values outside 0 and 10 to 14 pass through.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isPeel() {
        return peel;
    }

    public void setPeel(boolean peel) {
        this.peel = peel;
    }

    public int getStandby() {
        return standby;
    }

    public void setStandby(int standby) {
        // Stored as given. Only 0 to 3 have a meaning.
        this.standby = standby;
    }

    public double getScaleOvertime() {
        return scaleOvertime;
    }

    /**
     * Fractional minutes are kept. 0 means not set.
     */
    public void setScaleOvertime(double scaleOvertime) {
        this.scaleOvertime = scaleOvertime;
    }

    public boolean isMicroMeasureMode() {
        return microMeasureMode;
    }

    public void setMicroMeasureMode(boolean microMeasureMode) {
        this.microMeasureMode = microMeasureMode;
    }
}
