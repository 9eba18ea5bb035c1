/*
 * The 16-bit ids FFB0, FFB1, FFC0 and FFD0, written out on the standard Bluetooth base UUID, for
 * the height scale's service, its notify characteristic and two broadcast protocols.
 */
package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * 身高一体机 UUID：FFB0/FFC0/FFD0 段
 */
public interface HeightScaleConstant {

    UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    /**
     * 兼容广播协议
     */
    UUID UUID_HEIGHT_SCALE_COMPAT_SERVICES = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");

    /**
     * CP30A 广播协议
     */
    UUID UUID_CP30A_HEIGHT_SCALE_SERVICES = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
}
