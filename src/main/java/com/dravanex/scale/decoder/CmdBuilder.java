package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

/**
 * Builds command frames [cmd][len][values…][sum], see ConvertUtils.cmdWithCntCheckSum.
 */
public class CmdBuilder {

    private CmdBuilder() {
    }

    public static byte[] buildCmd(int cmd, int... values) {
        // Boxed into an Object array because cmdWithCntCheckSum takes mixed parts.
        Object[] parts = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            parts[i] = values[i];
        }
        return ConvertUtils.cmdWithCntCheckSum(cmd, parts);
    }

    /**
     * 0x1F acknowledgement of ackedCmd.
     */
    public static byte[] buildOverCmd(int scaleType, int ackedCmd) {
        return buildCmd(0x1F, scaleType, ackedCmd);
    }

    /**
     * User info: [cmd][len][scaleType][height][age][gender][sum], gender 0 male / 1 female as in
     * the 0x13 config frame.
     */
    public static byte[] buildUserInfoCmd(int cmd, int scaleType, BleUser user) {
        // The gender is inverted: male (1) is sent as 0 and female (0) as 1, the opposite of the
        // Gender ordinals.
        return buildCmd(cmd, scaleType, user.getHeight(), user.calcAge(), user.getGender() == 1 ? 0 : 1);
    }
}
