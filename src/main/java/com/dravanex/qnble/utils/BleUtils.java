/*
 * Wraps Android Bluetooth and location checks, and recognizes supported scales from BLE scan
 * results. The status, support and permission queries all depend on getBluetoothAdapter and the
 * SDK level, and hasBlePermission picks its permission set through isRunOnAndroid12Mode. isQNScale
 * hands a scan result to checkScaleType, which chooses a rule by the advertised local name and,
 * for most names, checks the manufacturer data key against the configured or built-in company ids
 * through isCompany. The static ignore-advertise flag is shared process-wide and changes what
 * hasBlePermission requires from the moment it is set.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;
import java.util.UUID;

/**
 * BLE 工具类.
 */
public final class BleUtils {

    /**
     * Literal permission names checked through hasPermission; SCAN, ADVERTISE and CONNECT are used
     * only in Android 12 mode, and BLUETOOTH and BLUETOOTH_ADMIN only outside it.
     */
    private static final String PERMISSION_BLUETOOTH = "android.permission.BLUETOOTH";
    private static final String PERMISSION_BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    private static final String PERMISSION_BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String PERMISSION_BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
    private static final String PERMISSION_BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * 蓝牙正常且可用.
     */
    public static final int STATUS_BLE_ENABLED = 0;
    /**
     * 不支持蓝牙.
     */
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    /**
     * 不支持低功耗蓝牙.
     */
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    /**
     * 未打开蓝牙开关.
     */
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * Defaults to false, so the advertise permission is required in Android 12 mode until
     * setIgnoreAdvertise(true) is called.
     */
    private static boolean IGNORE_ADVERTISE = false;

    public static void setIgnoreAdvertise(boolean ignoreAdvertise) {
        IGNORE_ADVERTISE = ignoreAdvertise;
    }

    private BleUtils() {
    }

    /**
     * On API 18 and later the adapter comes from the BluetoothManager system service, and a
     * missing service yields null; earlier levels use the default adapter. Callers must handle a
     * null result, which means no usable Bluetooth adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context mContext) {
        BluetoothAdapter bluetoothAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return null;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * 获取蓝牙状态.
     *
     * @return 状态标识.
     */
    public static int getBleStatus(Context mContext) {
        // isSupportBLE already requires a non-null adapter, so a device with no adapter normally
        // gets STATUS_BLE_NOT_AVAILABLE from this check rather than
        // STATUS_BLUETOOTH_NOT_AVAILABLE.
        if (!isSupportBLE(mContext)) {
            // 不支持低功耗蓝牙
            return STATUS_BLE_NOT_AVAILABLE;
        }

        // The adapter is fetched again here; a present but switched-off adapter gives
        // STATUS_BLUETOOTH_DISABLED, and only an enabled one reaches STATUS_BLE_ENABLED.
        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter(mContext);
        if (mBluetoothAdapter == null) {
            // 不支持蓝牙
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        } else if (!mBluetoothAdapter.isEnabled()) {// 蓝牙功能未开启
            return STATUS_BLUETOOTH_DISABLED;
        } else {
            // 蓝牙功能可用
            return STATUS_BLE_ENABLED;
        }
    }

    /**
     * 设备是否支持蓝牙.
     */
    public static boolean isSupportBLE(Context mContext) {
        // All three conditions must hold: the BLE system feature, a non-null adapter and API 18 or
        // higher.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                getBluetoothAdapter(mContext) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 设备是否支持蓝牙广播.
     */
    public static boolean isSupportAdviser(Context mContext) {
        // Advertising needs BLE support, an adapter and API 21, where getBluetoothLeAdvertiser
        // must return non-null; below API 21 the answer is always false.
        if (!isSupportBLE(mContext)) {
            return false;
        }
        if (getBluetoothAdapter(mContext) == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getBluetoothAdapter(mContext).getBluetoothLeAdvertiser() != null;
        } else {
            return false;
        }
    }

    /**
     * True only when the switch reads on (turning on counts) and the Bluetooth permissions for the
     * current mode are granted; location is not checked here.
     */
    public static boolean isEnable(Context mContext) {
        return isBlueToothSwitchOn(mContext) && hasBlePermission(mContext);
    }

    /**
     * 查询蓝牙开关.
     *
     * @param mContext Context
     * @return 蓝牙开关情况
     */
    public static boolean isBlueToothSwitchOn(Context mContext) {
        boolean on = false;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(mContext);
        if (bluetoothAdapter != null) {
            // STATE_TURNING_ON counts as on, so a caller can go ahead while the radio is still
            // starting.
            on = bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON;
        }
        QNBleLogger.i("isBlueToothSwitchOn: " + on);
        return on;
    }

    /**
     * 查询定位开关.
     *
     * @return 位置开关情况
     */
    public static boolean isLocationOpen(Context mContext) {
        // From API 19 the LOCATION_MODE setting decides: any nonzero mode means on, and a missing
        // setting returns false. Older levels treat a non-empty allowed-providers string as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        String locationProviders = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(locationProviders);
    }

    /**
     * 检测定位权限.
     */
    public static boolean hasLocationPermission(Context mContext) {
        // From API 23 both coarse and fine location must be granted at runtime; below that the
        // method returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            return true;
        }
    }

    public static boolean hasPermission(Context mContext, String permission) {
        // ContextCompat performs the check on every API level, and each result is logged.
        boolean hasPermission = ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED;
        QNBleLogger.i("has " + permission + ": " + hasPermission);
        return hasPermission;
    }

    /**
     * 检测蓝牙权限是否授权.
     */
    public static boolean hasBlePermission(Context mContext) {
        boolean hasPermission;
        // In Android 12 mode SCAN and CONNECT are required, plus ADVERTISE unless IGNORE_ADVERTISE
        // is set; otherwise the BLUETOOTH and BLUETOOTH_ADMIN pair is required.
        if (isRunOnAndroid12Mode(mContext)) {
            hasPermission = hasPermission(mContext, PERMISSION_BLUETOOTH_SCAN)
                    && hasPermission(mContext, PERMISSION_BLUETOOTH_CONNECT);
            if (!IGNORE_ADVERTISE) {
                hasPermission = hasPermission && hasPermission(mContext, PERMISSION_BLUETOOTH_ADVERTISE);
            }
        } else {
            hasPermission = (hasPermission(mContext, PERMISSION_BLUETOOTH)
                    && hasPermission(mContext, PERMISSION_BLUETOOTH_ADMIN));
        }
        QNBleLogger.i("hasBlePermission: " + hasPermission);
        return hasPermission;
    }

    public static boolean isRunOnAndroid12Mode(Context mContext) {
        // Both the device and the app's target must be above API 30. For example, a device on API
        // 31 running an app that targets API 30 returns false and keeps the older permission
        // check.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                && mContext.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    /**
     * 判断当前设备是否是QN蓝牙秤.
     */
    public static boolean isQNScale(ScanResult mResult) {
        return checkScaleType(mResult);
    }


    /**
     * SparseArray keeps its keys in ascending order, so keyAt(0) is the smallest manufacturer id
     * in the record; with no manufacturer data the result is 0.
     */
    private static int decodeCompanyID(ScanRecord scanRecord) {
        int companyId = 0;
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            companyId = manufacturerSpecificData.keyAt(0);
        }
        return companyId;
    }


    private static boolean isCompany(ScanResult mResult) {
        // An empty configured id falls back to the built-in default. Both ids are parsed as
        // hexadecimal, so "ffff" becomes 65535 and "01a8" becomes 424, and the record matches if
        // its key equals either one. A configured id that is not valid hex makes parseInt throw
        // NumberFormatException.
        String companyId = ScanConfigManager.getInstance().getConfig().getCompanyId();
        String finalCompany;
        if (TextUtils.isEmpty(companyId)) {
            //空的使用默认公司标识
            finalCompany = QN_SCALE_COMPANY_BLE_ID;
        } else {
            finalCompany = companyId;
        }
        int id = decodeCompanyID(mResult.getScanRecord());


        return (id == Integer.parseInt(finalCompany, 16)) || (id == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
    }

    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    /**
     * Each named branch applies its own fixed byte pattern, and a null or unlisted name falls
     * through to the service-UUID rule. Any branch whose checks fail reaches the final false.
     */
    private static boolean checkScaleType(ScanResult mResult) {
        String name = mResult.getLocalName();
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = mResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                if (isCompany(mResult)) {
                    byte[] scanRecord = mResult.getScanRecord().getBytes();
                    // The record must be longer than 30 bytes; then its first five raw bytes are
                    // formatted as uppercase hex and compared with the fixed prefix.
                    if (scanRecord != null && scanRecord.length > 30) {
                        String strScanRecord = String.format("%02X%02X%02X%02X%02X",
                                scanRecord[0],
                                scanRecord[1],
                                scanRecord[2],
                                scanRecord[3],
                                scanRecord[4]);
                        return strScanRecord.equals("0201060609");
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "QS1".equals(name)) {
            SparseArray<byte[]> manufacturerSpecificData = mResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                if (isCompany(mResult)) {
                    byte[] scanRecord = mResult.getScanRecord().getBytes();
                    // Bytes 0 to 4 must match one prefix before bytes 7 and 8 are compared with a
                    // second fixed marker.
                    String strScanRecord = String.format("%02X%02X%02X%02X%02X",
                            scanRecord[0],
                            scanRecord[1],
                            scanRecord[2],
                            scanRecord[3],
                            scanRecord[4]);
                    if (strScanRecord.equals("0201061BFF")) {
                        String marker = String.format("%02X%02X", scanRecord[7], scanRecord[8]);
                        return marker.equals("AABB");
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "OKOK".equals(name)) {
            byte[] scanRecord = mResult.getScanRecord().getBytes();
            // The OKOK and KitchenScale branches skip the company check. The record must exceed 16
            // bytes, and bytes 2 and 3 must match a fixed two-byte value. %02X already yields
            // uppercase, so equalsIgnoreCase behaves like equals here.
            if (scanRecord != null && scanRecord.length > 16) {
                String strScanRecord = String.format("%02X%02X", scanRecord[2], scanRecord[3]);
                return strScanRecord.equalsIgnoreCase("AA75");
            }
        } else if (!TextUtils.isEmpty(name) && "KitchenScale".equals(name)) {
            byte[] scanRecord = mResult.getScanRecord().getBytes();
            if (scanRecord != null && scanRecord.length > 16) {
                String strScanRecord = String.format("%02X%02X", scanRecord[2], scanRecord[3]);
                return strScanRecord.equalsIgnoreCase("7A5F");
            }
        } else {
            // Any other name is accepted if the advertised service UUIDs include at least one of
            // the four listed and the manufacturer data carries a matching company id; a null UUID
            // list rejects it.
            List<ParcelUuid> parcelUuids = mResult.getScanRecord().getServiceUuids();
            if (parcelUuids != null && (parcelUuids.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")))
                    || parcelUuids.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")))
                    || parcelUuids.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")))
                    || parcelUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
                SparseArray<byte[]> manufacturerSpecificData = mResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0 && isCompany(mResult)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, so {0x0A, (byte) 0xFF} gives "0A FF
     * " with a trailing space; null or empty input gives "".
     */
    public static String bytesToHexStr(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (byte v : value) {
            buffer.append(String.format("%02X ", v));

        }
        return buffer.toString();
    }
}
