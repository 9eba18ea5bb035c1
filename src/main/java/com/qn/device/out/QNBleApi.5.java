package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import app.config.BitMapper;
import app.config.DeviceConfigStore;
import app.util.AlgorithmHelper;
import app.util.BuildInfo;
import util.Logger;
import ble.receiver.BleEventReceiver;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.23.0";
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    private BleEventReceiver connectionChangeManager;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private OtaEventReceiver otaReceiver;
    static boolean sdkInited = false;
    private QNBleDevice currentDevice = null;
    private QNUser currentUser = null;
    private BleScale connectedScale;
    private WSPWiFIInfo wifiInfo;

    private BleUser bleUser;

    /**
     * Validates the config, prepares the scale and user, and starts a VA or WSP connection
     * service. Every failure except a null callback or an unsupported scale kind is reported
     * through the callback, and success is reported once.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            Logger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInited) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            Logger.error(TAG, "connectWspDevice--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            Logger.error(TAG, "QNWspConfig--config==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 is accepted here; any other type returns ERROR_DEVICE_TYPE without
        // changing lastStatus.
        if (device.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            Logger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤："+checkStatus.getMsg());
            return;
        }

        // 注册与修改用户不能同时开启
        if(!config.isVisitor() && config.isChange() && config.isRegist()){
            Logger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // An OTA config requires an OTA receiver, checked before Bluetooth state so a missing
        // listener is reported first.
        if (otaConfig != null && otaReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }
        QNUser qnUser = config.getCurUser();
        BleUser bleUser;
        // With no current user, a placeholder with index and key -1 and today as birthday is used,
        // so the connection can still run without user info.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            Logger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            // 传入的用户对象
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // From here the device and user are stored and handed to every non-null receiver, before
        // the algorithm, index and Wi-Fi checks that can still return early.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionChangeManager != null) {
            connectionChangeManager.addDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        if (otaReceiver != null) {
            otaReceiver.addDevice(device);
        }

        // 单位配置启动配网服务前配置一次单位
        QNConfig deviceConfig = DeviceConfigStore.getInstance().getConfig();
        int unit = BitMapper.toBitFlag(deviceConfig == null ? 0 : deviceConfig.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        // 配置体脂秤信息，并启动服务扫描
        BleScale scale = new BleScale();
        int bleAlgorithm = AlgorithmHelper.fromShapeAndGoal(qnUser.getUserShape(), qnUser.getUserGoal());
        // A shape/goal pair with no mapping yields -1 and stops the call before any service is
        // started, though the device and user are already registered with the receivers above.
        if (bleAlgorithm == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // Mapping results 0 and 10 fall back to the device default; a valid selfhood on the user
        // then overrides whatever was chosen so far.
        if (bleAlgorithm == 0 || bleAlgorithm == 10) {
            bleAlgorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            bleAlgorithm = qnUser.getSelfhood();
        }
        // A device whose default algorithm is 1 always forces algorithm 1, overriding both the
        // shape/goal mapping and a valid user selfhood value, so this check must stay after those
        // two.
        if (device.getDefaultAlgorithm() == 1) {
            bleAlgorithm = 1;
        }
        Logger.debug(TAG, "传入的用户信息 " + qnUser);
        Logger.debug(TAG, "fmf: " + BuildInfo.fmf);
        scale.setAlgorithm(bleAlgorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.supportsBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());

        //配置ota升级信息
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }

        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        Logger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        Logger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getScaleCategory());
        scale.setScaleCategory(device.getScaleCategory());


        // The algorithm is converted for the user scale using the athlete type, after bleAlgorithm
        // is final, because the eight-electrode check below may still replace the result with 7.
        bleUser.setAlgorithm(AlgorithmHelper.toUserScaleAlgorithm(bleUser.getAthleteType(), bleAlgorithm));
        Logger.debug(TAG, "connectUserScaleDevice--使用算法:" + bleAlgorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            // Eight-electrode scales always use user algorithm 7, replacing the converted value
            // just set.
            bleUser.setAlgorithm(7);
        }

        // Every slot from 1 to 8 not held by a user in the list is queued for deletion. For
        // example, registered indexes 2 and 5 queue 1, 3, 4, 6, 7 and 8. An empty list queues all
        // eight.
        if (config.getUserlist() != null) {
            List<Integer> list = new ArrayList<>();
            for (QNUser qnUser1 : config.getUserlist()) {
                list.add(qnUser1.getIndex());
                Logger.debug(TAG, "传入当前已注册用户坑位" + qnUser1.getIndex());
            }

            // 未注册的坑位都需要删除
            List<Integer> list2 = new ArrayList<>();
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!list.contains(index)) {
                    list2.add(index);
                }
            }

            List<VisitUser> list3 = new ArrayList<>();
            for (Integer index : list2) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                list3.add(visitUser);
                Logger.debug(TAG, "传入当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list3);
        }

        // An explicit delete list replaces the list built from registered users, since both write
        // the same singleton setting; the later call wins.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> list = new ArrayList<>();
            for (Integer integer : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(integer);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }



        // Visitor, registration and index rules apply only when the caller passed a user; the
        // placeholder user built above keeps index -1 and no sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {


                // Registration sends index -1 and requires a secret from 1 to 9999 inclusive; any
                // other value returns ERROR_USER_SECRET.
                if (config.isRegist()) {
                    bleUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        Logger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus checkStatus = CheckStatus.ERROR_USER_SECRET;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()) {
                    // A known user must hold a slot from 1 to 8 inclusive; 0 or 9 returns
                    // ERROR_USER_INDEX. User info is synced only when isChange is set.
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        Logger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }

                    if (config.isChange()){
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // 自定义配置项
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                Logger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                Logger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                Logger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                Logger.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            // The encryption key must be exactly 16 characters; empty is rejected by the check
            // above and any other length fails here.
            if (config.getEncryption().length() != 16) {
                Logger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            //里面需要设置密钥、升级url、serviceUrl、wifi密码、wifi名称
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            Logger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);

        } else {
            // Setting null clears any Wi-Fi info so the scale is not given network setup on this
            // connection.
            scale.setWspWiFIInfo(null);
            Logger.info(TAG, "connectUserScaleDevice-配网信息为空");
        }

        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        if (device.isSupportBuzzer()) {// 蜂鸣器的配置
            Logger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT leaves the buzzer config unset on the user; any mode other than CLOSE or
            // OPEN is sent as NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                Buzzer mode;
                if (config.getBuzzerMode() == QNBuzzerMode.CLOSE) {
                    mode = Buzzer.DISABLE;
                } else if (config.getBuzzerMode() == QNBuzzerMode.OPEN) {
                    mode = Buzzer.ENABLE;
                } else {
                    mode = Buzzer.NO_SET;
                }
                vaScaleConfig.setBuzzerSetting(mode);
                bleUser.setVaScaleConfig(vaScaleConfig);
            }

        }

        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            // Any area other than Asia uses fat grade 2; Asia uses grade 1.
            if(config.getQnAreaType()!=QNAreaType.AreaTypeAsia.getCode()){
                bleUser.setFatGrade(2);
            }else {
                bleUser.setFatGrade(1);
            }

            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());
            scale.setSupportVisitorResistanceAdjust(true);


            // The VA scale and user are kept on this object only on this branch, after the service
            // start call.
            ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);
            connectedScale = scale;

            this.bleUser = bleUser;
            Logger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");

        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            // Old and new WSP scales start different services with the same settings; a device
            // that is neither returns without calling the callback.
            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.supportsVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, bleUser);
                Logger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");

            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.supportsVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, bleUser);
                Logger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");

            } else {
                Logger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }

        // Success is reported only after a service start call has been made.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        Logger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }


}
