package com.dravanex.qnble.scanner;

/**
 * 扫描相关的应用信息.
 */
public class BleScanManager {

    /**
     * App id the SDK was initialised with (set by QNBleApi.initSdk).
     */
    public static String NOW_APP_ID;

    // One customer's app id: for it the SDK logs less and lifts the athlete age limit.
    // The real value is unknown; this placeholder matches no app id.
    private static final String CUSTOMER_APP_ID = "PLACEHOLDER-CUSTOMER-APP-ID";

    /**
     * True only for an exact match; false while NOW_APP_ID is still null before initSdk.
     */
    public static boolean isRenphoAppId() {
        return CUSTOMER_APP_ID.equals(NOW_APP_ID);
    }
}
