/*
 * Decodes frames from a BLE body scale and answers them through
 * QNDecoderCallback.onWriteScaleData. A 0x12 frame records the scale type, marks the start of
 * measurement once and replies with user and unit settings. 0x10 frames carry weight, moving from
 * real-time readings to a resistance reading and then a final frame that builds the measured
 * record, and 0x14 frames are acknowledged. The scale type from the last 0x12 frame is echoed in
 * every command, and resistance from one frame is held until the final frame.
 */
package com.dravanex.scale.decoder.ble;

import androidx.annotation.RequiresApi;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class YolandaDecoderImpl extends MeasureDecoder implements QNDecoder {
    private static final String TAG = "YolandaDecoderImpl";
    /**
     * Passed to decodeWeight with each raw weight.
     */
    private double weightRatio = 10;
    protected QNDecoderCallback callback;
    private int scaleType;
    /**
     * Both resistances are filled from one field of the stable frame and kept until the final
     * frame builds the record.
     */
    private int resistance50;
    private int resistance500;
    private boolean hasMeasuredResistance = false;

    /**
     * Guards the start-of-measure state change so it fires at most once per instance.
     */
    private boolean hasSendStartMeasure;

    private ScaleInfo mScaleInfo;

    public YolandaDecoderImpl(BleScale mScale, BleUser mUser, QNDecoderCallback callback) {
        super(mScale, mUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        //初始化单位
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // The config is dereferenced without a null check, so it must be set before construction.
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    private void setScaleConfig(UUID deviceUUID, int unit) {
        int protocolUnit;
        // Units 2 and 8 map to protocol unit 2; every other unit, including the default 1, maps to
        // 1.
        switch (unit) {
            case 2:
            case 8:
                protocolUnit = 2;
                break;
            default:
                protocolUnit = 1;
        }
        // Gender 1 is sent as 0 and any other value as 1.
        byte[] topData = CmdBuilder.buildCmd(0x13,
                scaleType,
                mUser.getHeight(),
                mUser.calcAge(),
                (mUser.getGender() == 1) ? 0 : 1,
                protocolUnit);
        callback.onWriteScaleData(deviceUUID, topData);
    }

    @Override
    @RequiresApi(api = 18)
    public void decode(UUID deviceUUID, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(deviceUUID, data);
    }

    @Override
    public void sendFatAndBmiLevel(UUID deviceUUID, double fatValue, int fatLevelValue, double bmiValue, int bmiLevelValue) {
        // Values are scaled by 10 and truncated, then split into high and low bytes; e.g. fat
        // 23.47 gives 234, bytes 0x00 and 0xEA.
        int fatResult = (int) (fatValue * 10);
        int bmiResult = (int) (bmiValue * 10);
        byte[] bmiAndFatResultCmd = CmdBuilder.buildCmd(0x1F, scaleType, 0x10,
                fatResult >> 8,
                fatResult & 0xff,
                fatLevelValue,
                bmiResult >> 8,
                bmiResult & 0xff,
                bmiLevelValue);
        callback.onWriteScaleData(deviceUUID, bmiAndFatResultCmd);
    }

    @Override
    public void endAutomation() {

    }

    @Override
    public void doOnDestroy() {

    }

    @Override
    public void decodeData(UUID deviceUUID, byte[] data) {
        if (data == null) {
            return;
        }

        switch (data[0]) {
            case 0x12:
                // Scale type is taken before the length check, so even short 0x12 frames update
                // it; frames under 10 bytes get no reply.
                scaleType = ConvertUtils.byte2Int(data[2]);

                if (data.length < 10) {
                    return;
                }

                if (!hasSendStartMeasure) {
                    // Only moves to the start state when mBleState is 1.
                    if (mBleState == 1) {    //防止重复回调
                        hasSendStartMeasure = true;
                        changeMeasureState(DecoderConst.STATE_START_MEASURE);    //开始测试了
                    }
                }

                // Falls back to unit 1 when no config exists.
                int unit = 1;
                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                if (scaleConfig != null) {
                    unit = scaleConfig.getScaleUnit();
                }
                // A settings reply goes out for every 0x12 frame of at least 10 bytes.
                setScaleConfig(deviceUUID, unit);
                break;
            case 0x10:
                int rawWeight = ConvertUtils.bytes2Int(data[3], data[4]);

                double weight = decodeWeight(rawWeight, weightRatio);

                // Byte 5 selects the stage: 0 real-time, 1 stable weight with resistance, 2 final;
                // other values are ignored. Stage 1 frames need at least 8 bytes.
                int realTime = data[5];

                if (realTime == 0) {
                    // 实时体重
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (realTime == 1) {

                    // Acknowledge first, then store resistance, send user info with opcode 0x11
                    // and report the stable weight with index 0.
                    byte[] overCmdData = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(deviceUUID, overCmdData);

                    // 此处用50和500欧数据
                    resistance50 = resistance500 = ConvertUtils.bytes2Int(data[6], data[7]);

                    if (resistance50 > 0) {
                        // Only ever set true here, so a later stable frame with zero resistance
                        // does not clear it.
                        hasMeasuredResistance = true;
                    }

                    byte[] userInfoCmdData = CmdBuilder.buildUserInfoCmd(0x11, scaleType, mUser);
                    callback.onWriteScaleData(deviceUUID, userInfoCmdData);

                    callback.getStableWeightData(weight, 0);
                } else if (realTime == 2) {
                    // 反馈信号
                    byte[] overCmdData = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(deviceUUID, overCmdData);

                    Date time = Calendar.getInstance().getTime();
                    // The record uses the current device time, not a time from the frame.
                    BleScaleData scaleData = buildData(weight, time, resistance50, resistance500, hasMeasuredResistance);

                    ScaleMeasuredBean bean = buildBean(scaleData, mUser);

                    // Repeated final frames are still acknowledged but deliver the record only
                    // once.
                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean, mScale);
                    }
                }

                break;
            case 0x14:
                //接收端通知秤端接收到数据
                byte[] recveCmdData = CmdBuilder.buildOverCmd(scaleType, 0x14);
                callback.onWriteScaleData(deviceUUID, recveCmdData);
                break;
        }
    }
}
