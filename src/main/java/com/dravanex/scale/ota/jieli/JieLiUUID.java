package com.dravanex.scale.ota.jieli;

import java.util.UUID;

/**
 * The OTA service of the scale's BLE chip: AE01 takes the writes, AE02 notifies the answers.
 */
public enum JieLiUUID {
    JIE_LI_SERVICE_AE00("0000ae00-0000-1000-8000-00805f9b34fb"),
    JIE_LI_CHARACTERISTIC_AE01("0000ae01-0000-1000-8000-00805f9b34fb"),
    JIE_LI_CHARACTERISTIC_AE02("0000ae02-0000-1000-8000-00805f9b34fb");

    private final UUID uuid;

    /**
     * Parsed once per constant when the enum loads, so a malformed string would fail class
     * initialisation.
     */
    JieLiUUID(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }
}
