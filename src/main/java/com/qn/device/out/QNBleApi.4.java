package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import app.config.BitMapper;
import config.ScopedStorage;
import app.util.AlgorithmHelper;
import app.util.BuildInfo;
import app.util.GeoCoordUtils;
import util.QNLogger;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entry point for connecting WSP scales. It holds the receivers that get device events and
 * remembers the last device, user and WiFi info passed to connectWspDevice.
 */
public class QNBleApi implements QNUnit {

    private final Context context;
    private DataEventReceiver dataEventReceiver;
    private OtaEventReceiver otaReceiver;

    private ScaleEventReceiver scaleEventReceiver;
    private BleReceivers.BleEventReceiver connectionChangeManager;

    private WSPWiFIInfo wifiInfo;
    private QNBleDevice currentDevice;
    private QNUser currentUser;
    static boolean initialized;
    /**
     * Stays at ERROR_NOT_INIT_SDK until a call sets it. Not every failure path in connectWspDevice
     * updates it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Checks the arguments and listeners, builds a BleScale and BleUser, then starts the old or
     * new WSP service. The callback gets exactly one result on the paths that return early or
     * start a service. With a null callback nothing is reported and only a log line is written.
     */
    public void connectWspDevice(QNBleDevice bleDevice, QNWspConfig qnWspConfig, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--callback==null");
            return;
        }
        if (!initialized) {
            // Assigns lastStatus and reads it in the same expression, so the code and message
            // always come from the same status.
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--device==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == qnWspConfig) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "QNWspConfig--config==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        int deviceType = bleDevice.getDeviceType();
        // Only device type 140 is accepted here. Other types are rejected without touching
        // lastStatus.
        if (deviceType != 140) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // A visitor config skips this check. Later the visitor branch wins over isRegist and
        // isChange, so having both set does no harm in that case.
        if ((!qnWspConfig.isVisitor()) && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (null == dataEventReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mDataEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == scaleEventReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mScaleEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnWspConfig.getOtaConfig();
        // The OTA listener is required only when an OTA config is supplied.
        if (null != qnBleOTAConfig && null == otaReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mQNBleOTAEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        // The callback is passed in so that checkBleState can report its own failure.
        if (!checkBleState(qnResultCallback)) {
            return;
        }

        QNUser qnUser = qnWspConfig.getCurUser();
        BleUser bleUser;

        // With no user, a placeholder is built with index -1, key -1 and today's birthday. The
        // per-user checks further down are skipped because getCurUser() is still null.
        if (null == qnUser) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, bleDevice.isUserScale());
        }

        // qnUser is non-null at this point in both branches, because the placeholder replaced a
        // missing user.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        bleUser.setBleTransfer(qnWspConfig.isBleTransfer());

        if (bleDevice.isBowScale()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (GeoCoordUtils.isValidCoordinate(longitude) && GeoCoordUtils.isValidCoordinate(latitude)) {
                // Only coordinates that pass validation are reformatted and written back into the
                // caller's config. bleScale later reads them from there.
                qnWspConfig.setLongitude(GeoCoordUtils.formatCoordinate(longitude));
                qnWspConfig.setLatitude(GeoCoordUtils.formatCoordinate(latitude));
            } else {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            }
        }
        // Current device and user, and the receivers, are updated before the algorithm, user and
        // WiFi checks. A later early return leaves them holding this device.
        currentDevice = bleDevice;
        currentUser = qnUser;
        if (null != connectionChangeManager) connectionChangeManager.addDevice(bleDevice);
        if (null != dataEventReceiver) {
            dataEventReceiver.addDevice(bleDevice);
            dataEventReceiver.setUser(qnUser);
        }
        if (null != scaleEventReceiver) {
            scaleEventReceiver.addDevice(bleDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        if (null != otaReceiver) otaReceiver.addDevice(bleDevice);

        QNConfig qnConfig = ScopedStorage.getInstance().getQnConfig();
        // With no stored QNConfig, unit 0 is mapped to a bit flag. The result replaces the unit in
        // the shared scale config.
        int scaleUnit = BitMapper.toBitFlag(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();

        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means the shape and goal pair has no algorithm. This is the only algorithm failure
        // that stops the connection.
        if (algorithm == -1) {
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // The order matters. Codes 0 and 10 fall back to the device default. A valid selfhood then
        // overrides that. A device default of 1 overrides both.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = bleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        // For example, a user with a valid selfhood on a device whose default is 1 still ends up
        // with algorithm 1.
        if (bleDevice.getDefaultAlgorithm() == 1) algorithm = 1;
        QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "selfhood:" + qnUser.getSelfhood() + " fmf: " + BuildInfo.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isBowScale());
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());

        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());

        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());

        QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--秤类型:" + bleDevice.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--DecoderDeviceType:" + bleDevice.getDecoderDeviceType());
        bleScale.setScaleCategory(bleDevice.getDecoderDeviceType());
        // Conversion uses the athlete type already set on bleUser. The algorithm value itself is
        // kept for the log line.
        bleUser.setAlgorithm(AlgorithmHelper.toWspAlgorithm(bleUser.getAthleteType(), algorithm));

        QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" +
                bleUser.getAlgorithm());

        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            // Eight-electrode devices overwrite the converted WSP algorithm with 7. This must stay
            // after the conversion above.
            bleUser.setAlgorithm(7);
        }

        // The delete list is pushed to a singleton only when non-empty. An empty list leaves any
        // list set earlier in place.
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> userList = new ArrayList<>();
            for (int index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }
        if (null != qnWspConfig.getCurUser()) {
            // Visitor mode always forces a user info sync.
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                // Registering clears the index so the scale assigns one. The secret must be in
                // 1..9999.
                bleUser.setUserIndex(-1);
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    qnResultCallback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                            CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else {
                // This branch covers existing users, who must have an index in 1..8. A sync is
                // requested only when isChange is set.
                if (!bleUser.isVisitorMode()) {
                    if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                        QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                        qnResultCallback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(),
                                CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    if (qnWspConfig.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }
        if (null != qnWspConfig.getWifiConfig()) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-wifi 配置名称为null");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // At least one URL is needed. The check must come before the copy below, which fills
            // ServeUrl from dataUrl when only dataUrl is given.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) &&
                    TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl())
                    && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-otaUrl 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-encryption 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The key must be exactly 16 characters. For example, a 15 or 17 character string is
            // rejected.
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // Kept in a field as well as on bleScale, so the last valid WiFi info stays available
            // after the call.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Explicitly null when there is no WiFi config, so the scale is connected without
            // network setup.
            bleScale.setWspWiFIInfo(null);
            QNLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-配网信息为空");
        }
        // Old and new WSP scales set the same two flags and differ only in the service they start.
        if (bleDevice.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (bleDevice.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--连接不支持的设备!");
            // This path returns without a callback result and without changing lastStatus.
            return;
        }
        // OK is reported only after one of the two services has been started.
        qnResultCallback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }
}
