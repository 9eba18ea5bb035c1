package com.dravanex.common.decoder;

import java.util.UUID;

/**
 * A decoder fed with the bytes of a GATT characteristic.
 */
public interface QNBaseDecoder {
    /**
     * uuid names the characteristic the bytes came from, so one decoder can serve several
     * characteristics.
     */
    void decode(UUID uuid, byte[] data);
}
