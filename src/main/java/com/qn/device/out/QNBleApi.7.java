package com.qn.device.out;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import ble.receiver.BleEventReceiver;
import app.config.BitMapper;
import app.config.DeviceConfigStore;
import app.util.AlgorithmHelper;
import app.util.BleScanFilter;
import app.util.BuildInfo;
import util.SdkLog;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 秤设备操作api
 */

public class QNBleApi implements QNUnit {


    /**
     * Set elsewhere. Every build method checks it first and returns null with ERROR_NOT_INIT_SDK
     * while it is false.
     */
    static boolean sdkInitialized = false;
    /**
     * 适用于设备操作的返回状态的缓存
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    /**
     * 通知栏的title
     */
    private String notificationTitle = "";
    /**
     * 通知栏内容
     */
    private String notificationContent = "";
    private String appId;

    /**
     * 当前设备
     */
    private QNBleDevice currentDevice;

    /**
     * 当前用户
     */
    private QNUser currentUser;

    /**
     * 已添加的秤的mac缓存
     */
    private final List<String> pendingMacs = new ArrayList<>();

    /**
     * 用于设置WiFi配置
     */
    private BleEventReceiver connectionChangeManager;

    /**
     * 数据回调接收
     */
    private DataEventReceiver dataEventReceiver;

    /**
     * 秤返回的结果相关回调
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 创建一个广播设备{@link QNBleBroadcastDevice}的对象
     *
     * @param result     蓝牙设备
     * @param rssi       信号强度
     * @param scanRecord 广播数据
     * @param callback   操作结果
     * @return 广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice result, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildDevice--还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw advertisement bytes are parsed and wrapped with the RSSI, so the type and QN
        // checks below work on the same ScanResult that the device is built from.
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        com.dravanex.qnble.scanner.ScanResult qNScanResult = new com.dravanex.qnble.scanner.ScanResult(result,scanRecord1, rssi,null);
        int type = ScaleBleUtils.checkScaleType(qNScanResult);
        // A scan that is not a QN scale, or that the filter does not support, gives
        // ERROR_ILLEGAL_ARGUMENT; this is checked before the scale type.
        if (!ScaleBleUtils.isQNScale(qNScanResult) || !BleScanFilter.isSupportedScale(qNScanResult)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildBroadcastDevice--参数异常");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only scale types 120 and 121 are accepted as broadcast scales.
        if (type != 121 && type != 120) {
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildBroadcastDevice--不是广播秤");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        device.buildData(context, qNScanResult);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return device;
    }

    /**
     * 创建一个厨房秤对象
     *
     * @param result     蓝牙设备
     * @param rssi       信号强度
     * @param scanRecord 广播数据
     * @param callback   操作结果
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice result,int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        com.dravanex.qnble.scanner.ScanResult qNScanResult = new com.dravanex.qnble.scanner.ScanResult(result,scanRecord1, rssi,null);
        int type = ScaleBleUtils.checkScaleType(qNScanResult);
        if (!ScaleBleUtils.isQNScale(qNScanResult) || !BleScanFilter.isSupportedScale(qNScanResult)) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 are both kitchen scales; they differ only in the flag passed to
        // buildData, false for 123 and true for 101.
        if (type == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(qNScanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } else if (type == 101) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(qNScanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } else {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册双模秤
     *
     * @param device   设备
     * @param callback 操作结果
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is refused before the WiFi check, so it can never reach registration.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }

        // Only device type 100 that also reports WiFi support is registered; any other type, or a
        // type 100 without WiFi, falls through to ERROR_DEVICE_TYPE below.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // pendingMacs holds MACs already handled by BleRegisterApiTask; a repeat call for the
            // same MAC answers OK at once and sends no second request.
            if (pendingMacs.size() > 0 && pendingMacs.contains(device.getMac())) {
                //秤被添加过，直接返回
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // Only an exception thrown while starting the task is caught here and turned into
            // ERROR_REGISTER_DEVICE.
            try {
                // BleRegisterApiTask gets the shared pendingMacs list and reports through
                // callback; the array order is appId, MAC, model id.
                new BleRegisterApiTask(this, callback, pendingMacs).execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "registerWiFiBleDevice--注册请求异常：" + e);
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "registerWiFiBleDevice--" + "设备异常，非双模秤：" + status.getMsg());
        }
    }

    /**
     * 设置WiFi配置后连接双模秤
     *
     * @param device     设备
     * @param user       用户信息
     * @param wifiConfig WiFi配置
     * @param callback   回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // A type 140 device is refused when checkServerVail() returns true, and the serve URL is
        // written to the log; device and wifiConfig are not null-checked, so a null for either
        // throws here.
        if (device.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "设备异常，非双模称：" + status.getMsg());
            return;
        }
        // The password check runs before the SSID check, and failing either one gives
        // ERROR_WIFI_PARAMS.
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "参数错误：" + status.getMsg());
            return;
        }
        // The WiFi config goes to connectionChangeManager before the connection starts;
        // connectionChangeManager is not null-checked and must already be set.
        connectionChangeManager.setWifiConfig(wifiConfig);
        connectDevice(device, user, callback);
    }

    /**
     * 设置日志接口
     *
     * @param qnLogListener 日志接收接口
     */
    public void setLogListener(QNLogListener qnLogListener) {
        // The lambda holds on to the listener it was given; passing null installs a lambda that
        // drops every log instead of removing the external listener.
        QNExternalLogManager.getInstance().setQnExternalLogListener(log -> {
            if (qnLogListener != null){
                qnLogListener.onLog(log);
            }
        });
    }

    /**
     * 构建协议处理器
     *
     * @param currentDevice 当前设备
     * @param currentUser   用户
     * @param qnDelegate    数据接收协议
     * @param qnResultCallback       用于接受错误码的回调
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice currentDevice, QNUser currentUser, QNBleProtocolDelegate qnDelegate, @NonNull QNResultCallback qnResultCallback) {
        SdkLog.info("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (currentDevice == null || TextUtils.isEmpty(currentDevice.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (currentUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnDelegate == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // toBleUser returning null is read as a bad gender setting. This check runs before any
        // field or receiver is touched, so a rejected user leaves the current device and user
        // unchanged.
        BleUser mUser = currentUser.toBleUser(currentUser, currentDevice.isUserScale());
        if (mUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The device and user are stored, and the receivers updated, before the unit and algorithm
        // steps. An algorithm failure further down still leaves this new device and user in place,
        // even though the caller gets null.
        this.currentDevice = currentDevice;
        this.currentUser = currentUser;
        //将当前设备和用户同步给接收器
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(currentDevice);
            dataEventReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(currentDevice);
            scaleEventReceiver.setUser(currentUser);
        }

        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // With no stored config the unit index 0 is used; BitMapper turns the unit index into the
        // bit-flag form that BleScaleConfig expects.
        int unit = BitMapper.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);

        if (config != null) {
            // The height unit is stored one higher in the scale config: 0 becomes 1 and 1 becomes
            // 2. Any other value keeps the height unit the scale config already has.
            if (config.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }

        // The changed config is written back to the shared ScaleConfigManager, so it applies to
        // every later use, not just the handler built here.
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        //设置算法
        int algorithm = AlgorithmHelper.matchAlgorithm(currentUser.getUserShape(), currentUser.getUserGoal());
        // -1 means the user's shape and goal match no algorithm; the method returns null before
        // building a handler.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // A result of 0 or 10 is replaced with the device's own default algorithm.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        //用户自定义算法优先
        if (currentUser.isSelfhoodValid()) {
            algorithm = currentUser.getSelfhood();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(currentDevice.getMac());
        bleScale.setScaleCategory(currentDevice.getScaleCategory());
        bleScale.setModelId(currentDevice.getModeId());
        // OK is reported through the callback before the handler is created and returned.
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, mUser, currentDevice, qnDelegate, context);
    }


    /**
     * 设置通知栏
     *
     * @param title    标题
     * @param content  内容
     * @param callback 操作结果
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        // The parameter is marked NonNull, yet a null callback is still checked for; it is logged
        // and the call returns without touching lastStatus.
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            // Before init this reports whatever lastStatus already holds, which may be the status
            // of some other failed call rather than ERROR_NOT_INIT_SDK.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 根据用户信息和体重推算体质数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int area, double weight, Date measureDate) {
        // Returns null without a callback when the build does not support physique estimation.
        if (!BuildInfo.supportsPhysique()) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "当前配置不支持体质推算");
            return null;
        }
        // toBleUser may return null, as buildProtocolHandler shows, and that is not checked here,
        // so such a user makes the getHeight call below throw.
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureDate);
        // The algorithm is 1, or 8 when area equals the Asia area code. For example, area =
        // AreaTypeAsia.getCode() gives algorithm 8; any other area, even an unknown one, gives 1.
        int algorithm = 1;
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            algorithm = 8;
        }
        scaleData.initWithSecAthlete(algorithm, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

}
