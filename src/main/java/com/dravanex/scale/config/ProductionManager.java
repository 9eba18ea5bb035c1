/*
 * Singleton created lazily through the holder class, keeping one pending VaProductionConfig. The
 * getter returns the stored object itself, and it stays pending until null is set.
 */
package com.dravanex.scale.config;

/**
 * 生产配置：有待写入的 VA 配置时，连接进入写型号流程
 */
public class ProductionManager {

    private VaProductionConfig vaProductionConfig;

    private ProductionManager() {
    }

    public static ProductionManager getInstance() {
        return InstanceHolder.instance;
    }

    public VaProductionConfig getVaProductionConfig() {
        return vaProductionConfig;
    }

    /**
     * null clears the pending config.
     */
    public void setVaProductionConfig(VaProductionConfig vaProductionConfig) {
        this.vaProductionConfig = vaProductionConfig;
    }

    private static class InstanceHolder {
        private static ProductionManager instance = new ProductionManager();
    }
}
