/*
 * Decides which scanned Bluetooth scales the app may connect to, and reads simple facts from a
 * scan result. isSupportedScale accepts every device when BuildInfo.connectOtherFlag is 1.
 * Otherwise it accepts only devices whose decoded internal model BuildInfo.containsModel
 * recognises. The other helpers match the advertised local name exactly, or take a hex prefix from
 * the manufacturer-specific advertising data.
 */
package app.util;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNInfoConst;

/**
 * 设备筛选工具
 *
 */
public class BleScanFilter {

    /**
     * 判断扫描到的设备是否可以连接
     */
    public static boolean isSupportedScale(ScanResult scanResult) {
        String localName = scanResult.getLocalName();
        // The decoded model is the only device-specific input to the accept/reject decision; the
        // local name is just logged.
        String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult);

        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(localName);
        boolean canConnectOther = BuildInfo.connectOtherFlag == 1;
        boolean isContainModel = BuildInfo.containsModel(defaultModel);


        // Each debug log in this method is skipped when BleScanManager's app-id check returns
        // true, so logging never changes the result.
        if (!BleScanManager.isRenphoAppId())
            SdkLogger.debug("QNScaleUtils", "isQNDev：" + isQNDev + ",canConnectOther:" + canConnectOther + ",isContainModel=" + isContainModel + "，defaultModel:" + defaultModel);

        // A flag value of 1 accepts the device before the model is consulted, so containsModel
        // only decides the result when the flag has any other value.
        if (canConnectOther) {
            if (!BleScanManager.isRenphoAppId())
                SdkLogger.debug("QNScaleUtils", "能连接其他设备");
            return true;
        } else {
            //只能连接内部型号在设备信息表里的设备
            if (isContainModel) {
                return true;
            } else {

                if (!BleScanManager.isRenphoAppId())
                    SdkLogger.debug("QNScaleUtils", "不能连接其他设备，且扫描的设备内部型号不包含在设备信息表中：" + scanResult.getMac() + ";" + "defaultModel:" + defaultModel);

                return false;
            }
        }
    }

    public static boolean isHealthScale(ScanResult scanResult) {
        // Exact, case-sensitive match; a null local name gives false rather than throwing.
        return scanResult.getLocalName() != null && scanResult.getLocalName().equals("Health Scale");
    }

    public static boolean isQnHsDevice(ScanResult scanResult) {
        return scanResult.getLocalName() != null && scanResult.getLocalName().equals("QN-HS");
    }

    public static String getManufacturerPrefix(ScanResult scanResult) {
        String manufacturer = "0000";
        SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
        if (manufacturerData != null) {
            if (manufacturerData.size() > 0) {
                // Index 0 of a SparseArray is the entry with the smallest key, so only that one
                // manufacturer block is read.
                byte[] data = manufacturerData.valueAt(0);
                // An empty array, or data of 11 bytes or fewer, leaves the default "0000".
                if (data != null && data.length > 11) {
                    // The first two bytes become four upper-case hex digits, e.g. bytes 0xAB and
                    // 0x01 give "AB01"; %02X prints a negative byte in its two-digit unsigned
                    // form.
                    manufacturer = String.format("%02X%02X", data[0], data[1]);
                }
            }
        }
        return manufacturer;
    }


}
