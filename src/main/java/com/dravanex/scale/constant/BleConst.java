/*
 * Interface constants, so each UUID is implicitly public, static and final. Each is a 16-bit id in
 * the base UUID, the same form ScanRecord.parseUuidFrom builds from short advertised UUIDs, so an
 * advertised 0x180F and UUID_BATTERY_INFO_SERVICE compare equal.
 */
package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * 蓝牙服务与特征值 UUID（16位 SIG 基础形式 0000xxxx-0000-1000-8000-00805f9b34fb）
 */
public interface BleConst {

    /**
     * 秤主服务 FFF0 及其特征值
     */
    UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    UUID UUID_VA_FFF3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    UUID UUID_VA_FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /**
     * 另一种秤服务 FFE0
     */
    UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * 阿里 FEB3 服务
     */
    UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");

    /**
     * 标准电池服务 0x180F / 电量 0x2A19
     */
    UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
