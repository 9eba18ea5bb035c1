package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AlgorithmHelper;
import app.util.BuildInfo;
import util.SdkLog;
import ble.receiver.RulerListenerReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point for the scale, kitchen-scale and ruler devices. Most device methods report
 * through a QNResultCallback, and several also record the outcome in the shared static lastStatus.
 */
public class QNBleApi implements QNUnit {

    static boolean sdkInitialized;

    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private final Context context;

    private QNBleDevice currentDevice;

    private QNBleKitchenDevice kitchenDevice;

    private QNBleRulerDevice rulerDevice;

    private QNUser currentUser;

    private RulerListenerReceiver rulerListenerReceiver;

    private KitchenDataReceiver kitchenDataReceiver;

    /**
     * 生成体脂秤类型测量数据。
     */
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String model_id, double weight, int resistance, int secResistance, int heartRate, String hmac, Date measureTime) {
        // This path works on plain resistance values, so it refuses to run and returns null while
        // encryption is on.
        if (BuildInfo.isEncryptionEnabled()) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        // hmac carries the device's own copy of the measurement. Every field that follows is
        // checked against the caller's arguments, and any mismatch returns null.
        String json = YLPacker.unpack(hmac);

        if (null == json) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "hmac 不合法，无法进行解析");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String hModel_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.optInt("heart_rate");
            String mac = "";
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }

            int deviceCategory = 0;
            if (jsonObject.has("category")) {
                deviceCategory = jsonObject.getInt("category");
            }

            int isUserScale = 0;
            if (jsonObject.has("user_scale_flag")) {
                isUserScale = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }

            // The caller's weight must agree with the weight packed in hmac to within 0.5, so 60.3
            // against 60.0 passes and 60.6 against 60.0 returns null.
            if (Math.abs(hWeight - weight) > 0.5) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            // The packed measure_time is either a formatted date string or an epoch number, and
            // the caller's Date is rendered in the same form so that the two strings can be
            // compared.
            String targetMeasureTime;
            if (hMeaureTime instanceof String) {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                targetMeasureTime = sdf.format(measureTime);
            } else {
                // Epoch seconds, so 1700000000123 ms becomes "1700000000". Any sub-second part of
                // measureTime is dropped before the comparison.
                targetMeasureTime = String.valueOf(measureTime.getTime() / 1000);
            }

            // Both sides are compared as text, so the string form needs an exact "yyyy-MM-dd
            // HH:mm:ss" match in the device's default time zone.
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(targetMeasureTime)) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "上传时间不一致,measureTime=" + targetMeasureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            // An empty or missing model_id in the packed data always fails, even when the caller
            // also passes an empty model_id.
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(model_id)) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + model_id);
                return null;
            }

            // The heart rate has to match exactly. When heart_rate is absent from the packed data,
            // optInt yields 0, so the caller must pass 0 too.
            if (hHeartRate != heartRate) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // The resistances are ints, so "> 0.5" means any difference at all fails. Both
            // readings are logged before returning null.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }

            // 由两路阻抗换算内阻
            double internalResistance = resistance * 1.5;
            scaleStoreData.setUser(qnUser);
            scaleStoreData.setWeight(weight);
            // Rounded half-up to a whole number. For example, resistance=400 and secResistance=500
            // give an internal value of 600, so this is 500*3-600 = 900.
            scaleStoreData.setInnerResistance50(new BigDecimal(String.valueOf(secResistance * 3 - internalResistance)).setScale(0, RoundingMode.HALF_UP).intValue());
            // Using the same numbers, this is 600-500 = 100. The value can come out negative
            // whenever secResistance is greater than 1.5 times resistance.
            scaleStoreData.setInnerResistance500(new BigDecimal(String.valueOf(internalResistance - secResistance)).setScale(0, RoundingMode.HALF_UP).intValue());
            scaleStoreData.setHeartRate(heartRate);
            scaleStoreData.setDeviceCategory(deviceCategory);
            scaleStoreData.setMeasureTime(measureTime);
            scaleStoreData.setUserScaleFlag(isUserScale);
            // The mac comes from the packed data, not from the caller, and it stays "" when the
            // packed data has no mac.
            QNBleDevice bleDevice = new QNBleDevice().withModelIdAndMac(model_id, mac);
            scaleStoreData.setBleDevice(bleDevice);
            return scaleStoreData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        try {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }

            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice qnBleKitchenDevice, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--callback==null");
            return;
        }

        // Each precondition failure stores its status in lastStatus and reports it once through
        // the callback before returning.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (qnBleKitchenDevice == null || TextUtils.isEmpty(qnBleKitchenDevice.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The data receiver has to exist before connecting, because it is given the device below
        // so that incoming data can be attributed to it.
        if (kitchenDataReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }

        // The device is stored only after every check has passed, so a rejected call leaves the
        // previous kitchen device in place.
        this.kitchenDevice = qnBleKitchenDevice;
        kitchenDataReceiver.setKitchenDevice(qnBleKitchenDevice);
        BleScale scale = new BleScale();
        scale.setMac(qnBleKitchenDevice.getMac());
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        // OK here means the connection attempt was started, not that the device is connected yet.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.info("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback resultCallback) {
        boolean result = ScaleWspBleService.reset(context);
        // Anything other than success is reported as ERROR_DEVICE_TYPE.
        if (result) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        resultCallback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 切换体脂秤用户
     *
     * @param qnUser        切换的用户
     * @param resultCallback 结果回调
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback resultCallback) {
        // Requires a connected device, because the algorithm choice below depends on it.
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        BleUser user = qnUser.toBleUser(qnUser, currentDevice.isUserScale());
        int res = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (res == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // The priority of the algorithm choice, from lowest to highest, is: the matched result,
        // then the device default (for results 0 and 10), then the user's own selfhood when it is
        // valid, and finally algorithm 1 whenever the device itself uses 1.
        if (res == 0 || res == 10) {
            res = currentDevice.getDeviceAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            res = qnUser.getSelfhood();
        }
        if (currentDevice.getDeviceAlgorithm() == 1) {
            res = 1;
        }

        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "切换到用户 " + qnUser);
        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "fmf: " + BuildInfo.fmf);
        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--DecoderDeviceType:" + currentDevice.getDecoderDeviceType());
        user.setAlgorithm(AlgorithmHelper.toUserScaleAlgorithm(user.getAthleteType(), res));
        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--使用算法:" + res + ", 转化后的用户管理秤算法：" + user.getAlgorithm());
        // Eight-electrode devices always end up with algorithm 7, which overrides the converted
        // value.
        if (currentDevice.isSupportEightElectrodes()) {
            user.setAlgorithm(7);
        }

        boolean isSuccess = ScaleVAManagerService.getInstance(context).switchUser(user);
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 删除体脂秤用户
     *
     * @param users          要删除的用户 id 列表
     * @param resultCallback 结果回调
     */
    public void deleteScaleUsers(List<Integer> users, QNResultCallback resultCallback) {
        boolean isSuccess = false;
        if (currentDevice != null) {
            // Deletion is routed by decoder type. Any other type, or having no current device,
            // reports ERROR_DEVICE_TYPE.
            switch (currentDevice.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    isSuccess = ScaleVAManagerService.getInstance(context).deleteUser(users);
                    break;
                case 131:
                    isSuccess = ScaleWspBleService.deleteUser(context, users);
                    break;
                case 132:
                    isSuccess = ScaleNewWspService.deleteUser(context, users);
                    break;
                default:
                    break;
            }
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void updateUserScaleIdentifyWeight(double identifyWeight, QNResultCallback qnResultCallback) {
        boolean isSuccess = false;
        // Needs both a current user and a current device. The scale families are checked in order,
        // and the first one that matches handles the call.
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(context).identifyWeight(identifyWeight);
            } else if (currentDevice.isOldWspScale()) {
                isSuccess = ScaleWspBleService.identifyWeight(context, identifyWeight);
            } else if (currentDevice.isNewWspScale()) {
                isSuccess = ScaleNewWspService.identifyWeight(context, identifyWeight);
            }
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 自动测量脂肪开关
     *
     * @param isOpenFatMeasurement    打开开关发送 true 关闭开关发送 false
     * @param qnResultCallback  回调
     */
    public void setFatMeasurementSwitch(boolean isOpenFatMeasurement, boolean slideOnFatMeasurementSwitchRemainCount, QNResultCallback qnResultCallback) {
        boolean isSuccess = false;
        // A new-WSP scale gets no branch here, so it always reports ERROR_DEVICE_TYPE.
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isOpenFatMeasurement, slideOnFatMeasurementSwitchRemainCount);
            } else if (currentDevice.isOldWspScale()) {
                isSuccess = ScaleWspBleService.setFatMeasurementSwitch(context, isOpenFatMeasurement, slideOnFatMeasurementSwitchRemainCount);
            } else if (!currentDevice.isNewWspScale() && currentDevice.isNormalPregnantScale()) {
                isSuccess = ScaleBleService.setMeasureFatMode(context, isOpenFatMeasurement);
            }
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 是否打开携带宝宝模式
     *
     * @param isOpenCarryingModel    打开开关发送 true 关闭开关发送 false
     * @param qnResultCallback  回调
     */
    public void setBabyCarryingModelSwitch(boolean isOpenCarryingModel, QNResultCallback qnResultCallback) {
        boolean isSuccess = false;
        // Only VA scales support this switch. Every other device, or a missing user or device,
        // reports ERROR_DEVICE_TYPE.
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(isOpenCarryingModel);
            }
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void setIgnoreAdvertise(boolean isIgnore) {
        BleUtils.setIgnoreAdvertise(isIgnore);
    }

    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Returns null when the SDK has not been initialized, after reporting the error through
        // the callback.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The map holds "update_time_stamp" plus one internal-model to model entry per model. A
        // later duplicate internal model overwrites an earlier one.
        Map<String, String> deviceInfoList = new HashMap<>();
        String updateTimeStamp = String.valueOf(BuildInfo.updateTimeStamp);
        deviceInfoList.put("update_time_stamp", updateTimeStamp);
        for (int i = 0; i < BuildInfo.models.size(); i++) {
            FileData.ModelsBean modelsBean = (FileData.ModelsBean) BuildInfo.models.get(i);
            String key = modelsBean.getInternalModel();
            String value = modelsBean.getModel();
            deviceInfoList.put(key, value);
        }

        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());

        return deviceInfoList;
    }

    public void connectRulerDevice(@NonNull QNBleRulerDevice qnBleRulerDevice,
                                   @NonNull QNResultCallback callback) {
        // The receiver must exist before connecting, because it is told which ruler the following
        // data belongs to.
        if (rulerListenerReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        this.rulerDevice = qnBleRulerDevice;
        rulerListenerReceiver.setRulerDevice(qnBleRulerDevice);
        TapeUser tapeUser = new TapeUser();
        // The tape user is created with an empty user id, and only the device identity fields are
        // filled in.
        tapeUser.setUserId("");
        tapeUser.setMac(qnBleRulerDevice.getMac());
        tapeUser.setInternalModel(qnBleRulerDevice.getModeId());
        tapeUser.setBluetoothName(qnBleRulerDevice.getBluetoothName());
        TapeBleService.start(context, tapeUser);
        // OK means the tape service was started, not that a connection has been made.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.info("QNBleApi-qnsdkX-2.23.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice qnBleRulerDevice,
                                      @NonNull QNResultCallback callback) {
        // Disconnecting is keyed only by the ruler's mac address.
        disconnectDevice(qnBleRulerDevice.getMac(), callback);
    }

}
