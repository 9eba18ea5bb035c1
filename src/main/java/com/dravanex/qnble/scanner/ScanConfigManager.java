/*
 * Eager singleton backed by a volatile field: a config set on one thread is seen by readers on
 * others, and getConfig returns null until setConfig runs.
 */
package com.dravanex.qnble.scanner;

/**
 * 扫描配置管理，配置在校验通过后由 QNBleApi 设置，之前为 null.
 */
public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private volatile ScanConfig config;

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
