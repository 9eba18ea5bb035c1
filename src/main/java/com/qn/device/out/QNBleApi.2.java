package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import app.config.DeviceConfigStore;
import ble.receiver.DeviceReceiver;
import util.BleDelegate;
import app.util.BuildInfo;
import util.FileDataParser;
import util.SdkLog;
import util.WeakAsyncTask;

import java.io.File;
import java.net.URI;

@SuppressWarnings("unused")
public class QNBleApi implements QNUnit {

    /**
     * This holds the outcome of the most recent check or operation, shared across all instances.
     * It starts at not-initialized.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    static boolean sdkInitialized = false;

    private static class InstanceHolder {

        @SuppressLint("StaticFieldLeak")
        private static QNBleApi instance;

        /**
         * The instance is created only once, from the first context passed in. Later contexts are
         * ignored. This check is not synchronized.
         */
        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }

        }
    }

    private final Context context;
    private final ContextHandler handler;
    private final BleDelegate bleDelegate;
    private QNResultCallback callback;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleDevice currentDevice;
    private QNBleRulerDevice rulerDevice;
    private String appId;
    private BleScale connectedScale;
    private BleUser bleUser;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DeviceReceiver dataReceiver;

    private static class DecodeTask extends WeakAsyncTask<QNBleApi, Void, String, Void> {

        public DecodeTask(QNBleApi qnBleApi) {
            super(qnBleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleApi) {

        }

        /**
         * This runs off the main thread. initSdk2 is given the callback captured at execute time,
         * which is read through qnBleApi.callback. A later initSdk call that replaces it before
         * this runs changes which callback gets the result.
         */
        @Override
        protected Void doInBackground(QNBleApi qnBleApi, String... params) {
            String content = params[0];
            // An empty path, or a callback already cleared, is only logged. The caller then gets
            // no result at all.
            if (!TextUtils.isEmpty(content) && qnBleApi.callback != null) {
                qnBleApi.initSdk2(params[0], false, qnBleApi.callback);
            } else {
                SdkLog.error("QNAsyncTask", "doInBackground中数据异常:" + content);
            }
            return null;
        }

        /**
         * The callback reference is dropped after the background work, so the instance does not
         * hold the caller's listener afterwards.
         */
        @Override
        protected void onPostExecute(QNBleApi qnBleApi, Void unused) {
            qnBleApi.callback = null;
        }
    }

    /**
     * The advertise manager exists only from LOLLIPOP on. Below that, nothing is stopped.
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
     * This reports each failure through the callback and sets lastStatus. It returns true only
     * when BLE is supported and enabled and, when required, location permission is granted.
     */
    private boolean checkBleState(@NonNull QNResultCallback qsnResultCallback) {
        //手机设备不支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        //没有启用蓝牙
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // The location checks are skipped when the config sets isNotCheckGPS, or when the app runs
        // in Android 12 mode. A null config means the checks run.
        boolean isFlag = config != null && config.isNotCheckGPS();
        //运行在安卓12模式下，不检测GPS
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isFlag = true;
        }
        if (!isFlag) {
            //（没有定位权限）
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                SdkLog.error("QNBleApi-qnsdkX-2.23.0", "checkBle--没有定位权限");
                return false;
            }
            //（没有开启定位）
            if (!BleUtils.isLocationOpen(context)) {
                SdkLog.info("QNBleApi-qnsdkX-2.23.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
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
            SdkLog.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The kitchen scale is cleared only after a 200 ms delay, so the callback fires after
            // stopConnect has been issued. Until then kitchenDevice still matches the mac.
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
            SdkLog.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--断开围度尺的连接");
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
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A mac that does not match any held device is rejected, and nothing is stopped.
        if (!mac.equals(currentDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qsnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // Device types are matched on the raw codes 120, 140 and 160. Any other type falls to the
        // last branch, which stops the plain scale service, the broadcast service and the
        // kitchen-scale connection together.
        if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
            ScaleBroadcastService.stop(context);
        } else if (currentDevice.getDeviceType() == 140) {
            // A VA scale in the middle of OTA is failed first, so the OTA flow sees a failure
            // before its connection is torn down.
            if (currentDevice.isVaScale()) {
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

        SdkLog.info("QNBleApi-qnsdkX-2.23.0", "disconnectDevice方法调用");
        // Clearing currentDevice and reporting OK are put off by 200 ms, after the service stop
        // calls have been issued. A connect that arrives within that window still sees the old
        // device, and this runnable will then null it out.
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
        return connectedScale;
    }

    /**
     * 获取OTA备份的 BleUser
     *
     * @return BleUser
     */
    public BleUser getOtaBackUpUser() {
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
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Only this path publishes the appId to the scan manager. The URI and Base64 overloads set
        // this.appId but not NOW_APP_ID.
        BleScanManager.NOW_APP_ID = this.appId;
        try {
            this.callback = callback;
            // Decoding is asynchronous, so the result arrives later through callback. Receivers
            // are registered right after, whether or not the decode succeeds.
            new DecodeTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "读取文件数据异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            // Even after a failure, execution goes on to register receivers.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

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
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws for non-file or non-hierarchical URIs. That is reported below
            // as an illegal argument.
            String firstDataFile = new File(uri).getAbsolutePath();
            this.callback = callback;
            new DecodeTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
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
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(dataBase64)) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.callback = callback;

        // Newlines are stripped before unpacking, so content wrapped across lines still unpacks.
        String content = YLPacker.unpack(dataBase64.replaceAll("\\n", "").trim());
        SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData：" + content);
        FileData fileData = FileDataParser.parse(content);
        if (fileData == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--解析出来的数据异常：" + content);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The appId in the data is compared ignoring case.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty package-name list in the data allows any app. Otherwise the list is matched by
        // substring containment, so a name that is a substring of a listed entry also passes.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Unlike the file overloads, this path decodes synchronously on the calling thread, before
        // the package check and receiver registration.
        BuildInfo.setFileData(fileData);
        verifyPackageName(callback);
        registerLocalReceivers();
    }


    /**
     * 开始扫描 扫描的设备需要自己连接
     *
     * @param result 回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback result) {
        if (result == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--callback为null");
            return;
        }

        //未初始化
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            result.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Both a discovery listener and the data receiver must exist. The receiver is created when
        // receivers are registered during initSdk.
        if (discoveryListener == null || dataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            result.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleState(result)) {
            SdkLog.error("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The GPS flag sent to the scan service mirrors the rule in checkBleState: it comes from
        // config, or is forced true in Android 12 mode.
        boolean isNotCheckGPS = false;
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
            // The enhanced advertise is sent before scanning starts, and only when a config exists
            // that enables it.
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedAdvertise(config);
            }
        }

        //运行在安卓12模式下，不检测GPS
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }

        //开始扫描蓝牙设备
        BleScanService.startScan(context, "qn-sdk-scan", isNotCheckGPS);
        SdkLog.info("QNBleApi-qnsdkX-2.23.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        result.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }
}
