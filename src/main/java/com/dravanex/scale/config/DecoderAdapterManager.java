/*
 * Singleton created lazily through the holder class. The adapter is set and read through plain
 * accessors, and setting null detaches it, so callers check for null before sending WiFi info.
 */
package com.dravanex.scale.config;

/**
 * 持有当前连接的双模秤的配网适配器；没有双模秤连接时为 null
 */
public class DecoderAdapterManager {

    private DoubleDecoderAdapter doubleDecoderAdapter;

    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return InstanceHolder.instance;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public void setDoubleDecoderAdapter(DoubleDecoderAdapter doubleDecoderAdapter) {
        this.doubleDecoderAdapter = doubleDecoderAdapter;
    }

    private static class InstanceHolder {
        private static DecoderAdapterManager instance = new DecoderAdapterManager();
    }
}
