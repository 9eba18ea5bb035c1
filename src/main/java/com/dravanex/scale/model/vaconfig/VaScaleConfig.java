/*
 * Holds the buzzer and strip-light choices for a VA scale and turns them into a 0x19 command
 * frame. The frame uses each enum's code, while Parcels carry the enum ordinals instead, so the
 * two encodings are separate.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.utils.ConvertUtils;

/**
 * VA秤功能开关（蜂鸣器、灯带）。
 * The frame follows VA's op/op+1 rule: the scale answers 0x19 with 0x1A
 * (bit0 buzzer result, bit1 strip-light result), as VADecoderImpl decodes it.
 */
public class VaScaleConfig implements Parcelable {
    /**
     * The defaults send code 0x00 for both settings when nothing has been set.
     */
    private Buzzer buzzerSetting = Buzzer.NO_SET;
    private StripLight stripLightSetting = StripLight.NO_CHANGE;

    public VaScaleConfig() {
    }

    public Buzzer getBuzzerSetting() {
        return buzzerSetting;
    }

    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }

    public StripLight getStripLightSetting() {
        return stripLightSetting;
    }

    /**
     * [0x19][len][deviceType][buzzer][stripLight][sum]
     */
    public byte[] buildSendCmd(int deviceType) {
        // deviceType goes into the frame as given, and each setting's value comes from getCode,
        // not from its ordinal.
        return ConvertUtils.cmdWithCntCheckSum(0x19, deviceType, buzzerSetting.getCode(), stripLightSetting.getCode());
    }

    @Override
    public String toString() {
        return "VaScaleConfig{buzzerSetting=" + buzzerSetting + ", stripLightSetting=" + stripLightSetting + '}';
    }

    protected VaScaleConfig(Parcel in) {
        // Values are looked up by ordinal, so reordering the enum constants would change what an
        // existing Parcel decodes to.
        this.buzzerSetting = Buzzer.values()[in.readInt()];
        this.stripLightSetting = StripLight.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ordinals, not codes: e.g. ENABLE is ordinal 2 and also code 0x02 now, but only
        // the ordinal matters here.
        dest.writeInt(this.buzzerSetting.ordinal());
        dest.writeInt(this.stripLightSetting.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaScaleConfig> CREATOR = new Creator<VaScaleConfig>() {
        @Override
        public VaScaleConfig createFromParcel(Parcel source) {
            return new VaScaleConfig(source);
        }

        @Override
        public VaScaleConfig[] newArray(int size) {
            return new VaScaleConfig[size];
        }
    };
}
