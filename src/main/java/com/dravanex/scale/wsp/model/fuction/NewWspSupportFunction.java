/*
 * Carries the new WSP scale's pregnant-mode support flag, read through its getter and false by
 * default.
 */
package com.dravanex.scale.wsp.model.fuction;

/**
 * 新版WSP秤支持的功能
 */
public class NewWspSupportFunction {
    private boolean supportPregnantMode;

    public boolean isSupportPregnantMode() {
        return supportPregnantMode;
    }
}
