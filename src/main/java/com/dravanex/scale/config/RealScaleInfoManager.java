/*
 * Singleton created lazily through the holder class. getRealScaleInfoListener returns the stored
 * listener or null, so a caller checks for null before passing on a ScaleInfo.
 */
package com.dravanex.scale.config;

/**
 * 持有秤端信息监听；没有时为 null
 */
public class RealScaleInfoManager {

    private RealScaleInfoListener realScaleInfoListener;

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    private static class InstanceHolder {
        private static RealScaleInfoManager instance = new RealScaleInfoManager();
    }
}
