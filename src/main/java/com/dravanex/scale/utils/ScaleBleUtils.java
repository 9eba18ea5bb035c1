/*
 * Classifies Bluetooth LE scan results of scales into ScaleType codes, and reads model strings,
 * counters and capability flags from fixed offsets of their advertisement data. checkScaleType is
 * the hub: it matches on local name, manufacturer key and advertised service UUIDs. Most public
 * queries call it again on each invocation, then read one byte or bit from the first
 * manufacturer-specific payload or from the raw record. The only shared state is the company ID
 * from the ScaleConfigManager singleton, read by isCompany, so no call order between methods is
 * required. Absent or short data generally yields a default (false, 0, -1, an empty string or
 * null) rather than an exception.
 */
package com.dravanex.scale.utils;

import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.other.medisans.constant.MedisansConst;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ScaleBleUtils {
    public static boolean isCalcEightDataByApp = false;
    /**
     * Local names accepted by isOkOkHealth; contains on this Arrays.asList list returns false for
     * a null local name instead of throwing.
     */
    private static final List<String> OKOK_HEALTH_DEVICES = Arrays.asList("Yoda0", "eBalance");

    /**
     * Hex company ID that isCompany falls back to when the configured company ID is empty; parsed
     * with radix 16, "ffff" becomes 65535.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    /**
     * Second hex company ID that isCompany accepts whatever the configuration says;
     * Integer.parseInt("01a8", 16) gives 424.
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    /**
     * 判断是否是老款第三代物联网体脂秤
     *
     * @param scanResult 广播包
     * @return true是老款第三代物联网体脂秤，false不是
     */
    private static boolean isOldYolandaIotDevice(ScanResult scanResult) {
        // Only the exact local name matches, and a null name short-circuits to false before equals
        // is called.
        return scanResult.getLocalName() != null && scanResult.getLocalName().equals("Yolanda-CS10C");
    }

    /**
     * 判断是否是老款金属秤
     *
     * @param scanResult 广播包
     * @return true是老款金属秤，false不是
     */
    private static boolean isOldYolandaMetalDevice(ScanResult scanResult) {
        // Membership in ScanResult.OLD_METAL_DEVICES decides the result; the null guard keeps a
        // null name from being passed to contains.
        return scanResult.getLocalName() != null && ScanResult.OLD_METAL_DEVICES.contains(scanResult.getLocalName());
    }

    /**
     * 判断是否是老款体重秤
     *
     * @param scanResult 广播包
     * @return true是老款体重秤，false不是
     */
    private static boolean isOldYolandaWeightDevice(ScanResult scanResult) {
        // Same null-guarded membership test as the metal check, run against
        // ScanResult.OLD_WEIGHT_DEVICES.
        return scanResult.getLocalName() != null && ScanResult.OLD_WEIGHT_DEVICES.contains(scanResult.getLocalName());
    }

    /**
     * 判断是否是老款通用协议设备
     *
     * @param scanResult 广播包
     * @return true是老款通用协议设备，false不是
     */
    private static boolean isOldYolandaCommonDevice(ScanResult scanResult) {
        return scanResult.getLocalName() != null && ScanResult.OLD_COMMON_DEVICES.contains(scanResult.getLocalName());
    }

    /**
     * 检查广播里的ScaleType是否为QN Scale
     *
     * @param scanResult
     * @return true: 是, false: 否
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // Any code other than the -1 sentinel counts, including the old-device types that
        // checkScaleType assigns after its main chain.
        return ScaleBleUtils.checkScaleType(scanResult) != -1;
    }

    /**
     * Returns the key of the first manufacturer-specific entry, or 0 when the record has none.
     * SparseArray keeps its keys sorted, so with several entries index 0 is the smallest key and
     * the rest are ignored. isCompany compares this value with the accepted company IDs.
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        int bleID = 0;
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            bleID = manufacturerData.keyAt(0);
        }
        return bleID;
    }

    /**
     * Returns a ScaleType code, or -1 when nothing matches. Local-name branches run first (QN-S3,
     * QS1, OKOK, KitchenScale, QN-HS/QN-HS2), then isOkOkHealth, isISense and isMedisans, then a
     * service-UUID path, and only the first branch that applies is entered. The old-device name
     * checks at the end always run and overwrite that result. Most queries in this class call this
     * method again, so a change here shifts all of them.
     */
    public static int checkScaleType(ScanResult scanResult) {
        int scaleType = -1;
        String localName = scanResult.getLocalName();
        // TextUtils.isEmpty guards against a null name; this path also needs company-matched
        // manufacturer data before any raw bytes are read.
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0 && ScaleBleUtils.isCompany(scanResult)) {
                byte[] oriBytes = scanResult.getScanRecord().getBytes();
                // More than 30 raw bytes are required, although only indices 0 to 4 and 20 are
                // read here.
                if (oriBytes != null && oriBytes.length > 30) {
                    // %02X prints a byte argument as unsigned two-digit hex, so (byte) 0xAA
                    // becomes "AA" and never a negative value; the five leading bytes join into
                    // one ten-character string for comparison.
                    String fra = String.format("%02X%02X%02X%02X%02X", oriBytes[0], oriBytes[1], oriBytes[2], oriBytes[3], oriBytes[4]);
                    // The debug log is skipped when BleScanManager.isRenphoAppId() is true; the
                    // classification does not depend on it.
                    if (!BleScanManager.isRenphoAppId()) {
                        QNBleLogger.d("普通广播秤前缀=" + fra);
                    }
                    //广播格式这b_len_02b_len_06b_type_09b_name
                    if (fra.equals("0201060609")) {
                        // Index 0x14 (20) carries the flag in its top bit. >> 7 sign-extends and &
                        // 1 isolates it: (byte) 0x85 shifts to -1 and masks to 1, giving
                        // SCALE_BROADCAST_DOUBLE, while 0x05 gives 0 and SCALE_BROADCAST_SINGLE.
                        int bit20 = oriBytes[0x14] >> 7 & 1;
                        if (bit20 == 1) {
                            scaleType = ScaleType.SCALE_BROADCAST_DOUBLE;
                        } else {
                            scaleType = ScaleType.SCALE_BROADCAST_SINGLE;
                        }
                    }
                } else {
                    QNBleLogger.e("普通广播秤广播数据为空或者长度不对");
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "QS1".equals(localName)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0 && ScaleBleUtils.isCompany(scanResult)) {
                byte[] oriBytes = scanResult.getScanRecord().getBytes();
                // Indices up to 8 are read, hence the length > 8 check; unlike the QN-S3 path, a
                // short record here is not logged.
                if (oriBytes != null && oriBytes.length > 8) {
                    String fra = String.format("%02X%02X%02X%02X%02X", oriBytes[0], oriBytes[1], oriBytes[2], oriBytes[3], oriBytes[4]);
                    // After the five-byte prefix matches, fra is reused for the two-byte marker at
                    // indices 7 and 8, and either AABB or AACC selects the QS1 double type.
                    if (fra.equals("0201061BFF")) {
                        fra = String.format("%02X%02X", oriBytes[7], oriBytes[8]);
                        if (fra.equals("AABB") || fra.equals("AACC")) {
                            scaleType = ScaleType.SCALE_BROADCAST_DOUBLE_QS1;
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "OKOK".equals(localName)) {
            // The OKOK and KitchenScale paths classify from raw record bytes alone, with no
            // company-ID check.
            byte[] oriBytes = scanResult.getScanRecord().getBytes();
            if (oriBytes != null && oriBytes.length > 16) {
                // Only indices 2 and 3 are compared, yet the record must be longer than 16 bytes.
                // equalsIgnoreCase also accepts lower case, although %02X always prints upper
                // case.
                String fra = String.format("%02X%02X", oriBytes[2], oriBytes[3]);
                if (!BleScanManager.isRenphoAppId()) {
                    QNBleLogger.d("okok广播秤前缀=" + fra);
                }
                //广播格式这b_len_02b_len_06b_type_09b_name[2/3]{0xAA,0x75}b_mac
                if ("AA75".equalsIgnoreCase(fra)) {
                    scaleType = ScaleType.SCALE_BROADCAST_SINGLE_OKOK;
                }
            } else {
                QNBleLogger.e("okok广播秤广播数据为空或者长度不对");
            }
        } else if (!TextUtils.isEmpty(localName) && "KitchenScale".equals(localName)) {
            byte[] oriBytes = scanResult.getScanRecord().getBytes();
            if (oriBytes != null && oriBytes.length > 16) {
                String fra = String.format("%02X%02X", oriBytes[2], oriBytes[3]);
                // fra (indices 2 and 3) marks the single-direction variant and fraRear (indices 7
                // and 8) the two-way variant. The single marker is tested first, so a record that
                // matches both is classified as single.
                String fraRear = String.format("%02X%02X", oriBytes[7], oriBytes[8]);
                if (!BleScanManager.isRenphoAppId()) {
                    QNBleLogger.d("厨房广播秤前缀=" + fra + ",双向前缀：" + fraRear);
                }
                if ("7A5F".equalsIgnoreCase(fra)) {
                    scaleType = ScaleType.SCALE_BROADCAST_SINGLE_FOODIET;
                } else if ("7A60".equalsIgnoreCase(fraRear)) {
                    scaleType = ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
                }
            } else {
                QNBleLogger.e("厨房广播秤广播数据为空或者长度不对");
            }
        } else if (!TextUtils.isEmpty(localName) && (localName.equals("QN-HS") || localName.equals("QN-HS2"))) {
            // Height-scale names need a company match. The UUID list then picks the variant in
            // priority order: the compat service, then the CP30A service or the true name QN-HS2,
            // then the standard or read UUID. A null list leaves -1.
            if (ScaleBleUtils.isCompany(scanResult)) {
                List<ParcelUuid> list = scanResult.getScanRecord().getServiceUuids();
                if (list != null) {
                    if (list.contains(new ParcelUuid(HeightScaleConstant.UUID_HEIGHT_SCALE_COMPAT_SERVICES))) {//兼容的广播协议
                        scaleType = ScaleType.SCALE_HEIGHT_COMPAT;
                    } else if (list.contains(new ParcelUuid(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES))
                            || "QN-HS2".equals(scanResult.getTruthLocalName())) { // CP30A广播协议或者QN-HS2广播名
                        // getTruthLocalName is used here instead of getLocalName, so a device
                        // whose true name is QN-HS2 is classified as CP30A even without the CP30A
                        // service UUID.
                        scaleType = ScaleType.SCALE_HEIGHT_CP30A;
                    } else if (list.contains(new ParcelUuid(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES))
                            || list.contains(new ParcelUuid(HeightScaleConstant.UUID_HEIGHT_SCALE_READ))) {
                        // CP30C is this branch's default, and the payload test below can upgrade
                        // it to CP30B.
                        scaleType = ScaleType.SCALE_HEIGHT_CP30C;
                        byte[] manuData1 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
                        if (manuData1 != null) {
                            // A payload longer than 23 bytes is judged only by index 23; a shorter
                            // one falls back to index 11 if it exists. So a 12-byte payload with
                            // 0x50 at index 11 gives CP30B, but a 24-byte payload with 0x50 only
                            // at index 11 stays CP30C.
                            if ((manuData1.length > 23 ? manuData1[23] == 0x50 : manuData1.length > 11 && manuData1[11] == 0x50)) {
                                scaleType = ScaleType.SCALE_HEIGHT_CP30B;
                            }
                        }
                    }
                }
            }
        } else if (isOkOkHealth(scanResult)) {
            scaleType = ScaleType.SCALE_BROADCAST_SINGLE_OKOK_HEALTH;
        } else if (isISense(scanResult)) {
            scaleType = ScaleType.SCALE_BROADCAST_ISENSE;
        } else if (isMedisans(scanResult)) {
            scaleType = ScaleType.SCALE_BLE_MEDISANS;
        } else if (TextUtils.isEmpty(localName) || !localName.startsWith("Hi-QNCM")) {//除颤仪设备不解析
            //获取服务uuid
            List<ParcelUuid> list = scanResult.getScanRecord().getServiceUuids();
            // The two literal UUIDs are the 16-bit values ffa0 and 181d placed on the Bluetooth
            // base UUID; any one of the five listed services admits the record.
            if (list != null
                    && (list.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || list.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || list.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                    || list.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")))//ffa0
                    || list.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {//181d
                //厂商号
                SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerData != null && manufacturerData.size() > 0) {
                    decodeCompanyID(scanResult.getScanRecord());
                    if (ScaleBleUtils.isCompany(scanResult)) {
                        // 181d takes precedence over ffa0, and both need a first payload of more
                        // than 14 bytes. A device advertising both services with a long enough
                        // payload is SCALE_BLE_DOUBLE_WSP; with a shorter payload it falls through
                        // to the type-code table below.
                        if (list.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
                                && manufacturerData.valueAt(0).length > 14) {//181d
                            scaleType = ScaleType.SCALE_BLE_DOUBLE_WSP;
                        } else if (list.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")))
                                && manufacturerData.valueAt(0).length > 14) {//ffa0
                            scaleType = ScaleType.SCALE_BLE_NEW_DOUBLE_WSP;
                            byte[] manuData0 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
                            if (manuData0.length > 18) {
                                // Bit 6 of payload byte 18 marks the bathroom variant: for 0x40,
                                // (0x40 >> 6) & 1 = 1; for (byte) 0x80 the shift gives -2 and the
                                // mask gives 0.
                                int otaParam = manuData0[18] >> 6 & 1;
                                if (otaParam == 1) {
                                    scaleType = ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
                                }
                            }
                        } else {
                            // Any other company-matched service combination is classified by the
                            // one-byte type code at index 11 of the first payload.
                            byte[] manuData2 = manufacturerData.valueAt(0);
                            if (manuData2 != null && manuData2.length > 11) {
                                // Each listed code maps to one ScaleType. An unlisted code, or a
                                // payload of 12 bytes or fewer, gives SCALE_BLE_DEFAULT only when
                                // the true local name is non-empty; otherwise the result stays -1.
                                if (manuData2[11] == 0x30 || manuData2[11] == 0x31) {
                                    scaleType = ScaleType.SCALE_BLE_DOUBLE;
                                } else if (manuData2[11] == 0x70) {
                                    scaleType = ScaleType.SCALE_BLE_PREGNANT_27009;
                                } else if (manuData2[11] == 0x71) {
                                    scaleType = ScaleType.SCALE_BLE_PREGNANT_30003;
                                } else if (manuData2[11] == 0x21) {
                                    scaleType = ScaleType.SCALE_BLE_FOODIET;
                                } else if (manuData2[11] == 0x50) {//b_type[0x50]
                                    scaleType = ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
                                } else if (manuData2[11] == 0x51 || manuData2[11] == 0x52) {
                                    scaleType = ScaleType.SCALE_BLE_VA_EIGHT;
                                } else if (manuData2[11] == 0x60 || manuData2[11] == 0x65 || manuData2[11] == 0x66) {
                                    scaleType = ScaleType.SCALE_BLE_VA;
                                } else if (manuData2[11] == 0x61 || manuData2[11] == 0x62) {
                                    scaleType = ScaleType.SCALE_BLE_VA_TN;
                                } else if (manuData2[11] == (byte) 0x80) {
                                    scaleType = ScaleType.SCALE_BLE_VA_27003;
                                } else {
                                    if (!TextUtils.isEmpty(scanResult.getTruthLocalName())) {
                                        scaleType = ScaleType.SCALE_BLE_DEFAULT;
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(scanResult.getTruthLocalName())) {
                                    scaleType = ScaleType.SCALE_BLE_DEFAULT;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The four old-device checks run after the main chain and overwrite its result; if a name
        // were in several of these lists, the last matching check (common) would decide.
        if (isOldYolandaIotDevice(scanResult)) {
            // 老款IOT体脂秤设备
            scaleType = ScaleType.YOLANDA_BLE_OLD_IOT;
        }
        if (isOldYolandaMetalDevice(scanResult)) {
            // 老款金属秤设备
            scaleType = ScaleType.YOLANDA_BLE_OLD_METAL;
        }
        if (isOldYolandaWeightDevice(scanResult)) {
            // 老款体重秤设备
            scaleType = ScaleType.YOLANDA_BLE_OLD_WEIGHT;
        }

        if (isOldYolandaCommonDevice(scanResult)) {
            //老款通用协议蓝牙设备
            scaleType = ScaleType.YOLANDA_BLE_OLD_COMMON;
        }

        return scaleType;
    }

    private static boolean isMedisans(ScanResult scanResult) {
        boolean isCompanyMedisans = isCompany(scanResult);
        List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
        // Both a company match and the MedisansConst service UUID in the advertised list are
        // required; a null UUID list gives false.
        return isCompanyMedisans && serviceUuids != null && serviceUuids.contains(new ParcelUuid(MedisansConst.UUID_MEDISANS_SERVICE));
    }

    private static boolean isOkOkHealth(ScanResult scanResult) {
        // Matches the local name first, then needs a first payload of exactly 13 bytes whose key
        // has low byte 192 (0xC0); no company-ID check is made.
        if (OKOK_HEALTH_DEVICES.contains(scanResult.getLocalName())) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] data = manufacturerData.valueAt(0);
                if (data != null
                        && data.length == 13
                        && (manufacturerData.keyAt(0) & 0xff) == 192) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isISense(ScanResult scanResult) {
        // The company check runs first, so the payload is parsed only for matching devices.
        if (!isCompany(scanResult)) {
            return false;
        }
        byte[] manufacturerSpecificData = scanResult.getFirstManufacturerValue();
        // Exactly 21 bytes are required, which also makes indices 0 to 4 and 11 safe to read.
        if (manufacturerSpecificData != null
                && manufacturerSpecificData.length == 21) {
            // The comparison below succeeds only if ConvertUtils.bytes2HexString renders these
            // five bytes as space-separated upper-case pairs.
            String broadcastHeaderHex = ConvertUtils.bytes2HexString(new byte[]{
                    manufacturerSpecificData[0],
                    manufacturerSpecificData[1],
                    manufacturerSpecificData[2],
                    manufacturerSpecificData[3],
                    manufacturerSpecificData[4]});
            byte byte11 = manufacturerSpecificData[11];
            // Byte 11 must be 0xA0 or 0xAA; the (byte) casts let these int literals match the
            // signed byte values.
            if (broadcastHeaderHex.equals("30 03 03 09 2F") && (byte11 == (byte) 0xA0 || byte11 == (byte) 0xAA)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCompany(ScanResult scanResult) {
        // The company ID is read from the ScaleConfigManager singleton on every call, so a
        // configuration change affects the next classification without any reset.
        String companyId = ScaleConfigManager.getInstance().getScaleConfig().getCompanyId();
        // A null or empty configured ID falls back to QN_SCALE_COMPANY_BLE_ID.
        if (TextUtils.isEmpty(companyId)) {
            companyId = QN_SCALE_COMPANY_BLE_ID;
        }
        int bleId = decodeCompanyID(scanResult.getScanRecord());
        // Both IDs are parsed as hex. A configured value that is not valid hex makes
        // Integer.parseInt throw NumberFormatException, which escapes through checkScaleType. For
        // example, with "ffff" configured, key 65535 matches, and key 424 from "01a8" always
        // matches too.
        return bleId == Integer.parseInt(companyId, 16) || bleId == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
    }

    /**
     * 解析内部型号
     *
     * @param scanResult
     */
    public static String decodeCP30AInternalModel(ScanResult scanResult) {
        // Stays "0000" unless getLocalName() is exactly QN-HS2 and the first payload has more than
        // 2 bytes; then bytes 0 and 1 print in order, so 0x12 and 0x34 give "1234".
        String internalModel = "0000";
        String localName = scanResult.getLocalName();
        // Unlike checkScaleType, this tests getLocalName rather than getTruthLocalName and makes
        // no company-ID check.
        if ("QN-HS2".equals(localName)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] manuData1 = manufacturerData.valueAt(0);
                if (manuData1 != null && manuData1.length > 2) {
                    internalModel = String.format("%02X%02X", manuData1[0], manuData1[1]);
                }
            }
        }
        return internalModel;
    }

    /**
     * An empty string means the scan is not a recognised scale, while "0000" means it is
     * recognised but no model bytes were read.
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        String internalModel = "0000";
        int scaleType = checkScaleType(scanResult);
        if (scaleType == -1) {
            internalModel = "";
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE || scaleType == ScaleType.SCALE_BROADCAST_DOUBLE) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] manuData1 = manufacturerData.valueAt(0);
                if (manuData1 != null && manuData1.length > 16) {
                    internalModel = String.format("%02X%02X", manuData1[14], manuData1[13]);
                }
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] manuData1 = manufacturerData.valueAt(0);
                if (manuData1 != null && manuData1.length > 23) {
                    internalModel = String.format("%02X%02X", manuData1[21], manuData1[20]);
                }
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes != null && bytes.length > 16) {
                internalModel = String.format("%02X%02X", bytes[8], bytes[9]);
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes != null && bytes.length > 16) {
                internalModel = String.format("%02X%02X", bytes[8], bytes[9]);
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_OKOK_HEALTH) {
            // The OKOK health type reads the same raw indices 8 and 9 but only needs more than 9
            // raw bytes.
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes != null && bytes.length > 9) {
                internalModel = String.format("%02X%02X", bytes[8], bytes[9]);
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_ISENSE) {
            // The ISense type returns a fixed model string without reading any bytes.
            internalModel = "0B54";
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
            // The two-way Foodiet type reads raw bytes 22 and 23 and needs more than 26 raw bytes.
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes != null && bytes.length > 26) {
                internalModel = String.format("%02X%02X", bytes[22], bytes[23]);
            }
        } else if (scaleType == ScaleType.SCALE_HEIGHT_CP30A || scaleType == ScaleType.SCALE_HEIGHT_CP30B || scaleType == ScaleType.SCALE_HEIGHT_CP30C) {
            // The CP30 height types read payload bytes 0 and 1 but need more than 11 payload
            // bytes.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] manuData1 = manufacturerData.valueAt(0);
                if (manuData1 != null && manuData1.length > 11) {
                    internalModel = String.format("%02X%02X", manuData1[0], manuData1[1]);
                }
            }
        } else if (scaleType == ScaleType.YOLANDA_BLE_OLD_COMMON || scaleType == ScaleType.YOLANDA_BLE_OLD_WEIGHT || scaleType == ScaleType.YOLANDA_BLE_OLD_IOT || scaleType == ScaleType.YOLANDA_BLE_OLD_METAL) { //老款设备
            // Old-device types keep the default without touching any bytes.
            internalModel = "0000";
        } else {
            // Every other recognised type, including the height compat type and the WSP, VA,
            // Medisans and type-code families, reads payload bytes 0 and 1 in forward order.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] manuData1 = manufacturerData.valueAt(0);
                if (manuData1 != null && manuData1.length > 1) {
                    internalModel = String.format("%02X%02X", manuData1[0], manuData1[1]);
                }
            }
        }
        return internalModel;
    }

    public static boolean decodeState(ScanRecord scanRecord) {
        // Defaults to available. Only a first payload longer than 3 bytes with byte 3 equal to 1
        // or 3 reports unavailable; values such as 0 or 2, and missing or short data, all give
        // true.
        boolean isAvailable = true;
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 3) {
                if (bytes[3] == 1 || bytes[3] == 3) {
                    isAvailable = false;
                } else {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * 获取WSP广播包内总的测量次数
     *
     * @param scanResult
     * @return
     */
    public static int getWSPToTalNumber(ScanResult scanResult) {
        int totalNum = 0;
        int scaleType = checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {//新的WSP协议
            // The WSP types are assigned only when the first payload exceeds 14 bytes, so index 2
            // exists. The byte comes back signed, so 0x80 to 0xFF return -128 to -1.
            byte[] manuData1 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            return manuData1[2];
        }
        return totalNum;
    }

    /**
     * 获取WSP广播包内总的注册次数
     *
     * @param scanResult
     * @return
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {
        int registerNum = 0;
        int scaleType = checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {//新的WSP协议
            // Index 3 is covered by the same length guarantee; non-WSP scans return 0 rather than
            // -1.
            byte[] manuData1 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            return manuData1[3];
        }
        return registerNum;
    }

    /**
     * 获取VA广播包内总的测量次数
     *
     * @param scanResult
     * @return
     */
    public static int getVAToTalNumber(ScanResult scanResult) {
        int totalNum = 0;
        int scaleType = checkScaleType(scanResult);
        // VA types hold the total count at payload index 12 and the registered count at index 13,
        // each behind its own length check; other cases return 0.
        if (isVaScale(scaleType)) {
            byte[] manuData1 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (manuData1 != null && manuData1.length > 12) {
                return manuData1[12];
            }
        }
        return totalNum;
    }

    /**
     * 获取VA广播包内总的注册次数
     *
     * @param scanResult
     * @return
     */
    public static int getVARegisterNumber(ScanResult scanResult) {
        int registerNum = 0;
        int scaleType = checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            byte[] manuData1 = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (manuData1 != null && manuData1.length > 13) {
                return manuData1[13];
            }
        }
        return registerNum;
    }

    public static boolean isNewWspProtocol(ScanResult scanResult) {
        // True only when exactly one service UUID is advertised and it is ffa0 on the Bluetooth
        // base UUID; a second service makes it false even if ffa0 is among them. Neither
        // checkScaleType nor the company ID is consulted.
        ScanRecord scanRecord = scanResult.getScanRecord();
        List<ParcelUuid> parcelUuids = scanRecord.getServiceUuids();
        if (parcelUuids == null || parcelUuids.size() != 1) {
            return false;
        }
        ParcelUuid parcelUuid = parcelUuids.get(0);
        UUID uuid = parcelUuid.getUuid();
        // Comparing the toString forms gives the same result as comparing the UUID values, since
        // both sides pass through UUID formatting.
        return uuid.toString().equals(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb").toString());
    }

    public static boolean getWspSupportBow(ScanResult scanResult) {
        // Only the original 181d WSP type counts; bit 3 of payload byte 8 carries the flag, so
        // 0x08 gives true and 0x07 false.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                return (bytes[8] >> 3 & 1) == 1;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 是否支持wifi扫描
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportWifiScan(ScanResult scanResult) {

        // Payload byte 8 is a capability bitmap for the WSP types as this class reads it: bit 1
        // for isWspSupportHeartRate, bit 2 for isWspSupportIdentifyWeight, bit 3 for
        // getWspSupportBow, bit 4 for isWspSupportEight and bit 7 here. The top bit survives sign
        // extension, so 0x80 gives 1.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                return (bytes[8] >> 7 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 体重秤是否支持OTA
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static WspOTAInfo isWspSupportBleOTA(ScanResult scanResult) {
        // Builds the info object only when payload byte 7 equals 1; any other value, a non-WSP
        // type or a payload of 16 bytes or fewer returns null.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 16) {
                int bleOTAIndex = (bytes[7] & 0xff);
                if (bleOTAIndex == 1) {
                    // The hardware model is big-endian across bytes 15 and 16, and & 0xff keeps
                    // each byte unsigned before the shift: 0x01 and 0x2C give (1 << 8) + 44 = 300.
                    int hardwareModel = ((bytes[15] & 0xff) << 8) + (bytes[16] & 0xff);
                    // Byte 5 goes to setCurrent_firmware_version and byte 6 to setScaleVersion,
                    // each as an unsigned 0 to 255.
                    int hardwareVersion = (bytes[5] & 0xff);
                    int softwareVersion = (bytes[6] & 0xff);
                    WspOTAInfo wspBleOtaBean = new WspOTAInfo();
                    wspBleOtaBean.setHardware_model(hardwareModel);
                    // decodeInternalModel classifies the same scan again, and for these types it
                    // returns payload bytes 0 and 1 as hex.
                    wspBleOtaBean.setInternal_model(ScaleBleUtils.decodeInternalModel(scanResult));
                    wspBleOtaBean.setCurrent_firmware_version(hardwareVersion);
                    wspBleOtaBean.setScaleVersion(softwareVersion);
                    wspBleOtaBean.setMac(scanResult.getMac());
                    return wspBleOtaBean;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {
        // Same decoding as isWspSupportBleOTA, minus the byte-7 gate, so any WSP scan with more
        // than 16 payload bytes returns a filled object.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            WspOTAInfo wspBleOtaBean = new WspOTAInfo();
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 16) {
                int hardwareModel = ((bytes[15] & 0xff) << 8) + (bytes[16] & 0xff);
                int hardwareVersion = (bytes[5] & 0xff);
                int softwareVersion = (bytes[6] & 0xff);
                wspBleOtaBean.setHardware_model(hardwareModel);
                wspBleOtaBean.setInternal_model(ScaleBleUtils.decodeInternalModel(scanResult));
                wspBleOtaBean.setCurrent_firmware_version(hardwareVersion);
                wspBleOtaBean.setScaleVersion(softwareVersion);
                wspBleOtaBean.setMac(scanResult.getMac());
                return wspBleOtaBean;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 是否支持测心率
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportHeartRate(ScanResult scanResult) {

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                // Bit 1 of byte 8; precedence makes this (bytes[8] >> 1) & 1, so 0x02 gives true.
                return (bytes[8] >> 1 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * 设备是否支持用户识别
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportIdentifyWeight(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                // Bit 2 of byte 8, e.g. 0x04 gives true; a payload of 8 bytes or fewer falls
                // through to false.
                return (bytes[8] >> 2 & 1) == 1;
            }
        }
        return false;
    }

    /**
     * 体重秤是否支持读取sn
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportReadSN(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            // Payload byte 18 is a second WSP bitmap as read here: bit 0 voice broadcast, bit 1
            // https, bit 2 device info, bit 3 this SN flag, bit 4 visitor resistance, bit 5
            // pregnant mode, bit 6 the bathroom type in checkScaleType, and bit 7 overwrite
            // resistance. Each reader needs more than 18 bytes.
            if (bytes.length > 18) {
                return (bytes[18] >> 3 & 1) == 1;
            } else {
                return false;
            }
        }

        return false;
    }


    /**
     * 是否支持访客电阻率校正
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportVisitorResistanceAdjust(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                return (bytes[18] >> 4 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 是否支持多用户共用覆盖一个电阻数或踝关节
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportOverwriteResistance(ScanResult scanResult) {

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // The bathroom WSP type is left out of this check, so such a scan always reports false
        // here even with bit 7 set.
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                // For 0x80 the arithmetic shift gives -1, which masks to 1.
                return (bytes[18] >> 7 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * 体脂秤是否支持孕期模式
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportPregnantMode(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                return (bytes[18] >> 5 & 1) == 1;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * 是否支持语音广播数值
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportVoiceBroadcast(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                // Bit 0 needs no shift, so both 0x01 and 0x81 give true.
                return (bytes[18] & 1) == 1;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * 体重秤广播包解析 是否支持https
     *
     * @param scanResult
     * @return
     */
    public static boolean isWspsupportHttps(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                return (bytes[18] >> 1 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 体重秤是否支持读取设备信息
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportReadDeviceInfo(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                return (bytes[18] >> 2 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 体重秤是否支持八电极
     *
     * @param scanResult 广播包
     * @return 是否支持
     */
    public static boolean isWspSupportEight(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                // Bit 4 of byte 8; isEightScaleSupportQuadMethod uses this method as its WSP gate.
                return (bytes[8] >> 4 & 1) == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 7) {
                // Uses the same byte 7 == 1 test that gates isWspSupportBleOTA, but needs only
                // more than 7 payload bytes.
                int bleOTAIndex = (bytes[7] & 0xff);
                return bleOTAIndex == 1;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断广播连接是否支持
     *
     * @param scanResult
     * @param mContext
     * @return
     */
    public static boolean checkoutBroadCastConnected(ScanResult scanResult, Context mContext) {
        // Compares a three-byte code in the raw record with the tail of the phone identifier from
        // MacUtils.getAndroidIdAsMac; other scale types return false.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 21) {
                // Raw bytes 21, 20 and 19 print in that reversed order, so 0x33, 0x22, 0x11 give
                // "332211".
                String broadCastCode = String.format("%02X%02X%02X", bytes[21], bytes[20], bytes[19]);
                String androidId = MacUtils.getAndroidIdAsMac(mContext);
                String[] codes = androidId.split(":");
                // The last three colon-separated groups join in reverse, so "AA:BB:CC:DD:EE:FF"
                // gives "FFEEDD". The identifier needs at least six groups or the array access
                // throws, and equals below is case-sensitive against the upper-case %02X output.
                String deviceCode = codes[5] + codes[4] + codes[3];
                // An all-FF code returns false; otherwise the result is true when the code differs
                // from deviceCode and false when it matches.
                if (broadCastCode.equals("FFFFFF")) {
                    return false;
                } else if (broadCastCode.equals("FFFFFF") || !broadCastCode.equals(deviceCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 19) {
                // The two-way Foodiet record holds the code at raw bytes 18, 17 and 16, and needs
                // only more than 19 bytes.
                String broadCastCode = String.format("%02X%02X%02X", bytes[18], bytes[17], bytes[16]);
                String androidId = MacUtils.getAndroidIdAsMac(mContext);
                String[] codes = androidId.split(":");
                String deviceCode = codes[5] + codes[4] + codes[3];
                if (broadCastCode.equals("FFFFFF")) {
                    return false;
                } else if (broadCastCode.equals("FFFFFF") || !broadCastCode.equals(deviceCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }


    /***
     * 返回1表示需要配置，0表示不需要配置
     * @param scanResult
     * @return
     */
    public static int checkBroadCastType(ScanResult scanResult) {
        // Three outcomes: -1 for any type other than the QS1 double or for a raw record of 22
        // bytes or fewer, otherwise bit 4 of raw byte 22, so 0x10 gives 1 and 0x0F gives 0.
        int result = -1;//1表示需要配置，0表示不需要配置
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 22) {
                result = (bytes[22] >> 4) & 0x1;
                return result;
            } else {
                return result;
            }
        }

        return result;
    }

    /**
     * 返回BIA类型
     *
     * @param scanResult
     * @return AF4300 BH66F2663
     */
    public static String getBiaTypeString(ScanResult scanResult) {
        String biaType = "";
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Only the VA eight-electrode type is read. Payload byte 14 equal to 1 or 2 selects one of
        // the two strings; any other value, or short data, returns an empty string.
        if (scaleType == ScaleType.SCALE_BLE_VA_EIGHT) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {//计算bytes解析
                byte[] bytes = manufacturerData.valueAt(0);
                if (bytes != null && bytes.length > 14) {
                    int type = bytes[14];
                    if (type == 1) {
                        biaType = "AF4300";
                    } else if (type == 2) {
                        biaType = "BH66F2663";
                    }
                }
            }
        }
        return biaType;
    }

    /**
     * 是否屏幕类型为18888
     *
     * @return
     */
    @Deprecated
    public static boolean is18888Screen(ScanResult scanResult) {
        // VA types read bit 0 of payload byte 15, while the default, double, eight-electrode and
        // both pregnant types read bit 3 of byte 12; any other type returns false.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = bytes[15] & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        } else if (scaleType == ScaleType.SCALE_BLE_DEFAULT || scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES || scaleType == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleType == ScaleType.SCALE_BLE_PREGNANT_30003) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 12) {
                int bit12 = (bytes[12] >> 3) & 0x1;
                if (bit12 == 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获得屏幕类型
     *
     * @return
     */
    public static int checkScreenType(ScanResult scanResult) {
        // Result codes: 1 when the 18888 flag is set, 2 when only the 29999 flag is set, 0
        // otherwise; the 18888 flag wins when both are set.
        int isIot18888 = 0;
        int isIot29999 = 0;
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return 0;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = bytes[15] & 0x1;
                if (bit15 == 1) {
                    isIot18888 = 1;
                }
                // length >= 17 is the same test as length > 16, which makes index 16 readable; the
                // 29999 flag is read only for VA types.
                if (bytes.length >= 17) {
                    // ConvertUtils.getBit reads position 1 of byte 16 here; the two
                    // isExplicitlySupport OTA methods below read positions 2 and 3 of the same
                    // byte.
                    int bit16 = ConvertUtils.getBit(bytes[16], 1);//表示屏幕类型为29999
                    if (bit16 == 1) {
                        isIot29999 = 1;
                    }
                }
            }
        } else if (scaleType == ScaleType.SCALE_BLE_DEFAULT || scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES || scaleType == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleType == ScaleType.SCALE_BLE_PREGNANT_30003) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return 0;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 12) {
                int bit12 = (bytes[12] >> 3) & 0x1;
                if (bit12 == 1) {
                    isIot18888 = 1;
                }
            }
        }
        int screenType = 0;
        if (isIot18888 != 0) {
            screenType = 1;
        } else if (isIot29999 != 0) {
            screenType = 2;
        }
        return screenType;
    }


    /**
     * 明确支持一对一OTA
     *
     * @param scanResult
     * @return
     */
    public static boolean isExplicitlySupportJieLiSingleOTA(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Only VA types qualify; the result is ConvertUtils.getBit at position 2 of payload byte
        // 16, provided at least 17 bytes exist.
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length >= 17) {
                int bit16 = ConvertUtils.getBit(bytes[16], 2);
                if (bit16 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 明确支持一对多OTA
     *
     * @param scanResult
     * @return
     */
    public static boolean isExplicitlySupportJieLiDoubleOTA(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Same gate as the single OTA check, but at position 3 of byte 16.
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length >= 17) {
                int bit16 = ConvertUtils.getBit(bytes[16], 3);
                if (bit16 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持切换体脂年龄
     *
     * @param scanResult
     * @return
     */
    public static boolean isSupportChangeScaleBodyAge(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // VA payload byte 15 as read in this class: bit 0 the 18888 screen, bit 1 this body-age
        // flag, bit 2 resistance encryption, bit 3 baby measurement, bit 4 buzzer, bit 5 battery
        // reading, bit 6 scale user info, bit 7 strip light. Each reader needs more than 15 bytes.
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = (bytes[15] >> 1) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取厨房秤协议版本
     *
     * @param scanResult
     * @return
     */
    public static int getKichenScaleProtocolVer(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        int protocolVer = 0;
        // Applies only to SCALE_BLE_FOODIET, whose type code 0x21 sits at index 11. Payload byte
        // 12 passes through ConvertUtils.byte2Int; other types or payloads under 13 bytes give 0.
        if (scaleType == ScaleType.SCALE_BLE_FOODIET) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return protocolVer;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length >= 13) {
                return ConvertUtils.byte2Int(bytes[12]);
            }
        }
        return protocolVer;
    }


    /**
     * 解析协议 是否使用电阻加密
     *
     * @param scanResult
     * @return
     */
    public static boolean isUseResistanceEncrypt(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // The same flag sits at different offsets by classification: VA types use bit 2 of payload
        // byte 15, and the type-code family (default, double, eight electrodes, both pregnant
        // types) uses bit 0 of byte 12.
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = (bytes[15] >> 2) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        } else if (scaleType == ScaleType.SCALE_BLE_DEFAULT || scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES || scaleType == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleType == ScaleType.SCALE_BLE_PREGNANT_30003) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 12) {
                int bit12 = (bytes[12] & 0x1);
                if (bit12 == 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 解析协议 是否支持测量重力精度
     *
     * @param scanResult
     * @return
     */
    public static boolean isSupportGravityPrecision(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Only the type-code family is considered; bit 2 of payload byte 12 decides it, so 0x04
        // gives true and 0x0B gives false.
        if (scaleType == ScaleType.SCALE_BLE_DEFAULT || scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES || scaleType == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleType == ScaleType.SCALE_BLE_PREGNANT_30003) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 12) {
                int bit2 = ((bytes[12] >> 2) & 0x1);
                if (bit2 == 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 判断VA类型是否只支持体重电阻率算法
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaOnlySupportWeightReckonMethod(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            // Index 11 needs no length check, because checkScaleType maps a scan to a VA type only
            // after reading index 11 of the first payload. 101 is 0x65, one of the three codes it
            // maps to SCALE_BLE_VA.
            if (bytes[11] == 101) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 是否是纯体重秤设备
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaWeightScale(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            // 102 is 0x66, another code mapped to SCALE_BLE_VA; any other VA code returns false.
            if (bytes[11] == 102) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否支持宝宝测量
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportBabyMeasure(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                // Bit 3 of byte 15, so 0x08 gives true.
                int bit15 = (bytes[15] >> 3) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持蜂鸣器
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportBuzzer(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = (bytes[15] >> 4) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持读取电池电量
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportReadBattery(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                // Bit 5 of byte 15, so 0x20 gives true and 0x1F false.
                int bit15 = (bytes[15] >> 5) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持需要读取体重秤用户信息
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportReadScaleUserInfo(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                int bit15 = (bytes[15] >> 6) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持切换灯的开关状态
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportSwitchStripLight(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 15) {
                // For a top-bit value such as 0x80, the shift sign-extends to -1 and the mask
                // still yields 1.
                int bit15 = (bytes[15] >> 7) & 0x1;
                if (bit15 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持读取最新测量数据
     *
     * @param scanResult
     * @return
     */
    public static boolean isVaSupportSendRecentMeasureData(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isVaScale(scaleType)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length >= 17) {
                // Bit 0 of byte 16 is read directly with & 0x1, while the other byte-16 flags go
                // through ConvertUtils.getBit.
                int bit16 = bytes[16] & 0x1;
                if (bit16 == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 八电极秤是否支持Quad算法
     *
     * @param scanResult
     * @return
     */
    public static boolean isEightScaleSupportQuadMethod(ScanResult scanResult) {
        // WSP scans with the eight-electrode bit use bit 1 of payload byte 17, behind a
        // more-than-18-byte check. VA eight-electrode scans use type code 0x52 at index 11
        // instead, and 0x51 gives false. isWspSupportEight classifies the scan again on its own.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (isWspSupportEight(scanResult)) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                int bit17 = (bytes[17] >> 1) & 1;
                return bit17 == 1;
            } else {
                return false;
            }
        } else if (scaleType == ScaleType.SCALE_BLE_VA_EIGHT) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() <= 0) {
                return false;
            }
            byte[] bytes = manufacturerData.valueAt(0);
            if (bytes != null && bytes.length > 11) {
                return bytes[11] == (byte) 0x52;
            }
        }
        return false;
    }

    public static boolean isCompatHeightScaleSupportWifi(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Only the height compat type qualifies. Any value of payload byte 23 other than 0x54
        // reports support, and a payload of 23 bytes or fewer reports none.
        if (scaleType != ScaleType.SCALE_HEIGHT_COMPAT) {
            return false;
        }
        byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
        if (bytes != null && bytes.length > 23) {
            return bytes[23] != 0x54;
        } else {
            return false;
        }
    }

    private static boolean isVaScale(int scaleType) {
        // The four types that checkScaleType maps from type codes 0x51/0x52, 0x60/0x65/0x66,
        // 0x61/0x62 and 0x80; every VA-gated query in this class relies on this grouping.
        return scaleType == ScaleType.SCALE_BLE_VA || scaleType == ScaleType.SCALE_BLE_VA_TN || scaleType == ScaleType.SCALE_BLE_VA_EIGHT || scaleType == ScaleType.SCALE_BLE_VA_27003;
    }
}
