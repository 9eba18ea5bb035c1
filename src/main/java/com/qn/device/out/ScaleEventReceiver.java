/*
 * Receives Android broadcasts about connected scales and turns each one into a callback on a
 * single QNScaleDataListener. Devices are kept in a map keyed by MAC address, filled by the
 * constructor and addDevice. Each case looks up the device named by the address extra and drops
 * the event when no stored device matches. A user must also be set, through the constructor or
 * setUser, before anything is processed, and a successful registration writes the scale-assigned
 * index back into that user object. Most results reach the listener as integer codes through
 * onScaleEventChange, while listener subtypes get extra callbacks chosen by instanceof checks.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.scale.ota.jieli.OutSideOtaLogger;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import app.util.SdkLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ScaleEventReceiver extends BroadcastReceiver {

    /**
     * May be null. Every callback is guarded by a null check, so without a listener the receiver
     * still logs and still updates device support flags, but it reports nothing.
     */
    private QNScaleDataListener mDataListener;
    /**
     * Keyed by getMac(), so adding a second device with the same MAC replaces the first. Lookups
     * use the address extra as an exact string key, so its text must match the stored MAC
     * character for character.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    /**
     * Shared with the listener. A successful registration changes its index in place, so the
     * caller's own reference sees the new value.
     */
    private QNUser user;

    public ScaleEventReceiver(@NonNull QNBleDevice bleDevice,@NonNull QNUser user,QNScaleDataListener dataListener){
        if(bleDevice != null){
            devices.put(bleDevice.getMac(), bleDevice);
        }
        this.user = user;
        this.mDataListener = dataListener;
    }

    /**
     * A null device is ignored. Otherwise the device is stored or replaced under its MAC.
     */
    public void addDevice(QNBleDevice device){
        if(device != null){
            devices.put(device.getMac(), device);
        }
    }

    /**
     * Setting null makes onReceive drop every broadcast. A later registration writes its index
     * into whichever user is current when the result arrives.
     */
    public void setUser(QNUser user){
        this.user = user;
    }

    /**
     * Two cases check these IDs: the OTA-state event and the BLE version event. Matching is exact
     * string equality against getModeId(), so "099a" would not match "099A".
     */
    ArrayList<String> internalModelIds = new ArrayList<>(Arrays.asList("0981","0996","0997","0998","099A","099B","09F3","0A3D","0A40","0A41","0A44"));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Both guards apply to every action, including ones that never use the user, such as
        // battery level or support flags. Without a user, those events are lost too.
        if(devices.isEmpty()){
            SdkLogger.error("ScaleEventReceiver","当前绑定的设备为null");
            return;
        }
        if(user == null){
            SdkLogger.error("ScaleEventReceiver","当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        // Actions not listed below do nothing, because there is no default branch.
        switch (action) {

            case "com.dravanex.scale.constant.BROADCAST_GET_SN": {
                String strSn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_SN");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Each case follows the same pattern: look up the device by address, then call the
                // listener only if both the listener and the device exist. Here the SN is logged
                // even when it is not delivered.
                if (mDataListener != null && devices.get(macAddress) != null) {
                    mDataListener.readSnComplete(devices.get(macAddress), strSn);
                }
                SdkLogger.info("ScaleEventReceiver","公版蓝牙秤获取SN结果: " + strSn);
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN": {
                String strSn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The WSP callback fires only if the listener implements QNWspScaleDataListener.
                // Otherwise the SN is only logged.
                if (mDataListener != null && devices.get(macAddress) != null && mDataListener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener)mDataListener).wspReadSnComplete(devices.get(macAddress), strSn);
                }
                SdkLogger.info("ScaleEventReceiver","WSP秤获取SN结果: " + strSn);
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT": {
                // A missing extra reads as false, so the listener sees a failed reset.
                boolean resetResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (mDataListener != null && devices.get(macAddress) != null && mDataListener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener)mDataListener).wspRestoreFactorySettings(devices.get(macAddress), resetResult);
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION": {
                boolean locationResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (mDataListener != null && devices.get(macAddress) != null && mDataListener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener)mDataListener).wspLocationSyncStatus(devices.get(macAddress), locationResult);
                }
                SdkLogger.info("ScaleEventReceiver","WSP秤同步地理位置结果: " + locationResult);
            }
            break;

            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {

                // A missing state extra reads as 0. That value is not one of the handled states,
                // so the broadcast falls into the default branch and is ignored.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                // 20: setting WIFI, 22: WIFI set, 21: WIFI setting failed
                switch(state) {
                    // Connection states map to event codes: state 20 gives 1, state 22 gives 2 and
                    // state 21 gives 3.
                    case 20: {
                        if (mDataListener != null && devices.get(macAddress) != null) {
                            mDataListener.onScaleEventChange(devices.get(macAddress), 1);
                        }

                        SdkLogger.info("ScaleEventReceiver","蓝牙秤正在设置WIFI");
                    }
                    break;

                    case 22: {
                        if (mDataListener != null && devices.get(macAddress) != null) {
                            mDataListener.onScaleEventChange(devices.get(macAddress), 2);
                        }
                        SdkLogger.info("ScaleEventReceiver","蓝牙秤设置WIFI成功");
                    }
                    break;

                    case 21: {
                        if (mDataListener != null && devices.get(macAddress) != null) {
                            mDataListener.onScaleEventChange(devices.get(macAddress), 3);
                        }
                        SdkLogger.info("ScaleEventReceiver","蓝牙秤设置WIFI失败");
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            case "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA": {
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                OutSideOtaLogger.log("SDK 收到 EVENT_SCALE_NOW_IN_OTA");
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // The OTA state 15 is reported only for models in internalModelIds. Any other
                    // model is only logged.
                    if(internalModelIds.contains(devices.get(macAddress).getModeId())){
                        mDataListener.onScaleStateChange(devices.get(macAddress), 15);
                    }else{
                        OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA 不符合内部型号 此设备内部型号" + devices.get(macAddress).getModeId());
                    }

                }else{
                    // Logs which of the two guard conditions failed: a missing listener, or an
                    // address with no stored device.
                    OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA mDataListener是否为空 "+(mDataListener == null));
                    OutSideOtaLogger.log("EVENT_SCALE_NOW_IN_OTA mCurDevice是否为空 "+ macAddress +" " + (devices.get(macAddress) == null));
                }
            }
            break;

            case "com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW": {
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Missing extras read as level 0 and not low, and these values are passed on
                // unchanged.
                int batteryLevel = intent.getIntExtra("extra_battery_level_new", 0);
                boolean isLowBattery = intent.getBooleanExtra("extra_battery_is_low_level_new", false);
                if (mDataListener != null && devices.get(macAddress) != null) {
                    mDataListener.onGetBatteryLevel(devices.get(macAddress), batteryLevel, isLowBattery);
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION": {
                int bleVersion = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", 0);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");


                OutSideOtaLogger.log("SDK 收到 bleVersion " + bleVersion);
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // The BLE version goes to the listener only for models listed in
                    // internalModelIds. For example, a device whose getModeId() is "0996" receives
                    // it, and any unlisted ID is only logged.
                    if(internalModelIds.contains(devices.get(macAddress).getModeId())) {
                        mDataListener.onGetBleVer(devices.get(macAddress), bleVersion);
                    }else{
                        OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO 不符合内部型号 此设备内部型号" + devices.get(macAddress).getModeId());
                    }
                }else{
                    OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO mDataListener是否为空 "+(mDataListener == null));
                    OutSideOtaLogger.log("BROADCAST_GET_VA_SCALE_INFO mCurDevice是否为空 "+ macAddress +" " + (devices.get(macAddress) == null));
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION": {
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                boolean isSupportControlFatMeasurement = intent.getBooleanExtra("extra_is_support_control_fat_measurement", false);
                boolean isSupportIdentifyWeight = intent.getBooleanExtra("extra_is_support_identify_weight", false);
                // No listener is needed here. The flags are written onto the stored device object,
                // so later code reading this device sees the new support values.
                QNBleDevice device = devices.get(macAddress);

                if(device != null) {
                    device.setSupportControlFatMeasurement(isSupportControlFatMeasurement);
                    device.setSupportUpdateIdentifyWeight(isSupportIdentifyWeight);
                    SdkLogger.info("设置 isSupportControlFatMeasurement " + isSupportControlFatMeasurement);
                    SdkLogger.info("设置 isSupportIdentifyWeight " + isSupportIdentifyWeight);
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE": {

                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (mDataListener != null && devices.get(macAddress) != null) {
                    // The result is read only once delivery is possible. true gives code 10, and
                    // false or a missing extra gives 11.
                    boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (result) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 10);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 11);
                    }
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
            // Both actions carry the result under the same extra key, so one handler serves both.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA": {
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Returning leaves onReceive. Nothing follows the switch, so this acts like break,
                // apart from the error log.
                if (userVisitResult == null) {
                    SdkLogger.error("ScaleEventReceiver","用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // Only a visit result equal to 1 counts as success and gives code 6. Any other
                    // value, for example 0 or 2, gives 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 6);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 7);
                    }
                }

                SdkLogger.info("ScaleEventReceiver","用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT": {
                boolean isSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // Success gives 14 and failure 15, the same pair used by the user-scale config
                    // result below.
                    if (isSuccess) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 14);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 15);
                    }
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT": {
                boolean isSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // A missing extra reads as false and gives 15.
                    if (isSuccess) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 14);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 15);
                    }
                }
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
            // Both actions read the same UserDefinedDeleteResult extra, so one handler serves
            // both.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA": {
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult deleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (deleteResult == null) {
                    SdkLogger.error("ScaleEventReceiver","用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // Success gives 8 and failure 9, the same codes as the WSP delete case further
                    // down.
                    if (deleteResult.isDeleteSuccess()) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 8);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 9);
                    }
                }
                SdkLogger.info("ScaleEventReceiver","用户管理秤自定义删除用户结果: " + deleteResult.isDeleteSuccess());
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA": {
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                if (userRegisterResult == null) {
                    SdkLogger.info("ScaleEventReceiver","用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                // The generic code (4 for success, 5 for failure) is sent first. A subtype
                // callback may follow after it.
                if (mDataListener != null && devices.get(macAddress) != null) {
                    if (userRegisterResult.isSuccess()) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 4);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 5);
                    }
                    // The WSP interface is checked first, so a listener implementing both
                    // interfaces gets only wspRegisterUserComplete. On success the index is
                    // written into the shared user before the callback, so the listener receives
                    // the user with its new index.
                    if(mDataListener instanceof QNWspScaleDataListener){
                            if (userRegisterResult.isSuccess() && devices != null && user != null) {
                                user.setIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener)mDataListener).wspRegisterUserComplete(devices.get(macAddress), user);
                        }
                    }else if(mDataListener instanceof QNUserScaleDataListener){
                        // This is reached only when the listener is not a WSP listener. It handles
                        // the success case the same way: set the index, then pass the same user
                        // object.
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            user.setIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener)mDataListener).registerUserComplete(devices.get(macAddress), user);
                        }
                    }
                }
                SdkLogger.info("ScaleEventReceiver","用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA": {
                UserDeleteResult deleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (deleteResult == null) {
                    SdkLogger.error("ScaleEventReceiver","WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (mDataListener != null && devices.get(macAddress) != null) {
                    // Only a delete result of exactly 1 gives code 8. Any other value gives 9.
                    if (deleteResult.getDeleteResult() == 1) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 8);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 9);
                    }
                }
                SdkLogger.info("ScaleEventReceiver","WSP秤删除用户结果: " + deleteResult.getDeleteResult());
            }
            break;

            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT": {
                // A missing extra reads as false. Success gives code 12 and failure 13.
                boolean isSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (mDataListener != null && devices.get(macAddress) != null) {
                    if (isSuccess) {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 12);
                    } else {
                        mDataListener.onScaleEventChange(devices.get(macAddress), 13);
                    }
                }
            }
            break;
        }
    }
}
