/*
 * getBleDevice acts as a factory on any instance: it builds and returns a new object and leaves
 * the receiver untouched. fromAdvertisement and fromFlutterParams first turn raw bytes or a hex
 * string into a ScanResult and then pass it to getBleDevice. withModelIdAndMac instead fills the
 * receiver in place and leaves every scan-derived field at its default. Capability fields are
 * fixed at scan time; only identify-weight and fat-measurement control have setters.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNScreenState;

import app.util.BleScanFilter;
import app.util.BuildInfo;
import app.util.SdkLogger;

/**
 * A scale found by scanning. getBleDevice classifies the advertisement with ScaleBleUtils into a
 * decoder type (getDecoderDeviceType, the scale category) and a coarse device type that picks the
 * connection path: 100 plain BLE, 120 broadcast, 130 kitchen, 140 user scale (VA / WSP), 160
 * height scale. Capability flags are read from the same advertisement once, here.
 */
public class QNBleDevice {

    private String mac;
    private String bluetoothName;
    private String modeId;
    /**
     * Connection category from toDeviceType; 100 when the scale type is not mapped, and 0 on an
     * object that was never built from a scan.
     */
    private int deviceType;
    /**
     * Raw ScaleType code, returned by both getDecoderDeviceType and getDeviceModel.
     */
    private int scaleCategory;
    private QNScreenState screenState;
    private boolean oneToOne;
    private boolean bleKitchen;
    private boolean wifiAccountScale;
    private boolean supportWifi;
    /**
     * 设备默认算法，取自配置文件
     */
    private int defaultAlgorithm = BuildInfo.measureMethod;
    /**
     * 1 纯体重秤，8 只支持体重电阻率算法，0 其他
     */
    private int abilityType;
    private boolean supportReadDeviceInfo;
    private boolean supportEncryptRes;
    private boolean supportEightElectrodes;
    private boolean supportAdjustBodyAge;
    private boolean supportBabyCarryingModel;
    private boolean supportBuzzer;
    private boolean supportUpdateIdentifyWeight;
    private boolean supportVisitorResistanceAdjust;
    /**
     * Never set from the scan, so it stays false unless setSupportControlFatMeasurement is called.
     */
    private boolean supportControlFatMeasurement;
    private boolean bowScale;
    private boolean supportReadSN;

    public QNBleDevice() {
    }

    /**
     * 由扫描结果构建设备，不是可连接的秤时返回 null
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        // -1 means the advertisement is not a scale at all; BleScanFilter can still reject a scale
        // type that was recognized.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == -1 || !BleScanFilter.isSupportedScale(scanResult)) {
            return null;
        }
        QNBleDevice device = new QNBleDevice();
        device.mac = scanResult.getMac();
        // The truth local name wins, and the plain local name is used when it is null or empty.
        device.bluetoothName = TextUtils.isEmpty(scanResult.getTruthLocalName()) ? scanResult.getLocalName() : scanResult.getTruthLocalName();
        String model = ScaleBleUtils.decodeInternalModel(scanResult);
        // CP30A height scales may carry their model in a record too short for decodeInternalModel.
        if (scaleType == ScaleType.SCALE_HEIGHT_CP30A && "0000".equals(model)) {
            model = ScaleBleUtils.decodeCP30AInternalModel(scanResult);
        }
        device.modeId = model;
        device.scaleCategory = scaleType;
        // For example, scale type 131 maps to 140, so isUserScale returns true; 145 maps to 120;
        // any type outside the switch maps to 100.
        device.deviceType = toDeviceType(scaleType);
        device.screenState = toScreenState(scanResult);
        device.oneToOne = scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1 || scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
        device.bleKitchen = scaleType == ScaleType.SCALE_BLE_FOODIET;
        device.wifiAccountScale = scaleType == ScaleType.SCALE_BROADCAST_DOUBLE;
        // Compat height scales count as WiFi-capable only when their advertisement says so; every
        // other listed type qualifies by its type alone.
        device.supportWifi = scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM
                || (scaleType == ScaleType.SCALE_HEIGHT_COMPAT && ScaleBleUtils.isCompatHeightScaleSupportWifi(scanResult));
        // Weight-only (1) is checked first and wins over weight-reckon-only (8) when both match;
        // when neither matches, abilityType stays 0.
        if (scaleType == ScaleType.YOLANDA_BLE_OLD_WEIGHT || ScaleBleUtils.isVaWeightScale(scanResult)) {
            device.abilityType = 1;
        } else if (ScaleBleUtils.isVaOnlySupportWeightReckonMethod(scanResult)) {
            device.abilityType = 8;
        }
        // These flags come straight from the advertisement and are not cross-checked against the
        // scale type.
        device.supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(scanResult);
        device.supportEncryptRes = ScaleBleUtils.isUseResistanceEncrypt(scanResult);
        device.supportEightElectrodes = scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES || scaleType == ScaleType.SCALE_BLE_VA_EIGHT || ScaleBleUtils.isWspSupportEight(scanResult);
        device.supportAdjustBodyAge = ScaleBleUtils.isSupportChangeScaleBodyAge(scanResult);
        device.supportBabyCarryingModel = ScaleBleUtils.isVaSupportBabyMeasure(scanResult);
        device.supportBuzzer = ScaleBleUtils.isVaSupportBuzzer(scanResult);
        device.supportUpdateIdentifyWeight = ScaleBleUtils.isWspSupportIdentifyWeight(scanResult);
        device.supportVisitorResistanceAdjust = ScaleBleUtils.isWspSupportVisitorResistanceAdjust(scanResult);
        device.bowScale = ScaleBleUtils.getWspSupportBow(scanResult);
        device.supportReadSN = ScaleBleUtils.isWspSupportReadSN(scanResult);
        return device;
    }

    /**
     * 由系统扫描回调的原始广播数据构建设备
     */
    public QNBleDevice fromAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // An unparseable record gives null here, before any ScanResult is built; the fourth
        // ScanResult argument is passed as null.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            return null;
        }
        return getBleDevice(new ScanResult(bluetoothDevice, record, rssi, null));
    }

    /**
     * Flutter passes the mac and the advertisement as a hex string.
     */
    public QNBleDevice fromFlutterParams(String macAddr, String scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Conversion happens before validation, so a bad hex string, a missing adapter or an
        // invalid address all end in the same logged null.
        byte[] bytes = hexToBytes(scanRecord);
        if (adapter == null || bytes == null || !BluetoothAdapter.checkBluetoothAddress(macAddr)) {
            SdkLogger.error("QNBleDevice", "fromFlutterParams--参数异常:" + macAddr);
            return null;
        }
        // rssi is passed as 0 because the hex string carries none.
        return fromAdvertisement(adapter.getRemoteDevice(macAddr), 0, bytes);
    }

    /**
     * 仅有型号与 mac 的设备，用于由 hmac 还原数据
     */
    public QNBleDevice withModelIdAndMac(String modelId, String mac) {
        // Changes and returns this, so it chains on new QNBleDevice(). deviceType stays 0, so
        // isUserScale is false, and defaultAlgorithm keeps the value from BuildInfo.
        this.modeId = modelId;
        this.mac = mac;
        return this;
    }

    /**
     * Several scale types collapse into one category. For example, 146 gives 120 (broadcast), 125
     * gives 130 (kitchen), 143 gives 140 (user scale) and 144 gives 160 (height scale); any other
     * code gives 100.
     */
    private static int toDeviceType(int scaleType) {
        switch (scaleType) {
            case 120:
            case 121:
            case 122:
            case 124:
            case 145:
            case 146:
                return 120;
            case 101:
            case 123:
            case 125:
                return 130;
            case 128:
            case 129:
            case 131:
            case 132:
            case 133:
            case 134:
            case 143:
                return 140;
            case 137:
            case 138:
            case 139:
            case 144:
                return 160;
            default:
                return 100;
        }
    }

    /**
     * decodeState marks manufacturer byte 3 values 1 and 3 as screen off; value 2 is the new-mode
     * screen on.
     */
    private static QNScreenState toScreenState(ScanResult scanResult) {
        // A false from decodeState returns CLOSE at once, without reading the manufacturer bytes.
        if (!ScaleBleUtils.decodeState(scanResult.getScanRecord())) {
            return QNScreenState.CLOSE;
        }
        byte[] data = scanResult.getFirstManufacturerValue();
        // The length check guards index 3, so a screen-on record of four bytes or fewer gives
        // OPEN.
        if (data != null && data.length > 3 && data[3] == 2) {
            return QNScreenState.NEW_MODE_OPEN;
        }
        return QNScreenState.OPEN;
    }

    /**
     * Every non-hex character is stripped first, so separators are allowed: "0a:ff" becomes
     * "0aff", which gives two bytes. If nothing or an odd number of digits is left, the result is
     * null.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String clean = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (clean.isEmpty() || clean.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits parse to 0..255, and the byte cast keeps the bit pattern, so "ff"
            // becomes -1.
            bytes[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * 解码器使用的秤类型（ScaleType）
     */
    public int getDecoderDeviceType() {
        return scaleCategory;
    }

    /**
     * Height scales are told apart by their scale type (138, 139, 144).
     */
    public int getDeviceModel() {
        return scaleCategory;
    }

    public QNScreenState getScreenState() {
        return screenState;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public boolean isBleKitchen() {
        return bleKitchen;
    }

    public boolean isWifiAccountScale() {
        return wifiAccountScale;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public int getDefaultAlgorithm() {
        return defaultAlgorithm;
    }

    public int getAbilityType() {
        return abilityType;
    }

    public boolean isVaScale() {
        // True for the four VA scale types; VA types outside this set do not count.
        return scaleCategory == ScaleType.SCALE_BLE_VA || scaleCategory == ScaleType.SCALE_BLE_VA_TN || scaleCategory == ScaleType.SCALE_BLE_VA_EIGHT || scaleCategory == ScaleType.SCALE_BLE_VA_27003;
    }

    public boolean isOldWspScale() {
        return scaleCategory == ScaleType.SCALE_BLE_DOUBLE_WSP;
    }

    public boolean isNewWspScale() {
        return scaleCategory == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleCategory == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
    }

    /**
     * 用户管理秤（VA 与 WSP）
     */
    public boolean isUserScale() {
        // Depends on toDeviceType, so it is true for scale types 128, 129, 131 to 134 and 143.
        return deviceType == 140;
    }

    /**
     * No scale type maps to the blocked legacy connection in this version.
     */
    public boolean isLegacyScale() {
        return false;
    }

    /**
     * 孕妇秤 27009 / 30003
     */
    public boolean isNormalPregnantScale() {
        return scaleCategory == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleCategory == ScaleType.SCALE_BLE_PREGNANT_30003;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public boolean isSupportEncryptRes() {
        return supportEncryptRes;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean isSupportAdjustBodyAge() {
        return supportAdjustBodyAge;
    }

    public boolean isSupportBabyCarryingModel() {
        return supportBabyCarryingModel;
    }

    public boolean isSupportBuzzer() {
        return supportBuzzer;
    }

    public boolean isSupportUpdateIdentifyWeight() {
        return supportUpdateIdentifyWeight;
    }

    public void setSupportUpdateIdentifyWeight(boolean supportUpdateIdentifyWeight) {
        this.supportUpdateIdentifyWeight = supportUpdateIdentifyWeight;
    }

    public boolean isSupportVisitorResistanceAdjust() {
        return supportVisitorResistanceAdjust;
    }

    public boolean isSupportControlFatMeasurement() {
        return supportControlFatMeasurement;
    }

    public void setSupportControlFatMeasurement(boolean supportControlFatMeasurement) {
        this.supportControlFatMeasurement = supportControlFatMeasurement;
    }

    public boolean isBowScale() {
        return bowScale;
    }

    public boolean isSupportReadSN() {
        return supportReadSN;
    }
}
