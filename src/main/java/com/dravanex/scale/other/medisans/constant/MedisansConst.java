/*
 * Holds one constant: the BLE service UUID of this scale family.
 */
package com.dravanex.scale.other.medisans.constant;

import java.util.UUID;

/**
 * Medisans 秤常量：服务 FF00
 */
public interface MedisansConst {

    UUID UUID_MEDISANS_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
}
