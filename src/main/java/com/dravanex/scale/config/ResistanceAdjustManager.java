/*
 * Singleton created lazily through the holder class, storing one ResistanceAdjust. Setting another
 * replaces it and null removes it; the getter returns whichever was set last.
 */
package com.dravanex.scale.config;

/**
 * 持有应用提供的阻抗调整实现；没有时为 null，调用方不做调整
 */
public class ResistanceAdjustManager {

    private ResistanceAdjust adjustAdapter;

    private ResistanceAdjustManager() {
    }

    public static ResistanceAdjustManager getInstance() {
        return InstanceHolder.instance;
    }

    public ResistanceAdjust getAdjustAdapter() {
        return adjustAdapter;
    }

    public void setAdjustAdapter(ResistanceAdjust adjustAdapter) {
        this.adjustAdapter = adjustAdapter;
    }

    private static class InstanceHolder {
        private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
    }
}
