package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.DeviceConfigStore;
import app.util.BuildInfo;
import util.ConfigNetwork;
import util.FileDataParser;
import util.FileUtils;
import util.SdkLog;
import util.UpdateTimeStore;
import ble.receiver.BleEventReceiver;
import ble.receiver.BluetoothStateReceiver;
import ble.receiver.DeviceReceiver;
import ble.receiver.RulerListenerReceiver;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

/**
 * Entry point of the SDK, kept as one process-wide instance. It checks the configuration file
 * against the app id and package name before scanning is enabled, and forwards OTA events to the
 * current device's listener.
 */
public class QNBleApi implements QNUnit {

    private WSPWiFIInfo wifiInfo;

    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Initialisation status
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set to true only in verifyPackageName, when checkStatus is OK.
     */
    static boolean packageVerified = false;
    private String appId;
    private final List<String> packageNames = new ArrayList<>();
    /**
     * 搜索设备回调
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNBleDevice currentDevice;
    private DeviceReceiver dataReceiver;
    private RulerListenerReceiver rulerReceiver;

    private BleUser bleUser;
    private final Context context;
    private BleScale connectedScale;
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private final List<String> pendingMacs = new ArrayList<>();
    private String pendingText = "";
    private String notificationContent = "";
    private final UpdateTimeStore updateTimeStore;
    private final ContextHandler handler;

    private QNUser currentUser;

    private BleEventReceiver connectionChangeManager;
    private BluetoothStateReceiver bluetoothReceiver;
    private ScaleDataReceiver scaleDataReceiver;
    private DataEventReceiver dataEventReceiver;
    private KitchenDataReceiver kitchenDataReceiver;

    private OtaEventReceiver otaReceiver;

    private QNResultCallback resultCallback;

    /**
     * 将OTA进度转发给当前设备的OTA监听
     */
    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale scale) {
            // Events are forwarded only for the device the caller is working with, and only when
            // an OTA listener has been set.
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAStart(currentDevice);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            if (otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAUpgrading(currentDevice);
            }
        }

        @Override
        public void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                QNBleOTAListener listener = otaReceiver.getOtaListener();
                int stepIndex;
                // FIRST maps to step 1; any other step, including null, is reported as step 2.
                if (step == JieLiOtaStep.FIRST) {
                    stepIndex = 1;
                } else {
                    stepIndex = 2;
                }
                listener.onOTAProgress(currentDevice, progress, stepIndex);
            }
        }

        @Override
        public void onOtaFail(BleScale scale, int errorCode) {
            // The MAC comes from the event's scale when present, otherwise from the connected
            // scale. It stays empty when neither exists, and then it matches no current device.
            String mac = "";
            if (scale != null) {
                mac = scale.getMac();
            } else if (connectedScale != null) {
                mac = connectedScale.getMac();
            }
            if (currentDevice != null && currentDevice.getMac().equals(mac)
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAFailed(currentDevice, errorCode);
            }
        }

        @Override
        public void onOtaEnd(BleScale scale) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTACompleted(currentDevice);
            }
        }
    };

    /**
     * The handler holds the context weakly, so queued messages do not keep it alive.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;
        public ContextHandler(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    /**
     * The static field holds the instance, but the instance stores only the application context.
     * That context lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * The application context is used for every field, so a caller passing an Activity does not
     * have it retained by the singleton.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.updateTimeStore = UpdateTimeStore.create(context.getApplicationContext());
        // Creating the instance also installs a default QNConfig in DeviceConfigStore.
        DeviceConfigStore.getInstance().setConfig(new QNConfig());
    }

    /**
     * Only the first call creates the instance. Later calls return the same object whatever
     * context they pass.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    private void registerLocalReceivers() {
        connectionChangeManager = new BleEventReceiver();
        // Connection and GATT events arrive as in-process local broadcasts.
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intent.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intent.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intent.addAction("com.dravanex.ble.DEVICE_READY");
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionChangeManager, intent);
        bluetoothReceiver = new BluetoothStateReceiver();
        intent = new IntentFilter();
        // Adapter state changes are system broadcasts, so this receiver is registered on the
        // context and not on LocalBroadcastManager.
        intent.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(bluetoothReceiver, intent);
    }

    private void registerScaleReceivers() {
        IntentFilter intent = new IntentFilter();
        // Connection state is added to each filter so that every receiver can react to disconnects
        // on its own.
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, intent);
    }

    private void registerUserReceivers() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intent.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        intent.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        intent.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleDataReceiver, intent);
    }

    /**
     * Each failure sets checkStatus and calls the callback once before returning. On success the
     * result comes from decodeFileData.
     */
    private void initSdk2(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        if (!FileUtils.exists(context, firstDataFilePath)) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        String data = FileUtils.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件读取数据:" + data + "；isLocal：" + String.valueOf(isLocal));

        if (data == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件地址错误");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (data.isEmpty()) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件读取数据异常,数据为空");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        decodeFileData(data, isLocal, callback);
    }


    /**
     * 读取配置文件
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath) {
        if (!FileUtils.exists(context, firstDataFilePath)) {
            return;
        }

        String data = FileUtils.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();

        if (data == null) {
            return;
        }

        if (data.isEmpty()) {
            return;
        }
        decodeFileDataNet(data);
    }

    /**
     * 解析数据
     */
    private void decodeFileData(String fileDataContent, boolean isLocal, QNResultCallback callback) {
        String source = YLPacker.unpack(fileDataContent);
        FileData fileData = FileDataParser.parse(source);

        if (fileData == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + source);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileData--fileData：" + fileData.toString());

        // For a local file that is older than the values already in BuildInfo, or that names a
        // different app id, the file is not applied. Verification then runs against the BuildInfo
        // values as they stand, and the callback still gets exactly one result.
        if (isLocal && (BuildInfo.lastUpdateTime > fileData.getUpdateTimeStamp() || !BuildInfo.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The package check tests containment within the raw comma-separated string from the file.
        // It is skipped entirely when that string is empty.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        BuildInfo.applyFileData(fileData);

        // The server is contacted only when the file asks for server type 0 and was not loaded as
        // a local file. Every other case is verified offline.
        boolean isOnline = fileData.getServerType() == 0 && !isLocal;
        // The list is cleared before refilling, so a file without package names removes any
        // earlier restriction.
        packageNames.clear();

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // The list keeps the entries exactly as split on commas. verifyAppId then matches each
            // one with equals.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        if (isOnline) {
            SdkLog.info("decodeFileData--联网检查配置文件合法性");
            // Verification, and the callback, run before the server refresh. The caller's result
            // is therefore based on the file as read, and any later update is applied silently.
            verifyPackageName(callback);
            updateFileFromServer(appId);
        } else {
            verifyPackageName(callback);
            SdkLog.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 解析数据
     */
    private void decodeFileDataNet(String fileDataContent) {
        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileDataNet");
        String source = YLPacker.unpack(fileDataContent);
        FileData fileData = FileDataParser.parse(source);

        if (fileData == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + source);
            return;
        }

        SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileData--fileData：" + fileData.toString());

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }
        BuildInfo.applyFileData(fileData);

        packageNames.clear();

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // This path has no caller to notify. It refreshes checkStatus and packageVerified, but
        // reports nothing.
        verifyPackageName((QNResultCallback) null);
    }

    private void verifyPackageName(QNResultCallback callback) {
        verifyAppId(appId);
        if (checkStatus.equals(CheckStatus.OK)) {
            ScanConfig config = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(config);
            packageVerified = true;
            if (callback != null)
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLog.info("QNBleApi-qnsdkX-2.23.0", "包名校验成功");
        } else {
            packageVerified = false;
            if (callback != null)
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "包名校验失败：" + checkStatus.getMsg());
        }
    }

    private void updateFileFromServer(final String appId) {
        long last = updateTimeStore.get(appId, 0L);
        long cur = System.currentTimeMillis();
        long differ = cur - last;

        //30 min update
        if (differ < 30 * 60 * 1000) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "距离上次更新不足 30min");
            loadFirstDataFile(FileUtils.getLocalFilePath(context));
            return;
        }

        try {
            String response = ConfigNetwork.fetch(appId);
            String data = YLPacker.unpack(response);
            SdkLog.debug("QNBleApi-qnsdkX-2.23.0", "请求结果:", data);
            JSONObject jsonObject = new JSONObject(data);
            String code = jsonObject.getString("code");
            // This code marks the app id as invalid. It returns without reloading the local file,
            // so the new status is kept and packageVerified is left as the last check set it.
            if (code.equalsIgnoreCase("50000")) {
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }

            // The server asked for fewer requests. The stored timestamp is not advanced, so the
            // next call will try the server again.
            if (code.equalsIgnoreCase("20001")) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "请求服务器数据时，服务器提示频繁");
                return;
            }

            // The timestamp is saved before the file is written. If the write fails, the 30 minute
            // window still starts from this moment.
            updateTimeStore.put(appId, System.currentTimeMillis());

            if (!FileUtils.writeFile(context, response)) {
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            loadFirstDataFile(FileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            loadFirstDataFile(FileUtils.getLocalFilePath(context));
        }
    }

    private void verifyAppId(String appId) {
        // The flag is cleared first, so every early return below leaves the SDK unverified until a
        // check passes.
        packageVerified = false;
        String curAppId = BuildInfo.appId;

        // The id is compared with BuildInfo.appId, which applyFileData may have just replaced. The
        // order "apply file, then verify" therefore matters.
        if (appId == null || !appId.equals(curAppId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        // An empty package list places no package restriction, so any package name is accepted.
        if (packageNames.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }

        String curPackage = context.getPackageName();

        for (String packageName : packageNames) {
            if (packageName.equals(curPackage)) {
                checkStatus = CheckStatus.OK;
                return;
            }
        }

        checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    private void sendEnhancedAdvertise(QNConfig config) {
        // BLE advertising requires API 21 (Lollipop) or later. On older devices the call is
        // skipped without any notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLog.info("QNBleApi-qnsdkX-2.23.0", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

}
