/*
 * Decodes a shared measurement code, given either as a bare 24-character code or as a link
 * carrying it, into a QNShareData holding the scale serial and a computed QNScaleData for a given
 * user. decodeShareData checks SDK state, the user and the validity window; extractCode pulls the
 * 24-character code out and checks an optional timestamp; decodeScaleData unpacks serial, weight
 * and two resistances; and buildScaleData runs them through ScaleMeasuredBean for that user. Each
 * outcome except a null callback is reported through the callback with a CheckStatus code, and
 * failures return null.
 */
package com.qn.device.out;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import app.util.BuildInfo;
import app.util.SdkLogger;

public class QNUtils {

    private QNUtils() {
    }

    /**
     * Passes a window of 0, which turns off the expiry check in extractCode.
     */
    public static QNShareData decodeShareData(String app_qncode, QNUser encodeUser, QNResultCallback callback) {
        return decodeShareData(app_qncode, 0, encodeUser, callback);
    }

    public static QNShareData decodeShareData(String app_qncode, long overTimeSecond, QNUser encodeUser, QNResultCallback callback) {
        // With no callback there is nowhere to report the error, so it is only logged.
        if (callback == null) {
            SdkLogger.error("QNUtils", "decodeShareData:callback为null");
            return null;
        }
        if (!QNBleApi.sdkInitialized) {
            callback.onResult(QNBleApi.lastStatus.getCode(), QNBleApi.lastStatus.getMsg());
            return null;
        }
        if (encodeUser == null) {
            CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
            return null;
        }
        // Rejects the user through toBleUser, e.g. for an unknown gender; the athlete age override
        // is never allowed here.
        BleUser encodeBleUser = new QNUser().toBleUser(encodeUser, false);
        if (encodeBleUser == null) {
            CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
            return null;
        }
        // A negative window is rejected; 0 means a code never expires.
        if (overTimeSecond < 0) {
            SdkLogger.error("QNUtils", "传递的有效时间异常");
            CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
            return null;
        }
        try {
            String qrScode = extractCode(app_qncode, overTimeSecond, callback);
            if (qrScode == null) {
                return null;
            }
            // The path-style link form is returned without a length check, so this test is still
            // needed; any other length ends in ERROR_CODER.
            if (qrScode.length() == 24) {
                Pair<String, BleScaleData> decode = decodeScaleData(qrScode, encodeBleUser, encodeUser.getClothesWeight());
                if (decode.second == null) {
                    CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
                    return null;
                }
                QNScaleData qnScaleData = new QNScaleData();
                qnScaleData.convertData(null, decode.second, encodeUser);
                QNShareData qnShareData = new QNShareData();
                qnShareData.setSn(decode.first);
                qnShareData.setQNScaleData(qnScaleData);
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return qnShareData;
            }
            CheckStatus status = CheckStatus.ERROR_CODER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
            return null;
        }
    }

    private static String extractCode(String app_qncode, long overTimeSecond, QNResultCallback callback) {
        try {
            // Empty input or input shorter than 24 characters ends in ERROR_CODER_INVALID; input
            // of exactly 24 characters is taken as the code itself.
            if (!TextUtils.isEmpty(app_qncode) && app_qncode.length() >= 24) {
                if (app_qncode.length() == 24) {
                    return app_qncode;
                }
                Uri uri = Uri.parse(app_qncode);
                Set<String> queryParameters = uri.getQueryParameterNames();
                // A link with no query parameters and the share prefix keeps the rest of its text
                // as the code.
                if (queryParameters.isEmpty() && app_qncode.startsWith("http://t.share.example/")) {
                    return app_qncode.replace("http://t.share.example/", "").trim();
                }
                String qnRawCode = uri.getEncodedQuery();
                if (TextUtils.isEmpty(qnRawCode)) {
                    CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
                    return null;
                }
                // For a query "c=CODE&timestamp=T", endIndex becomes the index of '&' so the code
                // stops before it, and T is read from just after the 10 characters of
                // "timestamp=".
                int endIndex = qnRawCode.length();
                int timestampIndex = qnRawCode.indexOf("timestamp=");
                long timeStamp = -1;
                if (timestampIndex != -1) {
                    endIndex = timestampIndex - 1;
                    String timeStampStr = qnRawCode.substring(timestampIndex + 10);
                    timeStamp = Long.parseLong(timeStampStr);
                }
                // Both timestamp checks run only when a window is set and a timestamp was found.
                if (overTimeSecond != 0 && timeStamp != -1 && timeStamp < 0) {
                    SdkLogger.error("QNUtils", "解析的时间戳异常");
                    CheckStatus errorIllegalArgument = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
                    return null;
                }
                // With a 600-second window, a code stamped T expires once the current Unix time in
                // seconds passes T + 600.
                if (overTimeSecond != 0 && timeStamp != -1 && (overTimeSecond + timeStamp < System.currentTimeMillis() / 1000)) {
                    CheckStatus errorIllegalArgument = CheckStatus.ERROR_CODER_INVALID;
                    callback.onResult(errorIllegalArgument.getCode(), errorIllegalArgument.getMsg());
                    return null;
                }
                // "c=" is looked for first and "code=" only if it is absent; either way the code
                // must come out exactly 24 characters long.
                int startIndex = qnRawCode.indexOf("c=");
                String qrScode = "";
                if (startIndex == -1) {
                    int codeIndex = qnRawCode.indexOf("code=");
                    startIndex = codeIndex;
                    if (codeIndex != -1) qrScode = qnRawCode.substring(startIndex + 5, endIndex).trim();
                } else {
                    qrScode = qnRawCode.substring(startIndex + 2, endIndex).trim();
                }
                if (startIndex == -1) {
                    CheckStatus status = CheckStatus.ERROR_CODER;
                    callback.onResult(status.getCode(), status.getMsg());
                    return null;
                }
                if (!TextUtils.isEmpty(qrScode) && qrScode.length() == 24) {
                    return qrScode;
                }
                CheckStatus status = CheckStatus.ERROR_CODER;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            CheckStatus status = CheckStatus.ERROR_CODER_INVALID;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            CheckStatus status = CheckStatus.ERROR_CODER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
    }

    /**
     * Splits the code into three 8-hex-digit words and rotates each into 4 bytes. The bytes are
     * reordered into serial, weight and resistance groups, and the two decoded resistances are
     * combined into the values passed to buildScaleData.
     */
    private static Pair<String, BleScaleData> decodeScaleData(String qrScode, BleUser encodeBleUser, double encodeUserClothesWeight) {
        //读取秤信息
        long start = Long.parseLong(qrScode.substring(0, 8), 16);
        long second = Long.parseLong(qrScode.substring(8, 16), 16);
        long end = Long.parseLong(qrScode.substring(16, 24), 16);
        byte[] startBytes = ConvertUtils.long2Bytes(rotateBits(start), 4);
        byte[] secondBytes = ConvertUtils.long2Bytes(rotateBits(second), 4);
        byte[] endBytes = ConvertUtils.long2Bytes(rotateBits(end), 4);
        //保留位与key xor解密
        int[] xorA = new int[]{0, 0, 0, 0};
        int[] xorB = new int[]{0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            startBytes[i] ^= xorA[i];
            secondBytes[i] ^= xorB[i];
            endBytes[i] ^= xorA[i];
        }
        //sn
        byte[] snBytes = {startBytes[1], startBytes[3], startBytes[0], startBytes[2]};
        //体重
        byte[] kgBytes = {secondBytes[1], secondBytes[2], secondBytes[3], secondBytes[0]};
        //r510r550
        byte[] r510Bytes = {endBytes[1], endBytes[3], endBytes[0], endBytes[2]};
        // Only bytes 1–3 of the serial group are printed, two uppercase hex digits each, e.g. 0x0A
        // 0x1B 0x2C gives "0A1B2C".
        String sn = String.format("%02X%02X%02X", snBytes[1], snBytes[2], snBytes[3]);//不显示第二个字节
        // Weight is a big-endian unsigned 16-bit value in hundredths of a kilogram, e.g. 0x1A 0x2C
        // gives 6700 / 100.0 = 67.0.
        double kg = ((ConvertUtils.byte2Int(kgBytes[0]) << 8) + ConvertUtils.byte2Int(kgBytes[1])) / 100.0;
        // The high byte is used signed here, so a set top bit gives a negative value; the low byte
        // goes through byte2Int.
        int r510 = (kgBytes[2] << 8) + ConvertUtils.byte2Int(kgBytes[3]);
        int r550 = (r510Bytes[1] << 8) + ConvertUtils.byte2Int(r510Bytes[2]);
        // Integer division truncates both results, e.g. r510 = 500 and r550 = 400 give (1000 +
        // 1200) / 13 = 169 and (4500 - 2400) / 39 = 53.
        BleScaleData data = buildScaleData(encodeBleUser, kg, (2 * r510 + 3 * r550) / 13, (9 * r510 - 6 * r550) / 39);
        return new Pair<>(sn, data);
    }

    /**
     * Builds a measurement from weight and the two resistances, then lets ScaleMeasuredBean
     * compute the body data for the given user.
     */
    private static BleScaleData buildScaleData(BleUser encodeBleUser, double kg, int r510, int r550) {
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(kg);
        // The true and the plain resistance fields get the same values, since the code carries
        // only one pair.
        bleScaleData.setTrueResistance50(r510);
        bleScaleData.setTrueResistance500(r550);
        bleScaleData.setResistance50(r510);
        bleScaleData.setResistance500(r550);
        bleScaleData.setMethod(BuildInfo.measureMethod);
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(bleScaleData);
        measuredBean.setUser(encodeBleUser);
        // generate fills in the derived values from the data and the user; the result is read back
        // from the bean.
        measuredBean.generate();
        return measuredBean.getData();
    }

    /**
     * Inputs come from at most 8 hex digits and are therefore non-negative, so the arithmetic >>
     * behaves like >>>.
     */
    private static long rotateBits(long x) {
        return ((x << 15) | (x >> 17));
    }

    /**
     * Accepts a field stored either as a number or as a boolean, mapping true to 1 and false to 0;
     * if it is neither, the second lookup's JSONException reaches the caller.
     */
    public static int getIntMaybeBoolean(JSONObject jsonObject, String name) throws JSONException {
        try {
            return jsonObject.getInt(name);
        } catch (JSONException e) {
            return jsonObject.getBoolean(name) ? 1 : 0;
        }
    }
}
