package com.dravanex.scale.other.medisans.constant;

import java.util.UUID;

/**
 * Medisans 秤常量。名字不指向具体的16位值，这里取项目自己的 FF00
 */
public interface MedisansConst {

    UUID UUID_MEDISANS_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
}
