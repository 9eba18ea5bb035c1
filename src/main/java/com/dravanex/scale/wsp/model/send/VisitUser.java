/*
 * Mutable holder of one scale user slot index, used to name the users in a delete request.
 */
package com.dravanex.scale.wsp.model.send;

/**
 * 需要操作（删除）的秤端用户
 */
public class VisitUser {
    private int userIndex;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
