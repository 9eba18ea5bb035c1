/*
 * Takes one WSP command that a caller wants written to the scale.
 */
package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * 接收待写入WSP秤的指令
 */
public interface AddWSPCmd {

    void addWspCmd(WspCmd wspCmd);
}
