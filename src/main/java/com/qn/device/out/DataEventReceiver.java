/*
 * Turns scale broadcasts into callbacks on a QNScaleDataListener for devices that were registered
 * by MAC address. onReceive drops every broadcast until at least one device and a user are set. It
 * then branches on the intent action: height-measure failure, stored-data batches, finished
 * real-time measurements, battery level, unsteady weight, and connection-state changes. Each
 * branch looks up the sending device in deviceMap by the MAC extra and ignores MACs it does not
 * know. Stored and real-time records are rebuilt through BleScaleData before they are converted
 * into QN model objects, and buildScaleData holds the real-time rules.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import adjust.BleAdjustorAdapter;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;
import app.util.SdkLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据广播接收
 */
public class DataEventReceiver extends BroadcastReceiver {

    /**
     * 绑定的设备，以 mac 为键
     */
    private Map<String, QNBleDevice> deviceMap;

    /**
     * 当前绑定的用户
     */
    private QNUser user;

    /**
     * 监听
     */
    private QNScaleDataListener listener;

    /**
     * A null device is tolerated despite the annotation, but the map then stays empty and every
     * broadcast is dropped until addDevice is called. The constructor also registers a
     * BleAdjustorAdapter that wraps this receiver with the EightVisitorAdjustManager singleton.
     */
    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        this.deviceMap = new HashMap<>();
        if (device != null) {
            deviceMap.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
        EightVisitorAdjustManager.getInstance().setEightVisitorAdjustor(new BleAdjustorAdapter(this));
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            deviceMap.put(device.getMac(), device);
        }
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect which MACs onReceive
     * accepts.
     */
    public Map<String, QNBleDevice> getDeviceMap() {
        return deviceMap;
    }

    public QNUser getUser() {
        return user;
    }

    public QNScaleDataListener getListener() {
        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The device and user guards run before the action is read, so no branch, not even
        // connection state, reaches the listener without both.
        if (deviceMap.isEmpty()) {
            SdkLogger.error("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            SdkLogger.error("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        switch (action) {
            // Reports height-measure failure to the listener as state 14, and only for a
            // registered MAC. The log line is written even when the MAC is unknown.
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                String failCurMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(failCurMac) != null) {
                    listener.onScaleStateChange(deviceMap.get(failCurMac), 14);
                }
                SdkLogger.info("DataEventReceiver", "身高一体机测量失败");
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> storeDatas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String nStoreCurMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Stored data from an unregistered MAC ends onReceive without any callback.
                QNBleDevice nStoreCurDevice = deviceMap.get(nStoreCurMac);
                if (nStoreCurDevice == null) {
                    SdkLogger.error("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + nStoreCurMac + ";mCurDevice:" + deviceMap.get(nStoreCurMac));
                    return;
                }
                if (storeDatas != null && !storeDatas.isEmpty()) {
                                    // Any exception in this compatibility block, for example a
                                    // record with null data or time, is logged and the batch
                                    // continues unfiltered.
                                    try {
                                        // 兼容处理：特定型号且特定固件版本时，校验并过滤存储数据
                                        List<String> modeIds = new ArrayList<String>() {
                                            {
                                                add("04E4");
                                                add("04B9");
                                                add("0509");
                                            }
                                        };
                                        List<Integer> versions = new ArrayList<Integer>() {
                                            {
                                                add(12);
                                                add(13);
                                                add(30);
                                            }
                                        };
                
                                        // Filtering applies only when the device modeId is in the
                                        // list above and the first record's firmware version is
                                        // 12, 13 or 30. Only the first record's version is checked
                                        // for the whole batch.
                                        if (modeIds.contains(deviceMap.get(nStoreCurMac).getModeId()) && versions.contains(storeDatas.get(0).getBleScaleVersion())) {
                                            boolean isValid = true;
                
                                            // 1. 检查存储数据是否按测量时间从新到旧排列
                                            for (int i = 0; i < storeDatas.size(); i++) {
                                                if (i - 1 >= 0) {
                                                    isValid = storeDatas.get(i - 1).getData().getMeasureTime().getTime() >
                                                            storeDatas.get(i).getData().getMeasureTime().getTime();
                                                }
                
                                                if (!isValid) {
                                                    break;
                                                }
                                            }
                
                                            if (!isValid) {
                                                // An out-of-order batch is discarded whole:
                                                // onReceive returns, and onGetStoredScale is never
                                                // called for it.
                                                return;
                                            }
                
                                            // 2. 删除20天以前的存储数据
                                            Long now = System.currentTimeMillis();
                
                                            Iterator<ScaleMeasuredBean> iterator = storeDatas.iterator();
                                            while (iterator.hasNext()) {
                                                Date measureTime = iterator.next().getData().getMeasureTime();
                                                // 20 * 24 * 60 * 60 * 1000 = 1,728,000,000 ms, which
                                                // still fits in an int. A record measured 21 days
                                                // before now is removed, and one measured 19 days
                                                // before is kept.
                                                if (now - measureTime.getTime() > 20 * 24 * 60 * 60 * 1000) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        SdkLogger.error("DataEventReceiver", "兼容处理出错: " + e);
                                    }
                    // The loop iterates a snapshot copy of the possibly filtered list, and
                    // converted results go into a separate list that is handed to the listener.
                    CopyOnWriteArrayList<ScaleMeasuredBean> datas = new CopyOnWriteArrayList<>();
                    datas.addAll(storeDatas);
                    CopyOnWriteArrayList<QNScaleStoreData> storeArray = new CopyOnWriteArrayList<>();
                    for (ScaleMeasuredBean measuredBean : datas) {
                        // Null beans and beans without data are skipped silently, so storeArray
                        // can be shorter than the received list.
                        if (measuredBean == null || measuredBean.getData() == null) {
                            continue;
                        }
                        double scaleBmi = measuredBean.getData().getBmi();
                        QNScaleStoreData storeData = new QNScaleStoreData();
                        // Only protocol types 1 and 2 carry a per-record user. The index that
                        // means no user differs by type: 255 for type 1 and 240 for type 2. For
                        // example, index 240 attaches a user under type 1 but not under type 2.
                        // Index 0 never attaches one.
                        if (measuredBean.getScaleProtocolType() == 1 || measuredBean.getScaleProtocolType() == 2) {
                            BleUser bleUser = measuredBean.getUser();
                            int unknownUserIndex = 255;
                            if (measuredBean.getScaleProtocolType()==2){
                                unknownUserIndex=240;
                            }
                            if (bleUser.getUserIndex() > 0 && bleUser.getUserIndex() != unknownUserIndex) {
                                storeData.setUser(new QNUser().fromBleUser(bleUser));
                                storeData.setHasUser(true);
                            }
                        }
                        BleScaleData scaleData;
                        // Ability type 1 gets a fresh BleScaleData with only weight, time, MAC,
                        // method and BMI copied, so every other metric keeps its default. Other
                        // types reuse the received data object.
                        if (deviceMap.get(nStoreCurMac).getAbilityType() == 1) {
                            //体重秤，就存称端的体重和时间
                            scaleData = new BleScaleData();
                            scaleData.setWeight(measuredBean.getData().getWeight());
                            scaleData.setMeasureTime(measuredBean.getData().getMeasureTime());
                            scaleData.setMac(measuredBean.getData().getMac());
                            scaleData.setMethod(measuredBean.getData().getMethod());
                            scaleData.setBmi(measuredBean.getData().getBmi());
                            SdkLogger.info("DataEventReceiver", "体重秤，存储其他指标均为0");
                        } else {
                            scaleData = measuredBean.getData();
                        }
                        int deviceModel = deviceMap.get(nStoreCurMac).getDeviceModel();
                        // For device models 138, 139 and 144, the BMI read from the record at the
                        // top of the loop is written onto scaleData before the store record is
                        // built.
                        if (deviceModel == 138 || deviceModel == 139 || deviceModel == 144) {
                            SdkLogger.info("DataEventReceiver",
                                    "身高秤存储数据 秤端bmi " + scaleBmi);
                            scaleData.setBmi(scaleBmi);
                        }
                        // buildStoreData receives the registered device for this MAC, and the
                        // protocol type is copied onto its result so the listener can tell record
                        // formats apart.
                        QNScaleStoreData storeScaleData = storeData.buildStoreData(scaleData, deviceMap.get(nStoreCurMac));
                        storeScaleData.setScaleProtocolType(measuredBean.getScaleProtocolType());
                        storeArray.add(storeScaleData);
                    }
                    // Even when every record was skipped, a non-empty received batch still reaches
                    // the listener, as an empty list.
                    if (listener != null) {
                        listener.onGetStoredScale(deviceMap.get(nStoreCurMac), storeArray);
                    }
                    SdkLogger.info("DataEventReceiver", "获取到存储数据");
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                ScaleMeasuredBean scaleMeasureData = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String realDataCurMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Broadcasts without a measured bean or its data are ignored. A null MAC ends
                // onReceive before the map lookup.
                if (scaleMeasureData != null && scaleMeasureData.getData() != null) {
                    if (realDataCurMac == null) {
                        return;
                    }
                    if (deviceMap.get(realDataCurMac) == null) {
                        SdkLogger.error("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + realDataCurMac + ";mCurDevice:" + deviceMap.get(realDataCurMac));
                        return;
                    }
                    // buildScaleData can change scaleMeasureData in place before it is converted
                    // with the current user.
                    BleScaleData scaleData = buildScaleData(deviceMap.get(realDataCurMac), scaleMeasureData);

                    QNScaleData qnScaleData = new QNScaleData();
                    // convertData's return value replaces the empty instance created just before,
                    // and the protocol type is then copied over from the bean.
                    qnScaleData = qnScaleData.convertData(deviceMap.get(realDataCurMac), scaleData, user);
                    qnScaleData.setScaleProtocolType(scaleMeasureData.getScaleProtocolType());
                    SdkLogger.info("DataEventReceiver", "获取到实时数据");
                    QNBleDevice device = deviceMap.get(realDataCurMac);
                    if (listener != null) {
                        SdkLogger.info("DataEventReceiver", "准备发送数据 mac: " + realDataCurMac);
                        listener.onGetScaleData(device, qnScaleData);
                    }
                    // Logs every converted item except the two resistance entries. The listener
                    // has already been called, so this runs whether or not a listener is set.
                    for (QNScaleItemData item : qnScaleData.getAllItem()) {
                        if (!item.getName().equals("resistance 50khz") &&
                                !item.getName().equals("resistance 500khz")) {
                            SdkLogger.info("DataEventReceiver", "获取到测量完成数据 " + item.getName() + "  " + item.getValue());
                        }
                    }
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                // The extra defaults to 0, so a missing battery value and a reported 0 look the
                // same, and neither is forwarded or logged.
                int batteryData = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String battCurMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (batteryData != 0) {

                    if (listener != null && deviceMap.get(battCurMac) != null) {
                        listener.onGetElectric(deviceMap.get(battCurMac), batteryData);
                    }
                    SdkLogger.info("DataEventReceiver", "获取到电量：" + batteryData);
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // A missing weight extra reads as 0 and is still forwarded, as long as the MAC is
                // registered.
                double unstableWeight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String curMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(curMac) != null) {
                    listener.onGetUnsteadyWeight(deviceMap.get(curMac), unstableWeight);
                }
                break;

            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String stateCurMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // States 5 to 9 go to the listener unchanged. 20 is sent as 10, 22 and 34 as 11,
                // and 21 and 35 as 12. Any other state value is ignored without a log.
                switch (connectionState) {
                    case 5:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 5);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;

                    case 6:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 6);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;

                    case 7:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 7);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;

                    case 8:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 8);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;

                    case 9:
                        if (listener != null && deviceMap.get( stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 9);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤测量完成");
                        break;

                    case 20:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 10);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;

                    case 34:
                    case 22:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 11);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 35:
                    case 21:
                        if (listener != null && deviceMap.get(stateCurMac) != null) {
                            listener.onScaleStateChange(deviceMap.get(stateCurMac), 12);
                        }
                        SdkLogger.info("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the data object for a real-time measurement from the device ability type and whether
     * the current user's selfhood is valid. Ability type 1 always gets a reduced copy, whatever
     * the user. Otherwise, with an invalid selfhood, ability type 8 sets method 8 and type 12 sets
     * method 1, each then calling generate(false) on the bean and returning its data. Every other
     * case returns the received data object itself.
     */
    private BleScaleData buildScaleData(QNBleDevice device, ScaleMeasuredBean scaleMeasureData) {
        BleScaleData bleScaleData;
        if (device.getAbilityType() == 1) {
            //体重秤，就存称端的体重和时间
            bleScaleData = new BleScaleData();
            bleScaleData.setWeight(scaleMeasureData.getData().getWeight());
            bleScaleData.setMeasureTime(scaleMeasureData.getData().getMeasureTime());
            bleScaleData.setMac(scaleMeasureData.getData().getMac());
            bleScaleData.setMethod(scaleMeasureData.getData().getMethod());
            bleScaleData.setBmi(scaleMeasureData.getData().getBmi());
            SdkLogger.info("DataEventReceiver", "体重秤，存储其他指标均为0");
        } else {
            // Depends on onReceive having checked that user is not null. Calling this from
            // elsewhere with no user set would throw.
            if (!user.isSelfhoodValid()) {
                if (device.getAbilityType() == 8) {
                    // These branches change the caller's ScaleMeasuredBean in place, so the bean
                    // passed in shows the new method and the regenerated values afterwards.
                    scaleMeasureData.getData().setMethod(8);
                    scaleMeasureData.generate(false);
                    return scaleMeasureData.getData();
                } else if (device.getAbilityType() == 12) {
                    scaleMeasureData.getData().setMethod(1);
                    scaleMeasureData.generate(false);
                    return scaleMeasureData.getData();
                }
            }
            bleScaleData = scaleMeasureData.getData();
        }
        return bleScaleData;
    }
}
