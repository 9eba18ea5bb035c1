package com.dravanex.scale.decoder.broadcast;

/**
 * Link events of a broadcast scale, which has no GATT link: "connected" is a scale answering this
 * phone, "disconnected" one bound to another phone. Mirrors BleManagerCallbacks.
 */
public interface BroadcastManagerCallbacks {

    /**
     * There is no GATT state behind these events.
     */
    void onDeviceConnected();

    void onDeviceDisconnected();
}
