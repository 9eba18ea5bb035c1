package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * 秤的全局配置（单位等），所有连接共用
 */
public class ScaleConfigManager {

    private BleScaleConfig scaleConfig;

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Never null: until a config is set, or after null is set, a default config with unit kg (1)
     * is kept and returned.
     */
    public BleScaleConfig getScaleConfig() {
        // The default is stored, so changes made through the returned object last until a new
        // config is set. Setting null brings a fresh default.
        if (scaleConfig == null) {
            BleScaleConfig config = new BleScaleConfig();
            config.setScaleUnit(1);
            scaleConfig = config;
        }
        return scaleConfig;
    }

    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }

    private static class InstanceHolder {
        private static ScaleConfigManager instance = new ScaleConfigManager();
    }
}
