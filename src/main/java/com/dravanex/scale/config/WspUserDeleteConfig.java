/*
 * Singleton created lazily through the holder class, holding one pending list of scale users to
 * delete. setDeleteUser replaces the reference, and the getter returns that same list, so a
 * caller's clear also empties what later readers see.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * 连接用户管理秤时待删除的秤端用户，取走后清空
 */
public class WspUserDeleteConfig {

    private List<VisitUser> deleteUser;

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The stored list itself (callers clear it); null when none is pending.
     */
    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }

    private static class InstanceHolder {
        private static WspUserDeleteConfig instance = new WspUserDeleteConfig();
    }
}
