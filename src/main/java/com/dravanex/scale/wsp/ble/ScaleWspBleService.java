/*
 * Drives the old WSP scale through one shared static instance: start creates it if needed and
 * connects, the static command methods forward to it and return false when there is none, and stop
 * destroys it. decode answers the two extra replies itself and passes every other opcode to the
 * new-WSP parent decoder.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * 旧版WSP秤连接服务。The old scale speaks the new WSP scale's GATT layout, commands and replies
 * (ScaleNewWspService). Two commands are added in the same form, each answered with op + 1:
 * <ul>
 * <li>0xB6 reset to factory settings [0xB6][0x04][0x01][sum]; reply [0xB7][0x04][result][sum].</li>
 * <li>0xB8 fat measurement switch [0xB8][0x05][1 open / 0 close][1 effect durable / 0][sum];
 * reply [0xB9][0x04][result][sum].</li>
 * </ul>
 */
public class ScaleWspBleService extends ScaleNewWspService {

    private static final int CMD_RESET = 0xB6;
    private static final int CMD_FAT_SWITCH = 0xB8;

    /**
     * Only one service lives at a time. It keeps the Context of the start call that created it,
     * and later Contexts are ignored.
     */
    private static ScaleWspBleService instance;

    private ScaleWspBleService(Context context) {
        super(context);
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        if (instance == null) {
            instance = new ScaleWspBleService(context);
        }
        // Runs on every start, so calling start on a live instance connects it again with the
        // scale and user just given.
        instance.startConnect(scale, user);
    }

    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
        }
    }

    public static boolean reset(Context context) {
        // The 1 is the single payload byte of the reset frame. With no live instance, nothing is
        // written.
        return instance != null && instance.writeCmd(CMD_RESET, 1);
    }

    public static boolean deleteUser(Context context, List<Integer> indexes) {
        return instance != null && instance.deleteUsers(indexes);
    }

    public static boolean identifyWeight(Context context, double weight) {
        return instance != null && instance.identify(weight);
    }

    public static boolean setFatMeasurementSwitch(Context context, boolean openMeasureFat, boolean effectDurable) {
        // The booleans become payload bytes, so (true, false) writes 1 and then 0.
        return instance != null && instance.writeCmd(CMD_FAT_SWITCH, openMeasureFat ? 1 : 0, effectDurable ? 1 : 0);
    }

    /**
     * 秤蓝牙协议：旧版WSP为双模
     */
    @Override
    protected int getScaleProtocolType() {
        return 1;
    }

    @Override
    protected void decode(byte[] data) {
        // The mask maps the signed byte to 0..255. Unmasked, a reply byte 0xB7 reads as -73 and
        // would miss CMD_RESET + 1, which is 183.
        switch (data[0] & 0xff) {
            case CMD_RESET + 1: {
                Intent intent = newIntent(DecoderConst.BROADCAST_GET_WSP_RESET_RESULT);
                // Byte 2 is the result byte. Only 1 gives true; any other value broadcasts false.
                intent.putExtra(DecoderConst.EXTRA_GET_WSP_RESET_RESULT, data[2] == 1);
                sendBroadcast(intent);
                break;
            }
            case CMD_FAT_SWITCH + 1: {
                Intent intent = newIntent(DecoderConst.BROADCAST_SET_USER_SCALE_CONFIG_RESULT);
                intent.putExtra(DecoderConst.EXTRA_SET_USER_SCALE_CONFIG_RESULT, data[2] == 1);
                sendBroadcast(intent);
                break;
            }
            default:
                super.decode(data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current instance clears the field, so destroying a stale service cannot drop a
        // newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
