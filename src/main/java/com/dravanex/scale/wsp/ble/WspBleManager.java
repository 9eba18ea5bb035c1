package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.WspCmd;

import java.util.UUID;

/**
 * GATT link of the WSP scales (old and new): service FFA0, commands to FFA1, WiFi data to FFA3
 * (optional), every reply and measurement notified on FFA2. Writes go one at a time.
 */
public class WspBleManager extends ScaleBleManager implements AddWSPCmd {

    static final UUID UUID_SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CMD = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFY = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WIFI = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");

    /**
     * Notify FFA2 goes before command FFA1 and WiFi FFA3. TapeBleService passes arguments in the
     * same order: service, notify, then two writable characteristics.
     */
    WspBleManager(Context context) {
        super(context, UUID_SERVICE, UUID_NOTIFY, UUID_CMD, UUID_WIFI);
    }

    @Override
    protected void initTag() {
        TAG = "WspBle";
    }

    /**
     * Queues a command for the characteristic its UUID names (FFA1 or FFA3).
     */
    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // The UUID string must be well formed; UUID.fromString throws IllegalArgumentException
        // otherwise, and nothing is queued.
        writeBleData(UUID.fromString(wspCmd.getUuid()), wspCmd.getData());
    }
}
