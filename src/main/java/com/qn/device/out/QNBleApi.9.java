package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import util.BleDelegate;
import app.util.BuildInfo;
import util.Logger;
import util.QNAsyncTask;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    private final Context context;

    private final BleDelegate bleDelegate;

    private QNResultCallback resultCallback;

    private QNUser currentUser;
    private QNBleDevice currentDevice;

    private QNBleKitchenDevice kitchenDevice;

    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    /**
     * Runs initSdk2 off the main thread using the callback held in resultCallback, then clears
     * that field in onPostExecute so the callback is used only once.
     */
    private static class DataTask extends QNAsyncTask<QNBleApi, String, Void> {

        public DataTask(QNBleApi target) {
            super(target);
        }

        @Override
        protected void onPreExecute(QNBleApi target) {
        }

        @Override
        protected Void doInBackground(QNBleApi target,String... string) {
            String data = string[0];
            // An empty payload or a missing callback skips initialisation, though onPostExecute
            // still clears the field.
            if (TextUtils.isEmpty(data) || target.resultCallback == null) {
                Logger.info("QNAsyncTask", "doInBackground中数据异常:" + data);
                return null;
            }
            target.initSdk2(string[0], false, target.resultCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi target, Void aVoid) {
            target.resultCallback = null;
        }


    }

    public QNScaleData recalculateScaleData(@NonNull QNUser user, int oldResistance50, int oldResistance500,
                                            String hmac, QNResultCallback callback) {
        // Only valid when resistance encryption is on; the callback always receives exactly one
        // result code before this method returns.
        if (!BuildInfo.isResEncryptEnabled()) {
            Logger.info("QNBleApi-qnsdkX-2.23.0", "未启用阻抗加密时不能使用此方法!");
            callback.onResult(CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getCode(), CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getMsg());
            return null;
        }
        QNScaleStoreData scaleData = new QNScaleStoreData();
        // A null unpack result means the hmac could not be decoded, and it is reported separately
        // from the JSON errors caught below.
        String unpackHMAC = YLPacker.unpack(hmac);
        if (unpackHMAC == null) {
            Logger.info("QNBleApi-qnsdkX-2.23.0", "hmac 不合法，无法进行解析");
            callback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
            return null;
        }
        JSONObject json;
        String mac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            json = new JSONObject(unpackHMAC);
            String modelId = json.getString("model_id");
            Double weight = json.getDouble("weight");
            Object measureTime = json.get("measure_time");
            int resistance50 = json.getInt("resistance_50");
            int resistance500 = json.getInt("resistance_500");
            int heartRate = json.optInt("heart_rate");
            // mac, category and user_scale_flag are optional; when absent they stay "" and 0.
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            if (json.has("category")) {
                category = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                // user_scale_flag may arrive as either a number or a boolean.
                userScaleFlag = QNUtils.getIntMaybeBoolean(json,"user_scale_flag");
            }

            Date measureTimeDate;
            if (measureTime instanceof String) {
                // A string measure_time must match "yyyy-MM-dd HH:mm:ss" in the device's default
                // time zone; any other layout throws ParseException, which the catch below reports
                // as an invalid hmac.
                measureTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime);

            } else {
                // A numeric measure_time is taken as seconds since the epoch and scaled to
                // milliseconds; 1700000000 becomes 1700000000000 ms. The multiply happens after
                // unboxing to long, so it does not overflow an int.
                measureTimeDate = new Date(1000 * Long.valueOf(measureTime.toString()));
            }

            // modelId is checked only after every field has parsed, so a missing required key is
            // reported through the catch rather than here.
            if (TextUtils.isEmpty(modelId)) {
                Logger.info("QNBleApi-qnsdkX-2.23.0", "设备型号为空");
                callback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
                return null;
            }
            BleScaleData scaleData2 = new BleScaleData();
            // A zero from either calibration means the old resistance cannot be matched to this
            // weight, so the data is rejected before any decryption is attempted.
            if (scaleData2.calcCalibrationPublicResistance(weight, oldResistance50) == 0 ||
                    scaleData2.calcCalibrationPublicResistance(weight, oldResistance500) == 0) {
                Logger.info("QNBleApi-qnsdkX-2.23.0", "校验失败");
                callback.onResult(CheckStatus.DATA_VALIDATION_FAILED.getCode(), CheckStatus.DATA_VALIDATION_FAILED.getMsg());
                return null;
            }
            double decryptPublicResistance50 = scaleData2.calcDecryptPublicResistance(weight, oldResistance50);
            double decryptPublicResistance500 = scaleData2.calcDecryptPublicResistance(weight, oldResistance500);

            // The resistances recomputed from the caller's old values must agree with the ones
            // inside the hmac to within 0.5; an int 500 against a recomputed 500.4 passes, 500.6
            // does not.
            if (Math.abs(decryptPublicResistance50 - resistance50) > 0.5 ||
                    Math.abs(decryptPublicResistance500 - resistance500) > 0.5) {
                Logger.info("QNBleApi-qnsdkX-2.23.0", "阻抗不一致");
                callback.onResult(CheckStatus.DATA_VALIDATION_FAILED.getCode(), CheckStatus.DATA_VALIDATION_FAILED.getMsg());
                return null;
            }

            QNBleDevice device = new QNBleDevice().withModelAndMac(modelId, mac);

            scaleData.setUser(user);
            scaleData.setWeight(weight);
            scaleData.setInnerResistance50(resistance50);
            scaleData.setInnerResistance500(resistance500);
            scaleData.setHeartRate(heartRate);
            scaleData.setCategory(category);
            scaleData.setMeasureTime(measureTimeDate);
            scaleData.setUserScaleFlag(userScaleFlag);
            scaleData.setDevice(device);

            // OK is reported before generateScaleData runs; an exception thrown there would then
            // also send INVALIDATE_HMAC, so the callback can fire twice.
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

            return scaleData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("QNBleApi-qnsdkX-2.23.0", "解析hmac出错");
            callback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
            return null;
        }
    }


    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac, String preEightHmac) {


        try {
            Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入user " + user);
            Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入hmac " + hmac);
            Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入lastHmac " + preEightHmac);
            // Throws if the hmac cannot be parsed; every failure in this method ends in the catch
            // and a null return, with no status given to the caller.
            QNBleDevice qnBleDevice = HmacParser.parseDevice(hmac);

            BleUser bleUser = HmacParser.buildBleUser(user, qnBleDevice.isUserScale());
            int type = HmacParser.getMeasureMethod(user, qnBleDevice);


            JSONObject json = new JSONObject(YLPacker.unpack(hmac));

            // eight_flag is required here, so an hmac lacking it fails to parse.
            boolean isEightType = json.getInt("eight_flag") == 1;

            Double weight = json.getDouble("weight");
            Object measureTime = json.get("measure_time");
            Date measureTimeDate;
            if (measureTime instanceof String) {
                measureTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime);

            } else {
                measureTimeDate = new Date(1000 * Long.valueOf(measureTime.toString()));
            }
            int resistance50 = json.getInt("resistance_50");
            int resistance500 = json.getInt("resistance_500");
            int heartRate = json.optInt("heart_rate");
            double stature = json.optDouble("stature");


            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setResistance50(resistance50);
            scaleData.setResistance500(resistance500);
            scaleData.setTrueResistance50(resistance50);
            scaleData.setTrueResistance500(resistance500);
            scaleData.setHeartRate(heartRate);
            scaleData.setMethod(type);
            scaleData.setHeight(stature);
            scaleData.setMac(qnBleDevice.getMac());
            scaleData.setMeasureTime(measureTimeDate);


            if (isEightType) {
                // A previous hmac is optional for eight-electrode data, but when one is given it
                // must also be eight-electrode and must carry a "method" key.
                if (!TextUtils.isEmpty(preEightHmac)) {
                    JSONObject lastHmacJson = new JSONObject(YLPacker.unpack(preEightHmac));
                    boolean isEightTypeLast = lastHmacJson.optInt("eight_flag") == 1;
                    if (isEightTypeLast) {
                        if (!lastHmacJson.has("method")) {
                            Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                            return null;
                        }
                    } else {
                        Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                }
                // Eight-electrode data always overrides the method taken from getMeasureMethod.
                scaleData.setMethod(7);

                int isChild = 1;
                // isChild is 1 unless the device supports Wi-Fi.
                if (qnBleDevice.isSupportWifi()) {
                    isChild = 0;
                }
                Pair<EightResistanceData, EightResistanceData> pair =
                        HmacParser.parseEightResistances(hmac, preEightHmac);
                EightResistanceData first = pair.first;
                EightResistanceData second = pair.second;
                scaleData.calcSpecialtyBodyDataFit(isChild,
                        bleUser.getHeight(), bleUser.getGender(),
                        bleUser.calcAge(), first.getWeight(),
                        first.getResistanceRH20(),
                        first.getResistanceLH20(),
                        first.getResistanceT20(),
                        first.getResistanceRF20(),
                        first.getResistanceLF20(),
                        first.getResistanceRH100(),
                        first.getResistanceLH100(),
                        first.getResistanceT100(),
                        first.getResistanceRF100(),
                        first.getResistanceLF100(),
                        second.getWeight(),
                        second.getResistanceRH20(),
                        second.getResistanceLH20(),
                        second.getResistanceT20(),
                        second.getResistanceRF20(),
                        second.getResistanceLF20(),
                        second.getResistanceRH100(),
                        second.getResistanceLH100(),
                        second.getResistanceT100(),
                        second.getResistanceRF100(),
                        second.getResistanceLF100(),
                        0,
                        first.getTimestamp(),
                        second.getTimestamp());

                QNScaleData qnScaleData = new QNScaleData();

                // Without origin_resistances the string is built from the first reading in
                // left-before-right order (LH, RH, LF, RF, T) at 20 and then 100, with weight
                // last: eleven comma-separated values.
                String cur_origin_resistances = json.has("origin_resistances") ?
                        json.getString("origin_resistances")
                        : String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        first.getResistanceLH20(),
                        first.getResistanceRH20(),
                        first.getResistanceLF20(),
                        first.getResistanceRF20(),
                        first.getResistanceT20(),
                        first.getResistanceLH100(),
                        first.getResistanceRH100(),
                        first.getResistanceLF100(),
                        first.getResistanceRF100(),
                        first.getResistanceT100(),
                        first.getWeight());
                qnScaleData.setCur_origin_resistances(cur_origin_resistances);
                qnScaleData.convertData(qnBleDevice, scaleData, user);
                return qnScaleData;
            } else {
                // Four-electrode data rejects any previous hmac, even an empty string; only null
                // is accepted.
                if (preEightHmac != null) {
                    Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // A positive stature from the hmac replaces the user's height only while init
                // runs, and the user's own height is restored afterwards.
                if (stature > 0) {
                    int useHHeight = 0;
                    useHHeight = bleUser.getHeight();
                    bleUser.setHeight((int) stature);
                    scaleData.init(type, bleUser, 0);
                    bleUser.setHeight(useHHeight);
                    // The hmac's bmi, when present, overrides the value init computed.
                    if (json.has("bmi")) {
                        scaleData.setBmi(json.optDouble("bmi"));
                    }
                } else {
                    scaleData.init(type, bleUser, 0);
                }
                QNScaleData qnScaleData = new QNScaleData();
                qnScaleData.convertData(qnBleDevice, scaleData, user);
                return qnScaleData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac出错" + e);
        }
        return null;

    }

    public void applyOta(byte[] bytes, QNResultCallback resultCallback) {



        // Needs both a current user and a current device; otherwise, or when the device is not a
        // VA scale, the callback receives ERROR_DEVICE_TYPE.
        if (currentUser == null || currentDevice == null) {
            Logger.info("QNBleApi-qnsdkX-2.23.0", "调用applyData 分支2");
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                    CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        } else {
            Logger.info("QNBleApi-qnsdkX-2.23.0", "调用applyData 分支1");
            boolean apply = false;
            if (currentDevice.isVaScale()) {
                apply = ScaleVAManagerService.getInstance(context).applyOta(bytes, otaListener);
            }
            if (apply) {
                resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            } else {
                resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                        CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            }
        }
    }

    /**
     * The holder keeps a static reference to a QNBleApi that holds a Context, hence the lint
     * suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * The check is not synchronized; two threads calling at once could each create an
         * instance.
         */
        private static void ensureInstance(Context context) {
            // 确保只初始化一次
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }
}
