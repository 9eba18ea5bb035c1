/*
 * Contract for device decoders: decode bytes per UUID, optionally decode scan results, and clean
 * up.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.UUID;

public interface Decoder {
    void decodeData(UUID uuid, byte[] data);
    default void decodeBroadcastData(ScanResult scanResult){};
    void doOnDestroy();
}
