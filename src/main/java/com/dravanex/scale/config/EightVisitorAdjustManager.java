/*
 * Singleton created lazily through the holder class, storing one visitor-data calculator. A new
 * set replaces the old one and null removes it; the getter returns whatever was set last, so
 * callers check for null.
 */
package com.dravanex.scale.config;

/**
 * 持有八电极游客数据的计算实现；没有时为 null
 */
public class EightVisitorAdjustManager {

    private EightVisitorAdjust eightVisitorAdjustor;

    private EightVisitorAdjustManager() {
    }

    public static EightVisitorAdjustManager getInstance() {
        return InstanceHolder.instance;
    }

    public EightVisitorAdjust getEightVisitorAdjustor() {
        return eightVisitorAdjustor;
    }

    public void setEightVisitorAdjustor(EightVisitorAdjust eightVisitorAdjustor) {
        this.eightVisitorAdjustor = eightVisitorAdjustor;
    }

    private static class InstanceHolder {
        private static EightVisitorAdjustManager instance = new EightVisitorAdjustManager();
    }
}
