/*
 * Holds one eight-electrode measurement: the weight, a timestamp and ten impedance values, two for
 * each segment, each read and written only through its own getter and setter, with no checks or
 * conversion.
 */
package com.dravanex.scale.model;

/**
 * 一次八电极测量的各段阻抗（欧姆，20 kHz 与 100 kHz）及体重、时间戳
 */
public class EightResistanceData {
    /**
     * Every field is 0 until its setter runs, so a 0 here cannot be told apart from a value that
     * was never filled in.
     */
    private double weight;
    /**
     * Stored exactly as given; the class applies no unit or clock, so the code that fills it and
     * the code that reads it must agree on one.
     */
    private long timestamp;
    /**
     * Fields come in pairs per segment: the 20 suffix holds the 20 kHz reading and the 100 suffix
     * the 100 kHz reading, as the class comment gives.
     */
    private double resistanceLH20;
    private double resistanceLH100;
    private double resistanceRH20;
    private double resistanceRH100;
    private double resistanceT20;
    private double resistanceT100;
    private double resistanceLF20;
    private double resistanceLF100;
    private double resistanceRF20;
    private double resistanceRF100;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    /**
     * No range check here or in the other setters: negative, zero or NaN values are stored as
     * passed.
     */
    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }
}
