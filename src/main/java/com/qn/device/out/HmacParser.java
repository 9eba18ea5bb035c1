package com.qn.device.out;

import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.yl.pack.YLPacker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.AlgorithmHelper;
import app.util.BuildInfo;

/**
 * Reads the measurement packed in an hmac (YLPacker) for calculateScaleDataByHmac. Every parse
 * throws when the hmac cannot be unpacked or lacks a required key.
 */
public class HmacParser {

    /**
     * 由 hmac 还原设备：型号与 mac
     */
    public static QNBleDevice parseDevice(String hmac) throws JSONException {
        JSONObject json = unpack(hmac);
        // getString throws when model_id is missing, and the check below also rejects an empty
        // value.
        String modelId = json.getString("model_id");
        if (TextUtils.isEmpty(modelId)) {
            throw new JSONException("model_id is empty");
        }
        // The mac is optional. optString gives an empty string when it is absent.
        return new QNBleDevice().withModelIdAndMac(modelId, json.optString("mac"));
    }

    public static BleUser buildBleUser(QNUser user, boolean userScale) {
        return user.toBleUser(user, userScale);
    }

    /**
     * The algorithm as connectDevice picks it: shape and goal, else the device default (the
     * licence file's when there is no device), then the user's own, and a device default of 1
     * wins over both.
     */
    public static int getMeasureMethod(QNUser user, QNBleDevice device) {
        // The order decides: shape and goal first, then the user's own value, then a device
        // default of 1. Example: matchAlgorithm gives 0, device default 4, valid selfhood 3,
        // result 3. With a device default of 1 the result is 1.
        int deviceAlgorithm = device == null ? BuildInfo.measureMethod : device.getDefaultAlgorithm();
        int method = AlgorithmHelper.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        // Only 0 and 10 from matchAlgorithm fall back to the device default.
        if (method == 0 || method == 10) {
            method = deviceAlgorithm;
        }
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        if (deviceAlgorithm == 1) {
            method = 1;
        }
        return method;
    }

    /**
     * first: this hmac; second: the previous one, empty (all 0) when preHmac is empty.
     */
    public static Pair<EightResistanceData, EightResistanceData> parseEightResistances(String hmac, String preHmac)
            throws JSONException, ParseException {
        EightResistanceData cur = readEight(unpack(hmac));
        // An empty preHmac gives a new EightResistanceData instead of throwing.
        EightResistanceData pre = TextUtils.isEmpty(preHmac) ? new EightResistanceData() : readEight(unpack(preHmac));
        return new Pair<>(cur, pre);
    }

    private static JSONObject unpack(String hmac) throws JSONException {
        String text = YLPacker.unpack(hmac);
        // A null from YLPacker becomes a JSONException, so callers handle one checked exception
        // type.
        if (text == null) {
            throw new JSONException("invalid hmac");
        }
        return new JSONObject(text);
    }

    /**
     * origin_resistances holds the ten resistances in the order QNBleApi writes them: LH, RH, LF,
     * RF, T at 20 kHz, then the same at 100 kHz (an eleventh value, the weight, is not read).
     */
    private static EightResistanceData readEight(JSONObject json) throws JSONException, ParseException {
        String[] values = json.getString("origin_resistances").split(",");
        // Ten values are the minimum. Values past the tenth are ignored, and the weight comes from
        // its own key.
        if (values.length < 10) {
            throw new JSONException("origin_resistances has " + values.length + " values");
        }
        EightResistanceData data = new EightResistanceData();
        // trim allows spaces after the commas. A value that is not a number throws
        // NumberFormatException, which is unchecked and not declared.
        data.setResistanceLH20(Double.parseDouble(values[0].trim()));
        data.setResistanceRH20(Double.parseDouble(values[1].trim()));
        data.setResistanceLF20(Double.parseDouble(values[2].trim()));
        data.setResistanceRF20(Double.parseDouble(values[3].trim()));
        data.setResistanceT20(Double.parseDouble(values[4].trim()));
        data.setResistanceLH100(Double.parseDouble(values[5].trim()));
        data.setResistanceRH100(Double.parseDouble(values[6].trim()));
        data.setResistanceLF100(Double.parseDouble(values[7].trim()));
        data.setResistanceRF100(Double.parseDouble(values[8].trim()));
        data.setResistanceT100(Double.parseDouble(values[9].trim()));
        data.setWeight(json.getDouble("weight"));
        // Milliseconds since the epoch.
        data.setTimestamp(parseMeasureTime(json.get("measure_time")).getTime());
        return data;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" or epoch seconds, as QNBleApi reads measure_time.
     */
    private static Date parseMeasureTime(Object measureTime) throws ParseException {
        if (measureTime instanceof String) {
            // A new format on each call, because SimpleDateFormat is not thread-safe. The text is
            // read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime);
        }
        // Seconds to milliseconds: 90 becomes 90000. Long makes this long arithmetic, so it does
        // not overflow int. A number written with a fraction or an exponent fails Long.valueOf.
        return new Date(1000 * Long.valueOf(measureTime.toString()));
    }
}
