/*
 * Serves as the single process-wide entry point through which an app sets up the scale SDK from a
 * packed configuration file, scans for scales, connects and disconnects body, kitchen, ruler and
 * user-managed scales, and turns hmac strings back into measurement results. Setup unpacks and
 * parses the file and checks its app id and package list; only verifyPackageName turns on
 * sdkInitialized, which most later calls need. Listener setters create local broadcast receivers.
 * Connect methods then record currentDevice and currentUser, hand them to those receivers, build a
 * BleScale and BleUser and start the matching connection service, whose broadcasts come back to
 * the receivers. The expected call order is initSdk, then setDataListener (plus
 * setBleDeviceDiscoveryListener for scanning), then scan and connect; outcomes go through
 * QNResultCallback and are mirrored in the shared static lastStatus.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.BitMapper;
import app.config.DeviceConfigStore;
import app.util.AlgorithmHelper;
import app.util.BleScanFilter;
import app.util.BuildInfo;
import app.util.GeoCoordUtils;
import app.util.SdkLogger;
import app.util.UnitFormatUtils;
import util.BirthdayUtil;
import util.ConfigNetwork;
import util.FileDataParser;
import util.FileUtils;
import util.UpdateTimeStore;
import util.WeakAsyncTask;
import ble.receiver.BleEventReceiver;
import ble.receiver.BluetoothStateReceiver;
import ble.receiver.DeviceReceiver;
import ble.receiver.RulerListenerReceiver;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;
import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙sdk接口，秤设备操作api. Entry point of the SDK, kept as one process-wide instance, for the
 * scale, kitchen-scale, ruler and WSP devices. It checks the configuration file against the app id
 * and package name before scanning is enabled. Most calls check sdkInitialized first, report
 * through a QNResultCallback and record the outcome in the shared static lastStatus. It holds the
 * receivers that get device events, forwards OTA events to the current device's listener and
 * remembers the last device, user and WiFi info passed to connectWspDevice.
 */
@SuppressWarnings("unused")
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.23.0";

    /**
     * Rebuilt by connectWspDevice and connectUserScaleDevice whenever their config carries a WiFi
     * config that passes validation, and then attached to the scale. A later call without a WiFi
     * config sets the scale's WiFi info to null but leaves this field holding the previous value.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Scan id handed to BleScanService.startScan by startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Initialisation status (适用于设备操作的返回状态的缓存): the outcome of the most recent check or
     * operation, static and shared by every instance, so the last failing check in any call
     * overwrites it. It stays at ERROR_NOT_INIT_SDK until a call sets it; not every failure path in
     * connectWspDevice updates it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set to true only in verifyPackageName, when lastStatus is OK.
     * Every build method checks it first and returns null with ERROR_NOT_INIT_SDK
     * while it is false.
     */
    static boolean sdkInitialized = false;
    /**
     * Set by every initSdk overload before any file is read. decodeFileData, decodeFileDataNet and
     * the base64 initSdk compare it case-insensitively with the file's app id. verifyAppId
     * compares it case-sensitively with BuildInfo.appId, so both checks must pass.
     * updateFileFromServer also uses it as the key for the fetch timestamp.
     */
    private String appId;
    /**
     * Package names from the comma-separated list of the last file that passed the checks, rebuilt
     * from scratch each time. verifyAppId accepts any package when this list is empty and
     * otherwise needs an exact match with the app's package name.
     */
    private final List<String> packageNames = new ArrayList<>();
    /**
     * 搜索设备回调
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * 当前设备
     */
    private QNBleDevice currentDevice;
    /**
     * Created by setBleDeviceDiscoveryListener and registered for the scan actions.
     * startBleDeviceDiscovery refuses to scan while it is null, and stopBleDeviceDiscovery stops
     * the scan through it.
     */
    private DeviceReceiver dataReceiver;
    /**
     * Created only by setBleRulerListener with a non-null listener; connectRulerDevice fails with
     * ERROR_MISS_DATA_LISTENER while it is null.
     */
    private RulerListenerReceiver rulerListenerReceiver;

    /**
     * BleUser handed to the VA connection service by the last VA connect in connectDevice or
     * connectUserScaleDevice. getOtaBackUpUser returns it, and nothing here clears it.
     */
    private BleUser bleUser;
    private final Context context;
    /**
     * Scale built by the last VA connect. getOtaBackUpBleScale returns it, and the OTA failure
     * callback takes its MAC when the failing scale is null.
     */
    private BleScale connectedScale;
    /**
     * Ruler and kitchen devices are tracked apart from currentDevice. disconnectDevice2 compares
     * the MAC against these two first and clears the matching one 200 ms after stopping its
     * service.
     */
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    /**
     * 已添加的秤的mac缓存
     */
    private final List<String> registeredMacs = new ArrayList<>();
    private String pendingText = "";
    /**
     * 通知栏的title
     */
    private String notificationTitle = "";
    /**
     * 通知栏内容
     */
    private String notificationContent = "";
    /**
     * Per-app-id store of when the config file was last fetched from the server.
     * updateFileFromServer reads it for its 30-minute limit and writes it after a fetch whose
     * response code is accepted.
     */
    private final UpdateTimeStore updateTimeStore;
    /**
     * Built without a Looper argument on the thread that first calls getInstance, so it uses that
     * thread's Looper. The delayed disconnect callbacks run there, and it is also passed to each
     * DeviceReceiver.
     */
    private final ContextHandler handler;

    /**
     * 当前用户
     */
    private QNUser currentUser;

    /**
     * 用于设置WiFi配置
     */
    private BleEventReceiver connectionChangeManager;
    /**
     * Registered on the application context for the system adapter-state broadcast, not through
     * LocalBroadcastManager, so it must be removed with context.unregisterReceiver, as
     * setBleStateListener does.
     */
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * 秤返回的结果相关回调
     */
    private ScaleEventReceiver scaleEventReceiver;
    // 测量的数据监听
    /**
     * 数据回调接收
     */
    private DataEventReceiver dataEventReceiver;
    /**
     * Receiver for kitchen-scale data, connection-state and error broadcasts;
     * connectBleKitchenDevice refuses to connect while it is null.
     */
    private KitchenDataReceiver kitchenDataReceiver;

    /**
     * Receiver for OTA broadcasts that holds the app's QNBleOTAListener. otaListener reads the
     * listener from it, and the WSP connect methods require it whenever their config carries an
     * OTA config.
     */
    private OtaEventReceiver otaReceiver;

    /**
     * Result callback of the file-based initSdk overloads. DecodeTask reads it in the background
     * and clears it in onPostExecute.
     */
    private QNResultCallback callback;
    /**
     * Callback that DataTask reads and then clears after it runs.
     */
    private QNResultCallback resultCallback;

    /**
     * 将OTA进度转发给当前设备的OTA监听
     */
    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale scale) {
            // Each OTA event is forwarded only when the scale's MAC equals currentDevice's MAC and
            // an OTA listener is set. Events for any other scale, or with no current device, are
            // dropped, and the app always receives currentDevice rather than the BleScale.
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAStart(currentDevice);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAUpgrading(currentDevice);
            }
        }

        @Override
        public void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                QNBleOTAListener listener = otaReceiver.getOtaListener();
                // Step FIRST becomes stage 1 and any other step, including null, becomes stage 2,
                // so the app sees progress in two stages.
                int stepIndex;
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
            // Unlike the other events, a null scale is accepted here: the MAC is taken from
            // connectedScale instead, so a failure reported without a scale can still reach the
            // listener of the last VA scale.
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
     * Used here only for postDelayed Runnables, which a Handler runs itself without calling
     * handleMessage; the context is held through a WeakReference.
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
     * The holder keeps a static reference to a QNBleApi that holds a Context, hence the lint
     * suppression; the instance stores only the application context, which lives as long as the
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * The instance is created only once, from the first context passed in. Later contexts are
         * ignored. This check is not synchronized; two threads calling at once could each create an
         * instance.
         */
        private static void ensureInstance(Context context) {
            // 确保只初始化一次
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.updateTimeStore = UpdateTimeStore.create(context.getApplicationContext());
        // Installs a fresh default QNConfig in the shared DeviceConfigStore. The constructor runs
        // only on the first getInstance call, and any config stored before that point is replaced.
        DeviceConfigStore.getInstance().setConfig(new QNConfig());
    }

    /**
     * getApplicationContext is called on the argument first, so a null context throws here before
     * the holder is checked.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Called by each initSdk overload once its argument checks pass. It creates a new
     * BleEventReceiver for connection, error, service-discovery, start-interacting, ready and
     * timeout broadcasts, and a new BluetoothStateReceiver for the system adapter-state broadcast.
     */
    private void registerLocalReceivers() {
        connectionChangeManager = new BleEventReceiver();
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intent.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intent.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intent.addAction("com.dravanex.ble.DEVICE_READY");
        intent.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // The connection receiver goes through LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach it. The adapter-state receiver below needs the real
        // context because that broadcast comes from the system.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionChangeManager, intent);
        bluetoothReceiver = new BluetoothStateReceiver();
        intent = new IntentFilter();
        intent.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(bluetoothReceiver, intent);
    }

    /**
     * Registers dataEventReceiver, so it must run after setDataListener has assigned that field.
     * It subscribes to connection state, live weight and data, stored data, battery and
     * height-failure broadcasts.
     */
    private void registerScaleReceivers() {
        IntentFilter intent = new IntentFilter();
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
        // The connection-state action also appears in registerScaleReceivers and
        // registerLocalReceivers, so one connection broadcast reaches all three receivers.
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
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, intent);
    }

    /**
     * Each failure sets lastStatus and calls the callback once before returning. On success the
     * result comes from decodeFileData.
     */
    private void initSdk2(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Checked first so that a missing file gives ERROR_FIRST_DATA_FILE_URI before any read is
        // tried.
        if (!FileUtils.exists(context, firstDataFilePath)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Newlines are removed and the result is trimmed before unpacking, so a file saved with
        // wrapped lines gives the same string as a single-line one.
        String data = FileUtils.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件读取数据:" + data + "；isLocal：" + String.valueOf(isLocal));

        if (data == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (data.isEmpty()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // DecodeTask passes isLocal false. On that path the file is checked against appId and the
        // package list and may lead to a server refresh.
        decodeFileData(data, isLocal, callback);
    }


    /**
     * 读取配置文件
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath) {
        // Silent reader for the file that the server refresh writes. Unlike initSdk2 it reports
        // nothing, so a missing or empty file just leaves the current state as it is.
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
        // decodeFileDataNet applies the file without a callback and refreshes sdkInitialized
        // through verifyPackageName.
        decodeFileDataNet(data);
    }

    /**
     * 解析数据
     */
    private void decodeFileData(String fileDataContent, boolean isLocal, QNResultCallback callback) {
        // The file content is packed. YLPacker.unpack yields the text that FileDataParser reads,
        // and a null parse result is reported as ERROR_INIT_FILE.
        String source = YLPacker.unpack(fileDataContent);
        FileData fileData = FileDataParser.parse(source);

        if (fileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + source);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileData--fileData：" + fileData.toString());

        // For a local file, the file's contents are not applied when BuildInfo was updated later
        // than the file's time stamp or holds a different app id; only the current BuildInfo is
        // checked again. For example, BuildInfo.lastUpdateTime 200 with a file stamp of 100 goes
        // straight to verifyPackageName.
        if (isLocal && (BuildInfo.lastUpdateTime > fileData.getUpdateTimeStamp() || !BuildInfo.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }

        // This comparison ignores case. verifyAppId later compares appId with BuildInfo.appId
        // case-sensitively.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This is a substring test on the raw comma-separated list, while verifyAppId later needs
        // an exact entry. For example, the list "a.b.app" contains "a.b", so package "a.b" passes
        // here but gets ERROR_PACKAGE_NAME there.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The file is written into BuildInfo before verifyPackageName runs, because verifyAppId
        // reads BuildInfo.appId.
        BuildInfo.applyFileData(fileData);

        // Only a file with server type 0 that was read with isLocal false triggers a server
        // refresh.
        boolean isOnline = fileData.getServerType() == 0 && !isLocal;
        // The package list is rebuilt from this file, so names from an earlier file do not
        // survive; an empty list makes verifyAppId accept any package.
        packageNames.clear();

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // The callback gets its result from the local file before updateFileFromServer runs. The
        // refresh then runs on the same thread and may later change lastStatus and sdkInitialized
        // through decodeFileDataNet, without telling the caller.
        if (isOnline) {
            SdkLogger.info("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            updateFileFromServer(appId);
        } else {
            verifyPackageName(callback);
            SdkLogger.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 解析数据
     */
    private void decodeFileDataNet(String fileDataContent) {
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileDataNet");
        String source = YLPacker.unpack(fileDataContent);
        FileData fileData = FileDataParser.parse(source);

        if (fileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + source);
            return;
        }

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "decodeFileData--fileData：" + fileData.toString());

        // Unlike decodeFileData, a mismatched app id or package returns silently here. BuildInfo,
        // packageNames, lastStatus and sdkInitialized keep the values the earlier check gave them.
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
        // This path has no caller to notify. It refreshes lastStatus and sdkInitialized, but
        // reports nothing.
        verifyPackageName((QNResultCallback) null);
    }

    /**
     * Turns the verdict of verifyAppId into the initialised state. On OK it installs a default
     * ScanConfig and sets sdkInitialized to true; otherwise sdkInitialized stays false. The
     * callback is optional and is called at most once, with lastStatus.
     */
    private void verifyPackageName(QNResultCallback callback) {
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfig config = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(config);
            sdkInitialized = true;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Fetches the packed config file from the server at most once every 30 minutes per app id,
     * then reloads whatever local copy exists. It runs on the caller's thread and waits for
     * ConfigNetwork.fetch to return.
     */
    private void updateFileFromServer(final String appId) {
        long last = updateTimeStore.get(appId, 0L);
        long cur = System.currentTimeMillis();
        // With no stored time, the default 0 makes differ the whole current epoch time, so the
        // first call always fetches. For example, a fetch stored 10 minutes ago gives 600000 ms,
        // which is below 1800000, so the local file is loaded instead.
        long differ = cur - last;

        //30 min update
        if (differ < 30 * 60 * 1000) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "距离上次更新不足 30min");
            loadFirstDataFile(FileUtils.getLocalFilePath(context));
            return;
        }

        try {
            String response = ConfigNetwork.fetch(appId);
            String data = YLPacker.unpack(response);
            SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "请求结果:", data);
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when the response has no code field; the catch below handles that
            // JSONException by loading the local file.
            String code = jsonObject.getString("code");
            // This code marks the app id as invalid. It returns without reloading the local file,
            // so the new status is kept and sdkInitialized is left as the last check set it.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }

            if (code.equalsIgnoreCase("20001")) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "请求服务器数据时，服务器提示频繁");
                return;
            }

            // The time is stored before the file is written, so a failed write still starts a new
            // 30-minute wait.
            updateTimeStore.put(appId, System.currentTimeMillis());

            // The packed response is saved as received, not the unpacked JSON, because
            // loadFirstDataFile unpacks the file again.
            if (!FileUtils.writeFile(context, response)) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            loadFirstDataFile(FileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            loadFirstDataFile(FileUtils.getLocalFilePath(context));
        }
    }

    /**
     * Computes lastStatus from appId, BuildInfo.appId and packageNames; sdkInitialized is cleared
     * first, and only verifyPackageName sets it again. For example, packageNames ["a.b", "a.c"]
     * gives OK for package "a.c" and ERROR_PACKAGE_NAME for package "a.d".
     */
    private void verifyAppId(String appId) {
        sdkInitialized = false;
        String curAppId = BuildInfo.appId;

        // A null appId, or one that differs from BuildInfo.appId under an exact case-sensitive
        // comparison, fails before the package list is looked at.
        if (appId == null || !appId.equals(curAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }

        String curPackage = context.getPackageName();

        for (String packageName : packageNames) {
            if (packageName.equals(curPackage)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }

        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * Starts an enhanced advertisement only on API 21 and above. The unit from the config is
     * mapped first by BitMapper.toBitFlag and then by UnitTransform.bleToBroadcast.
     */
    private void sendEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(BitMapper.toBitFlag(config.getUnit())));
        }
    }


    /**
     * Runs initSdk2 for the path given to execute, using the stored callback field. The init
     * result is delivered from doInBackground, not from onPostExecute.
     */
    private static class DecodeTask extends WeakAsyncTask<QNBleApi, Void, String, Void> {

        public DecodeTask(QNBleApi qnBleApi) {
            super(qnBleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleApi) {

        }

        @Override
        protected Void doInBackground(QNBleApi qnBleApi, String... params) {
            String content = params[0];
            // An empty path or an already cleared callback only logs and returns, so the caller
            // receives no result at all.
            if (!TextUtils.isEmpty(content) && qnBleApi.callback != null) {
                qnBleApi.initSdk2(params[0], false, qnBleApi.callback);
            } else {
                SdkLogger.error("QNAsyncTask", "doInBackground中数据异常:" + content);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi qnBleApi, Void unused) {
            // Clears the stored callback after each run, so the next initSdk call must supply its
            // own.
            qnBleApi.callback = null;
        }
    }

    /**
     * Stops the enhanced advertisement on API 21 and above; stopBleDeviceDiscovery calls it only
     * when the config enables enhanced broadcast.
     */
    private void stopAdvertising() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * Checks, in this order, that the phone supports BLE, that Bluetooth is on and, unless
     * skipped, that location permission is granted. The first failure sets lastStatus, reports it
     * once through the callback and returns false. Location services being off only logs, so
     * scanning may still start.
     */
    private boolean checkBleState(@NonNull QNResultCallback qsnResultCallback) {
        //手机设备不支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        //没有启用蓝牙
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // The location checks are skipped when the config sets notCheckGPS or when BleUtils
        // reports Android 12 mode. For example, a null config outside that mode keeps the checks.
        boolean skipLocationCheck = config != null && config.isNotCheckGPS();
        //运行在安卓12模式下，不检测GPS
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            skipLocationCheck = true;
        }
        if (!skipLocationCheck) {
            //（没有定位权限）
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "checkBle--没有定位权限");
                return false;
            }
            //（没有开启定位）
            if (!BleUtils.isLocationOpen(context)) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 断开连接
     *
     * @param mac mac地址
     */
    private void disconnectDevice2(String mac, QNResultCallback qsnResultCallback) {

        //断开厨房秤连接
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            // The MAC is matched first against the kitchen device, then the ruler, then
            // currentDevice, and the first match decides which service is stopped.
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The field is cleared and OK is reported 200 ms later on handler, not at once; until
            // then the old kitchen device is still set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    lastStatus = CheckStatus.OK;
                    qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
            return;
        }

        //断开尺子连接
        if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulerDevice = null;
                    lastStatus = CheckStatus.OK;
                    qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
            return;
        }
        //没有连接任何设备去断开
        if (currentDevice == null) {
            // Disconnecting with no current device counts as success, so a repeated call reports
            // OK again.
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A MAC that matches neither side device nor currentDevice gives ERROR_ILLEGAL_ARGUMENT,
        // and nothing is stopped.
        if (!mac.equals(currentDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The service to stop follows the device type. Type 120 without one-to-one uses the
        // broadcast service; type 140 picks the VA, old WSP or new WSP service; type 160 uses the
        // height service; any other type stops the scale, broadcast and kitchen services together.
        if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
            ScaleBroadcastService.stop(context);
        } else if (currentDevice.getDeviceType() == 140) {
            if (currentDevice.isVaScale()) {
                // An OTA still in progress is failed through OtaEventUtil before the VA connection
                // is stopped.
                if (OtaEventUtil.isInOta) {
                    OtaEventUtil.onOtaFail(null);
                }
                ScaleVAManagerService.getInstance(context).stopConnect();
            } else if (currentDevice.isOldWspScale()) {
                ScaleWspBleService.stop(context);
            } else if (currentDevice.isNewWspScale()) {
                ScaleNewWspService.stop(context);
            }
        } else if (currentDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(context);
        } else {
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
            ScaleFoodietManager.getInstance(context).stopConnect();
        }

        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice方法调用");
        // currentDevice is cleared only after 200 ms, so calls made in between still see the old
        // device.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 获取OTA备份的bleScale
     *
     * @return BleScale
     */
    public BleScale getOtaBackUpBleScale() {
        // Null until a VA scale has been connected through connectDevice or
        // connectUserScaleDevice; the value is kept after a disconnect.
        return connectedScale;
    }

    /**
     * 获取OTA备份的 BleUser
     *
     * @return BleUser
     */
    public BleUser getOtaBackUpUser() {
        // Same lifetime as getOtaBackUpBleScale: only the VA connect paths set it, and it is kept
        // after a disconnect.
        return bleUser;
    }

    /**
     * 初始化sdk
     *
     * @param appId         appId
     * @param firstDataFile 数据文件路径
     * @param callback      初始化回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Checks run in the order callback, appId, path, BLE support. A null callback returns with
        // nothing reported and lastStatus unchanged.
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Of the initSdk overloads, only this one also copies the app id into
        // BleScanManager.NOW_APP_ID.
        BleScanManager.NOW_APP_ID = this.appId;
        try {
            this.callback = callback;
            // The file is read and checked in DecodeTask, so this method returns before the result
            // arrives; only a failure to start the task is reported here.
            new DecodeTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "读取文件数据异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Receivers are registered right after the task starts, whatever the later result of the
        // file check turns out to be.
        registerLocalReceivers();
    }

    /**
     * 通过数据文件的uri初始化sdk
     *
     * @param appId    appId
     * @param uri      the data file uri
     * @param callback QNResultCallback
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws for a URI that is not an absolute file URI; the catch turns
            // that into ERROR_ILLEGAL_ARGUMENT.
            String firstDataFile = new File(uri).getAbsolutePath();
            this.callback = callback;
            new DecodeTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Reached even when the URI conversion failed, because the catch above does not return.
        registerLocalReceivers();
    }

    /**
     * 通过数据文件内容初始化sdk
     *
     * @param appId      appId
     * @param dataBase64 打包的数据文件内容
     * @param saveData   未使用
     * @param callback   QNResultCallback
     */
    public void initSdk(String appId, String dataBase64, boolean saveData, QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(dataBase64)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // This overload decodes synchronously on the calling thread and never contacts the server,
        // so the callback is called before the method returns.
        this.appId = appId;
        this.callback = callback;

        // Newlines are stripped from the content before unpacking, as initSdk2 does for a file.
        String content = YLPacker.unpack(dataBase64.replaceAll("\\n", "").trim());
        SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData：" + content);
        FileData fileData = FileDataParser.parse(content);
        if (fileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + content);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A non-empty package list that does not contain the app's package name as a substring
        // gives ERROR_PACKAGE_NAME.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        BuildInfo.applyFileData(fileData);
        verifyPackageName(callback);
        // Reached only after a successful parse; the early returns above leave no receivers
        // registered by this call.
        registerLocalReceivers();
    }


    /**
     * 开始扫描 扫描的设备需要自己连接
     *
     * @param result 回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback result) {
        // Checks run in the order callback, init, listener, Bluetooth state, and the first failure
        // returns after one callback.
        if (result == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--callback为null");
            return;
        }

        //未初始化
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            result.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Both the listener and its receiver come from setBleDeviceDiscoveryListener. After a null
        // listener the receiver is gone, so scanning is refused.
        if (discoveryListener == null || dataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            result.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleState(result)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean isNotCheckGPS = false;
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
            // Enhanced advertising starts before the scan when the config asks for it.
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedAdvertise(config);
            }
        }

        //运行在安卓12模式下，不检测GPS
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }

        //开始扫描蓝牙设备
        BleScanService.startScan(context, SCAN_ID, isNotCheckGPS);
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means the scan service was asked to start. Found devices and scan failures arrive
        // later through dataReceiver.
        lastStatus = CheckStatus.OK;
        result.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener) {
        // A null listener stops the scan, then unregisters and drops the receiver.
        // discoveryListener keeps the old listener, but startBleDeviceDiscovery still refuses
        // because dataReceiver is null.
        if (bleDeviceDiscoveryListener == null) {//设置了null的监听

            if (dataReceiver != null) {
                dataReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataReceiver = null;
            }

            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");

        } else {

            // 如果监听不为空 重复设置的话 需要清除之前的
            if (dataReceiver != null) {
                // Replacing a listener unregisters the old receiver without calling stopScan on
                // it.
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.discoveryListener = bleDeviceDiscoveryListener;
            // The new receiver gets the listener, the shared handler and the application context,
            // and listens for device-appear, scan-start, scan-stop and scan-failure actions.
            dataReceiver = new DeviceReceiver(bleDeviceDiscoveryListener, handler, context);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_device_appear");
            intentFilter.addAction("action_start_scan");
            intentFilter.addAction("action_stop_scan");
            intentFilter.addAction("action_scan_fail");

            LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);

            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");

        }
    }

    /**
     * 设置蓝牙测距仪监听，传入null时注销监听
     */
    public void setBleRulerListener(QNBleRulerListener rulerListener) {
        // A null listener unregisters and drops the receiver. A receiver is created only when none
        // exists, so to switch to another listener, pass null first.
        if (rulerListener == null) {
            if (rulerListenerReceiver != null) {
                rulerListenerReceiver.setListener(null);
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

    /**
     * Reports lastStatus as it stands rather than setting OK, so the callback repeats the outcome
     * of the last operation.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "进入stopBleDeviceDiscovery");
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        if (config != null) {
            if (config.isEnhanceBleBroadcast()) {
                stopAdvertising();
            }
        }
        // With a current device of type 120, 121, 123 or 124, the discovery listener only gets
        // onStopScan, and dataReceiver.stopScan is skipped.
        if (currentDevice != null && discoveryListener != null && (
                currentDevice.getDeviceType() == 124 ||
                        currentDevice.getDeviceType() == 121 ||
                        currentDevice.getDeviceType() == 120 ||
                        currentDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "是广播秤 return");
            return;
        }

        if (dataReceiver != null) {
            dataReceiver.stopScan();
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // A null callback is allowed here; the scan has already been stopped above.
        if (callback == null) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接设备
     */
    public void connectDevice(@NonNull QNBleDevice qnBleDevice, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Checks run in the order callback, init, device, user, data receivers, Bluetooth state,
        // gender. Each failure sets lastStatus and reports once.
        if (callback == null) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A null user is replaced by a built-in default: a fixed id, height 170, male, born 30
        // years before today, no shape or goal, and zero clothes weight.
        if (qnUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();
            Calendar birthday = Calendar.getInstance();
            birthday.add(Calendar.YEAR, -30);
            qnUser = defaultUser.fillUser("123456789", 170, "male", birthday.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "构建用户:" + qnUser);
        }

        // Both receivers come from setDataListener, which must run before connecting.
        if (dataEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }

        // A null from toBleUser is reported as ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());

        if (bleUser == null) {
            SdkLogger.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Device, user and receivers are bound here, before the algorithm check below, so an
        // ERROR_USER_SHAPE_GOAL_TYPE result still leaves currentDevice set to this device.
        currentDevice = qnBleDevice;
        this.currentUser = qnUser;

        if (connectionChangeManager != null) {
            connectionChangeManager.addDevice(qnBleDevice);
        }

        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(qnBleDevice);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(qnBleDevice);
            scaleEventReceiver.setUser(qnUser);
        }

        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // A null config counts as unit 0. The height unit maps 0 to 1 and 1 to 2; any other value
        // leaves the stored scale config's height unit unchanged.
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

        // How the algorithm is chosen: a -1 from matchAlgorithm fails; 0 or 10 falls back to the
        // device default; a valid selfhood then overrides; a device default of 1 overrides
        // everything. For example, match 10 with default 4 and no selfhood gives 4, adding
        // selfhood 5 gives 5, and a default of 1 always gives 1.
        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());

        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "传入的用户信息 " + qnUser);

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "fmf: " + BuildInfo.fmf);
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(qnBleDevice.getMac());
        scale.setModelId(qnBleDevice.getModeId());

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectDevice--DecoderDeviceType:" + qnBleDevice.getDecoderDeviceType());

        // Scale category: type 120 without one-to-one becomes 121 for a WiFi-account scale and 120
        // otherwise; any one-to-one device becomes 124; a WiFi device 130; anything else 100. The
        // type 140, type 160 and final else branches below overwrite it with the decoder type.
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

        // Type 120 and one-to-one devices connect through ScaleBroadcastService rather than a
        // direct connection service.
        if (qnBleDevice.getDeviceType() == 120 || qnBleDevice.getOneToOne()) {
            //开启广播服务,开启扫描服务
            boolean notCheckGPS = false;
            QNConfig config1 = DeviceConfigStore.getInstance().getConfig();
            if (config1 != null) {
                notCheckGPS = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    sendEnhancedAdvertise(config1);
                }
                // The duration is set to 0 on the shared stored config itself, so the change stays
                // for later calls.
                config1.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                notCheckGPS = true;
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGPS);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙广播秤连接服务");

        } else if (qnBleDevice.getDeviceType() == 140) {

            BleEventReceiver connectionManager = connectionChangeManager;
            if (connectionManager != null) {
                // The WiFi config comes from connectionChangeManager, where connectDeviceSetWiFi
                // stores it. The OTA URL and key come from a freshly built QNUserScaleConfig, so
                // they are that class's defaults rather than any value the app passed.
                QNWiFiConfig wiFiConfig = connectionManager.getWifiConfig();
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
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            scale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
            // The matched algorithm is converted by athlete type; an eight-electrode device then
            // overrides the user's algorithm with 7.
            bleUser.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(bleUser.getAthleteType(),
                    algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            scale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());

            if (qnBleDevice.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            // VA scales also get resistance-adjust support, the user's adjust-body-age choice, and
            // the device's body-age, baby and buzzer abilities before the VA service connects.
            if (qnBleDevice.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(qnBleDevice.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(qnBleDevice.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(qnBleDevice.isSupportBuzzer()); //是否支持蜂鸣器

                ScaleVAManagerService.getInstance(context)
                        .startConnect(context, scale, bleUser);

                // Among connectDevice's branches, only the VA path records connectedScale and
                // bleUser, which the OTA getters and onOtaFail use.
                connectedScale = scale;
                this.bleUser = bleUser;

                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isOldWspScale()) {
                //开启wsp连接
                scale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, bleUser);
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isNewWspScale()) {
                //开启新版wsp连接
                scale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, bleUser);
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // A type 140 device that is none of VA, old WSP or new WSP fails with
                // ERROR_DEVICE_TYPE.
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--连接不支持的设备!");
                callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
                return;
            }
        } else if (qnBleDevice.isLegacyScale()) {
            // 此类秤的连接服务在该版本中已屏蔽，只记录日志
            try {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (qnBleDevice.getDeviceType() == 160) {
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            //开启身高一体机连接服务
            HeightScaleBleService.start(context, scale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            // Decoder type 127 forces algorithm 7 on both the scale and the user.
            if (qnBleDevice.getDecoderDeviceType() == 127) {
                scale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            //开启蓝牙体脂秤连接服务
            ScaleBleService.start(context, scale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a connection service was started. Connection progress and data arrive later
        // through the receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * Connects a type 140 scale through the old or new WSP service, taking user, deletion, OTA and
     * WiFi settings from QNWspConfig. Checks before currentDevice is set reject without changing
     * any state. The user, secret, index and WiFi checks after that point leave currentDevice,
     * currentUser and the receivers pointing at this device. Several rejections, such as the
     * device-type and register/change checks, report without writing lastStatus.
     */
    public void connectWspDevice(QNBleDevice bleDevice, QNWspConfig qnWspConfig, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--device==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == qnWspConfig) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "QNWspConfig--config==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        int deviceType = bleDevice.getDeviceType();
        if (deviceType != 140) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist may not both be true; in visitor mode these
        // flags are not checked together here.
        if ((!qnWspConfig.isVisitor()) && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (null == dataEventReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mDataEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == scaleEventReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mScaleEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnWspConfig.getOtaConfig();
        // An OTA config needs the OTA receiver created by setQNBleOTAListener.
        if (null != qnBleOTAConfig && null == otaReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--mQNBleOTAEventReceiver==null");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(qnResultCallback)) {
            return;
        }

        QNUser qnUser = qnWspConfig.getCurUser();
        BleUser bleUser;

        // Without a user, a placeholder BleUser is built (index and key -1, birthday now, not a
        // visitor, no sync) and copied into a new QNUser, so the code below still has a user to
        // read.
        if (null == qnUser) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, bleDevice.isUserScale());
        }

        // The QNUser flags are inverted into the BleUser's close and hide flags: measureFat false
        // closes fat measurement, and indicateDis false hides the indicator.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        bleUser.setBleTransfer(qnWspConfig.isBleTransfer());

        if (bleDevice.isBowScale()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            // If either coordinate is empty, it only logs and goes on. If both pass
            // isValidCoordinate, they are reformatted in place on the caller's config; otherwise
            // the call fails with ERROR_ILLEGAL_ARGUMENT.
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (GeoCoordUtils.isValidCoordinate(longitude) && GeoCoordUtils.isValidCoordinate(latitude)) {
                qnWspConfig.setLongitude(GeoCoordUtils.formatCoordinate(longitude));
                qnWspConfig.setLatitude(GeoCoordUtils.formatCoordinate(latitude));
            } else {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
                return;
            }
        }
        // From here on, currentDevice, currentUser and the receivers point at this device even if
        // a later check rejects the call.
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

        QNConfig qnConfig = DeviceConfigStore.getInstance().getConfig();
        // Only the weight unit is pushed to the scale config here; unlike connectDevice, the
        // height unit is left as stored.
        int scaleUnit = BitMapper.toBitFlag(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();

        // Same algorithm order as connectDevice: -1 fails, 0 or 10 uses the device default, a
        // valid selfhood overrides, and a device default of 1 wins.
        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = bleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (bleDevice.getDefaultAlgorithm() == 1) algorithm = 1;
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "selfhood:" + qnUser.getSelfhood() + " fmf: " + BuildInfo.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isBowScale());
        // A device with exactly this Bluetooth name gets a flag on the scale object.
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());

        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());

        // The OTA data and version travel to the WSP service on the scale object, together with
        // the connection settings.
        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--秤类型:" + bleDevice.getDeviceType());
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--DecoderDeviceType:" + bleDevice.getDecoderDeviceType());
        bleScale.setScaleCategory(bleDevice.getDecoderDeviceType());
        // The algorithm is converted by athlete type here; an eight-electrode device then
        // overrides it with 7.
        bleUser.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(bleUser.getAthleteType(), algorithm));

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" +
                bleUser.getAlgorithm());

        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // The delete list goes into the shared WspUserDeleteConfig singleton, and only when it is
        // non-empty; an empty list leaves whatever that singleton already holds.
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> userList = new ArrayList<>();
            for (int index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }
        // User modes apply only with a real user. Visitor mode sets visitor and sync. Register
        // mode sets index -1 and needs a secret from 1 to 9999. Otherwise a non-visitor needs
        // index 1 to 8, and isChange turns on sync. For example, secret 0 or 10000 fails, and
        // index 9 fails.
        if (null != qnWspConfig.getCurUser()) {
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    qnResultCallback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                            CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else {
                if (!bleUser.isVisitorMode()) {
                    if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                        SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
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
        // WiFi checks, in order: SSID present, a serve URL or data URL present, OTA URL present,
        // encryption key present and exactly 16 chars. The first failure reports
        // ERROR_ILLEGAL_ARGUMENT.
        if (null != qnWspConfig.getWifiConfig()) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-wifi 配置名称为null");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) &&
                    TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // A missing serve URL is filled from the data URL, written back into the caller's WiFi
            // config object.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl())
                    && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-otaUrl 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-encryption 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // length() counts UTF-16 chars, so a key of 16 ASCII characters passes and one of 15
            // or 17 fails.
            if (qnWspConfig.getEncryption().length() != 16) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "connectWspDevice-配网信息为空");
        }
        // VA scales are not handled here and end in ERROR_DEVICE_TYPE; connectUserScaleDevice is
        // the path that starts them.
        if (bleDevice.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (bleDevice.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--连接不支持的设备!");
            qnResultCallback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
            return;
        }
        qnResultCallback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type 140 user-managed scale, VA scales included, from QNUserScaleConfig, sharing
     * connectWspDevice's early checks, placeholder user and algorithm order. Here the registered
     * user list becomes a delete list, the WiFi serve URL is required with no data-URL fallback,
     * buzzer and custom settings are applied, and secret or index errors use ERROR_USER_SECRET and
     * ERROR_USER_INDEX.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error(TAG, "connectWspDevice--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            SdkLogger.error(TAG, "QNWspConfig--config==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤："+checkStatus.getMsg());
            return;
        }

        // 注册与修改用户不能同时开启
        if(!config.isVisitor() && config.isChange() && config.isRegist()){
            SdkLogger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            SdkLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            SdkLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }
        QNUser qnUser = config.getCurUser();
        BleUser bleUser;
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            SdkLogger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            // 传入的用户对象
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // Device, user and receivers are bound before the user, WiFi and device-kind checks below,
        // so a later rejection leaves them pointing at this device.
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
        int bleAlgorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (bleAlgorithm == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (bleAlgorithm == 0 || bleAlgorithm == 10) {
            bleAlgorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            bleAlgorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            bleAlgorithm = 1;
        }
        SdkLogger.debug(TAG, "传入的用户信息 " + qnUser);
        SdkLogger.debug(TAG, "fmf: " + BuildInfo.fmf);
        scale.setAlgorithm(bleAlgorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isBowScale());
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
        SdkLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        scale.setScaleCategory(device.getDecoderDeviceType());


        bleUser.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(bleUser.getAthleteType(), bleAlgorithm));
        SdkLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + bleAlgorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // With a user list, every slot from 1 to 8 not taken by a listed user is marked for
        // deletion. For example, listed indexes 1 and 3 give a delete list of 2, 4, 5, 6, 7, 8,
        // and an empty user list deletes all eight.
        if (config.getUserlist() != null) {
            List<Integer> registeredIndexes = new ArrayList<>();
            for (QNUser registeredUser : config.getUserlist()) {
                registeredIndexes.add(registeredUser.getIndex());
                SdkLogger.debug(TAG, "传入当前已注册用户坑位" + registeredUser.getIndex());
            }

            // 未注册的坑位都需要删除
            List<Integer> unusedIndexes = new ArrayList<>();
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!registeredIndexes.contains(index)) {
                    unusedIndexes.add(index);
                }
            }

            List<VisitUser> userList = new ArrayList<>();
            for (Integer index : unusedIndexes) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
                SdkLogger.debug(TAG, "传入当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }

        // A non-empty explicit delete list replaces the list built from the user list above, since
        // both go through setDeleteUser.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> userList = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }



        if (config.getCurUser() != null) {
            // Visitor mode takes precedence over the register and change flags.
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {


                if (config.isRegist()) {
                    bleUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        SdkLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus checkStatus = CheckStatus.ERROR_USER_SECRET;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        SdkLogger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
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
                SdkLogger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The serve URL itself is required here, with no fallback to a data URL.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                SdkLogger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                SdkLogger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                SdkLogger.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                SdkLogger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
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
            SdkLogger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);

        } else {
            scale.setWspWiFIInfo(null);
            SdkLogger.info(TAG, "connectUserScaleDevice-配网信息为空");
        }

        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        if (device.isSupportBuzzer()) {// 蜂鸣器的配置
            SdkLogger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // Buzzer mode DEFAULT leaves the scale's setting alone. CLOSE maps to DISABLE, OPEN to
            // ENABLE and any other mode to NO_SET, sent through the user's VA scale config.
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

        // VA scales get a VA custom config and a fat grade from the area code: Asia gives 1, and
        // any other area gives 2.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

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


            ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);
            connectedScale = scale;

            this.bleUser = bleUser;
            SdkLogger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");

        } else {
            // Non-VA scales get a WSP custom config with the same close-fat and long-validity
            // flags, then start the old or new WSP service.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, bleUser);
                SdkLogger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");

            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, bleUser);
                SdkLogger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");

            } else {
                SdkLogger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }

        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks callback, init and device, then passes the device's MAC to disconnectDevice2.
        if (callback == null) {
            SdkLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectDevice2(device.getMac(), callback);
    }

    /**
     * Same checks with the MAC given directly; an empty MAC gives ERROR_ILLEGAL_ARGUMENT.
     * disconnectRulerDevice also arrives here.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectDevice2(mac, callback);
    }

    /**
     * Requires BLE support and init. A null listener is only logged, so the connection listener
     * cannot be removed through this method.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        SdkLogger.info(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (this.connectionChangeManager != null) {
            this.connectionChangeManager.setConnectionListener(listener);
            this.connectionChangeManager.addDevice(currentDevice);
        }
    }

    /**
     * The support and permission checks come before the null check, so without Bluetooth
     * permission a null listener neither unregisters the receiver nor is called.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }
        if (!BleUtils.hasBlePermission(context)) {
            SdkLogger.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }
        // Passing null unregisters and drops the system receiver; a later non-null listener
        // registers a new one.
        if (listener == null) {
            SdkLogger.error(TAG, "setBleStateListener--listener==null");
            if (this.bluetoothReceiver != null) {
                this.context.unregisterReceiver(this.bluetoothReceiver);
                this.bluetoothReceiver = null;
            }
            return;
        }
        // A new receiver is registered only when none exists; otherwise the existing one just gets
        // the new listener.
        if (this.bluetoothReceiver == null) {
            this.bluetoothReceiver = new BluetoothStateReceiver();
            context.registerReceiver(this.bluetoothReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        }
        this.bluetoothReceiver.setStateListener(listener);
    }

    /**
     * Both old receivers are always unregistered first, so null clears them. A new listener gets
     * two receivers fed with the currentDevice and currentUser of this moment, and the connect
     * methods update them later through addDevice and setUser.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (this.dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.dataEventReceiver);
            this.dataEventReceiver = null;
        }
        if (this.scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.scaleEventReceiver);
            this.scaleEventReceiver = null;
        }
        if (listener == null) {
            SdkLogger.info(TAG, "setDataListener--listener==null");
            return;
        }
        SdkLogger.info(TAG, "setDataListener--设置蓝牙数据监听");
        // Each receiver is assigned before its register method runs, because
        // registerScaleReceivers and registerUserReceivers read these fields.
        dataEventReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
        SdkLogger.info(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerUserReceivers();
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters; a non-null listener replaces the receiver set earlier.
        if (listener == null) {
            SdkLogger.info(TAG, "setKitchenDataListener--listener==null");
            if (this.kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.kitchenDataReceiver);
                this.kitchenDataReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (this.kitchenDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.kitchenDataReceiver);
        }
        this.kitchenDataReceiver = new KitchenDataReceiver(listener);
        // Besides food-scale data, the kitchen receiver also subscribes to the connection-state
        // and error broadcasts.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.kitchenDataReceiver, filter);
    }

    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters; a non-null listener replaces the receiver set earlier.
        if (listener == null) {
            SdkLogger.info(TAG, "setQNBleOTAListener--listener==null");
            if (this.otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.otaReceiver);
                this.otaReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        if (this.otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.otaReceiver);
        }
        this.otaReceiver = new OtaEventReceiver(listener);
        // The OTA receiver subscribes to the five OTA actions plus the error broadcast.
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.otaReceiver, filter);
    }

    /**
     * Returns the shared stored config, or a new default when none is stored; changes made to that
     * default are not saved to DeviceConfigStore.
     */
    public QNConfig getConfig() {
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        return config == null ? new QNConfig() : config;
    }

    /**
     * Deprecated text form of convertWeight; both map the unit with BitMapper.toBitFlag first.
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        return UnitFormatUtils.formatWeight(weight, BitMapper.toBitFlag(targetUnit));
    }

    /**
     * Returns the weight in the target unit, after mapping the QNUnit code with
     * BitMapper.toBitFlag.
     */
    public double convertWeight(double weight, int targetUnit) {
        return UnitFormatUtils.toUnitValue(weight, BitMapper.toBitFlag(targetUnit));
    }

    /**
     * Shortest form: athlete type 0, no shape or goal, zero clothes weight, index and secret 0,
     * and no indicator config, all validated by the full overload.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId,
                height,
                gender,
                birthDay,
                0,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0,
                0,
                0,
                callback);
    }

    /**
     * Adds the athlete type, which the full overload accepts only as 0 or 1.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            int athleteType,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId,
                height,
                gender,
                birthDay,
                athleteType,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0,
                0,
                0,
                callback);
    }

    /**
     * Adds shape and goal, which must map to an algorithm in AlgorithmHelper, or the call fails
     * with ERROR_USER_SHAPE_GOAL_TYPE.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay,
                0, shape, goal, 0, 0, 0, callback);
    }

    /**
     * Athlete type plus shape and goal; clothes weight, index and secret default to 0.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay,
                athleteType, shape, goal, 0, 0, 0, callback);
    }

    /**
     * Adds the clothes weight, which must not be negative.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            double clothesWeight,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay,
                athleteType, shape, goal, clothesWeight, 0, 0, callback);
    }

    /**
     * Passes no indicator config. The full overload logs appId and appSecretKey as index and
     * secret and requires both to be non-negative.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            double clothesWeight,
                            int appId,
                            int appSecretKey,
                            @NonNull QNResultCallback callback) {

        return buildUser(userId, height, gender, birthDay, athleteType, shape, goal,
                clothesWeight, appId, appSecretKey, null, callback);
    }

    /**
     * @noinspection ConstantValue
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDay,
                            int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            double clothesWeight,
                            int appId,
                            int appSecretKey,
                            QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback callback) {

        // Validation order: callback, init, shape, goal, gender, userId, birthday, age, athlete
        // type, shape-goal match, clothes weight, index, secret. The first failure sets
        // lastStatus, reports once and returns null.
        if (callback == null) {
            SdkLogger.error(TAG, "buildUser--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            SdkLogger.error(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (shape == null) {
            SdkLogger.error(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (goal == null) {
            SdkLogger.error(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly lowercase "male" or "female"; for example, "Male" fails.
        if (!(gender != null && (gender.equals("male") || gender.equals("female")))) {
            SdkLogger.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            SdkLogger.error(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthDay == null) {
            SdkLogger.error(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A birthday that BirthdayUtil.ageOf turns into a negative age is rejected.
        if (BirthdayUtil.ageOf(birthDay) < 0) {
            SdkLogger.error(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtil.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // athlete type must be 0 or 1
        if (!(athleteType == 0 || athleteType == 1)) {
            SdkLogger.error(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (AlgorithmHelper.matchAlgorithm(shape, goal) == -1) {
            SdkLogger.error(TAG, "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }


        if (clothesWeight < 0) {
            SdkLogger.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (appId < 0) {
            SdkLogger.error(TAG, "buildUser--index:" + appId);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (appSecretKey < 0) {
            SdkLogger.error(TAG, "buildUser--secret:" + appSecretKey);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().fillUser(userId,
                height,
                gender,
                birthDay,
                athleteType,
                shape,
                goal,
                clothesWeight,
                appId,
                appSecretKey,
                indicateConfig
        );

        // Success is reported through a local OK status, so lastStatus is not changed on this
        // path.
        CheckStatus ok = CheckStatus.OK;
        callback.onResult(ok.getCode(), ok.getMsg());

        return user;
    }

    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice,
                                   int rssi,
                                   @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {

        // Only failures call the callback; a device that builds is returned with no callback and
        // with lastStatus unchanged.
        if (callback == null) {
            SdkLogger.error(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            SdkLogger.error(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (bluetoothDevice == null || scanRecord == null) {
            SdkLogger.error(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A null from fromAdvertisement is reported as ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice device = new QNBleDevice().fromAdvertisement(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            // The log line is skipped when BleScanManager's app-id check says so, but the error is
            // still reported.
            if (!BleScanManager.isRenphoAppId()) {
                SdkLogger.error(TAG, "buildDevice--广播数据异常");
            }
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        return device;
    }

    @Deprecated
    public QNBleDevice buildFlutterDevice(String macAddr, String scanRecord) {
        return new QNBleDevice().fromFlutterParams(macAddr, scanRecord);
    }

    /**
     * 创建一个广播设备{@link QNBleBroadcastDevice}的对象
     *
     * @param bluetoothDevice 蓝牙设备
     * @param rssi       信号强度
     * @param scanRecord 广播数据
     * @param callback   操作结果
     * @return 广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Parses the raw scan record, wraps it with the device and RSSI, and accepts only a
        // recognised, supported scale of type 120 or 121.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildDevice--还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        com.dravanex.qnble.scanner.ScanResult qNScanResult = new com.dravanex.qnble.scanner.ScanResult(bluetoothDevice,scanRecord1, rssi,null);
        int type = ScaleBleUtils.checkScaleType(qNScanResult);
        if (!ScaleBleUtils.isQNScale(qNScanResult) || !BleScanFilter.isSupportedScale(qNScanResult)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildBroadcastDevice--参数异常");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (type != 121 && type != 120) {
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildBroadcastDevice--不是广播秤");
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
     * @param bluetoothDevice 蓝牙设备
     * @param rssi       信号强度
     * @param scanRecord 广播数据
     * @param callback   操作结果
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice,int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Type 123 builds with false and type 101 with true as the second buildData argument; any
        // other recognised scale gives ERROR_DEVICE_TYPE.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        com.dravanex.qnble.scanner.ScanResult qNScanResult = new com.dravanex.qnble.scanner.ScanResult(bluetoothDevice,scanRecord1, rssi,null);
        int type = ScaleBleUtils.checkScaleType(qNScanResult);
        if (!ScaleBleUtils.isQNScale(qNScanResult) || !BleScanFilter.isSupportedScale(qNScanResult)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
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
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildKitchenDevice--不是厨房秤");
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
        // This method does not check sdkInitialized. Type 140 devices are refused, and only a type
        // 100 device with WiFi support is registered, through BleRegisterApiTask.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }

        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // registeredMacs holds MACs already handled by BleRegisterApiTask; a repeat call for the
            // same MAC answers OK at once and sends no second request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                //秤被添加过，直接返回
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                // BleRegisterApiTask gets the shared registeredMacs list and reports through
                // callback; the array order is appId, MAC, model id.
                new BleRegisterApiTask(this, callback, registeredMacs).execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "registerWiFiBleDevice--注册请求异常：" + e);
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "registerWiFiBleDevice--" + "设备异常，非双模秤：" + status.getMsg());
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
        // A type 140 device is refused when checkServerVail() returns false, and the serve URL is
        // written to the log; device and wifiConfig are not null-checked, so a null for either
        // throws here.
        if (device.getDeviceType() == 140 && !wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "设备异常，非双模称：" + status.getMsg());
            return;
        }
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectDeviceSetWiFi--" + "参数错误：" + status.getMsg());
            return;
        }
        // The WiFi config is stored on connectionChangeManager before connecting, and
        // connectDevice reads it back in its type 140 branch, so these two steps must stay in this
        // order.
        connectionChangeManager.setWifiConfig(wifiConfig);
        connectDevice(device, user, callback);
    }

    /**
     * 设置日志接口
     *
     * @param qnLogListener 日志接收接口
     */
    public void setLogListener(QNLogListener qnLogListener) {
        // A forwarding lambda is installed even for a null listener; with null, every external log
        // is dropped.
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
        // Runs the same init, argument, receiver and gender checks as connectDevice but skips the
        // Bluetooth-state check and starts no connection service.
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (currentDevice == null || TextUtils.isEmpty(currentDevice.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (currentUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnDelegate == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // As in connectDevice, a null from toBleUser is reported as ERROR_USER_GENDER.
        BleUser mUser = currentUser.toBleUser(currentUser, currentDevice.isUserScale());
        if (mUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Binds device and user to the data receivers only; connectionChangeManager is not told
        // about the device here.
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
        int unit = BitMapper.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);

        if (config != null) {
            if (config.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }

        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        //设置算法
        int algorithm = AlgorithmHelper.matchAlgorithm(currentUser.getUserShape(), currentUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // Algorithm order here: -1 fails, 0 or 10 uses the device default, and a valid selfhood
        // overrides.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        //用户自定义算法优先
        if (currentUser.isSelfhoodValid()) {
            algorithm = currentUser.getSelfhood();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(currentDevice.getMac());
        // The scale category is the decoder device type for every device on this path.
        bleScale.setScaleCategory(currentDevice.getDecoderDeviceType());
        bleScale.setModelId(currentDevice.getModeId());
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
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        // Kept on this object and also copied into BleScanService's static title and description
        // fields.
        this.notificationTitle = title;
        this.notificationContent = content;
        BleScanService.notificationTitle = title;
        BleScanService.notificationDesc = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 根据用户信息和体重推算体质数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int area, double weight, Date measureDate) {
        // Requires the physique feature in BuildInfo. The algorithm is 8 for the Asia area code
        // and 1 for any other area, and height, age, gender and athlete type come from the
        // converted user.
        if (!BuildInfo.supportsPhysique()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "当前配置不支持体质推算");
            return null;
        }
        // toBleUser returns null for a user whose gender is neither "male" nor "female".
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "physiqueCalculation--设置的性别异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureDate);
        int algorithm = 1;
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            algorithm = 8;
        }
        scaleData.initWithSecAthlete(algorithm, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 生成体脂秤类型测量数据。
     */
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String model_id, double weight, int resistance, int secResistance, int heartRate, String hmac, Date measureTime) {
        // Refused when BuildInfo has encryption enabled. Raw values are accepted only when they
        // match the unpacked hmac JSON: weight within 0.5, same measure time, same model id, same
        // heart rate and equal resistances. Any mismatch or JSON error returns null.
        if (BuildInfo.isEncryptionEnabled()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String json = YLPacker.unpack(hmac);

        if (null == json) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "hmac 不合法，无法进行解析");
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

            // For example, weight 70.3 against an hmac weight of 70.0 passes, and 70.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            String targetMeasureTime;
            // The measure time is compared in the hmac's own form. A string hmac time means
            // "yyyy-MM-dd HH:mm:ss" in the default time zone; a number means whole epoch seconds,
            // so for example 90500 ms becomes "90".
            if (hMeaureTime instanceof String) {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                targetMeasureTime = sdf.format(measureTime);
            } else {
                targetMeasureTime = String.valueOf(measureTime.getTime() / 1000);
            }

            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(targetMeasureTime)) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "上传时间不一致,measureTime=" + targetMeasureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(model_id)) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + model_id);
                return null;
            }

            if (hHeartRate != heartRate) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // Both sides are ints, so any difference is above 0.5: the resistances must match
            // exactly.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }

            // 由两路阻抗换算内阻
            double internalResistance = resistance * 1.5;
            scaleStoreData.setUser(qnUser);
            scaleStoreData.setWeight(weight);
            scaleStoreData.setInnerResistance50(new BigDecimal(String.valueOf(secResistance * 3 - internalResistance)).setScale(0, RoundingMode.HALF_UP).intValue());
            scaleStoreData.setInnerResistance500(new BigDecimal(String.valueOf(internalResistance - secResistance)).setScale(0, RoundingMode.HALF_UP).intValue());
            scaleStoreData.setHeartRate(heartRate);
            scaleStoreData.setDeviceCategory(deviceCategory);
            scaleStoreData.setMeasureTime(measureTime);
            scaleStoreData.setUserScaleFlag(isUserScale);
            // The device is rebuilt from the caller's model id and the hmac's MAC, when the hmac
            // has one.
            QNBleDevice bleDevice = new QNBleDevice().withModelIdAndMac(model_id, mac);
            scaleStoreData.setBleDevice(bleDevice);
            return scaleStoreData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns QNBLEState ordinals, so the numbers depend on the enum's declaration order. Support
     * is checked before permission, and an exception from the adapter gives Unknown.
     */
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
        // Checks run in the order callback, init, device MAC, kitchen receiver, Bluetooth state.
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (qnBleKitchenDevice == null || TextUtils.isEmpty(qnBleKitchenDevice.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenDataReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleState(callback)) {
            return;
        }

        this.kitchenDevice = qnBleKitchenDevice;
        kitchenDataReceiver.setKitchenDevice(qnBleKitchenDevice);
        BleScale scale = new BleScale();
        scale.setMac(qnBleKitchenDevice.getMac());
        // Kitchen scales always connect as category 101 through ScaleFoodietManager;
        // disconnectDevice2 later matches the MAC against kitchenDevice.
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stored in KitchenConfigManager, with no init or null check.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback resultCallback) {
        // Only the old WSP service is asked to reset. A false result is reported as
        // ERROR_DEVICE_TYPE, and lastStatus is not touched.
        boolean result = ScaleWspBleService.reset(context);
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
        // Needs only a current device. The user's algorithm is chosen as in connectDevice,
        // including the athlete conversion and the eight-electrode 7, then sent to the VA service;
        // a false result from that service becomes ERROR_DEVICE_TYPE.
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        BleUser user = qnUser.toBleUser(qnUser, currentDevice.isUserScale());
        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (currentDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "切换到用户 " + qnUser);
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "fmf: " + BuildInfo.fmf);
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--DecoderDeviceType:" + currentDevice.getDecoderDeviceType());
        user.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(user.getAthleteType(), algorithm));
        SdkLogger.debug("QNBleApi-qnsdkX-2.23.0", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + user.getAlgorithm());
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
            // Dispatch by decoder type: 128, 129, 134 and 143 go to the VA service, 131 to old WSP
            // and 132 to new WSP. Any other type, or no device, gives ERROR_DEVICE_TYPE.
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
        // Needs both a current user and a current device. The VA, old WSP or new WSP service
        // returns whether it took the command, and false or any other scale kind becomes
        // ERROR_DEVICE_TYPE.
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
        if (currentUser != null && currentDevice != null) {
            // Only VA scales take this switch; any other device, or no device, gives
            // ERROR_DEVICE_TYPE.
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
        // Sets the BleUtils flag directly, with no init check.
        BleUtils.setIgnoreAdvertise(isIgnore);
    }

    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The map holds update_time_stamp plus one entry per model, keyed by internal model; if
        // two models share an internal model, the later one is kept.
        Map<String, String> deviceInfoList = new HashMap<>();
        String updateTimeStamp = String.valueOf(BuildInfo.updateTimeStamp);
        deviceInfoList.put("update_time_stamp", updateTimeStamp);
        for (int i = 0; i < BuildInfo.models.size(); i++) {
            FileData.ModelsBean modelsBean = BuildInfo.models.get(i);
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
        // Needs only the ruler receiver from setBleRulerListener, with no init or Bluetooth check.
        // The tape user gets the MAC, model id and Bluetooth name, and an empty user id.
        if (rulerListenerReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.23.0", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        this.rulerDevice = qnBleRulerDevice;
        rulerListenerReceiver.setRulerDevice(qnBleRulerDevice);
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(qnBleRulerDevice.getMac());
        tapeUser.setInternalModel(qnBleRulerDevice.getModeId());
        tapeUser.setBluetoothName(qnBleRulerDevice.getBluetoothName());
        TapeBleService.start(context, tapeUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice qnBleRulerDevice,
                                      @NonNull QNResultCallback callback) {
        // Goes through disconnectDevice by MAC, so it needs sdkInitialized and reaches the ruler
        // branch of disconnectDevice2.
        disconnectDevice(qnBleRulerDevice.getMac(), callback);
    }

    /**
     * Works like DecodeTask but reads resultCallback: it runs initSdk2 with isLocal false and
     * clears resultCallback afterwards.
     */
    private static class DataTask extends WeakAsyncTask<QNBleApi, Void, String, Void> {

        public DataTask(QNBleApi target) {
            super(target);
        }

        @Override
        protected void onPreExecute(QNBleApi target) {
        }

        @Override
        protected Void doInBackground(QNBleApi target,String... string) {
            String data = string[0];
            if (TextUtils.isEmpty(data) || target.resultCallback == null) {
                SdkLogger.info("QNAsyncTask", "doInBackground中数据异常:" + data);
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
        // Usable only when resistance encryption is enabled, the opposite condition to
        // generateScaleData.
        if (!BuildInfo.isResEncryptEnabled()) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "未启用阻抗加密时不能使用此方法!");
            callback.onResult(CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getCode(), CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getMsg());
            return null;
        }
        QNScaleStoreData scaleData = new QNScaleStoreData();
        String unpackHMAC = YLPacker.unpack(hmac);
        if (unpackHMAC == null) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "hmac 不合法，无法进行解析");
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
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            if (json.has("category")) {
                category = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(json,"user_scale_flag");
            }

            Date measureTimeDate;
            // The measure time may be a "yyyy-MM-dd HH:mm:ss" string in the default time zone or
            // epoch seconds; for example, 90 becomes 90000 ms.
            if (measureTime instanceof String) {
                measureTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime);

            } else {
                measureTimeDate = new Date(1000 * Long.valueOf(measureTime.toString()));
            }

            if (TextUtils.isEmpty(modelId)) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "设备型号为空");
                callback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
                return null;
            }
            BleScaleData bleScaleData = new BleScaleData();
            // A zero from either calibration check fails validation before decryption is tried.
            if (bleScaleData.calcCalibrationPublicResistance(weight, oldResistance50) == 0 ||
                    bleScaleData.calcCalibrationPublicResistance(weight, oldResistance500) == 0) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "校验失败");
                callback.onResult(CheckStatus.DATA_VALIDATION_FAILED.getCode(), CheckStatus.DATA_VALIDATION_FAILED.getMsg());
                return null;
            }
            double decryptPublicResistance50 = bleScaleData.calcDecryptPublicResistance(weight, oldResistance50);
            double decryptPublicResistance500 = bleScaleData.calcDecryptPublicResistance(weight, oldResistance500);

            // The old resistances, decrypted with the weight, must land within 0.5 of the hmac
            // values; for example, 500.3 against 500 passes, and 500.6 fails.
            if (Math.abs(decryptPublicResistance50 - resistance50) > 0.5 ||
                    Math.abs(decryptPublicResistance500 - resistance500) > 0.5) {
                SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "阻抗不一致");
                callback.onResult(CheckStatus.DATA_VALIDATION_FAILED.getCode(), CheckStatus.DATA_VALIDATION_FAILED.getMsg());
                return null;
            }

            QNBleDevice device = new QNBleDevice().withModelIdAndMac(modelId, mac);

            scaleData.setUser(user);
            scaleData.setWeight(weight);
            // The data takes the hmac's resistances, not the decrypted ones.
            scaleData.setInnerResistance50(resistance50);
            scaleData.setInnerResistance500(resistance500);
            scaleData.setHeartRate(heartRate);
            scaleData.setDeviceCategory(category);
            scaleData.setMeasureTime(measureTimeDate);
            scaleData.setUserScaleFlag(userScaleFlag);
            scaleData.setBleDevice(device);

            // OK is reported before generateScaleData runs.
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

            return scaleData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "解析hmac出错");
            callback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
            return null;
        }
    }


    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac, String preEightHmac) {


        // Reports nothing through a callback: any parse or calculation failure is caught, and the
        // method returns null. Device, user and measure method come from HmacParser.
        try {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入user " + user);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入hmac " + hmac);
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac   传入lastHmac " + preEightHmac);
            QNBleDevice qnBleDevice = HmacParser.parseDevice(hmac);

            BleUser bleUser = HmacParser.buildBleUser(user, qnBleDevice.isUserScale());
            int type = HmacParser.getMeasureMethod(user, qnBleDevice);


            JSONObject json = new JSONObject(YLPacker.unpack(hmac));

            // getInt throws when eight_flag is missing, so such an hmac returns null.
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
                // A previous hmac is optional. When one is given, it must also be eight-electrode
                // and carry a method field, which marks it as measurement data.
                if (!TextUtils.isEmpty(preEightHmac)) {
                    JSONObject lastHmacJson = new JSONObject(YLPacker.unpack(preEightHmac));
                    boolean isEightTypeLast = lastHmacJson.optInt("eight_flag") == 1;
                    if (isEightTypeLast) {
                        if (!lastHmacJson.has("method")) {
                            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                            return null;
                        }
                    } else {
                        SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                }
                scaleData.setMethod(7);

                // isChild is 1 unless the device supports WiFi.
                int isChild = 1;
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

                // When the hmac has no origin_resistances, the string is built from the first
                // reading in the order LH20, RH20, LF20, RF20, T20, LH100, RH100, LF100, RF100,
                // T100, weight: eleven comma-separated values.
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
                // A four-electrode hmac must come with a null previous hmac; even an empty string
                // is rejected here.
                if (preEightHmac != null) {
                    SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // A positive stature from the hmac replaces the user's height only while init
                // runs, and the original height is restored afterwards; an hmac bmi then overrides
                // the computed one. For example, a 170 user with stature 172 is computed at 172.
                if (stature > 0) {
                    int userHeight = bleUser.getHeight();
                    bleUser.setHeight((int) stature);
                    scaleData.init(type, bleUser, 0);
                    bleUser.setHeight(userHeight);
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
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "culateScaleDataByHmac出错" + e);
        }
        return null;

    }

    public void applyOta(byte[] bytes, QNResultCallback resultCallback) {



        // Needs a current user and a current device. Only VA scales take the bytes, and
        // otaListener relays progress to the app's OTA listener for the current device.
        if (currentUser == null || currentDevice == null) {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "调用applyData 分支2");
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                    CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        } else {
            SdkLogger.info("QNBleApi-qnsdkX-2.23.0", "调用applyData 分支1");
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
}
