/*
 * Decodes notifications from a VA-family Bluetooth body-composition scale, builds the commands
 * written back, and reports every result through VADecoderCallback. decodeData dispatches on the
 * first byte of each payload. The 0x12 info packet sets deviceType, the weight ratio, feature
 * flags and supported units, which all later parsing and command building depend on. The 0x14
 * config reply starts time sync, and the 0x21 time reply moves on either to the production
 * sequence or to user sync, register or visit, and stored-data reading. Live results and stored
 * records arrive split over several packets and are queued in bodyDatas and bodyStoreDatas until
 * complete, five packets on eight-electrode scales and three otherwise. Delayed runnables on the
 * inherited mHandler pace follow-up commands, time out incomplete measurements and disconnect when
 * no time reply comes.
 */
package com.dravanex.scale.decoder.ble.va;

import android.bluetooth.BluetoothGatt;

import com.dravanex.scale.config.EightVisitorAdjust;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.config.ProductionManager;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.VaProductionConfig;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.SimpleScaleUserInfo;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.CurveWeight;
import com.dravanex.scale.model.vaconfig.StripLight;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.model.vaconfig.VaScaleConfigResult;
import com.dravanex.scale.model.vaconfig.VaScaleUserInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaManager;
import com.dravanex.scale.ota.jieli.JieLiUUID;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OutSideOtaLogger;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.utils.QNVaLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VA秤解码器
 */
@SuppressWarnings("all")
public class VADecoderImpl extends MeasureDecoder implements VADecoder {
    /**
     * Identity hash of the most recently constructed decoder. Every constructor overwrites it, so
     * the delayed OTA check of an older instance sees a mismatch with its own selfHashCode and
     * does nothing.
     */
    private static int VA_DECODER_HASH_CODE = 0;
    private int selfHashCode;
    private JieLiOtaManager otaManager;
    /**
     * Unit codes the scale reported in its 0x12 info packet (1 kg, 2 lb, 4 jin, 8 st:lb, 16 st).
     * setScaleConfig picks the unit to send from this list, and an empty list makes every
     * requested unit fall back to kg.
     */
    private final ArrayList<Byte> mSupportUnitList = new ArrayList<>();
    /**
     * Stored-measurement beans collected while the scale uploads its history.
     * checkIfCouldSendStoreList hands them over in one batch and empties the list.
     */
    private final CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();


    /**
     * Device type byte from the 0x12 info packet. It is echoed in the config, time, over,
     * production and visitor-adjust commands, so any of these built before 0x12 arrives carries 0.
     */
    private int deviceType;
    protected int bleVersion;
    protected int scaleVersion;
    /**
     * Ratio passed with each raw two-byte weight to decodeWeightByMultiplication. It starts at 0.1
     * and changes to 0.01 only when bit 0 of byte 10 of the 0x12 packet is set, so weights decoded
     * before that packet use 0.1.
     */
    private double kgWeightRatio;
    /**
     * Bit 1 of byte 16 of the 0x12 packet (0 or 1). It is passed along with reported weights and
     * stored on finished beans through setLbPrecision.
     */
    private int lbPrecision;
    private boolean isSupportUserSetting;
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    private boolean isSupportLAR;
    private boolean isSupportRestScreenTime;

    private final ScaleInfo mScaleInfo;
    private final VADecoderCallback callback;
    /**
     * Time of the latest packet in the real-time weighing state. buildBodyFatInfo needs at least
     * 4500 ms between it and the final result, with an unchanged weight, before it marks the
     * resistance as valid.
     */
    private long lastRealTimeWeightTime;
    /**
     * On non-eight scales this is set from every 0x10 packet; on eight-electrode scales only from
     * packet 1 of a set. getStableWeightData reports it when the body-fat stage starts.
     */
    private double lastRealTimeWeight;
    /**
     * Makes the stable weight be reported once per weighing: cleared on each real-time packet,
     * then set by the first body-fat or finished packet, which reports the stable weight.
     */
    private boolean hasSendStableWeight;

    /**
     * Set once the 0x21 time reply has been handled. After that, 0x12 packets and repeated 0x21
     * replies are ignored and the time-sync retry loop stops. It is volatile because the retry
     * runnable reads it when posted on the handler.
     */
    private volatile boolean hasReceive0x21;

    {
        kgWeightRatio = 0.1;
    }

    /**
     * Packets of the measurement in progress: the first packet or packets from 0x10, plus 0x15 and
     * 0x16. The 0x16 handler checks for five packets on eight-electrode scales and three
     * otherwise.
     */
    private final ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Packets of the stored record being received: the first packet or packets from 0x23, plus
     * 0x24 and 0x25. The 0x25 handler checks for five packets on eight-electrode scales and three
     * otherwise.
     */
    private final ConcurrentLinkedQueue<byte[]> bodyStoreDatas = new ConcurrentLinkedQueue<>();
    /**
     * Guards the delayed user sync scheduled by 0x21 so that it runs at most once per decoder.
     */
    private boolean isSyncUser;
    private boolean isSupportCloseMeasureFat;
    private boolean isSupportAppIdentifyWeight;
    /**
     * Bit 7 of byte 17 of a 0x12 packet longer than 18 bytes. When it is set, stored records carry
     * gender, age, height and algorithm bytes, which the composition builders copy into a
     * SimpleScaleUserInfo.
     */
    private boolean isStorageDataHasUserInfo;


    /**
     * Display mode from bit 0 of byte 3 of the 0x14 reply. In PERCENT mode, muscle mass, bone and
     * lean mass arrive as tenths of a percent of body weight and are turned into a mass. In
     * ORIGINAL mode they arrive in hundredths.
     */
    private static final int VALUE_TYPE_ORIGINAL = 0;
    private static final int VALUE_TYPE_PERCENT = 1;
    private int valueType;
    /**
     * Boxed so that null means not yet decided. syncUserInfo sets it once per connection on
     * eight-electrode scales: true when the user is not a visitor and has index -1. The visit
     * reply then uses it to pick the resistance-adjust scene.
     */
    private Boolean isRegister;
    /**
     * Makes the battery characteristic be read only on the first 0x10 packet, and only when the
     * scale supports it.
     */
    private boolean hasReadBattery;
    /**
     * Set when onStartInteracting is reported while a user is present. The recent-data upload
     * refuses to start until then.
     */
    private boolean hasSendStartInteracting;

    /**
     * Copies storeList, empties it, then reports the copy. isStoreComplete is true when the scale
     * signalled the end of its upload and false when called from doOnDestroy. An empty partial
     * batch is not reported, but an empty complete one is, so the caller still learns that an
     * upload ended with no data.
     */
    private void checkIfCouldSendStoreList(boolean isStoreComplete) {
        QNVaLogger.e("目前存储数据 " + storeList.size() + "条 是否来自正常接收完毕的调用: " + isStoreComplete);
        ArrayList<ScaleMeasuredBean> result = new ArrayList<>(storeList);
        storeList.clear();
        if (!result.isEmpty() || isStoreComplete) {
            callback.onGetStoreData(result, mScale.is18888Screen(), isStoreComplete);
        }
    }

    /**
     * True only for the eight-electrode category. This choice selects the five-packet layouts and
     * the eight-electrode field offsets used throughout decoding.
     */
    private boolean isVaEight() {
        return mScaleInfo != null && mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT;
    }

    // 解析存储数据第一包
    private ScaleMeasuredBean buildStoreFirstData(byte[] data) {
        // First stored packet layout: user index at 5, timestamp at 6..9, weight at 10..11, left
        // and right resistance at 12..15, body fat at 16..17 and heart rate at 18.
        int userIndex = data[5] & 0xff;

        double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(data[10],
                data[11]), kgWeightRatio);

        int lBig100k = fourResTwoByte2Int(data[12], data[13]);
        int rBig100k = fourResTwoByte2Int(data[14], data[15]);
        // A resistance of 60000 or more is zeroed before it reaches buildData.
        if (lBig100k >= 60000) {
            lBig100k = 0;
        }
        if (rBig100k >= 60000) {
            rBig100k = 0;
        }
        // Body fat arrives in tenths of a percent, so a raw value of 235 gives 23.5.
        double bfr = ConvertUtils.bytes2Int(data[16], data[17]) * 0.1;

        long timestamp = 0;
        // The timestamp is little-endian seconds. For example, bytes 0x10, 0x0E, 0x00, 0x00 give
        // 0x0E10, which is 3600 seconds.
        for (int i = 0; i < 4; i++) {
            timestamp |= ((long) data[i + 6] & 0xffL) << (8 * i);
        }
        // The seconds are added to the base from DecoderConst, chosen by the same
        // recent-measure-data flag that syncTime uses when it encodes the time, and then converted
        // to milliseconds.
        long measureTime = (DecoderConst.getBaseTime2000YearSeconds(mScale.isVaSupportSendRecentMeasureData()) + timestamp) * 1000;
        // Stored resistance is passed as not valid, because no real-time weighing history exists
        // for a stored record.
        BleScaleData bleScaleData = buildData(weight, new Date(measureTime), lBig100k, rBig100k, false);


        bleScaleData.setMethod(mScale.getAlgorithm());
        bleScaleData.setBodyfat(bfr);
        bleScaleData.setHeartRate(isSupportHeart ? ConvertUtils.byte2Int(data[18]) : 0);

        // The bean gets a clone of the current user, and the packet's user index is set on that
        // clone rather than on mUser.
        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
        bean.setScaleProtocolType(2);
        bean.getUser().setUserIndex(userIndex);
        return bean;
    }

    /**
     * Applies the second composition packet to the bean's data. BMI, water and protein come in
     * tenths at 3..6 and 13..14, muscle mass at 7..8, visceral fat at 9 and body age at 10. Weight
     * must already be set, because PERCENT mode converts with getWeight. In PERCENT mode, a raw
     * 405 at weight 70 gives 40.5 × 70 / 100 = 28.35; otherwise a raw 4850 gives 48.5.
     */
    private void buildSecBodyComposition(byte[] datas, ScaleMeasuredBean bean) {
        BleScaleData bleScaleData = bean.getData();
        bleScaleData.setBmi(ConvertUtils.bytes2Int(datas[3], datas[4]) * 0.1);
        bleScaleData.setWater(ConvertUtils.bytes2Int(datas[5], datas[6]) * 0.1);
        int tempMass = ConvertUtils.bytes2Int(datas[7], datas[8]);
        if (valueType == VALUE_TYPE_PERCENT) {
            bleScaleData.setMuscleMass(tempMass * 0.1 * bleScaleData.getWeight() / 100);
        } else {
            bleScaleData.setMuscleMass(tempMass * 0.01);
        }
        bleScaleData.setVisfat(datas[9] & 0xff);
        bleScaleData.setBodyAge(datas[10] & 0xff);
        // BMR at 11..12 is read only on non-eight scales.
        if (!isVaEight()) {
            bleScaleData.setBmr(ConvertUtils.bytes2Int(datas[11], datas[12]));
        }
        bleScaleData.setProtein(ConvertUtils.bytes2Int(datas[13], datas[14]) * 0.1);
        // Eight-electrode second packets may also carry body fat at 15..16 and, when heart rate is
        // supported, heart rate at 17.
        if (isVaEight()) {
            if (datas.length > 16) {
                bleScaleData.setBodyfat(ConvertUtils.twoByte2Double(datas[15], datas[16], 0.1));
                if (isSupportHeart) {
                    bleScaleData.setHeartRate(datas[17] & 0xff);
                }
            }
        } else {
            if (datas.length >= 20) {
                // The user info bytes are read only when the scale reports stored user info and
                // the record's index is not 240. Gender is at 15, age at 16 and height in tenths
                // at 17..18, so 1705 gives 170.5.
                if (isStorageDataHasUserInfo && bean.getUser().getUserIndex() != 240) {
                    SimpleScaleUserInfo simpleScaleUserInfo = new SimpleScaleUserInfo();
                    simpleScaleUserInfo.setGenderFromScaleData(ConvertUtils.byte2Int(datas[15]));
                    simpleScaleUserInfo.setAge(ConvertUtils.byte2Int(datas[16]));
                    simpleScaleUserInfo.setHeight(ConvertUtils.twoByte2Int(datas[17], datas[18]) * 0.1);
                    bean.setSimpleScaleUserInfo(simpleScaleUserInfo);
                }
            }
        }
    }

    /**
     * Applies the third composition packet. Heart index comes in tenths at 3, bone at 4..5, lean
     * mass at 6..7 (non-eight only), subcutaneous fat and muscle in tenths at 8..11, score at
     * 12..13 (non-eight only) and body shape at 14. Bone and lean mass follow the same
     * PERCENT-or-hundredths rule as muscle mass, so weight must be set first.
     */
    private void buildThirdBodyComposition(byte[] datas, ScaleMeasuredBean bean) {
        BleScaleData bleScaleData = bean.getData();
        if (isSupportHeart) {
            bleScaleData.setHeartIndex((datas[3] & 0xff) * 0.1);
        }
        int bone = ConvertUtils.bytes2Int(datas[4], datas[5]);
        if (valueType == VALUE_TYPE_PERCENT) {
            bleScaleData.setBone(bone * 0.1 * bleScaleData.getWeight() / 100);
        } else {
            bleScaleData.setBone(bone * 0.01);
        }
        if (!isVaEight()) {
            int lbm = ConvertUtils.bytes2Int(datas[6], datas[7]);
            if (valueType == VALUE_TYPE_PERCENT) {
                bleScaleData.setLbm(lbm * 0.1 * bleScaleData.getWeight() / 100);
            } else {
                bleScaleData.setLbm(lbm * 0.01);
            }
        }
        bleScaleData.setSubfat(ConvertUtils.bytes2Int(datas[8], datas[9]) * 0.1);
        bleScaleData.setMuscle(ConvertUtils.bytes2Int(datas[10], datas[11]) * 0.1);
        if (!isVaEight()) {
            bleScaleData.setScore(ConvertUtils.bytes2Int(datas[12], datas[13]) * 0.1);
        }
        bleScaleData.setBodyShape(datas[14] & 0xff);
        // Byte 15 is the algorithm value for the SimpleScaleUserInfo created by
        // buildSecBodyComposition. If no such object was created, the byte is ignored.
        if (datas.length >= 17 && isStorageDataHasUserInfo) {
            if (bean.getSimpleScaleUserInfo() != null) {
                bean.getSimpleScaleUserInfo().setAlgorithmScaleData(ConvertUtils.byte2Int(datas[15]));
            }
        }
    }

    /**
     * Decodes the same five live eight-electrode packets as createEightData, but skips
     * calcEightData and the visitor adjustment. The 0x16 handler reports this bean through
     * onGetOriginData alongside the computed one.
     */
    private ScaleMeasuredBean createOriginEightData(byte[] datas,
                                                    byte[] datas2,
                                                    byte[] datas3,
                                                    byte[] datas4,
                                                    byte[] datas5) {
        // Live packet 1 layout: user index at 2, packet nibbles at 4, weight at 5..6 and six
        // resistance values at 7..18.
        int userIndex = datas[2] & 0xff;

        double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(datas[5],
                datas[6]), kgWeightRatio);

        double originLh20k = eightResTwoByte2Double(datas[7], datas[8], 0.1);
        double originLh100k = eightResTwoByte2Double(datas[9], datas[10], 0.1);
        double originRh20k = eightResTwoByte2Double(datas[11], datas[12], 0.1);
        double originRh100k = eightResTwoByte2Double(datas[13], datas[14], 0.1);
        double originLf20k = eightResTwoByte2Double(datas[15], datas[16], 0.1);
        double originLf100k = eightResTwoByte2Double(datas[17], datas[18], 0.1);
        // Byte 4 of packets 2 and 3 also holds the packet nibbles. Each of these packets therefore
        // starts with a resistance at 2..3, and the rest resume at 5.
        double originRf20k = eightResTwoByte2Double(datas2[2], datas2[3], 0.1);
        double originRf100k = eightResTwoByte2Double(datas2[5], datas2[6], 0.1);
        double originT20k = eightResTwoByte2Double(datas2[7], datas2[8], 0.1);
        double originT100k = eightResTwoByte2Double(datas2[9], datas2[10], 0.1);
        double correctLh20k = eightResTwoByte2Double(datas2[11], datas2[12], 0.1);
        double correctLh100k = eightResTwoByte2Double(datas2[13], datas2[14], 0.1);
        double correctRh20k = eightResTwoByte2Double(datas2[15], datas2[16], 0.1);
        double correctRh100k = eightResTwoByte2Double(datas2[17], datas2[18], 0.1);
        double correctLf20k = eightResTwoByte2Double(datas3[2], datas3[3], 0.1);
        double correctLf100k = eightResTwoByte2Double(datas3[5], datas3[6], 0.1);
        double correctRf20k = eightResTwoByte2Double(datas3[7], datas3[8], 0.1);
        double correctRf100k = eightResTwoByte2Double(datas3[9], datas3[10], 0.1);
        double correctT20k = eightResTwoByte2Double(datas3[11], datas3[12], 0.1);
        double correctT100k = eightResTwoByte2Double(datas3[13], datas3[14], 0.1);
        // Packet 3 ends with body fat in tenths at 15..16 and heart rate at 17.
        double bfr = ConvertUtils.twoByte2Double(datas3[15], datas3[16], 0.1);
        int heartRate = isSupportHeart ? (datas3[17] & 0xff) : 0;
        // A zero in the first origin value, originLh20k, marks the whole resistance set as not
        // valid for buildEightData.
        boolean isResistanceValid = originLh20k > 0.0;

        BleScaleData bleScaleData = buildEightData(weight, Calendar.getInstance().getTime(),
                isResistanceValid,
                correctLh20k, correctLh100k, correctRh20k, correctRh100k,
                correctLf20k, correctLf100k, correctRf20k, correctRf100k,
                correctT20k, correctT100k,
                originLh20k, originLh100k, originRh20k, originRh100k,
                originLf20k, originLf100k, originRf20k, originRf100k,
                originT20k, originT100k);
        // Method 7 is set on eight-electrode beans regardless of the scale's algorithm setting.
        bleScaleData.setMethod(7);
        bleScaleData.setHeartRate(heartRate);
        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
        bean.setScaleProtocolType(2);
        bean.getUser().setUserIndex(userIndex);
        // Index 254 (0xfe) is the index syncUserInfo sends in visitor mode. For that index, the
        // packet's body fat and packets 4 and 5 are not applied.
        if (bean.getUser().getUserIndex() != 254) {
            bean.getData().setBodyfat(bfr);
        }
        if (bean.getUser().getUserIndex() != 254) {
            buildSecBodyComposition(datas4, bean);
            buildThirdBodyComposition(datas5, bean);
            bean.getData().setBodyfat(bfr);
        }
        if (isSupportHeart) {
            bleScaleData.setHeartRate(heartRate);
        }
        return bean;
    }


    /**
     * Builds the bean reported for a live eight-electrode measurement. For an indexed user, it
     * sets body fat, runs calcEightData, applies packets 4 and 5, and sets the packet body fat
     * again. For index 254, it hands a separately built bean to the registered EightVisitorAdjust
     * and returns the visitorEightBean field.
     */
    private ScaleMeasuredBean createEightData(byte[] datas,
                                              byte[] datas2,
                                              byte[] datas3,
                                              byte[] datas4,
                                              byte[] datas5) {
        int userIndex = datas[2] & 0xff;

        double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(datas[5],
                datas[6]), kgWeightRatio);

        double originLh20k = eightResTwoByte2Double(datas[7], datas[8], 0.1);
        double originLh100k = eightResTwoByte2Double(datas[9], datas[10], 0.1);
        double originRh20k = eightResTwoByte2Double(datas[11], datas[12], 0.1);
        double originRh100k = eightResTwoByte2Double(datas[13], datas[14], 0.1);
        double originLf20k = eightResTwoByte2Double(datas[15], datas[16], 0.1);
        double originLf100k = eightResTwoByte2Double(datas[17], datas[18], 0.1);
        double originRf20k = eightResTwoByte2Double(datas2[2], datas2[3], 0.1);
        double originRf100k = eightResTwoByte2Double(datas2[5], datas2[6], 0.1);
        double originT20k = eightResTwoByte2Double(datas2[7], datas2[8], 0.1);
        double originT100k = eightResTwoByte2Double(datas2[9], datas2[10], 0.1);
        double correctLh20k = eightResTwoByte2Double(datas2[11], datas2[12], 0.1);
        double correctLh100k = eightResTwoByte2Double(datas2[13], datas2[14], 0.1);
        double correctRh20k = eightResTwoByte2Double(datas2[15], datas2[16], 0.1);
        double correctRh100k = eightResTwoByte2Double(datas2[17], datas2[18], 0.1);
        double correctLf20k = eightResTwoByte2Double(datas3[2], datas3[3], 0.1);
        double correctLf100k = eightResTwoByte2Double(datas3[5], datas3[6], 0.1);
        double correctRf20k = eightResTwoByte2Double(datas3[7], datas3[8], 0.1);
        double correctRf100k = eightResTwoByte2Double(datas3[9], datas3[10], 0.1);
        double correctT20k = eightResTwoByte2Double(datas3[11], datas3[12], 0.1);
        double correctT100k = eightResTwoByte2Double(datas3[13], datas3[14], 0.1);
        double bfr = ConvertUtils.twoByte2Double(datas3[15], datas3[16], 0.1);
        QNVaLogger.innerD("originLH20K: " + originLh20k);
        QNVaLogger.innerD("originLH100K: " + originLh100k);

        QNVaLogger.innerD("originRH20K: " + originRh20k);
        QNVaLogger.innerD("originRH100K: " + originRh100k);

        QNVaLogger.innerD("originLF20K: " + originLf20k);
        QNVaLogger.innerD("originLF100K: " + originLf100k);

        QNVaLogger.innerD("originRF20K: " + originRf20k);
        QNVaLogger.innerD("originRF100K: " + originRf100k);

        QNVaLogger.innerD("originT20K: " + originT20k);
        QNVaLogger.innerD("originT100K: " + originT100k);

        QNVaLogger.innerD("LH20K: " + correctLh20k);
        QNVaLogger.innerD("LH100K: " + correctLh100k);

        QNVaLogger.innerD("RH20K: " + correctRh20k);
        QNVaLogger.innerD("RH100K: " + correctRh100k);

        QNVaLogger.innerD("LF20K: " + correctLf20k);
        QNVaLogger.innerD("LF100K: " + correctLf100k);

        QNVaLogger.innerD("RF20K: " + correctRf20k);
        QNVaLogger.innerD("RF100K: " + correctRf100k);

        QNVaLogger.innerD("T20K: " + correctT20k);
        QNVaLogger.innerD("T100K: " + correctT100k);

        int heartRate = isSupportHeart ? (datas3[17] & 0xff) : 0;
        boolean isResistanceValid = originLh20k > 0.0;
        QNVaLogger.innerD("本次测量时是否有完整的阻抗测量：" + isResistanceValid);

        BleScaleData bleScaleData = buildEightData(weight, Calendar.getInstance().getTime(),
                isResistanceValid,
                correctLh20k, correctLh100k, correctRh20k, correctRh100k,
                correctLf20k, correctLf100k, correctRf20k, correctRf100k,
                correctT20k, correctT100k,
                originLh20k, originLh100k, originRh20k, originRh100k,
                originLf20k, originLf100k, originRf20k, originRf100k,
                originT20k, originT100k);

        bleScaleData.setMethod(7);
        bleScaleData.setHeartRate(heartRate);
        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
        // The visitor bean wraps bleScaleData.clone() taken at this point, before the body-fat and
        // calcEightData steps run on the user bean.
        ScaleMeasuredBean visitorBean = buildBean(bleScaleData.clone(), mUser.clone());
        bean.setScaleProtocolType(2);
        bean.getUser().setUserIndex(userIndex);
        visitorBean.getUser().setUserIndex(userIndex);
        if (bean.getUser().getUserIndex() != 254) {
            bean.getData().setBodyfat(bfr);
        }
        // calcEightData runs before packets 4 and 5 are applied, so any field those packets set
        // replaces the computed value.
        bean.getData().calcEightData(bean.getUser(), true);
        if (bean.getUser().getUserIndex() != 254) {
            buildSecBodyComposition(datas4, bean);
            buildThirdBodyComposition(datas5, bean);
            bean.getData().setBodyfat(bfr);
        }
        if (isSupportHeart) {
            bleScaleData.setHeartRate(heartRate);
        }
        // 针对本地用户的VA八电极秤数据处理 直接返回
        if (bean.getUser().getUserIndex() != 254) {
            QNVaLogger.innerD("VA八电极秤 用户 最终得到 " + bean);
            return bean;
        }
        // Visitor data goes through the adjustor from EightVisitorAdjustManager. When none is
        // registered, visitorEightBean is not reassigned here.
        EightVisitorAdjust eightVisitorAdjustor = EightVisitorAdjustManager.getInstance().getEightVisitorAdjustor();

        if (eightVisitorAdjustor != null) {
            visitorEightBean = eightVisitorAdjustor.calcEightVisitorData(mScale.getMac(), visitorBean, true);
        }
        QNVaLogger.innerD("VA八电极秤 游客 最终得到 " + visitorEightBean);

        return visitorEightBean;
    }

    /**
     * Holds the adjusted visitor result from createEightData. It is kept in a field because
     * sendVaAdjustVisitorData first sends it to the scale, and it is reported only when the 0x1E
     * reply arrives.
     */
    private ScaleMeasuredBean visitorEightBean;


    /**
     * Stored eight-electrode layout: user index at 1, timestamp at 5..8, weight at 9..10, and
     * resistances from 11 in packet 1. In packets 2 and 3 they sit at 1..2 and then from 5 on,
     * skipping bytes 3 and 4, which hold the current count and the packet nibbles. Validity here
     * is keyed on correctLh20k, not on the origin value used for live data.
     */
    private ScaleMeasuredBean createEightStorageData(byte[] datas,
                                                     byte[] datas2,
                                                     byte[] datas3,
                                                     byte[] datas4,
                                                     byte[] datas5) {
        int userIndex = datas[1] & 0xff;

        double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(datas[9],
                datas[10]), kgWeightRatio);


        double originLh20k = eightResTwoByte2Double(datas[11], datas[12], 0.1);
        double originLh100k = eightResTwoByte2Double(datas[13], datas[14], 0.1);
        double originRh20k = eightResTwoByte2Double(datas[15], datas[16], 0.1);
        double originRh100k = eightResTwoByte2Double(datas[17], datas[18], 0.1);
        double originLf20k = eightResTwoByte2Double(datas2[1], datas2[2], 0.1);
        double originLf100k = eightResTwoByte2Double(datas2[5], datas2[6], 0.1);
        double originRf20k = eightResTwoByte2Double(datas2[7], datas2[8], 0.1);
        double originRf100k = eightResTwoByte2Double(datas2[9], datas2[10], 0.1);
        double originT20k = eightResTwoByte2Double(datas2[11], datas2[12], 0.1);
        double originT100k = eightResTwoByte2Double(datas2[13], datas2[14], 0.1);
        double correctLh20k = eightResTwoByte2Double(datas2[15], datas2[16], 0.1);
        double correctLh100k = eightResTwoByte2Double(datas2[17], datas2[18], 0.1);
        double correctRh20k = eightResTwoByte2Double(datas3[1], datas3[2], 0.1);
        double correctRh100k = eightResTwoByte2Double(datas3[5], datas3[6], 0.1);
        double correctLf20k = eightResTwoByte2Double(datas3[7], datas3[8], 0.1);
        double correctLf100k = eightResTwoByte2Double(datas3[9], datas3[10], 0.1);
        double correctRf20k = eightResTwoByte2Double(datas3[11], datas3[12], 0.1);
        double correctRf100k = eightResTwoByte2Double(datas3[13], datas3[14], 0.1);
        double correctT20k = eightResTwoByte2Double(datas3[15], datas3[16], 0.1);
        double correctT100k = eightResTwoByte2Double(datas3[17], datas3[18], 0.1);
        boolean isResistanceValid = correctLh20k > 0.0;
        QNVaLogger.innerD("本次测量时是否有完整的阻抗测量：" + isResistanceValid);


        long timestamp = 0;
        for (int i = 0; i < 4; i++) {
            timestamp |= ((long) datas[i + 5] & 0xffL) << (8 * i);
        }
        long measureTime = (DecoderConst.getBaseTime2000YearSeconds(mScale.isVaSupportSendRecentMeasureData()) + timestamp) * 1000;
        BleScaleData bleScaleData = buildEightData(weight, new Date(measureTime),
                isResistanceValid,
                correctLh20k, correctLh100k, correctRh20k, correctRh100k,
                correctLf20k, correctLf100k, correctRf20k, correctRf100k,
                correctT20k, correctT100k,
                originLh20k, originLh100k, originRh20k, originRh100k,
                originLf20k, originLf100k, originRf20k, originRf100k,
                originT20k, originT100k);


        bleScaleData.setMethod(7);

        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
        bean.setScaleProtocolType(2);
        bean.getUser().setUserIndex(userIndex);

        // Records with index 240 keep only weight and resistances. All others get body fat from
        // packet 4 at 15..16, then calcEightData, then packets 4 and 5.
        if (bean.getUser().getUserIndex() != 240) {

            double bfr = ConvertUtils.twoByte2Double(datas4[15], datas4[16], 0.1);
            bean.getData().setBodyfat(bfr);
            bean.getData().calcEightData(bean.getUser(), true);
            buildSecBodyComposition(datas4, bean);
            buildThirdBodyComposition(datas5, bean);
        }

        QNVaLogger.innerD("VA八电极秤 存储数据 最终得到 " + bean);
        return bean;
    }

    /**
     * Decodes the final non-eight packet: weight at 5..6, left and right resistance at 7..10, body
     * fat at 11..12, heart rate at 13 and user index at 3. The measure time is the phone's current
     * clock.
     */
    private ScaleMeasuredBean buildBodyFatInfo(byte[] datas) {

        double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(datas[5],
                datas[6]), kgWeightRatio);

        int lBig100k = fourResTwoByte2Int(datas[7], datas[8]);
        int rBig100k = fourResTwoByte2Int(datas[9], datas[10]);
        if (lBig100k >= 60000) {
            lBig100k = 0;
        }
        if (rBig100k >= 60000) {
            rBig100k = 0;
        }
        // Resistance is valid only when the weight equals the last real-time weight and at least
        // 4500 ms have passed since the last real-time packet. For example, a last real-time
        // packet at 10000 ms and this call at 13000 ms give 3000 ms, so the resistance is not
        // valid even with equal weights.
        boolean isResistanceValid = lastRealTimeWeight == weight && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500;
        QNVaLogger.innerD("本次测量时是否有完整的阻抗测量：" + isResistanceValid);

        double bfr = ConvertUtils.bytes2Int(datas[11], datas[12]) * 0.1;

        int heartRate = isSupportHeart ? (datas[13] & 0xff) : 0;

        BleScaleData bleScaleData = buildData(weight, Calendar.getInstance().getTime(), lBig100k, rBig100k, isResistanceValid);
        bleScaleData.setMethod(mScale.getAlgorithm());
        bleScaleData.setHeartRate(heartRate);
        bleScaleData.setBodyfat(bfr);
        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
        int userIndex = datas[3] & 0xff;
        bean.getUser().setUserIndex(userIndex);
        return bean;
    }

    /**
     * Characteristic the 0x12 packet arrived on. It is kept so that the fat-measurement and
     * baby-mode switches can resend the 0x13 config later. It stays null until 0x12 arrives, and
     * those switches return false while it is null.
     */
    private UUID mSetScaleConfigUUID;

    /**
     * Builds and writes the 0x13 config. It carries deviceType, the unit, the light interval (16
     * when no scale config exists), the indicator bits and the baby-mode bits from the user's
     * VaCustomConfig. The baby-mode bits are sent only when the scale supports baby measuring. The
     * unit is chosen in two passes.
     */
    private void setScaleConfig(UUID uuid) {
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        int targetUnit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
        int light = scaleConfig == null ? 16 : scaleConfig.getLightInterval();
        int indicator = 0;
        if (mUser != null && mUser.getVaCustomConfig() != null) {
            indicator = mUser.getVaCustomConfig().getValue3HexIntByBit();
        }
        int babySetting = 0;
        if (mUser != null && mUser.getVaCustomConfig() != null) {
            if (mScale.isVaSupportBabyMeasure()) {
                babySetting = mUser.getVaCustomConfig().getValue4HexIntByBit();
            }
        }
        // 单位：1-kg 2-lb 4-斤 8-st:lb 16-st
        boolean supportKg = mSupportUnitList.contains((byte) 1);
        boolean supportLb = mSupportUnitList.contains((byte) 2);
        boolean supportJin = mSupportUnitList.contains((byte) 4);
        boolean supportStLb = mSupportUnitList.contains((byte) 8);
        boolean supportSt = mSupportUnitList.contains((byte) 16);

        // First pass: jin falls back to kg, and st or st:lb fall back to lb, when unsupported. kg
        // and lb are kept as requested, and any other value becomes kg.
        int tryUnit = 1;
        switch (targetUnit) {
            case 4:
                tryUnit = supportJin ? 4 : 1;
                break;
            case 1:
                break;
            case 2:
                tryUnit = 2;
                break;
            case 16:
                tryUnit = supportSt ? 16 : 2;
                break;
            case 8:
                tryUnit = supportStLb ? 8 : 2;
                break;
            default:
                break;
        }
        byte unit = (byte) tryUnit;
        // Second pass, only for a kg or lb candidate the scale lacks. For example, st (16)
        // requested on a scale listing only kg and jin gives candidate lb (2). lb, st:lb and st
        // are all missing, so kg (1) is sent. A candidate of 4, 8 or 16 is sent as it is, because
        // the first pass already checked its support.
        switch (tryUnit) {
            case 2:
                if (!supportLb) {
                    if (supportStLb) {
                        unit = 8;
                    } else if (supportSt) {
                        unit = 16;
                    } else if (supportKg) {
                        unit = 1;
                    } else if (supportJin) {
                        unit = 4;
                    } else if (mSupportUnitList.size() > 0) {
                        unit = mSupportUnitList.get(0);
                    } else {
                        unit = 1;
                    }
                }
                break;
            case 1:
                if (!supportKg) {
                    if (supportJin) {
                        unit = 4;
                    } else if (supportLb) {
                        unit = 2;
                    } else if (supportStLb) {
                        unit = 8;
                    } else if (supportSt) {
                        unit = 16;
                    } else {
                        if (mSupportUnitList.size() > 0) {
                            unit = mSupportUnitList.get(0);
                        } else {
                            unit = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
        QNVaLogger.innerD("supportKg：" + supportKg);
        QNVaLogger.innerD("supportLb：" + supportLb);
        QNVaLogger.innerD("supportJin：" + supportJin);
        QNVaLogger.innerD("supportStLb：" + supportStLb);
        QNVaLogger.innerD("supportSt：" + supportSt);


        QNVaLogger.innerD("targetUnit：" + targetUnit);
        QNVaLogger.innerD("tryUnit：" + tryUnit);


        QNVaLogger.innerD("unit：" + unit);

        byte[] cmd;
        // The 27003 category takes an extra trailing 1 in the config command.
        if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_VA_27003) {
            cmd = CmdBuilder.buildCmd(0x13,
                    deviceType,
                    unit,
                    light, indicator, babySetting, 0, 1);
        } else {
            cmd = CmdBuilder.buildCmd(0x13,
                    deviceType,
                    unit,
                    light, indicator, babySetting, 0);
        }
        callback.onWriteBleData(uuid, cmd);
    }

    /**
     * Capability bits from byte 16 of the 0x12 packet used by the production commands: temperature
     * display (bit 2), indicator setting (bit 3) and writing the model with 0x43 (bit 6).
     */
    boolean isDeviceSupportTemperature;
    boolean isDeviceSupportSetIndicator;
    boolean isDeviceSupport0x43;

    /**
     * Writes the buzzer and strip-light config from the user's VaScaleConfig, or from a new
     * default one. It returns false without writing when the scale supports neither feature, or
     * when the config asks to change a feature the scale lacks. A true result only means the
     * command was written.
     */
    private boolean sendVaScaleConfig() {

        if (!mScale.isVaSupportBuzzer() && !mScale.isVaSupportSwitchStripLight()) {
            return false;
        }
        VaScaleConfig vaScaleConfig;
        if (mUser.getVaScaleConfig() != null) {
            vaScaleConfig = mUser.getVaScaleConfig();
        } else {
            vaScaleConfig = new VaScaleConfig();
        }
        QNVaLogger.innerD("sendVaScaleConfig: " + vaScaleConfig);
        if (!mScale.isVaSupportBuzzer() && vaScaleConfig.getBuzzerSetting() != Buzzer.NO_SET) {
            return false;
        }
        if (!mScale.isVaSupportSwitchStripLight() && vaScaleConfig.getStripLightSetting() != StripLight.NO_CHANGE) {
            return false;
        }
        byte[] cmd = vaScaleConfig.buildSendCmd(deviceType);

        callback.onWriteBleData(null, cmd);
        return true;
    }

    /**
     * Registers this instance as the current decoder. Unless OtaEventUtil asks for a reconnect
     * check, it also schedules the OTA check for 3500 ms later; a 0x12 packet arriving before then
     * cancels that check.
     */
    public VADecoderImpl(BleScale scale, BleUser user, VADecoderCallback callback) {
        super(scale, user, callback);


        selfHashCode = VA_DECODER_HASH_CODE = System.identityHashCode(this);
        QNVaLogger.e("VADecoderImpl 初始化 " + selfHashCode);
        QNVaLogger.innerD("connectWithoutUser " + (user == null));
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        mScaleInfo.setScaleUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());

        otaManager = new JieLiOtaManager("VA");


        if (!OtaEventUtil.shouldCheckIfNeedReconnect()) {
            try {
                QNVaLogger.e("checkIsNeedSendOtaData 添加定时器 " + selfHashCode);
                mHandler.removeCallbacks(checkIsNeedSendOtaData);
                mHandler.postDelayed(checkIsNeedSendOtaData, 3500);
            } catch (Exception e) {
                QNVaLogger.e("VADecoderImpl 检查是否需要下发更新包出错 " + e);
            }
        }
    }

    /**
     * State for the two-packet recent-data upload. The public sendRecentMeasureData fills it, and
     * it is reset after the last packet or a failure. It holds the target user index (0..9
     * accepted), twelve weights in hundredths, the curve mode and the stable flag.
     */
    private int mRecentDataUserIndex;
    private final ArrayList<Integer> mRecentDataList = new ArrayList<>();
    private CurveWeight mCurveWeight = CurveWeight.LAST;
    private boolean mMesStatus;

    /**
     * Advances the recent-data upload by condition. 1 sends packet 0x21 with the curve code and
     * weights 0..6. 2 sends packet 0x22 with the stable flag and weights 7..11. Any other value
     * resets the state and reports completion, successful only for 0. The 0x1C replies drive it:
     * flag 0x21 leads to 2, 0x22 to 0, and 0 to -1.
     */
    private void sendRecentMeasureData(final int condition) {
        if (!hasSendStartInteracting) {
            QNVaLogger.e("sendRecentMeasureData 尚未允许交互");
            callback.onSendRecentDataComplete(false);
            return;
        }
        // The upload is rejected when the index is outside 0..9 or the list does not hold exactly
        // twelve values. The list is empty whenever the caller passed anything other than twelve
        // weights.
        if (mRecentDataUserIndex < 0
                || mRecentDataUserIndex > 9
                || mRecentDataList == null
                || mRecentDataList.size() != 12
                || mCurveWeight == null) {
            QNVaLogger.e("sendRecentMeasureData 传入参数异常");
            callback.onSendRecentDataComplete(false);
            return;
        }
        if (condition == 1) {
            byte[] cmd = ConvertUtils.cmdWithCntCheckSum(0x1b,
                    mRecentDataUserIndex,
                    0x21,
                    mCurveWeight.getCode(),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(0), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(1), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(2), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(3), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(4), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(5), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(6), false)
            );
            callback.onWriteBleData(null, cmd);
        } else if (condition == 2) {
            byte[] cmd2 = ConvertUtils.cmdWithCntCheckSum(0x1b,
                    mRecentDataUserIndex,
                    0x22,
                    mMesStatus ? 1 : 0,
                    ConvertUtils.int2TwoByte(mRecentDataList.get(7), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(8), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(9), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(10), false),
                    ConvertUtils.int2TwoByte(mRecentDataList.get(11), false)
            );
            callback.onWriteBleData(null, cmd2);
        } else {
            mRecentDataList.clear();
            mCurveWeight = CurveWeight.LAST;
            mMesStatus = false;
            mRecentDataUserIndex = 0;
            callback.onSendRecentDataComplete(condition == 0);
        }
    }


    /**
     * First production step after 0x21. Its check value is the XOR of the four time bytes, plus
     * the first three MAC octets doubled and the last three quadrupled. Time bytes 1, 2, 3, 4 XOR
     * to 4, and octets 1..6 add 2 + 4 + 6 + 16 + 20 + 24 = 72, giving 76. It needs timeArray from
     * syncTime and macArray from the 0x21 handler.
     */
    private void send0x40() {
        int checkSum = timeArray[0] ^ timeArray[1] ^ timeArray[2] ^ timeArray[3];
        checkSum += (macArray[0] << 1) + (macArray[1] << 1) + (macArray[2] << 1) + (macArray[3] << 2) + (macArray[4] << 2) + (macArray[5] << 2);
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(0x40, deviceType, checkSum);
        this.callback.onWriteBleData(null, cmd);
    }

    /**
     * Second production step, sent 200 ms after 0x40. In the config byte, bit 0 is set when the
     * weight precision is within 0.01 of 0.1, bit 1 marks a fixed kg unit, and bit 6 marks
     * temperature display when both the config and the scale allow it. The display indicator and
     * the value display type follow.
     */
    private void send0x46() {
        VaProductionConfig vaProductionConfig = ProductionManager.getInstance().getVaProductionConfig();
        int config = ConvertUtils.setBit(0x00, 0, Math.abs(vaProductionConfig.getWeightPrecision() - 0.1) < 0.01 ? 1 : 0);
        config = ConvertUtils.setBit(config, 1, vaProductionConfig.isFixKgUnit() ? 1 : 0);
        config = ConvertUtils.setBit(config, 6, vaProductionConfig.isDisplayTemperature() && isDeviceSupportTemperature ? 1 : 0);
        int displayIndicator = 0;
        if (isDeviceSupportSetIndicator) {
            // An indicator of 1..4 is sent as 0..3. Any other value, or a scale without indicator
            // support, sends 0.
            if (vaProductionConfig.getDisplayIndicator() > 0 && vaProductionConfig.getDisplayIndicator() <= 4) {
                displayIndicator = vaProductionConfig.getDisplayIndicator() - 1;
            }
        }
        // Defaults to 1. With indicator support and a positive type, only type 3 keeps 1 and every
        // other type sends 0.
        int measureUserCustomConfig = 1;
        if (isDeviceSupportSetIndicator) {
            if (vaProductionConfig.getIndicatorValueDisplayType() > 0) {
                measureUserCustomConfig = vaProductionConfig.getIndicatorValueDisplayType() == 3 ? 1 : 0;
            }
        }
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(0x46, deviceType, config, 0, 0, 0, 0, 0, displayIndicator, measureUserCustomConfig);
        this.callback.onWriteBleData(null, cmd);
    }

    /**
     * Final production step, sent 200 ms after a successful 0x47 reply. The check value XORs each
     * time byte plus one, then adds the first three MAC octets halved and the last three
     * quartered. Time bytes 1, 2, 3, 4 give 2^3^4^5 = 0, and six octets of 8 add 4 + 4 + 4 + 2 + 2
     * + 2 = 18. Model id, range limits and overload are parsed from hex strings in the production
     * config and packed into two bytes each.
     */
    private void sendCmdOr0x43() {
        VaProductionConfig vaProductionConfig = ProductionManager.getInstance().getVaProductionConfig();
        QNVaLogger.e("VA", "sendCmdOr0x43, timeArray： " + timeArray[0] + "," + timeArray[1] + "," + timeArray[2] + "," + timeArray[3]);
        QNVaLogger.e("VA", "sendCmdOr0x43, macArray： " + macArray[0] + "," + macArray[1] + "," + macArray[2] + "," + macArray[3] + "," + macArray[4] + "," + macArray[5]);
        int cmd = (timeArray[0] + 1) ^ (timeArray[1] + 1) ^ (timeArray[2] + 1) ^ (timeArray[3] + 1);
        cmd += (macArray[0] >> 1) + (macArray[1] >> 1) + (macArray[2] >> 1) + (macArray[3] >> 2) + (macArray[4] >> 2) + (macArray[5] >> 2);

        QNVaLogger.e("VA", "sendCmdOr0x43, cmd： " + cmd);
        byte[] qnId = ConvertUtils.int2Bytes(Integer.parseInt(vaProductionConfig.getQnId(), 16), 2);
        byte[] rangeMin = ConvertUtils.int2Bytes(Integer.parseInt(vaProductionConfig.getScaleMin(), 16), 2);
        byte[] rangeMax = ConvertUtils.int2Bytes(Integer.parseInt(vaProductionConfig.getScaleMax(), 16), 2);
        byte[] over = ConvertUtils.int2Bytes(Integer.parseInt(vaProductionConfig.getOverWeight(), 16), 2);
        int batteryConfig = 0;
        // A battery count of 2 maps to 2, 3 to 1 and 9 to 3; any other count sends 0.
        switch (vaProductionConfig.getBatteryNum()) {
            case 2:
                batteryConfig = 2;
                break;
            case 3:
                batteryConfig = 1;
                break;
            case 9:
                batteryConfig = 3;
                break;
        }

        // Heart rate is sent as 1 when supported and 2 when not.
        byte supportHeart = (byte) (vaProductionConfig.isSupportHeartRate() ? 1 : 2);
        byte[] cmdBytes;

        // Scales without 0x43 support receive the computed check value in the command-byte
        // position.
        if (isDeviceSupport0x43) {
            cmdBytes = ConvertUtils.cmdWithCntCheckSum(0x43, deviceType, cmd, qnId, 0, 0,
                    rangeMin, rangeMax, over, (byte) batteryConfig, supportHeart);
        } else {
            cmdBytes = ConvertUtils.cmdWithCntCheckSum(cmd, deviceType, qnId, 0, 0,
                    rangeMin, rangeMax, over, (byte) batteryConfig, supportHeart);
        }

        this.callback.onWriteBleData(null, cmdBytes);
    }

    /**
     * Runs at most once per decoder. hasNoticeOTAStatusOrBleVer is set before the other checks, so
     * a later 0x12 packet does not report the BLE version again. A stale instance, whose
     * selfHashCode no longer matches the static value, stops there. Otherwise, a bleVersion still
     * at 0, as it is before any 0x12 packet, raises the need-OTA-file notice.
     */
    private final Runnable checkIsNeedSendOtaData = new Runnable() {
        @Override
        public void run() {
            try {
                QNVaLogger.e("hasNoticeOTAStatusOrBleVer " + hasNoticeOTAStatusOrBleVer);
                if (hasNoticeOTAStatusOrBleVer) {
                    QNVaLogger.e("VADecoderImpl checkIsNeedSendOtaData hasNoticeOTAStatusOrBleVer");
                    return;
                }
                hasNoticeOTAStatusOrBleVer = true;
                if (selfHashCode != VA_DECODER_HASH_CODE) {
                    QNVaLogger.e("VADecoderImpl checkIsNeedSendOtaData selfHashCode " + selfHashCode + " DECODER_HASH_CODE " + VA_DECODER_HASH_CODE);
                    QNVaLogger.e("VADecoderImpl checkIsNeedSendOtaData 有差异，不处理！");
                    return;
                }
                QNVaLogger.d("checkIsNeedSendOtaData 检查，" + selfHashCode + " 当前bleVersion " + bleVersion);
                OutSideOtaLogger.log("checkIsNeedSendOtaData 检查 bleVersion" + bleVersion + "------------------" + selfHashCode);
                if (bleVersion == 0) {
                    OtaEventUtil.noticeNeedOTAFile();
                }

            } catch (Exception e) {
                QNVaLogger.e("VADecoderImpl checkIsNeedSendOtaData出错 selfHashCode " + selfHashCode + " DECODER_HASH_CODE " + VA_DECODER_HASH_CODE);
            }
        }
    };

    /**
     * Armed for 3000 ms when packet 1 of the three eight-electrode result packets arrives, and
     * cancelled by 0x16. If it fires, the queued packets are dropped and an over command with 0xff
     * is written.
     */
    private final Runnable measureDataReceiveTimeout = new Runnable() {
        @Override
        public void run() {
            bodyDatas.clear();
            byte[] cmd = CmdBuilder.buildOverCmd(deviceType, 0xff);
            callback.onWriteBleData(null, cmd);
        }
    };

    private int trySyncTimeActionCount;
    /**
     * Started by the first 0x14 reply. It sends the time and re-posts itself every 500 ms until
     * 0x21 arrives. After five sends without a reply, the next run disconnects, about 2.5 s after
     * the first send.
     */
    private final Runnable syncTimeOrDisconnectAction = new Runnable() {
        @Override
        public void run() {
            try {
                QNVaLogger.d("trySyncTimeActionCount: " + trySyncTimeActionCount);
                QNVaLogger.d("hasReceive0x21: " + hasReceive0x21);
                if (hasReceive0x21) {
                    QNVaLogger.e("已收到0x21，终止定时器");
                } else {
                    if (trySyncTimeActionCount < 5) {
                        trySyncTimeActionCount++;
                        syncTime();
                        mHandler.postDelayed(syncTimeOrDisconnectAction, 500);
                    } else {
                        QNVaLogger.e("未能收到0x21 主动断开");
                        callback.callDisconnect();
                    }
                }
            } catch (Exception e) {
                QNVaLogger.e("syncTimeOrDisconnectAction 出错 " + e);
            }
        }
    };
    /**
     * Limits scale-version reporting to the first 0x12 packet.
     */
    private boolean hasSendScaleInfo;
    /**
     * Shared by the OTA check and the 0x12 handler; whichever runs first sets it, so only one of
     * them reports.
     */
    private boolean hasNoticeOTAStatusOrBleVer;

    @Override
    public void notifyMtuChange(BluetoothGatt gatt, int mtu, int status) {
        if (otaManager != null) {
            otaManager.notifyMtuChange(gatt, mtu, status);
        }
    }

    /**
     * Drops null payloads; decodeData itself does not check for null.
     */
    @Override
    public void decode(UUID uuid, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        decodeData(uuid, bytes);
    }

    /**
     * Routes by characteristic first. A one-byte read from the battery characteristic is reported
     * as the battery value, and anything from the OTA characteristic goes to the OTA manager.
     * Every other payload is dispatched on its first byte as a command code.
     */
    @Override
    public void decodeData(UUID uuid, byte[] bytes) {
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER)) {
            if (bytes.length == 1) {
                int result = bytes[0] & 0xff;
                callback.onGetBatteryInfo(result);
                return;
            }
        }
        if (uuid.equals(JieLiUUID.JIE_LI_CHARACTERISTIC_AE02.getUUID())) {
            if (otaManager != null) {
                otaManager.onGetReceiveDeviceData(bytes);
            }
            return;
        }

        switch (bytes[0]) {
            case (byte) 0xA1: {
                // Reply to the 0xA0 user command. Byte 2 echoes the operation: 1 register, 2
                // visit, 5 update without visit, and anything else is treated as a delete. Byte 3
                // is the user index and byte 4 the result.
                int userIndexConfirm = bytes[3] & 0xff;
                if (bytes[2] == 1) {
                    UserRegisterResult userRegisterResult = new UserRegisterResult();
                    boolean success = bytes[4] == 1;
                    userRegisterResult.setSuccess(success);
                    // After a successful registration, the new index is stored on mUser and
                    // syncUserInfo runs again; it now sends a visit (operation 2) for that index.
                    if (success) {
                        userRegisterResult.setUserIndex(userIndexConfirm);
                        userRegisterResult.setUserId(mUser.getUserId());
                        mUser.setUserIndex(userIndexConfirm);
                        mUser.setNeedSyncUserInfo(true);
                        syncUserInfo();
                        QNVaLogger.innerD("注册用户成功,userIndex=" + userIndexConfirm);
                    } else {
                        userRegisterResult.setUserId(mUser.getUserId());
                        QNVaLogger.innerE("注册用户失败，超过秤端最大用户");
                    }
                    callback.onUserRegisterResult(userRegisterResult);
                } else if (bytes[2] == 2) {
                    int visitorModeConfirm = bytes[4] & 0xff;
                    UserVisitResult userVisitResult = new UserVisitResult();
                    userVisitResult.setUserIndex(userIndexConfirm);
                    userVisitResult.setVisitResult(visitorModeConfirm);
                    callback.onUserVisitResult(userVisitResult);
                    QNVaLogger.innerD("用户(" + userIndexConfirm + ")访问结果：" + visitorModeConfirm + "，1-访问成功 0-访问失败");
                    if (visitorModeConfirm == 1) {
                        // Bit 0 of the storage mask is always set. A visit by an indexed user adds
                        // that user's bit, while a visit with index 0xFE adds the bits of the
                        // configured users 1..8. For example, user 3 gives 1 | 8 = 9.
                        int storageUserMask = 1;
                        if (bytes[3] != (byte) 0xFE) {
                            storageUserMask |= (1 << userIndexConfirm);
                        } else if (mUser.getVaCustomConfig() != null
                                && mUser.getVaCustomConfig().getNeedReadStorageUserList() != null
                                && !mUser.getVaCustomConfig().getNeedReadStorageUserList().isEmpty()) {
                            // 游客模式：读取配置中指定用户的存储数据
                            for (Integer index : mUser.getVaCustomConfig().getNeedReadStorageUserList()) {
                                if (index > 0 && index < 9) {
                                    storageUserMask |= (1 << index);
                                }
                            }
                        }
                        byte[] userIndexBytes = ConvertUtils.int2Bytes(storageUserMask, 2);
                        byte[] getStorageDataCmd = CmdBuilder.buildCmd(0x22, deviceType, userIndexBytes[0], userIndexBytes[1]);
                        callback.onWriteBleData(uuid, getStorageDataCmd);
                        QNVaLogger.innerD("发送读取用户存储数据指令：" + ConvertUtils.bytesToHexStr(getStorageDataCmd));

                        // On eight-electrode scales, the resistance adjustor is told the scene:
                        // register when this connection began with an unregistered user, otherwise
                        // overwrite on connect.
                        if (isVaEight()) {
                            ResistanceAdjust adjustor = ResistanceAdjustManager.getInstance().getAdjustAdapter();
                            if (adjustor != null) {
                                String scene = isRegister ? DecoderConst.SCENE_REGISTER_SCALE_USER : DecoderConst.SCENE_OVERWRITE_WHEN_CONNECT;
                                adjustor.shouldOfferEightResData(mScale.getMac(), scene, mUser.getUserId(), mScale.getScaleCategory());
                            }
                        }
                    }
                } else if (bytes[2] == 5) {
                    boolean result = bytes[4] == 1;
                    callback.onUpdateUserInfoWithoutVisit(userIndexConfirm, result);
                } else {
                    // The delete result is followed by a user sync, which completes the
                    // delete-then-sync chain started by the 0x21 handler.
                    boolean success = bytes[4] == 1;
                    UserDefinedDeleteResult userDefinedDeleteResult = new UserDefinedDeleteResult();
                    userDefinedDeleteResult.setDeleteSuccess(success);
                    callback.onDeleteUserResult(userDefinedDeleteResult);
                    QNVaLogger.innerD("删除用户结果： " + success);
                    QNVaLogger.innerD("开始同步用户信息");
                    syncUserInfo();
                }
                break;
            }
            case (byte) 0xA3: {
                // Reply to identifyWeight (0xA2). Success moves the resistance overwrite to step
                // 1; failure ends it with -1.
                boolean isIdentifySuccess = bytes[2] == 1;
                QNVaLogger.innerD("秤端回复设置识别重量结果 " + isIdentifySuccess);
                callback.onGetIdentifyWeightResult(isIdentifySuccess);
                if (isIdentifySuccess) {
                    callback.tryOverwriteResistance(1);
                } else {
                    QNVaLogger.innerD("反写体重失败，直接结束反写阻抗的任务");
                    callback.tryOverwriteResistance(-1);
                }
                break;
            }
            case (byte) 0xA5: {
                // Reply to each overwriteResistance packet. Flag 0x21 asks for step 2, 0x22
                // finishes with 0, and 0 aborts with -1. Steps 1 and 2 match the index values
                // overwriteResistance takes.
                byte packetFlag = bytes[2];
                if (packetFlag == 0x21) {
                    QNVaLogger.innerD("反写阻抗第一包完成");
                    callback.tryOverwriteResistance(2);
                } else if (packetFlag == 0x22) {
                    QNVaLogger.innerD("反写阻抗第二包完成");
                    callback.tryOverwriteResistance(0);
                } else if (packetFlag == 0) {
                    QNVaLogger.innerD("反写阻抗失败，直接结束反写阻抗的任务");
                    callback.tryOverwriteResistance(-1);
                }
                break;
            }
            case (byte) 0xA7: {
                // One reply arrives per user, answering readScaleUserInfo. Byte 2 is the scale's
                // user bitmap, and only users that were also requested are counted. Records are
                // collected until that count is reached, then reported together with the bitmap's
                // users 1..8. For example, a request mask of 5 and a bitmap of 0x07 give 2
                // expected replies.
                int containUserCnt = Integer.bitCount((bytes[2] & expectCheckUserIndexes));
                if (containUserCnt > 0) {
                    VaScaleUserInfo vaScaleUserInfo = new VaScaleUserInfo();

                    vaScaleUserInfo.setIndex(ConvertUtils.byte2Int(bytes[3]));
                    vaScaleUserInfo.setKey(ConvertUtils.twoByte2Int(bytes[4], bytes[5]));

                    vaScaleUserInfo.setGenderFromScaleData(ConvertUtils.byte2Int(bytes[6]));
                    vaScaleUserInfo.setAge(ConvertUtils.byte2Int(bytes[7]));
                    vaScaleUserInfo.setHeight(ConvertUtils.twoByte2Int(bytes[8], bytes[9]) * 0.1);
                    vaScaleUserInfo.setAlgorithmScaleData(ConvertUtils.byte2Int(bytes[10]));

                    vaScaleUserInfo.setFatGrade(ConvertUtils.byte2Int(bytes[11]));
                    vaScaleUserInfo.setAlgorithmBodyAge(ConvertUtils.byte2Int(bytes[12]));
                    vaScaleUserInfo.setWeight(ConvertUtils.twoByte2Int(bytes[13], bytes[14]) * 0.01);
                    scaleUserInfoList.add(vaScaleUserInfo);

                    if (scaleUserInfoList.size() == containUserCnt) {
                        List<Integer> expectUserList = new ArrayList<>();
                        for (int i = 1; i < 9; i++) {
                            int bit = 1 << (i - 1);
                            if ((bytes[2] & bit) != 0) {
                                expectUserList.add(i);
                            }
                        }
                        callback.onGetVaScaleUserInfoList(new ArrayList<>(expectUserList), new ArrayList<>(scaleUserInfoList));
                        scaleUserInfoList.clear();
                    }
                } else {
                    // When none of the requested users exist on the scale, empty lists are
                    // reported at once.
                    scaleUserInfoList.clear();
                    callback.onGetVaScaleUserInfoList(new ArrayList<>(), new ArrayList<>());
                }
                break;
            }
            case 0x10: {
                // Live weighing packet. The first one also triggers the one-time battery read when
                // the scale supports it.
                if (mScale.isVaSupportReadBattery() && !hasReadBattery) {
                    hasReadBattery = true;
                    QNVaLogger.innerD("发送读取命令");
                    callback.readBattery(uuid);
                }
                if (isVaEight()) {
                    // Byte 4 holds the packet count in its high nibble and this packet's number in
                    // its low nibble, so 0x31 is packet 1 of 3. Byte 3 separates real-time (0)
                    // from body-fat (1) weighing.
                    int packetCount = (bytes[4] >> 4) & 0x0f;
                    int packetIndex = bytes[4] & 0x0f;
                    int dataType = bytes[3];
                    double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(bytes[5],
                            bytes[6]), kgWeightRatio);

                    // Only packet 1 updates the last real-time weight. That weight becomes the
                    // stable weight reported once the body-fat stage or the result starts.
                    if (packetIndex == 1) {
                        lastRealTimeWeight = weight;
                    }
                    if (dataType == 0 && packetCount == 1) {
                        hasSendStableWeight = false;
                        changeMeasureState(DecoderConst.STATE_REAL_TIME);
                        lastRealTimeWeightTime = System.currentTimeMillis();
                        callback.onGetRealTimeWeight(weight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (dataType == 1 && packetCount == 1) {
                        QNVaLogger.innerD("正在测量体脂");
                        changeMeasureState(DecoderConst.STATE_BODYFAT);
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight, lbPrecision);
                        }
                        callback.onGetRealTimeWeight(weight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (packetCount == 3) {
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight, lbPrecision);
                        }
                        QNVaLogger.innerD("收到VA八电极秤测量完成数据 当前包数: " + packetIndex + " 总包数: " + packetCount);
                        // Packet 1 of a three-packet result restarts the queue and the 3000 ms
                        // timeout. Packets 2 and 3 are appended, and 0x15 and 0x16 bring the total
                        // to five.
                        if (packetIndex == 1) {
                            mHandler.removeCallbacks(measureDataReceiveTimeout);
                            bodyDatas.clear();
                            bodyDatas.add(bytes);
                            mHandler.postDelayed(measureDataReceiveTimeout, 3000);
                        } else if (packetIndex == 2) {
                            bodyDatas.add(bytes);
                        } else if (packetIndex == 3) {
                            bodyDatas.add(bytes);
                        }
                        QNVaLogger.innerD("收到VA八电极秤测量完成数据 bodyDatas长度: " + bodyDatas.size());
                    }
                } else {
                    // Non-eight scales send a status in byte 4: 0x00 real-time, 0x01 body fat,
                    // 0x12 heart rate and 0x02 finished.
                    byte status = bytes[4];
                    double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(bytes[5],
                            bytes[6]), kgWeightRatio);
                    lastRealTimeWeight = weight;
                    if (status == 0x00) {
                        hasSendStableWeight = false;
                        changeMeasureState(DecoderConst.STATE_REAL_TIME);
                        lastRealTimeWeightTime = System.currentTimeMillis();
                        callback.onGetRealTimeWeight(weight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (status == 0x01) {
                        QNVaLogger.innerD("正在测量体脂");
                        changeMeasureState(DecoderConst.STATE_BODYFAT);
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight, lbPrecision);
                        }
                        callback.onGetRealTimeWeight(weight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (status == 0x12) {
                        QNVaLogger.innerD("正在测量心率");
                        changeMeasureState(DecoderConst.STATE_HEART_RATE);
                    } else if (status == 0x02) {
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(weight, lbPrecision);
                        }
                        // The TN category sends more result packets, so for it the finished 0x10
                        // only restarts the queue, and 0x15 and 0x16 complete it.
                        if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_TN) {
                            QNVaLogger.innerD("进入VA TN屏多指标逻辑");
                            bodyDatas.clear();
                            bodyDatas.add(bytes);
                            return;
                        }
                        QNVaLogger.innerD("本次测量完成");
                        // Other scales finish here. The over command with 0x10 is written first,
                        // and the bean is built 200 ms later from this same packet. The
                        // completed-state check keeps a second result from being reported.
                        byte[] cmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                        callback.onWriteBleData(uuid, cmd);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScaleMeasuredBean bean = buildBodyFatInfo(bytes);
                                bean.setScaleProtocolType(2);
                                if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                                    changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                                    bean.getData().setLbPrecision(lbPrecision);
                                    callback.onGetData(bean, mScale.is18888Screen());
                                }
                            }
                        }, 200);
                    }
                }
                break;
            }
            case 0x12: {
                // Scale info packet, ignored once the time reply has been handled. It sets
                // deviceType from byte 2, the scale version from byte 9, the BLE version from byte
                // 11 and the feature bits used by all later parsing. It then builds the unit list
                // and writes the 0x13 config.
                if (hasReceive0x21) {
                    QNVaLogger.d("已响应过0x21命令 不再处理0x12");
                    return;
                }
                this.deviceType = ConvertUtils.byte2Int(bytes[2]);
                this.scaleVersion = bytes[9];
                this.bleVersion = bytes[11];
                if (!hasSendScaleInfo) {
                    hasSendScaleInfo = true;
                    OutSideOtaLogger.log("收到bleVersion " + bleVersion + "------------------" + selfHashCode);
                    QNVaLogger.e("hasNoticeOTAStatusOrBleVer " + hasNoticeOTAStatusOrBleVer);
                    callback.getScaleInfo(scaleVersion, bleVersion);
                    if (!hasNoticeOTAStatusOrBleVer) {
                        mHandler.removeCallbacks(checkIsNeedSendOtaData);
                        hasNoticeOTAStatusOrBleVer = true;
                        callback.getBleVersion(bleVersion);
                    }
                }

                int unitConfig = bytes[10];
                // Bit 0 of byte 10 selects 0.01 instead of 0.1 as the ratio passed to
                // decodeWeightByMultiplication.
                kgWeightRatio = (unitConfig & 0x01) == 1 ? 0.01 : 0.1;


                isSupportUserSetting = (unitConfig >> 3 & 0x01) == 1;
                isSupportBattery = (unitConfig >> 4 & 0x01) == 1;
                isSupportHeart = (unitConfig >> 5 & 0x01) == 1;
                isSupportLAR = (unitConfig >> 7 & 0x01) == 1;
                // Bit 5 of byte 15 and bits 1..7 of byte 16 carry the remaining feature flags. Fat
                // switching and resistance overwrite are also stored on mScale.
                isSupportRestScreenTime = (bytes[15] >> 5 & 1) == 1;

                lbPrecision = bytes[16] >> 1 & 0x01;
                isDeviceSupportTemperature = (bytes[16] >> 2 & 1) == 1;
                isDeviceSupportSetIndicator = (bytes[16] >> 3 & 1) == 1;
                isSupportCloseMeasureFat = (bytes[16] >> 4 & 1) == 1;
                mScale.setSupportSwitchMeasureFat(isSupportCloseMeasureFat);
                isSupportAppIdentifyWeight = (bytes[16] >> 5 & 1) == 1;
                isDeviceSupport0x43 = (bytes[16] >> 6 & 1) == 1;
                mScale.setSupportOverwriteResistance((bytes[16] >> 7 & 1) == 1);

                QNVaLogger.innerD("是否支持显示温度设置 " + isDeviceSupportTemperature);
                QNVaLogger.innerD("是否支持生产配置显示指标 " + isDeviceSupportSetIndicator);
                QNVaLogger.innerD("写型号指令是否使用43指令 " + isDeviceSupport0x43);
                boolean isOldUnitStandardEffect = true;
                boolean isSupportUpdateUserInfoWithoutVisit = false;

                // Byte 17 is read only when the packet is longer than 18 bytes. Shorter packets
                // keep the old unit rule and report no stored user info.
                if (bytes.length > 18) {
                    isSupportUpdateUserInfoWithoutVisit = (bytes[17] & 0x01) == 1;
                    isOldUnitStandardEffect = (bytes[17] >> 1 & 0x01) == 0;
                    isStorageDataHasUserInfo = (bytes[17] >> 7 & 0x01) == 1;
                }
                // Under the old rule, kg and lb are always listed, jin when bit 1 or 2 of byte 10
                // is set, st:lb with bit 2, and st only with both. For example, byte 10 = 0x06
                // gives kg, lb, jin, st:lb and st. Under the new rule, bits 2..6 of byte 17 list
                // kg, lb, jin, st:lb and st directly.
                if (isOldUnitStandardEffect) {
                    mSupportUnitList.add((byte) 1);
                    mSupportUnitList.add((byte) 2);
                    if (((bytes[10] >> 1 & 1) == 1) || ((bytes[10] >> 2 & 1) == 1)) {
                        mSupportUnitList.add((byte) 4);
                    }
                    if ((bytes[10] >> 2 & 1) == 1) {
                        mSupportUnitList.add((byte) 8);
                    }
                    if (((bytes[10] >> 1 & 1) == 1) && ((bytes[10] >> 2 & 1) == 1)) {
                        mSupportUnitList.add((byte) 16);
                    }
                } else {
                    if ((bytes[17] >> 2 & 1) == 1) {
                        mSupportUnitList.add((byte) 1);
                    }
                    if ((bytes[17] >> 3 & 1) == 1) {
                        mSupportUnitList.add((byte) 2);
                    }
                    if ((bytes[17] >> 4 & 1) == 1) {
                        mSupportUnitList.add((byte) 4);
                    }
                    if ((bytes[17] >> 5 & 1) == 1) {
                        mSupportUnitList.add((byte) 8);
                    }
                    if ((bytes[17] >> 6 & 1) == 1) {
                        mSupportUnitList.add((byte) 16);
                    }

                }
                QNVaLogger.innerD("isOldUnitStandardEffect：" + isOldUnitStandardEffect);
                byte[] supportUnitArray = new byte[mSupportUnitList.size()];
                QNVaLogger.d("decoder code1：" + System.identityHashCode(this));
                for (int i = 0; i < mSupportUnitList.size(); i++) {
                    supportUnitArray[i] = mSupportUnitList.get(i);
                    QNVaLogger.innerD("此秤支持的单位：" + mSupportUnitList.get(i));
                }
                callback.onGetSupportUnitList(supportUnitArray);
                callback.getSupportFunction(isSupportCloseMeasureFat, isSupportAppIdentifyWeight, isStorageDataHasUserInfo);
                mScale.setSupportUpdateUserInfoWithoutVisit(isSupportUpdateUserInfoWithoutVisit);
                callback.getIsSupportUpdateUserInfoWithoutVisit(isSupportUpdateUserInfoWithoutVisit);
                // The characteristic is kept for later config changes. The scale's 0x14 reply to
                // this config continues the handshake.
                mSetScaleConfigUUID = uuid;
                setScaleConfig(uuid);
                break;
            }
            case 0x14: {
                QNVaLogger.d("decoder code2：" + System.identityHashCode(this));
                // Reply to the 0x13 config. Byte 5 is the result and bit 0 of byte 3 the display
                // mode; replies of 11 bytes or more carry the hardware version at 6..7. The
                // time-sync loop starts only on the first reply, and only before 0x21.
                boolean isSetSuccess = bytes[5] == 1;
                // bit0：0-原始值 1-百分比
                valueType = bytes[3] & 0x01;
                QNVaLogger.innerD("秤端显示: " + (valueType == VALUE_TYPE_PERCENT ? "百分比" : "原始值"));
                QNVaLogger.innerD("设置秤端单位与息屏时间的回复: " + isSetSuccess);

                if (hasReceive0x21) {
                    QNVaLogger.d("已响应过0x21命令 不再同步时间");
                } else if (trySyncTimeActionCount > 0) {
                    QNVaLogger.d("已执行过同步时间定时器，不再启动");
                } else {
                    // Called directly, so the first time command goes out now and the retries
                    // follow every 500 ms.
                    syncTimeOrDisconnectAction.run();
                }
                if (bytes.length >= 11) {
                    int hardware = ConvertUtils.twoByte2Int(bytes[6], bytes[7]);
                    QNVaLogger.innerD("硬件版本号 " + hardware);
                    callback.getHardwareVersion(hardware);
                }
                callback.onSetScaleConfigResult(isSetSuccess);
                break;
            }
            // Middle packet of a multi-packet result. It only joins the queue; 0x16 decides
            // whether the set is complete.
            case 0x15:
                bodyDatas.add(bytes);
                break;
            case 0x16: {
                bodyDatas.add(bytes);
                if (isVaEight()) {
                    mHandler.removeCallbacks(measureDataReceiveTimeout);
                    // Five packets with lengths 20, 20, 20, 16 and 16 are needed. A length
                    // mismatch drops the set without an over command, while a wrong packet count
                    // drops it and writes the 0xff over command.
                    if (bodyDatas.size() == 5) {
                        byte[] first = bodyDatas.poll();
                        byte[] second = bodyDatas.poll();
                        byte[] third = bodyDatas.poll();
                        byte[] fourth = bodyDatas.poll();
                        byte[] fifth = bodyDatas.poll();
                        if (first.length != 20 || second.length != 20 || third.length != 20 || fourth.length != 16 || fifth.length != 16) {
                            bodyDatas.clear();
                            QNVaLogger.innerE("VA八电极秤 人体成分数据长度异常");
                            return;
                        }
                        QNVaLogger.innerD("VA八电极秤 本次测量完成");
                        byte[] cmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                        callback.onWriteBleData(uuid, cmd);

                        // Both beans are built 200 ms after the over command. A user result
                        // reports the origin bean and the computed one. A visitor result is
                        // instead sent back for adjustment and reported when 0x1E arrives.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScaleMeasuredBean eightBean = createEightData(first, second, third, fourth, fifth);
                                ScaleMeasuredBean bean = createOriginEightData(first, second, third, fourth, fifth);
                                if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED && eightBean != null) {
                                    if (eightBean.getUser().getUserIndex() != 254) {
                                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                                        bean.getData().setLbPrecision(lbPrecision);
                                        callback.onGetOriginData(bean, mScale);
                                        eightBean.getData().setLbPrecision(lbPrecision);
                                        callback.onGetVATNData(eightBean, mScale.is18888Screen());
                                    } else {
                                        // 针对游客模式 需要发送校正结果的数据指令
                                        sendVaAdjustVisitorData(visitorEightBean);
                                    }
                                }
                            }
                        }, 200);
                    } else {
                        QNVaLogger.innerD("VA八电极秤 人体成分数据接收异常");
                        bodyDatas.clear();
                        byte[] cmd = CmdBuilder.buildOverCmd(deviceType, 0xff);
                        callback.onWriteBleData(uuid, cmd);
                    }
                } else {
                    // Non-eight results need three packets with at least 47 bytes between them.
                    // The first is decoded by buildBodyFatInfo, and the other two add composition
                    // values on top.
                    if (bodyDatas.size() == 3) {
                        byte[] first = bodyDatas.poll();
                        byte[] second = bodyDatas.poll();
                        byte[] third = bodyDatas.poll();
                        if (first.length + second.length + third.length < 47) {
                            QNVaLogger.innerE("人体成分数据长度异常");
                            return;
                        }
                        QNVaLogger.innerD("本次测量完成");
                        byte[] cmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                        callback.onWriteBleData(uuid, cmd);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScaleMeasuredBean bean = buildBodyFatInfo(first);
                                buildSecBodyComposition(second, bean);
                                buildThirdBodyComposition(third, bean);
                                bean.setScaleProtocolType(2);
                                if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                                    changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                                    bean.getData().setLbPrecision(lbPrecision);
                                    callback.onGetVATNData(bean, mScale.is18888Screen());
                                }
                            }
                        }, 200);
                    } else {
                        QNVaLogger.e("人体成分数据接收异常");
                    }
                }
                break;
            }
            // Reply to sendVaScaleConfig: bit 0 of byte 3 is the buzzer result and bit 1 the
            // strip-light result.
            case 0x1A: {
                VaScaleConfigResult vaScaleConfigResult = new VaScaleConfigResult();
                vaScaleConfigResult.setSetBuzzerResult(ConvertUtils.getBit(bytes[3], 0) == 1);
                vaScaleConfigResult.setSetStripLightResult(ConvertUtils.getBit(bytes[3], 1) == 1);
                QNVaLogger.innerD("设置功能开关结果 => " + vaScaleConfigResult);
                callback.onSetVaScaleConfigResult(vaScaleConfigResult);
                break;
            }
            case 0x1C: {
                byte packetFlag = bytes[2];
                if (packetFlag == 0x21) {
                    QNVaLogger.innerD("下发最近测量数据第一包完成");
                    sendRecentMeasureData(2);
                } else if (packetFlag == 0x22) {
                    QNVaLogger.innerD("下发最近测量数据第二包完成");
                    sendRecentMeasureData(0);
                } else if (packetFlag == 0) {
                    QNVaLogger.innerD("下发最近测量数据失败，直接结束任务");
                    sendRecentMeasureData(-1);
                }
                break;
            }
            case 0x1E: {
                // Reply to sendVaAdjustVisitorData. Whatever the smoothing result, the visitor
                // bean is reported as both the origin and the final data, once per measurement.
                int smoothResult = bytes[3] & 0xff;
                QNVaLogger.innerD("访客模式平滑结果 => " + (smoothResult == 1));
                if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                    changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                    visitorEightBean.getData().setLbPrecision(lbPrecision);
                    callback.onGetOriginData(visitorEightBean, mScale);
                    callback.onGetVATNData(visitorEightBean, mScale.is18888Screen());
                }
                break;
            }
            // Reply to the time sync, handled once. In replies of at least 6 bytes, byte 4 is the
            // battery level, counted as low at 11 or below. When a production config is pending,
            // the production sequence starts and normal interaction is skipped.
            case 0x21: {
                QNVaLogger.d("decoder code3：" + System.identityHashCode(this));
                boolean isSetTime = bytes[3] == 1;
                QNVaLogger.innerD("同步时间的回复: " + isSetTime);
                if (hasReceive0x21) {
                    return;
                }
                hasReceive0x21 = true;
                if (bytes.length >= 6) {
                    int battery = ConvertUtils.byte2Int(bytes[4]);
                    boolean isLow = battery <= 11;
                    QNVaLogger.innerD("当前电量 " + battery + " 是否低电 " + isLow);
                    callback.onGetBatteryLevel(battery, isLow);
                }

                if (ProductionManager.getInstance().getVaProductionConfig() != null) {
                    // MAC octets are stored in reverse order, so the last octet of the address
                    // string lands at index 0.
                    String[] s = mScale.getMac().split(":");
                    macArray = new int[6];
                    for (int i = 0; i < s.length; i++) {
                        macArray[s.length - 1 - i] = Integer.parseInt(s[i], 16);
                    }
                    QNVaLogger.innerD("macArray " + ConvertUtils.intsToHexString(macArray));
                    send0x40();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send0x46();
                        }
                    }, 200);
                    return;
                }

                // Without a user, interaction is reported but no user sync is scheduled.
                // hasSendStartInteracting also stays false, which blocks the recent-data upload.
                if (!hasSendStartInteracting) {
                    if (mUser == null) {
                        callback.onStartInteracting();
                        return;
                    } else {
                        callback.onStartInteracting();
                        hasSendStartInteracting = true;
                    }
                }
                // A pending scale config goes out after 500 ms and moves the user sync to 1000 ms,
                // after it. Otherwise the user sync is posted with no delay.
                long syncUserDelay = 0;
                if (mUser.getVaScaleConfig() != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendVaScaleConfig();
                        }
                    }, 500);
                    syncUserDelay = 1000;
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSyncUser) {
                            return;
                        }
                        isSyncUser = true;
                        // Pending deletions come first: they are taken out of WspUserDeleteConfig,
                        // which is then cleared, and deleted. The delete reply later triggers
                        // syncUserInfo. With nothing pending, the user is synced directly.
                        List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                        if (deleteUser != null && !deleteUser.isEmpty()) {
                            ArrayList<VisitUser> loopUserList = new ArrayList<>();
                            loopUserList.addAll(deleteUser);
                            deleteUser.clear();
                            WspUserDeleteConfig.getInstance().setDeleteUser(null);
                            deleteUser(loopUserList);
                        } else {
                            syncUserInfo();
                        }
                    }
                }, syncUserDelay);
                break;
            }
            // Stored eight-electrode packet: byte 1 is the user index, 2 the total and 3 the
            // current record count, and 4 the packet nibbles. A packet count of 0 means nothing is
            // stored, and the empty upload is reported as complete.
            case 0x23: {
                if (isVaEight()) {
                    int curCNT = bytes[3] & 0xff;
                    int packetCount = (bytes[4] >> 4) & 0x0f;
                    int packetIndex = bytes[4] & 0x0f;
                    if (packetCount == 0) {
                        QNVaLogger.innerD("VA八电极 没有存储数据");
                        checkIfCouldSendStoreList(true);
                        return;
                    }

                    QNVaLogger.innerD("curCNT: " + curCNT);
                    QNVaLogger.innerD("收到VA八电极秤存储数据 当前包数: " + packetIndex + " 总包数: " + packetCount);
                    QNVaLogger.innerD("收到VA八电极秤存储数据 bodyDatas长度: " + bodyStoreDatas.size());
                    // Packet 1 restarts the queue and is checked for a valid time. Packets 2 and 3
                    // are appended, and 0x24 and 0x25 complete the five.
                    if (packetIndex == 1) {
                        bodyStoreDatas.clear();
                        int totalCNT = bytes[2] & 0xff;
                        int storeUserIndex = bytes[1] & 0xff;
                        QNVaLogger.innerD("totalCNT: " + totalCNT);
                        QNVaLogger.innerD("storeUserIndex: " + storeUserIndex);
                        long timestamp = 0;
                        for (int i = 0; i < 4; i++) {
                            timestamp |= ((long) bytes[i + 5] & 0xffL) << (8 * i);
                        }
                        //判断测量时间是否合法，如测量时间比当前时间晚或者比当前时间早1年以上，则丢弃数据
                        long currentTime = System.currentTimeMillis();
                        long measureTime = (DecoderConst.getBaseTime2000YearSeconds(mScale.isVaSupportSendRecentMeasureData()) + timestamp) * 1000;
                        // 31536000000 ms is 365 days. A record timed in the future or more than
                        // that in the past is dropped. Its packet 1 is not queued, so its
                        // remaining packets cannot complete a set of five and are cleared by the
                        // next record's packet 1.
                        if (currentTime < measureTime || (currentTime - measureTime) > 31536000000L) {
                            QNVaLogger.innerD("VA八电极秤 存储的测量时间不正确，则丢弃数据");
                            return;
                        }
                        bodyStoreDatas.add(bytes);
                    } else if (packetIndex == 2) {
                        bodyStoreDatas.add(bytes);
                    } else if (packetIndex == 3) {
                        bodyStoreDatas.add(bytes);
                    }
                    return;
                }
                // Stored non-eight packet: total count at 3, current count at 4, user index at 5
                // and timestamp at 6..9. A total of 0 returns without reporting anything.
                int totalCNT = bytes[3] & 0xff;
                if (totalCNT == 0) {
                    QNVaLogger.innerD("没有存储数据");
                    return;
                }
                int curCNT = bytes[4] & 0xff;
                int storeUserIndex = bytes[5] & 0xff;
                QNVaLogger.innerD("totalCNT: " + totalCNT);
                QNVaLogger.innerD("curCNT: " + curCNT);
                QNVaLogger.innerD("storeUserIndex: " + storeUserIndex);

                long timestamp = 0;
                for (int i = 0; i < 4; i++) {
                    timestamp |= ((long) bytes[i + 6] & 0xffL) << (8 * i);
                }
                //判断测量时间是否合法，如测量时间比当前时间晚或者比当前时间早1年以上，则丢弃数据
                long currentTime = System.currentTimeMillis();
                long measureTime = (DecoderConst.getBaseTime2000YearSeconds(mScale.isVaSupportSendRecentMeasureData()) + timestamp) * 1000;
                if (currentTime < measureTime || (currentTime - measureTime) > 31536000000L) {
                    QNVaLogger.innerD("存储的测量时间不正确，则丢弃数据");
                    return;
                }
                // TN stored records continue in 0x24 and 0x25, so this packet only restarts the
                // queue.
                if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_TN) {
                    QNVaLogger.innerD("存储数据 进入VA-TN逻辑");
                    bodyStoreDatas.clear();
                    bodyStoreDatas.add(bytes);
                    return;
                }

                double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(bytes[10],
                        bytes[11]), kgWeightRatio);

                int lBig100k = fourResTwoByte2Int(bytes[12], bytes[13]);
                int rBig100k = fourResTwoByte2Int(bytes[14], bytes[15]);
                if (lBig100k >= 60000) {
                    lBig100k = 0;
                }
                if (rBig100k >= 60000) {
                    rBig100k = 0;
                }

                double bfr = ConvertUtils.bytes2Int(bytes[16], bytes[17]) * 0.1;

                BleScaleData bleScaleData = buildData(weight, new Date(measureTime), lBig100k, rBig100k, false);
                bleScaleData.setMethod(mScale.getAlgorithm());
                bleScaleData.setHeartRate(isSupportHeart ? ConvertUtils.byte2Int(bytes[18]) : 0);

                ScaleMeasuredBean bean = buildBean(bleScaleData, mUser.clone());
                bean.setScaleProtocolType(2);
                bean.getUser().setUserIndex(storeUserIndex);
                // Records whose user byte is not 0xF0 pass through generate(), and a null result
                // drops the record. Body fat is then set on the returned bean.
                if (bytes[5] != (byte) 0xF0) {
                    bean = bean.generate();
                    if (bean == null) {
                        return;
                    }
                    bean.getData().setBodyfat(bfr);
                }
                bean.getData().setLbPrecision(lbPrecision);
                storeList.add(bean);
                QNVaLogger.innerD("storeList:" + storeList.size());

                // When the current count reaches the total, the last record is in and the batch is
                // reported as complete.
                if (totalCNT == curCNT) {
                    checkIfCouldSendStoreList(true);
                }
                break;
            }
            case 0x24:
                bodyStoreDatas.add(bytes);
                break;
            // Last packet of a multi-packet stored record. Eight-electrode sets need lengths 20,
            // 20, 20, 19 and 16; others need three packets with at least 52 bytes between them.
            // The record counts come from the first packet, at 2..3 or 3..4, and mark the end of
            // the upload.
            case 0x25: {
                bodyStoreDatas.add(bytes);
                if (isVaEight()) {
                    if (bodyStoreDatas.size() == 5) {
                        byte[] first = bodyStoreDatas.poll();
                        byte[] second = bodyStoreDatas.poll();
                        byte[] third = bodyStoreDatas.poll();
                        byte[] fourth = bodyStoreDatas.poll();
                        byte[] fifth = bodyStoreDatas.poll();
                        if (first.length != 20 || second.length != 20 || third.length != 20 || fourth.length != 19 || fifth.length != 16) {
                            QNVaLogger.e("VA八电极秤 存储数据人体成分数据长度异常");
                            return;
                        }
                        int totalCNT = first[2] & 0xff;
                        int curCNT = first[3] & 0xff;

                        ScaleMeasuredBean bean = createEightStorageData(first, second, third, fourth, fifth);
                        bean.getData().setLbPrecision(lbPrecision);
                        storeList.add(bean);
                        QNVaLogger.innerD("storeList:" + storeList.size());
                        if (totalCNT == curCNT) {
                            checkIfCouldSendStoreList(true);
                        }
                    }
                } else {
                    if (bodyStoreDatas.size() == 3) {
                        byte[] first = bodyStoreDatas.poll();
                        byte[] second = bodyStoreDatas.poll();
                        byte[] third = bodyStoreDatas.poll();
                        if (first.length + second.length + third.length < 52) {
                            QNVaLogger.innerD("人体成分存储数据长度异常");
                            return;
                        }
                        int totalCNT = first[3] & 0xff;
                        int curCNT = first[4] & 0xff;
                        ScaleMeasuredBean bean = buildStoreFirstData(first);
                        buildSecBodyComposition(second, bean);
                        buildThirdBodyComposition(third, bean);
                        bean.getData().setLbPrecision(lbPrecision);
                        storeList.add(bean);
                        QNVaLogger.innerD("storeList:" + storeList.size());
                        if (totalCNT == curCNT) {
                            checkIfCouldSendStoreList(true);
                        }
                    }
                }
                break;
            }
            case 0x41: {
                // Reply to the model write; byte 7 equal to 0 means success. The production config
                // is cleared either way, so a later 0x21 reply goes through normal interaction.
                boolean isWriteModelSuccess = bytes[7] == 0;
                QNVaLogger.innerD("秤体重量信息设置: " + isWriteModelSuccess);
                ProductionManager.getInstance().setVaProductionConfig(null);
                if (isWriteModelSuccess) {
                    callback.writeScaleModelSuccess();
                } else {
                    callback.writeScaleModelFail();
                }
                break;
            }
            // Reply to 0x46. On success, the model command follows 200 ms later; a failure ends
            // the production sequence as a model-write failure.
            case 0x47: {
                boolean isSetFunctionSuccess = bytes[3] == 1;
                QNVaLogger.innerD("设置秤体功能: " + isSetFunctionSuccess);
                if (!isSetFunctionSuccess) {
                    callback.writeScaleModelFail();
                    return;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCmdOr0x43();
                    }
                }, 200);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }

    @Override
    public void endAutomation() {

    }

    /**
     * Time bytes from the last syncTime and MAC octets from the 0x21 handler. Both feed the check
     * values of the production commands.
     */
    private byte[] timeArray;
    private int[] macArray;

    /**
     * Writes the 0x20 time command. Scales that support recent measure data also get a time-zone
     * byte: the offset in quarter hours, plus 0x80 when negative. UTC+8 gives 28800 / 900 = 32
     * (0x20), and UTC-5 gives 20 + 0x80 = 0x94.
     */
    @Override
    public void syncTime() {
        timeArray = ConvertUtils.diffSecondUtc2Bytes(mScale.isVaSupportSendRecentMeasureData());
        long timeZone = ConvertUtils.getTimeZoneOffsetInSeconds(null);
        int timeZoneInByte = Math.abs((int) (timeZone / 900)) + (timeZone < 0 ? 0x80 : 0x00);
        byte[] cmd;
        if (mScale.isVaSupportSendRecentMeasureData()) {
            cmd = ConvertUtils.cmdWithCntCheckSum(0x20,
                    deviceType,
                    timeArray,
                    timeZoneInByte);
        } else {
            cmd = ConvertUtils.cmdWithCntCheckSum(0x20,
                    deviceType,
                    timeArray
            );
        }
        callback.onWriteBleData(null, cmd);
    }

    /**
     * Writes the 0xA0 user command, whose operation depends on the user. Operation 1 registers a
     * user without an index, using index 0 and the key bytes. Operation 2 visits, either as a
     * visitor (index 0xFE, bytes 0xFF 0xEE) or as a stored user with its index and key. The
     * scale's 0xA1 reply drives the next step.
     */
    @Override
    public void syncUserInfo() {
        if (mUser == null) {
            QNVaLogger.innerD("尚未传递用户信息 不进行同步");
            return;
        }
        // Gender 1 is sent as 0, and any other value as 1.
        int gender = mUser.getGender() == 1 ? 0 : 1;
        int age = mUser.calcAge();
        int height = mUser.getHeight();
        // Height is clamped to 40..240 and sent in tenths over two bytes: 170 becomes 1700, and
        // 250 becomes 2400.
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        byte[] heightBytes = ConvertUtils.int2Bytes(height * 10, 2);
        int algorithm = mUser.getAlgorithm();
        // Eight-electrode scales get algorithm 17 for athlete type 1 and 7 otherwise, unless
        // isEightScaleUseQuadMethod is set.
        if (!mUser.isEightScaleUseQuadMethod() && isVaEight()) {
            if (mUser.getAthleteType() == 1) {
                algorithm = 17;
            } else {
                algorithm = 7;
            }
        }
        int fatGrade = mUser.getFatGrade();
        int supportBodyAgeConfig = mUser.isChangeScaleBodyAge() ? 1 : 0;

        if (isVaEight() && isRegister == null) {
            isRegister = !mUser.isVisitorMode() && mUser.getUserIndex() == -1;
            QNVaLogger.innerD("本次连接isRegister " + isRegister);
        }

        int operate = 1;
        int index = 0;
        byte[] keyBytes = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
        int byte1 = keyBytes[0];
        int byte2 = keyBytes[1];
        if (mUser.isVisitorMode()) {
            operate = 2;
            index = 0xfe;
            byte1 = 0xff;
            byte2 = 0xee;
        } else if (mUser.getUserIndex() > 0) {
            operate = 2;
            index = mUser.getUserIndex();
            byte1 = keyBytes[0];
            byte2 = keyBytes[1];
        }

        byte[] cmd;
        // Scales that support changing body age get an extra trailing byte holding the body-age
        // setting.
        if (mScale.isSupportChangeScaleBodyAge()) {
            cmd = CmdBuilder.buildCmd(0xA0,
                    operate,
                    index,
                    byte1,
                    byte2,
                    gender,
                    age,
                    heightBytes[0],
                    heightBytes[1],
                    algorithm,
                    fatGrade,
                    supportBodyAgeConfig);
        } else {
            cmd = CmdBuilder.buildCmd(0xA0,
                    operate,
                    index,
                    byte1,
                    byte2,
                    gender,
                    age,
                    heightBytes[0],
                    heightBytes[1],
                    algorithm,
                    fatGrade);
        }
        QNVaLogger.innerD("syncUserInfo: " + ConvertUtils.bytesToHexStr(cmd));

        callback.onWriteBleData(null, cmd);
    }

    /**
     * Updates a stored user's info with operation 5 and no visit. It returns false without writing
     * unless the scale reported the feature. Fields are encoded as in syncUserInfo, but without
     * the eight-electrode algorithm override or the body-age byte. The reply arrives as 0xA1
     * operation 5.
     */
    @Override
    public boolean updateUserInfoWithoutVisit(BleUser user) {
        if (!mScale.isSupportUpdateUserInfoWithoutVisit()) {
            return false;
        }
        int operator = 5;
        int index = user.getUserIndex();
        int gender = user.getGender() == 1 ? 0 : 1;
        int age = user.calcAge();
        int height = user.getHeight();
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        byte[] heightBytes = ConvertUtils.int2Bytes(height * 10, 2);
        int algorithm = user.getAlgorithm();
        int fatGrade = user.getFatGrade();
        byte[] keyBytes = ConvertUtils.int2Bytes(user.getUserKey(), 2);
        byte byte1 = keyBytes[0];
        byte byte2 = keyBytes[1];

        byte[] cmd = CmdBuilder.buildCmd(0xA0,
                operator,
                index,
                byte1,
                byte2,
                gender,
                age,
                heightBytes[0],
                heightBytes[1],
                algorithm,
                fatGrade);
        QNVaLogger.innerD("syncUserInfo: " + ConvertUtils.bytesToHexStr(cmd));

        callback.onWriteBleData(null, cmd);
        return true;
    }

    /**
     * Folds user indexes into a bitmap where user n sets bit n-1, so users 1 and 3 give 5. Indexes
     * of 0 or below are skipped.
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> users) {
        int index = 0;
        for (VisitUser user : users) {
            if (user.getUserIndex() > 0) {
                index |= (1 << user.getUserIndex() - 1);
            }
        }
        deleteUser(index, 0);
    }

    @Override
    public void deleteUserByIndexes(List<Integer> indexes) {
        int index = 0;
        for (Integer user : indexes) {
            if (user > 0) {
                index |= (1 << user - 1);
            }
        }
        deleteUser(index, 0);
    }

    /**
     * Writes operation 4 of the 0xA0 command with the index bitmap; userKey is not used. The zero
     * padding gives the same length as syncUserInfo's command for the same scale.
     */
    @Override
    public void deleteUser(int index, int userKey) {
        byte[] cmd;
        if (mScale.isSupportChangeScaleBodyAge()) {
            cmd = CmdBuilder.buildCmd(0xA0,
                    4,
                    index, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        } else {
            cmd = CmdBuilder.buildCmd(0xA0,
                    4,
                    index, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        QNVaLogger.innerD("deleteUser: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    /**
     * Bitmap of the users requested by readScaleUserInfo. The 0xA7 replies are counted against it
     * and collected in scaleUserInfoList.
     */
    private int expectCheckUserIndexes;
    private final List<VaScaleUserInfo> scaleUserInfoList = new ArrayList<>();

    /**
     * Clears earlier replies, builds the bitmap where user n sets bit n-1, and writes 0xA6 on the
     * FFF4 characteristic 500 ms later. It returns false at once when the scale lacks the feature.
     */
    @Override
    public boolean readScaleUserInfo(List<Integer> indexes) {
        if (!mScale.isVaSupportReadScaleUserInfo()) {
            return false;
        }
        int index = 0;

        scaleUserInfoList.clear();
        for (Integer user : indexes) {
            if (user > 0) {
                index |= (1 << user - 1);
            }
        }
        expectCheckUserIndexes = index;
        mHandler.postDelayed(() -> {
            byte[] cmd = ConvertUtils.cmdWithCntCheckSum(0xa6, expectCheckUserIndexes);
            callback.onWriteBleData(BleConst.UUID_VA_FFF4, cmd);
        }, 500);
        return mScale.isVaSupportReadScaleUserInfo();
    }

    /**
     * Replaces the current user and resends the 0xA0 user command at once.
     */
    @Override
    public void switchUser(BleUser user) {
        this.mUser = user;
        QNVaLogger.innerD("switchUser: " + user.getUserIndex());
        syncUserInfo();
    }

    /**
     * Allowed only for users with index 1..8 on scales reporting the feature. The weight is sent
     * in hundredths as two bytes, high byte first: 65.43 becomes 6543 = 0x198F, sent as 0x19 0x8F.
     * The 0xA3 reply then drives the resistance overwrite.
     */
    @Override
    public boolean identifyWeight(Double weight) {
        if (!isSupportAppIdentifyWeight || weight <= 0) {
            return false;
        }
        if (mUser == null || mUser.getUserIndex() <= 0 || mUser.getUserIndex() >= 9) {
            return false;
        }
        int weightDec = (int) Math.round(weight * 100);
        int byte1 = (weightDec >> 8) & 0xff;
        int byte2 = (weightDec) & 0xff;
        int index = mUser.getUserIndex();
        byte[] cmd = CmdBuilder.buildCmd(0xa2,
                index,
                byte1,
                byte2
        );
        QNVaLogger.innerD("identifyWeight: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);

        return true;
    }

    /**
     * Stores the fat-measurement choice on the user's VaCustomConfig, creating one if needed, and
     * resends the 0x13 config. It needs the feature bit and an earlier 0x12 packet.
     */
    @Override
    public boolean setFatMeasurementSwitch(boolean openMeasureFat, boolean effectDurable) {
        if (!isSupportCloseMeasureFat || mSetScaleConfigUUID == null) {
            return false;
        }
        VaCustomConfig vaCustomConfig;
        if (mUser.getVaCustomConfig() != null) {
            vaCustomConfig = mUser.getVaCustomConfig();
        } else {
            vaCustomConfig = new VaCustomConfig();
        }
        vaCustomConfig.setCloseMeasureFat(!openMeasureFat);
        vaCustomConfig.setEffectDurable(effectDurable);
        mUser.setVaCustomConfig(vaCustomConfig);
        setScaleConfig(mSetScaleConfigUUID);
        return true;
    }

    /**
     * Stores the baby-mode choice on the user's VaCustomConfig and resends the 0x13 config. It
     * needs scale support and an earlier 0x12 packet.
     */
    @Override
    public boolean setBabyCarryingModelSwitch(boolean enable) {
        if (!mScale.isVaSupportBabyMeasure() || mSetScaleConfigUUID == null) {
            return false;
        }
        VaCustomConfig vaCustomConfig;
        if (mUser.getVaCustomConfig() != null) {
            vaCustomConfig = mUser.getVaCustomConfig();
        } else {
            vaCustomConfig = new VaCustomConfig();
        }

        vaCustomConfig.setBabyMeasure(enable);
        mUser.setVaCustomConfig(vaCustomConfig);
        setScaleConfig(mSetScaleConfigUUID);
        return true;
    }

    /**
     * Stores the buzzer setting on the user's VaScaleConfig and returns whether sendVaScaleConfig
     * wrote it.
     */
    @Override
    public boolean setBuzzerSwitch(Buzzer buzzer) {
        VaScaleConfig vaScaleConfig;
        if (mUser.getVaScaleConfig() != null) {
            vaScaleConfig = mUser.getVaScaleConfig();
        } else {
            vaScaleConfig = new VaScaleConfig();
        }


        vaScaleConfig.setBuzzerSetting(buzzer);
        mUser.setVaScaleConfig(vaScaleConfig);
        return sendVaScaleConfig();
    }

    /**
     * Sends the adjusted visitor values to the scale, whose 0x1E reply then reports them. Each
     * value is scaled to an integer and split into a high and a low byte: body fat, BMI, muscle
     * and water in tenths, muscle mass and bone in hundredths. For example, body fat 23.4 becomes
     * 234, sent as 0x00 0xEA.
     */
    @Override
    public void sendVaAdjustVisitorData(ScaleMeasuredBean bean) {
        if (bean == null) {
            QNVaLogger.innerD("sendAdjustVisitorData: bean is null");
            return;
        }
        // The longer form (0x13 bytes) adds water, muscle mass, bone, visceral fat and body age.
        // The checksum is the low byte of the sum of all preceding bytes.
        int command = mScale.isSupportUpdateUserInfoWithoutVisit() ? 0x13 : 0x0b;
        int bodyFatVal = (int) Math.round(bean.getData().getBodyfat() * 10);
        int bodyFatHigh = (bodyFatVal >> 8) & 0xff;
        int bodyFatLow = bodyFatVal & 0xff;
        int bmiVal = (int) Math.round(bean.getData().getBmi() * 10);
        int bmiHigh = (bmiVal >> 8) & 0xff;
        int bmiLow = bmiVal & 0xff;
        int muscleVal = (int) Math.round(bean.getData().getMuscle() * 10);
        int muscleHigh = (muscleVal >> 8) & 0xff;
        int muscleLow = muscleVal & 0xff;
        int waterVal = (int) Math.round(bean.getData().getWater() * 10);
        int waterHigh = (waterVal >> 8) & 0xff;
        int waterLow = waterVal & 0xff;
        int muscleMassVal = (int) Math.round(bean.getData().getMuscleMass() * 100);
        int muscleMassHigh = (muscleMassVal >> 8) & 0xff;
        int muscleMassLow = muscleMassVal & 0xff;
        int boneVal = (int) Math.round(bean.getData().getBone() * 100);
        int boneHigh = (boneVal >> 8) & 0xff;
        int boneLow = boneVal & 0xff;
        int visfat = bean.getData().getVisfat();
        int bodyAge = bean.getData().getBodyAge();
        List<Byte> list = new ArrayList<>();
        list.add((byte) 0x1c);
        list.add((byte) command);
        list.add((byte) deviceType);
        list.add((byte) 0x10);
        list.add((byte) bodyFatHigh);
        list.add((byte) bodyFatLow);
        list.add((byte) bmiHigh);
        list.add((byte) bmiLow);
        list.add((byte) muscleHigh);
        list.add((byte) muscleLow);
        if (mScale.isSupportUpdateUserInfoWithoutVisit()) {
            list.add((byte) waterHigh);
            list.add((byte) waterLow);
            list.add((byte) muscleMassHigh);
            list.add((byte) muscleMassLow);
            list.add((byte) boneHigh);
            list.add((byte) boneLow);
            list.add((byte) visfat);
            list.add((byte) bodyAge);
        }
        int checkSum = 0;
        // Adding the signed Byte values still yields the right low byte, because only the sum
        // modulo 256 is kept.
        for (int i = 0; i < list.size(); i++) {
            checkSum += list.get(i);
        }
        list.add((byte) checkSum);
        byte[] cmd = ConvertUtils.listToBytes(list);
        QNVaLogger.innerD("sendAdjustVisitorData: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    /**
     * Writes one of two 0xA4 packets holding eight-electrode resistances for the data's user.
     * Index 1 sends the LF20, LF100, RF20, RF100 and LH20 values with flag 0x21, and index 2 the
     * other five with flag 0x22; any other index writes nothing. Each value is multiplied by ten
     * and split into two bytes, each passed through resistanceCrypt before the additive checksum.
     */
    @Override
    public void overwriteResistance(int index, OverwriteResistanceData data) {
        if (data == null || data.getData() == null) {
            return;
        }
        if (1 == index) {
            EightResistanceData eightResistanceData = data.getData();
            int lf20kTemp = (int) Math.round(eightResistanceData.getResistanceLF20() * 10);
            int lf20kByte1 = resistanceCrypt((lf20kTemp >> 8) & 0xff);
            int lf20kByte2 = resistanceCrypt(lf20kTemp & 0xff);

            int lf100kTemp = (int) Math.round(eightResistanceData.getResistanceLF100() * 10);
            int lf100kByte1 = resistanceCrypt((lf100kTemp >> 8) & 0xff);
            int lf100kByte2 = resistanceCrypt(lf100kTemp & 0xff);

            int rf20kTemp = (int) Math.round(eightResistanceData.getResistanceRF20() * 10);
            int rf20kByte1 = resistanceCrypt((rf20kTemp >> 8) & 0xff);
            int rf20kByte2 = resistanceCrypt(rf20kTemp & 0xff);

            int rf100kTemp = (int) Math.round(eightResistanceData.getResistanceRF100() * 10);
            int rf100kByte1 = resistanceCrypt((rf100kTemp >> 8) & 0xff);
            int rf100kByte2 = resistanceCrypt(rf100kTemp & 0xff);

            int lh20kTemp = (int) Math.round(eightResistanceData.getResistanceLH20() * 10);
            int lh20kByte1 = resistanceCrypt((lh20kTemp >> 8) & 0xff);
            int lh20kByte2 = resistanceCrypt(lh20kTemp & 0xff);

            List<Byte> list = new ArrayList<>();
            list.add((byte) 0xa4);
            list.add((byte) 0x0f);
            list.add((byte) data.getUserIndex());
            list.add((byte) 0x21);
            list.add((byte) lf20kByte1);
            list.add((byte) lf20kByte2);
            list.add((byte) lf100kByte1);
            list.add((byte) lf100kByte2);
            list.add((byte) rf20kByte1);
            list.add((byte) rf20kByte2);
            list.add((byte) rf100kByte1);
            list.add((byte) rf100kByte2);
            list.add((byte) lh20kByte1);
            list.add((byte) lh20kByte2);
            int checkSum = 0;
            for (int i = 0; i < list.size(); i++) {
                checkSum += list.get(i);
            }
            list.add((byte) checkSum);
            byte[] cmd = ConvertUtils.listToBytes(list);
            QNVaLogger.innerD("overwriteResistance pack1：" + ConvertUtils.bytesToHexStr(cmd));
            callback.onWriteBleData(null, cmd);
        } else if (2 == index) {
            EightResistanceData eightResistanceData = data.getData();
            int lh100kTemp = (int) Math.round(eightResistanceData.getResistanceLH100() * 10);
            int lh100kTempByte1 = resistanceCrypt((lh100kTemp >> 8) & 0xff);
            int lh100kTempByte2 = resistanceCrypt(lh100kTemp & 0xff);

            int rh20kTemp = (int) Math.round(eightResistanceData.getResistanceRH20() * 10);
            int rh20kTempByte1 = resistanceCrypt((rh20kTemp >> 8) & 0xff);
            int rh20kTempByte2 = resistanceCrypt(rh20kTemp & 0xff);

            int rh100kTemp = (int) Math.round(eightResistanceData.getResistanceRH100() * 10);
            int rh100kByte1 = resistanceCrypt((rh100kTemp >> 8) & 0xff);
            int rh100kByte2 = resistanceCrypt(rh100kTemp & 0xff);

            int t20kTemp = (int) Math.round(eightResistanceData.getResistanceT20() * 10);
            int t20kByte1 = resistanceCrypt((t20kTemp >> 8) & 0xff);
            int t20kByte2 = resistanceCrypt(t20kTemp & 0xff);

            int t100kTemp = (int) Math.round(eightResistanceData.getResistanceT100() * 10);
            int t100kByte1 = resistanceCrypt((t100kTemp >> 8) & 0xff);
            int t100kByte2 = resistanceCrypt(t100kTemp & 0xff);


            List<Byte> list = new ArrayList<>();
            list.add((byte) 0xa4);
            list.add((byte) 0x0f);
            list.add((byte) data.getUserIndex());
            list.add((byte) 0x22);
            list.add((byte) lh100kTempByte1);
            list.add((byte) lh100kTempByte2);
            list.add((byte) rh20kTempByte1);
            list.add((byte) rh20kTempByte2);
            list.add((byte) rh100kByte1);
            list.add((byte) rh100kByte2);
            list.add((byte) t20kByte1);
            list.add((byte) t20kByte2);
            list.add((byte) t100kByte1);
            list.add((byte) t100kByte2);
            int checkSum = 0;
            for (int i = 0; i < list.size(); i++) {
                checkSum += list.get(i);
            }
            list.add((byte) checkSum);
            byte[] cmd = ConvertUtils.listToBytes(list);
            QNVaLogger.innerD("overwriteResistance pack2：" + ConvertUtils.bytesToHexStr(cmd));
            callback.onWriteBleData(null, cmd);
        }
    }

    /**
     * Converts the weights to hundredths (70.25 becomes 7025), stores the upload state and sends
     * the first packet. A list that does not hold exactly twelve values leaves mRecentDataList
     * empty, so the upload fails at once through onSendRecentDataComplete(false).
     */
    @Override
    public void sendRecentMeasureData(ArrayList<Double> weightList,
                                      CurveWeight curveWeight,
                                      boolean ifStable,
                                      int userIndex) {
        QNVaLogger.e("sendRecentMeasureData 传入 " + weightList + "  " + curveWeight + "  " + ifStable + "  " + userIndex);

        mRecentDataList.clear();
        if (weightList != null && weightList.size() == 12) {
            for (int i = 0; i < weightList.size(); i++) {
                mRecentDataList.add((int) Math.round(weightList.get(i) * 100));
            }
        }

        QNVaLogger.e("sendRecentMeasureData 最终发送: " + mRecentDataList);

        this.mCurveWeight = curveWeight;
        this.mMesStatus = ifStable;
        this.mRecentDataUserIndex = userIndex;

        sendRecentMeasureData(1);
    }

    /**
     * Cancels the OTA check and the time-sync loop, then reports any stored records received so
     * far as an incomplete batch.
     */
    @Override
    public void doOnDestroy() {
        QNVaLogger.e("VaDecoderImpl doOnDestroy");
        QNVaLogger.e("取消checkIsNeedSendOtaData " + selfHashCode);
        mHandler.removeCallbacks(checkIsNeedSendOtaData);
        QNVaLogger.e("取消syncTimeOrDisconnectAction");
        mHandler.removeCallbacks(syncTimeOrDisconnectAction);
        checkIfCouldSendStoreList(false);
    }
}
