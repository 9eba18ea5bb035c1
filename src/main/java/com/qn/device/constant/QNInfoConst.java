package com.qn.device.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * SDK 常量
 */
public interface QNInfoConst {

    /**
     * Local names the SDK recognises as its own devices (those ScaleBleUtils matches by name).
     */
    List<String> QN_DEVICE_BLE_NAMES = Collections.unmodifiableList(Arrays.asList("QN-S3", "QN-HS", "QN-HS2", "KitchenScale"));
}
