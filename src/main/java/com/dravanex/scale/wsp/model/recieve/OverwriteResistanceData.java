/*
 * Immutable carrier that pairs a scale user slot with eight-electrode resistance data and a
 * completion key. All three are fixed in the constructor and exposed only through getters.
 */
package com.dravanex.scale.wsp.model.recieve;

import com.dravanex.scale.model.EightResistanceData;

/**
 * 向秤端某个用户坑位反写的八电极阻抗，completeKey 在反写结束时原样回传
 */
public class OverwriteResistanceData {
    /**
     * The slot number is stored as given, with no range check here.
     */
    private final int userIndex;
    private final String completeKey;
    private final EightResistanceData data;

    public OverwriteResistanceData(int userIndex, String completeKey, EightResistanceData data) {
        this.userIndex = userIndex;
        this.completeKey = completeKey;
        this.data = data;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public EightResistanceData getData() {
        return data;
    }
}
