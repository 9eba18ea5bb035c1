/*
 * Decodes frames from a BLE body scale that reports two resistance values with each weight frame.
 * Real-time weights are forwarded at once, and a handler task reports the stable weight when no
 * new real-time frame arrives for 1.5 seconds. A stage-1 frame is acknowledged and builds the
 * final record, delivered once. A 0x12 frame is answered after a 300 ms delay, and the scale type
 * it sets is used by later acknowledgements.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class YolandaMetalDecoderImpl extends MeasureDecoder implements QNDecoder {

    protected QNDecoderCallback callback;
    private int scaleType;
    /**
     * Last real-time weight, read by measureResistanceAction when it fires.
     */
    private double lastRealTimeWeight;

    private boolean hasSendStartMeasure;

    /**
     * Runs only after 1.5 s with no new real-time frame, since each one cancels and reposts it; it
     * reports only a nonzero weight while the state is STATE_REAL_TIME, then switches to
     * STATE_BODYFAT.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // 实时体重稳定后，回调稳定体重
            if (lastRealTimeWeight != 0 && callback != null && mBleState == DecoderConst.STATE_REAL_TIME) {
                changeMeasureState(DecoderConst.STATE_BODYFAT);
                callback.getStableWeightData(lastRealTimeWeight, 0);
            }
        }
    };

    public YolandaMetalDecoderImpl(BleScale mScale, BleUser user, QNDecoderCallback callback) {
        super(mScale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(UUID deviceOnlyId, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(deviceOnlyId, data);
    }

    /**
     * Does nothing for this scale.
     */
    @Override
    public void sendFatAndBmiLevel(UUID deviceUUID, double fatValue, int fatLevelValue, double bmiValue, int bmiLevelValue) {

    }

    @Override
    public void endAutomation() {

    }

    @Override
    public void doOnDestroy() {

    }

    @Override
    public void decodeData(final UUID deviceOnlyId, final byte[] data) {
        if (data == null) {
            return;
        }
        switch (data[0]) {
            case 0x10:
                // Every 0x10 frame must hold at least 10 bytes, since both resistances are read
                // before the stage byte is checked.
                double weight = ConvertUtils.twoByte2Double(data[3], data[4], 0.1);
                int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);
                int realTime = data[5];
                if (realTime == 0) {
                    // 实时体重
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight >= 5) {
                        mHandler.postDelayed(measureResistanceAction, 1500);
                    }
                    lastRealTimeWeight = weight;
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (realTime == 1) {

                    byte[] overCmdData = ConvertUtils.cmdWithCntCheckSum(0x1f, scaleType, 0x10);
                    callback.onWriteScaleData(deviceOnlyId, overCmdData);

                    Date time = Calendar.getInstance().getTime();
                    // Resistance counts as measured only when the 50 value is positive.
                    boolean hasMeasuredResistance = resistance50 > 0;
                    BleScaleData scaleData = buildData(weight, time, resistance50, resistance500, hasMeasuredResistance);

                    ScaleMeasuredBean bean = buildBean(scaleData, mUser);

                    // Repeated final frames are acknowledged but deliver the record only once.
                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean, mScale);
                    }


                }

                break;
            case 0x12:
                // The reply waits 300 ms; acknowledgements sent earlier still use the previous
                // scale type, 0 before the first 0x12 frame.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasSendStartMeasure) {
                            if (mBleState == 1) {
                                hasSendStartMeasure = true;
                                changeMeasureState(DecoderConst.STATE_START_MEASURE);    //开始测试了
                            }
                        }
                        // data is read when the task runs, so the caller must not change the array
                        // before then.
                        scaleType = data[2];
                        byte[] recveCmdData = ConvertUtils.cmdWithCntCheckSum(0x13, scaleType, 0x01);
                        callback.onWriteScaleData(deviceOnlyId, recveCmdData);
                    }
                }, 300);

                break;
            case 0x14:
                byte[] recveCmdData = ConvertUtils.cmdWithCntCheckSum(0x1f, scaleType, 0x14);
                callback.onWriteScaleData(deviceOnlyId, recveCmdData);
                break;
        }
    }
}
