package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.utils.BleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import ble.receiver.BleEventReceiver;
import ble.receiver.BluetoothStateReceiver;
import app.config.BitMapper;
import app.config.DeviceConfigStore;
import app.util.AlgorithmHelper;
import util.BirthdayUtil;
import util.BleSettings;
import util.Converter;
import util.SdkLogger;
import java.util.Date;

/**
 * Public entry point of the SDK; most calls check sdkInitialized first and record the outcome in
 * the shared static lastStatus.
 */
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.23.0";
    /**
     * Static and shared by every instance, so the last failing check in any call overwrites it; it
     * starts as not-initialized.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized;

    private final Context context;
    private final BleSettings bleDelegate;

    private QNBleDevice currentDevice;
    private QNUser currentUser;

    private BleEventReceiver connectionChangeManager;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private DataEventReceiver dataReceiver;
    private KitchenDataReceiver kitchenDataReceiver;
    private OtaEventReceiver otaReceiver;
    private ScaleDataReceiver scaleReceiver;

    /**
     * The callback is checked before initialization, so with a null callback nothing is reported
     * even when the SDK is not initialized.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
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
        performDisconnect(device.getMac(), callback);
    }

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
        // An empty string is rejected the same as null, since TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        performDisconnect(mac, callback);
    }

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
        // The listener is attached only when the receiver already exists; otherwise the call logs
        // and returns with no effect and no error.
        if (this.connectionChangeManager != null) {
            this.connectionChangeManager.setConnectionListener(listener);
            this.connectionChangeManager.addDevice(currentDevice);
        }
    }

    /**
     * When BLE is unsupported or permission is missing, a non-null listener is told the state at
     * once and is not stored.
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
        // Passing null unregisters and drops the system receiver, so a later non-null listener
        // would hit a null receiver here.
        if (listener == null) {
            SdkLogger.error(TAG, "setBleStateListener--listener==null");
            if (this.bluetoothStateReceiver != null) {
                this.context.unregisterReceiver(this.bluetoothStateReceiver);
                this.bluetoothStateReceiver = null;
            }
            return;
        }
        this.bluetoothStateReceiver.setStateListener(listener);
    }

    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Both old receivers are removed before any new registration so a repeated call never
        // leaves two receivers delivering the same data twice.
        if (this.dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.dataReceiver);
            this.dataReceiver = null;
        }
        if (this.scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.scaleReceiver);
            this.scaleReceiver = null;
        }
        // Null means "stop listening": the receivers above are already gone, so returning here
        // leaves no data receiver registered.
        if (listener == null) {
            SdkLogger.info(TAG, "setDataListener--listener==null");
            return;
        }
        SdkLogger.info(TAG, "setDataListener--设置蓝牙数据监听");
        // The receivers capture currentDevice and currentUser as they are now; setting a new
        // device or user later needs this method to be called again.
        dataReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        registerDataReceiver();
        SdkLogger.info(TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerScaleReceiver();
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Unlike setDataListener, a non-null listener replaces the field without unregistering the
        // old receiver first.
        if (listener == null) {
            SdkLogger.info(TAG, "setKitchenDataListener--listener==null");
            if (this.kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.kitchenDataReceiver);
                this.kitchenDataReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        this.kitchenDataReceiver = new KitchenDataReceiver(listener);
        // Connection-state and error broadcasts are included so the kitchen listener also hears
        // link changes and failures, not only weight data.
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
        // Null unregisters; a non-null listener registers a new receiver without removing one set
        // earlier.
        if (listener == null) {
            SdkLogger.info(TAG, "setQNBleOTAListener--listener==null");
            if (this.otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.otaReceiver);
                this.otaReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        this.otaReceiver = new OtaEventReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        // The generic BLE error action is added so OTA listeners receive failures raised outside
        // the OTA actions.
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.otaReceiver, filter);
    }

    public QNConfig getConfig() {
        QNConfig config = DeviceConfigStore.getInstance().getConfig();
        // Never returns null: with no stored config, a fresh default QNConfig is returned, which
        // is not stored.
        return config == null ? new QNConfig() : config;
    }

    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // targetUnit is a unit code and is mapped to a bit flag before conversion; this variant
        // returns formatted text, convertWeight the numeric value.
        return Converter.formatWeight(weight, BitMapper.toBitFlag(targetUnit));
    }

    public double convertWeight(double weight, int targetUnit) {
        return Converter.toUnitValue(weight, BitMapper.toBitFlag(targetUnit));
    }

    /**
     * Shorter overloads fill the remaining fields with neutral defaults (athlete type 0, no shape,
     * no goal, zero weight, id and key) and all end in the full overload below.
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

        // A null indicate config is passed here, which the full overload accepts without a check.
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

        // Every failure below returns null only after reporting a CheckStatus through the
        // callback, so callers must check the return value; a null callback is the one case with
        // no report, only a log line.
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

        // Gender must be exactly "male" or "female", compared case-sensitively, so "Male" or "" is
        // rejected with ERROR_USER_GENDER rather than a generic argument error.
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

        // A negative age means the birthday lies after today; that is rejected, while a birthday
        // of today (age 0) is accepted.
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

        // Shape and goal are checked as a pair: each may be valid alone, but a combination for
        // which no algorithm matches (-1) is rejected.
        if (AlgorithmHelper.matchAlgorithm(shape, goal) == -1) {
            SdkLogger.error(TAG, "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }


        // Zero clothes weight is allowed and is the default the shorter overloads pass; only
        // negative values fail.
        if (clothesWeight < 0) {
            SdkLogger.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The app id and secret key of 0 are what the shorter overloads pass, so 0 must stay valid
        // here; only negative values are rejected.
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

        // The OK result is reported only after every check has passed, so a callback sees exactly
        // one result per call, and lastStatus is left unchanged on success.
        CheckStatus ok = CheckStatus.OK;
        callback.onResult(ok.getCode(), ok.getMsg());

        return user;
    }

    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice,
                                   int rssi,
                                   @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {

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

        // A non-null device from parsing is returned without an OK result, so on success this
        // method calls the callback zero times, unlike buildUser.
        QNBleDevice device = new QNBleDevice().fromAdvertisement(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            // The log line is suppressed for one app id, but the caller still receives
            // ERROR_ILLEGAL_ARGUMENT either way.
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

}
