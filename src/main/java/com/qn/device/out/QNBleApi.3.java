package com.qn.device.out;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.BitMapper;
import app.config.DeviceConfigStore;
import app.util.AlgorithmHelper;
import app.util.BuildInfo;
import util.LogUtils;
import ble.receiver.BleEventReceiver;
import ble.receiver.DeviceReceiver;
import ble.receiver.RulerListenerReceiver;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import java.util.Calendar;

/**
 * 蓝牙sdk接口
 */

public class QNBleApi implements QNUnit {

    private final Context context;
    static boolean sdkInitialized = false;

    private final ContextHandler handler;

    private BleEventReceiver connectionChangeManager;
    private DeviceReceiver dataReceiver;

    // 测量的数据监听
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private RulerListenerReceiver rulerListenerReceiver;

    private BleScale connectedScale;
    private BleUser bleUser;

    private QNBleDeviceDiscoveryListener discoveryListener;

    private QNBleDevice currentDevice;
    private QNUser qnUser;
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;


    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener) {
        // A null listener stops any running scan, unregisters the receiver and drops it.
        // discoveryListener itself keeps its old value.
        if (bleDeviceDiscoveryListener == null) {//设置了null的监听

            if (dataReceiver != null) {
                dataReceiver.stopScan();
                try {
                    // Unregister failures are only printed, so the receiver is still cleared
                    // afterwards.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataReceiver = null;
            }

            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");

        } else {

            // 如果监听不为空 重复设置的话 需要清除之前的
            if (dataReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.discoveryListener = bleDeviceDiscoveryListener;
            dataReceiver = new DeviceReceiver(bleDeviceDiscoveryListener, handler, context);

            // The receiver only gets these four scan actions. A new action must be added here
            // before the listener will see it.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_device_appear");
            intentFilter.addAction("action_start_scan");
            intentFilter.addAction("action_stop_scan");
            intentFilter.addAction("action_scan_fail");

            LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);

            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");

        }
    }

    /**
     * 设置蓝牙测距仪监听，传入null时注销监听
     */
    public void setBleRulerListener(QNBleRulerListener rulerListener) {
        // Passing null unregisters and drops the receiver. A non-null listener is applied only
        // when no receiver exists yet; while one is registered, a new listener is ignored.
        if (rulerListener == null) {
            if (rulerListenerReceiver != null) {
                rulerListenerReceiver.setListener((QNBleRulerListener) null);
                rulerListenerReceiver.unregister(context);
                rulerListenerReceiver = null;
            }
        } else {
            if (rulerListenerReceiver == null) {
                rulerListenerReceiver = new RulerListenerReceiver();
                rulerListenerReceiver.setListener(rulerListener);
                rulerListenerReceiver.register(context);
            }
        }
    }

    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        LogUtils.info("QNBleApi-qnsdkX-2.23.0", "进入stopBleDeviceDiscovery");
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // With enhanced broadcasting on, advertising is stopped before the scan is handled.
        if (config != null) {
            if (config.isEnhanceBleBroadcast()) {
                stopAdvertising();
            }
        }
        // Devices of type 120, 121, 123 or 124 never go through the scan receiver here. When the
        // current device is one of them, the listener gets onStopScan directly and the callback
        // receives lastStatus unchanged. dataReceiver.stopScan is not called on this path.
        if (currentDevice != null && discoveryListener != null && (
                currentDevice.getDeviceType() == 124 ||
                        currentDevice.getDeviceType() == 121 ||
                        currentDevice.getDeviceType() == 120 ||
                        currentDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "是广播秤 return");
            return;
        }

        if (dataReceiver != null) {
            dataReceiver.stopScan();
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // Without a callback the scan is still stopped, but no status is reported.
        if (callback == null) {
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接设备
     */
    public void connectDevice(@NonNull QNBleDevice qnBleDevice, QNUser qnUser, @NonNull QNResultCallback callback) {
        // The callback carries every result. Without one there is nothing to report to, so the
        // method only logs and returns.
        if (callback == null) {
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A missing user is replaced by a default profile. It has a fixed id, height 170, gender
        // "male", and a birthday 30 years before the current date.
        if (qnUser == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.YEAR, -30);
            qnUser = defaultUser.createUser("123456789", 170, "male", instance.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "构建用户:" + qnUser);
        }

        // Both measurement receivers must exist before connecting. Either one missing reports
        // ERROR_MISS_DATA_LISTENER.
        if (dataEventReceiver == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }

        // toBleUser returns null when the gender is not usable. That case is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());

        if (bleUser == null) {
            LogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The device and user are stored only after every argument check has passed. A failed call
        // leaves the previous connection state untouched.
        currentDevice = qnBleDevice;
        this.qnUser = qnUser;

        if (connectionChangeManager != null) {
            connectionChangeManager.setDevice(qnBleDevice);
        }

        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(qnBleDevice);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(qnBleDevice);
            scaleEventReceiver.setUser(qnUser);
        }

        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // With no config, unit index 0 is passed to BitMapper. The height unit mapping is 0 to 1
        // and 1 to 2; any other value keeps the existing scale config height unit.
        int unit = BitMapper.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }

        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());

        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }

        // The order here sets precedence. A valid selfhood value overrides the matched algorithm.
        // A device whose default algorithm is 1 then forces 1 over both.
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        LogUtils.debug("QNBleApi-qnsdkX-2.23.0", "传入的用户信息 " + qnUser);

        LogUtils.debug("QNBleApi-qnsdkX-2.23.0", "fmf: " + BuildInfo.fmf);
        LogUtils.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(qnBleDevice.getMac());
        scale.setModelId(qnBleDevice.getModeId());

        LogUtils.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());
        LogUtils.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--DecoderDeviceType:" + qnBleDevice.getDecoderDeviceType());

        // Broadcast scales (type 120) that are not one-to-one get category 121 when they are WiFi
        // account scales and 120 otherwise. One-to-one devices always get 124, whatever their
        // type. Other devices get 130 with WiFi support and 100 without. Several later branches
        // overwrite this category with the decoder device type.
        if (qnBleDevice.getDeviceType() == 120 && !qnBleDevice.getOneToOne()) {

            if (qnBleDevice.isWifiAccountScale()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }

        } else if (qnBleDevice.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (qnBleDevice.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }

        if (qnBleDevice.getDeviceType() == 120 || qnBleDevice.getOneToOne()) {
            //开启广播服务,开启扫描服务
            boolean notCheckGPS = false;
            QNConfig config1 = DeviceConfigStore.getInstance().getConfig();
            if (config1 != null) {
                notCheckGPS = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    sendEnhancedAdvertise(config1);
                }
                // The duration is reset to 0 after the enhanced advertise is sent. This means only
                // the first broadcast connect after the duration was set uses that duration.
                config1.setDuration(0);
            }
            // In Android 12 mode the GPS check is always skipped, even when the config asks for
            // it.
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                notCheckGPS = true;
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGPS);
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙广播秤连接服务");

        } else if (qnBleDevice.getDeviceType() == 140) {

            BleEventReceiver connectionManager = connectionChangeManager;
            if (connectionManager != null) {
                QNWiFiConfig wiFiConfig = connectionManager.getWiFiConfig();
                if (wiFiConfig != null) {
                        QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                        WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                        wspWiFIInfo.setWifiName(wiFiConfig.getSsid());
                        wspWiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                        wspWiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                        wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                        wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                        scale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            // Type 140 replaces the category chosen above with the decoder device type.
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            scale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
            // The athlete algorithm is derived from the algorithm resolved above, including any
            // selfhood or default override.
            bleUser.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(bleUser.getAthleteType(),
                    algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            scale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());

            // Eight-electrode support overrides the athlete algorithm set just above with 7. This
            // must stay after the athlete algorithm call, or the 7 would be replaced.
            if (qnBleDevice.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            if (qnBleDevice.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(qnBleDevice.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(qnBleDevice.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(qnBleDevice.isSupportBuzzer()); //是否支持蜂鸣器

                ScaleVAManagerService.getInstance(context)
                        .startConnect(context, scale, bleUser);

                // Only the VA path stores connectedScale and bleUser on this instance. The WSP
                // paths leave the previously stored values in place.
                connectedScale = scale;
                this.bleUser = bleUser;

                LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isOldWspScale()) {
                //开启wsp连接
                scale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, bleUser);
                LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isNewWspScale()) {
                //开启新版wsp连接
                scale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, bleUser);
                LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // An unsupported type-140 device returns without calling the callback. lastStatus
                // is also left at its previous value.
                LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--连接不支持的设备!");
                return;
            }
        } else if (qnBleDevice.isLegacyScale()) {
            // 此类秤的连接服务在该版本中已屏蔽，只记录日志
            try {
                LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                LogUtils.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (qnBleDevice.getDeviceType() == 160) {
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            //开启身高一体机连接服务
            HeightScaleBleService.start(context, scale, bleUser);
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            // Decoder device type 127 forces algorithm 7 on both the scale and the user.
            if (qnBleDevice.getDecoderDeviceType() == 127) {
                scale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            //开启蓝牙体脂秤连接服务
            ScaleBleService.start(context, scale, bleUser);
            LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a connection service was started (or skipped in the branch above). The
        // connection itself is not confirmed at this point.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--蓝牙连接服务开启成功,开始连接");

    }

}
