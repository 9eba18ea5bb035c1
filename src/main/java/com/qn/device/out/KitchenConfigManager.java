/*
 * Process-wide holder of a single kitchen scale config. It is created on the first getInstance
 * through the nested holder class. setConfig and getConfig share one field without locking.
 */
package com.qn.device.out;

/**
 * Holds the kitchen scale settings of QNBleApi.setBleKitchenDeviceConfig; null until set.
 */
public class KitchenConfigManager {

    private QNBleKitchenConfig config;

    private KitchenConfigManager() {
    }

    public static KitchenConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    public QNBleKitchenConfig getConfig() {
        return config;
    }

    public void setConfig(QNBleKitchenConfig config) {
        this.config = config;
    }

    private static class InstanceHolder {
        private static final KitchenConfigManager instance = new KitchenConfigManager();
    }
}
