/*
 * Decodes frames from a BLE kitchen scale and sends its control commands. decodeData dispatches on
 * the first byte: real-time weight frames update the remembered unit and capability flags and feed
 * FoodMeasureBleCallback, while reply frames are logged or forwarded. The setter methods build
 * commands with CmdBuilder and write them through the same callback. Several of them act only
 * after a real-time frame has set the matching capability flag, so before the first frame they
 * send nothing or return false.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.utils.QNKitchenLogger;

import java.util.ArrayList;
import java.util.UUID;

public class QNFoodDecoderImpl extends FoodietMeaureDecoder {

    protected FoodMeasureBleCallback callback;
    /**
     * Multiplier for the raw weight, 1 or about 0.1, chosen from bit 4 of byte 8 in each real-time
     * frame.
     */
    private double weightRadio;

    /**
     * Last unit byte the scale reported; setUnit compares against it, and it stays 0 until the
     * first real-time frame.
     */
    private int unit;
    //支持的单位列表
    private final ArrayList<Integer> mSupportUnitList = new ArrayList<>();
    //是否支持待机、APP去皮、设置待机时间、微测量模式
    private boolean isSupportStandby, isSupportAppPeel, isSupportSetScaleOvertime, isSupportMicroMeasureMode;

    /**
     * Holds the unit last announced to the RealScaleInfoListener, so the listener hears only of
     * changes.
     */
    private ScaleInfo mScaleInfo;

    public QNFoodDecoderImpl(BleScale mScale, BleUser mUser, FoodMeasureBleCallback callback) {
        super(mScale, mUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
    }

    /**
     * 获取真实的系数是普通 还是宽范围大小系数
     */
    private int getCurUnitRatio(byte[] data) {
        //单位
        int unit = data[7] & 0xff;
        // Result starts at 0 and gains 1 for the wide-range bit (bit 4 of byte 8) and 1 for the
        // small units 0x08 or 0x10; e.g. unit 0x08 with that bit set gives 2.
        int b8 = data[8] & 0xff;
        int bid = b8 >> 4 & 1;
        //是否启用宽范围
        boolean isRangeWide = bid == 1;
        //默认为g单位
        int foodScaleRatio = 0;
        if (isRangeWide) {
            foodScaleRatio++;
        }
        //是否启用小单位
        boolean isSmallRatioUnit = unit == 0x08 || unit == 0x10;
        if (isSmallRatioUnit) {
            foodScaleRatio++;
        }
        // Frames of 13 or more bytes with bit 5 of byte 11 set take the wide-range flag from bit 6
        // instead; the result is again small plus wide, 0 to 2.
        if (data.length >= 13) {
            int b11 = data[11];
            int v2 = b11 >> 5 & 1;
            if (v2 == 1) {
                //本版本支持广泛范围
                int v1 = b11 >> 6 & 1;
                if (v1 == 1) {
                    isRangeWide = true;
                } else {
                    isRangeWide = false;
                }
                if (isSmallRatioUnit) {
                    if (isRangeWide) {
                        //支持小单位+支持宽范围
                        foodScaleRatio = 2;
                    } else {
                        //支持小单位+不支持宽范围
                        foodScaleRatio = 1;
                    }
                } else {
                    if (isRangeWide) {
                        //不支持小单位+支持宽范围
                        foodScaleRatio = 1;
                    } else {
                        //不支持小单位+不支持宽范围
                        foodScaleRatio = 0;
                    }
                }
            }
        }

        //表示系数：精度
        if (data.length >= 18) {
            // Byte 16 of frames with 18 or more bytes overrides everything when it is 0, 1 or 2;
            // any other value keeps the earlier result.
            int v1 = data[16];
            if (v1 == 0x00) {
                foodScaleRatio = 0;
            } else if (v1 == 0x01) {
                foodScaleRatio = 1;
            } else if (v1 == 0X02) {
                foodScaleRatio = 2;
            }
        }
        return foodScaleRatio;
    }

    @Override
    public void doOnDestroy() {

    }

    /**
     * data must hold at least one byte, and a real-time frame at least 11, since bytes 9 and 10
     * are read unconditionally. Unknown first bytes are ignored.
     */
    @Override
    public void decodeData(UUID deviceOnlyId, byte[] data) {
        if (data == null) {
            return;
        }
        switch (data[0]) {
            case (byte) 0x10:
                //实时测量
                int weightHigh = data[4] & 0xff;
                int weightLow = data[5] & 0xff;
                double weight;
                // Stored in the field so setUnit can skip resending the unit the scale already
                // uses.
                unit = data[7] & 0xff;
                // Capability flags persist across frames: shorter frames leave the last values,
                // which start false.
                if (data.length >= 13) {
                    int b11 = data[11] & 0xff;

                    isSupportStandby = (b11 & 1) == 1;
                    isSupportAppPeel = (b11 >> 2 & 1) == 1;
                    isSupportSetScaleOvertime = (b11 >> 3 & 1) == 1;
                    isSupportMicroMeasureMode = (b11 >> 4 & 1) == 1;
                }
                if (data.length >= 14) {
                    int b12 = data[12] & 0xff;
                    // Bits 0 to 4 of byte 12 map to unit codes 1, 2, 4, 8 and 16; e.g. 0b00101
                    // yields [1, 4]. The list is rebuilt only for frames of 14 or more bytes.
                    mSupportUnitList.clear();
                    if ((b12 & 1) == 1) {
                        mSupportUnitList.add(1);
                    }
                    if ((b12 >> 1 & 1) == 1) {
                        mSupportUnitList.add(2);
                    }
                    if ((b12 >> 2 & 1) == 1) {
                        mSupportUnitList.add(4);
                    }
                    if ((b12 >> 3 & 1) == 1) {
                        mSupportUnitList.add(8);
                    }
                    if ((b12 >> 4 & 1) == 1) {
                        mSupportUnitList.add(16);
                    }
                }
                double scale_capacity = 0;//烘碗称
                if (data.length >= 16) {
                    //扩展：烘碗秤新加段 加热返回单位应该是0.5克，需要除于2  告知厂商
                    int heatBowlCapacity = ConvertUtils.bytes2Int(data[13], data[14]);
                    // Capacity arrives in 0.5 g steps, so a raw 200 becomes 100.0.
                    scale_capacity = heatBowlCapacity / 2.0;
                }
                int b8 = data[8] & 0xff;
                int b0 = b8 & 1;
                boolean isStable = b0 == 1;
                int b1 = b8 >> 1 & 1;
                boolean isDataStable = b1 == 1;
                int b2 = b8 >> 2 & 1;
                boolean isZero = b2 == 1;
                int b3 = b8 >> 3 & 1;
                boolean isOverWeight = b3 == 1;
                // Bits 5 and 6 give a battery level from 0 to 3; bit 7 picks accuracy 3 or 5.
                int battery = b8 >> 5 & 0b11;
                int range = b8 >> 7 & 1;
                int rangeAccuracy = range == 0 ? 3 : 5;
                // Bit 0 of byte 15 forces accuracy 9 and wins over bit 1, which forces 10.
                if (data.length >= 17) {
                    int b15 = data[15];
                    int v0 = b15 & 1;
                    if (v0 == 1) {
                        //小端表示 5kg 小数点后2位的精度
                        rangeAccuracy = 9;
                    } else {
                        int v1 = (b15 >> 1) & 1;
                        if (v1 == 1) {
                            //小端表示 10kg 小数点后3位的精度
                            rangeAccuracy = 10;
                        }
                    }
                }

                if ((b8 >> 4 & 1) == 0) {
                    weightRadio = 1;
                } else {
                    weightRadio = 0.1f;
                }
                QNKitchenLogger.d("batteryNumber=" + battery + ",weightRadio=" + weightRadio + ",range=" + range);
                // e.g. raw 1234 with bit 4 of byte 8 set gives about 123.4; with the bit clear it
                // stays 1234.
                weight = ConvertUtils.bytes2Int(data[9], data[10]) * weightRadio;
                RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (infoListener != null && mScaleInfo != null) {
                    //判断单位切换状况
                    int changeUnit = UnitTransform.foodietBleToFoodietProtocol(unit);
                    boolean isChange = mScaleInfo.getScaleUnit() != changeUnit;
                    if (isChange) {
                        mScaleInfo.setScaleUnit(changeUnit);
                        infoListener.onScaleInfo(mScaleInfo);
                    }
                }
                // A copy of the unit list is handed over, so later frames clearing the field do
                // not alter what the callback received.
                callback.getFoodScaleData(isStable,isDataStable, isZero, weight,
                        weightHigh, isOverWeight, null, weightRadio, isSupportStandby, true, isSupportAppPeel,
                        new ArrayList<>(mSupportUnitList), scale_capacity, getCurUnitRatio(data), isSupportSetScaleOvertime,
                        isSupportMicroMeasureMode, weightLow, rangeAccuracy);
                break;
            case (byte) 0x15:
                // Acknowledges with opcode 0x16 echoing byte 2 before reporting; byte 2 equal to 1
                // means the scale started taring.
                callback.writBleData(CmdBuilder.buildCmd(0x16, data[2]));
                boolean isStartPeel = data[2] == 1;
                QNKitchenLogger.d("秤端通知APP秤端启动去皮操作：" + isStartPeel);
                callback.onFetchIsStartPeel(isStartPeel);
                break;
            case (byte) 0x14:
                // Reply to an 0x13 command: 0 failure, 1 unit set, 2 tare set; it is only logged.
                byte setResult = data[2];
                if (setResult == 0) {
                    QNKitchenLogger.d("设置失败");
                } else if (setResult == 1) {
                    QNKitchenLogger.d("设置单位成功");
                } else if (setResult == 2) {
                    QNKitchenLogger.d("设置去皮成功");
                }
                break;
            case (byte) 0x18:
                //待机时间设置回复
                boolean isSetStandbySuccess = data[2] == 0x01;
                QNKitchenLogger.d("待机时间设置回复：" + isSetStandbySuccess);
                break;
            case (byte) 0x20:
                //设置待机时间回复
                boolean isSetScaleOvertimeSuccess = data[2] == 0x01;
                QNKitchenLogger.d("设置秤端待机时间回复：" + isSetScaleOvertimeSuccess);
                // Results of setScaleOvertime and switchMicroMeasureMode arrive here and are
                // forwarded as true only when byte 2 equals 1.
                callback.onSetScaleOvertimeResult(isSetScaleOvertimeSuccess);
                break;
            case (byte) 0x22:
                //设置微测量模式回复
                boolean isSwitchMicroMeasureModeSuccess = data[2] == 0x01;
                QNKitchenLogger.d("设置微测量模式回复：" + isSwitchMicroMeasureModeSuccess);
                callback.onSwitchMicroMeasureModeResult(isSwitchMicroMeasureModeSuccess);
                break;
        }
    }

    /**
     * Sends opcode 0x13 with the configured unit converted to the scale's code, skipped when the
     * config is null or the scale already reports that unit. Before any real-time frame the
     * comparison is against 0.
     */
    public void setUnit() {
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (scaleConfig != null) {
            int supportUnit = scaleConfig.getScaleUnit();
            int toBleProtocolUnit = UnitTransform.foodietToBleProtocol(supportUnit);
            //单位相同时不重复下发
            if (unit != toBleProtocolUnit) {
                byte[] setData = CmdBuilder.buildCmd(0x13, toBleProtocolUnit);
                callback.writBleData(setData);
            }
        }
    }

    /**
     * Only a true argument sends anything (0x13 with 0x20); false sends nothing.
     */
    public void setPeel(boolean isPeel) {
        QNKitchenLogger.d("设置是否去皮:" + isPeel);
        if (isPeel) {
            byte[] topData = CmdBuilder.buildCmd(0x13, 0x20);
            callback.writBleData(topData);
        }
    }

    public void turnOff() {
        QNKitchenLogger.d("设置关机");
        // Power-off uses the same 0x13 opcode with value 0x40.
        byte[] topData = CmdBuilder.buildCmd(0x13, 0x40);
        callback.writBleData(topData);
    }

    /**
     * 设置秤端待机时间
     *
     * @param timeMins 待机时间
     */
    public boolean setScaleOvertime(double timeMins) {
        // Preferred path: minutes times 2, truncated, sent big-endian in two bytes; e.g. 2.5
        // minutes gives 5, bytes 0x00 and 0x05.
        if (isSupportSetScaleOvertime) {
            QNKitchenLogger.d("设置秤端待机时间 " + timeMins);
            int time = Double.valueOf(timeMins * 2.0).intValue();
            byte[] topData = CmdBuilder.buildCmd(0x19, time >> 8 & 0xFF, time & 0xFF);
            callback.writBleData(topData);
            return true;
        } else if (isSupportStandby) {
            //兼容待机方案
            int timeIndex;
            // Fallback maps minutes to a standby index: up to 120 gives 1, up to 210 gives 2,
            // above gives 3; e.g. 180 gives 2.
            if (timeMins <= 120) {
                timeIndex = 1;
            } else if (timeMins <= 210) {
                timeIndex = 2;
            } else {
                timeIndex = 3;
            }
            setStandby(timeIndex);
            return true;
        }
        // False when neither capability flag is set, including before any real-time frame of 13 or
        // more bytes.
        return false;
    }

    public void setStandby(int time) {
        //是否支持待机时间的设置
        QNKitchenLogger.d("是否支持setStandby:" + isSupportStandby);
        // Opcode 0x17 carries the index as given; nothing is sent when standby is unsupported.
        if (isSupportStandby) {
            byte[] topData = CmdBuilder.buildCmd(0x17, time);
            callback.writBleData(topData);
        }
    }

    /**
     * 设置微测量模式
     *
     * @param isOpen 是否开启 true 微测量模式  false 普通测量模式
     */
    public boolean switchMicroMeasureMode(boolean isOpen) {
        // Sends 1 or 0 with opcode 0x21; the scale answers with an 0x22 frame handled in
        // decodeData.
        if (isSupportMicroMeasureMode) {
            QNKitchenLogger.d("设置微称量模式 isOpen: " + isOpen);
            int microMeasureMode = isOpen ? 1 : 0;
            byte[] topData = CmdBuilder.buildCmd(0x21, microMeasureMode);
            callback.writBleData(topData);
            return true;
        }
        return false;
    }
}
