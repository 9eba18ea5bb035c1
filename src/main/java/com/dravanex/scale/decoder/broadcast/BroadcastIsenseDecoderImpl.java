/*
 * Decodes one-way iSense scale advertisements into weight readings. Each manufacturer frame of
 * exactly 21 bytes carries a status byte, a precision code, a 32-bit raw weight and two optional
 * 16-bit resistance values. Unstable frames are passed on as real-time weights. The first stable
 * frame after a real-time one is reported once as a finished measurement. The decoder's measure
 * state (mBleState) is what suppresses repeats of that stable frame.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class BroadcastIsenseDecoderImpl extends MeasureDecoder {

    public static final String TAG = "BroadcastIsenseDecoderImpl";
    private final ScaleInfo mScaleInfo;

    private final Context mCtx;

    public BroadcastIsenseDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        // The unit stays at code 0 here; no frame field is read back into this info.
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void doOnDestroy() {

    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {

    }

    @Override
    public void decodeBroadcastData(ScanResult scanResult) {
        // Only the first manufacturer-specific value is decoded; any other advertisement content
        // is ignored.
        byte[] data = scanResult.getFirstManufacturerValue();
        QNBroadcastLogger.innerD(System.identityHashCode(this) + " iSense 收到 " + ConvertUtils.bytes2HexString(data));
        /**
         *  状态(第11字节)  0xaa 稳定数据  0xbb 阻抗数据
         *  单位换算精度值(第12字节)
         *  32位数据(第13-16字节)
         *  阻抗(第17-18字节)
         *  电阻(第19-20字节)
         */
        if (data == null || data.length != 21) {
            return;
        }
        int status = 0;
        // 0xAA and 0xBB both mean stable; 0xB0 carries resistance but still counts as real-time.
        boolean isStable = (data[11] == (byte) 0xAA || data[11] == (byte) 0xBB);
        if (isStable) {
            status = 1;
        }

        double precision = -1;

        // The precision code scales the raw integer; any code other than 0, 1 or 2 leaves
        // precision at -1 and the frame is rejected.
        if (data[12] == ((byte) 0x00)) {
            precision = 1.0d;
        } else if (data[12] == ((byte) 0x01)) {
            precision = 0.1d;
        } else if (data[12] == ((byte) 0x02)) {
            precision = 0.01d;
        }
        if (precision < 0) {
            QNBroadcastLogger.innerD("iSense 非法的精度值");
            return;
        }
        // Big-endian: bytes 13 to 16 of 00 00 1C 52 give 7250, and with precision code 1 (0.1) the
        // weight is 725.0.
        double weight = (ConvertUtils.byte2Int(data[13]) << 24)
                + (ConvertUtils.byte2Int(data[14]) << 16)
                + (ConvertUtils.byte2Int(data[15]) << 8)
                + ConvertUtils.byte2Int(data[16]);
        weight = precision * weight;
        int isResistance = 0;
        boolean hasResistance = (data[11] == (byte) 0xB0 || data[11] == (byte) 0xBB);
        if (hasResistance) {
            isResistance = 1;
        }

        int impedance = 0;
        int impedance2 = 0;
        // Resistance bytes are read only for status 0xB0 or 0xBB; otherwise both values stay 0.
        if (isResistance == 1) {
            impedance = ConvertUtils.twoByte2Int(data[17], data[18]);
            impedance2 = ConvertUtils.twoByte2Int(data[19], data[20]);
        }


        if (status != 0) {
            // Once completed, further stable frames are ignored until a real-time frame moves the
            // state back, so one weighing is reported a single time.
            if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                QNBroadcastLogger.innerD(System.identityHashCode(this) + " iSense 测量完成数据 " + weight + " 阻抗 " + impedance + " 阻值 " + impedance2);
                Date measureTime = Calendar.getInstance().getTime();
                // The last flag is true only when the first resistance value is positive.
                ScaleMeasuredBean scaleData = buildBean(buildData(weight, measureTime, impedance, 0, (impedance > 0)), mUser);
                mCallback.getStableWeightData(weight, 0);
                mCallback.onGetData(scaleData, mScale);
            }
        } else {
            changeMeasureState(DecoderConst.STATE_REAL_TIME);
            QNBroadcastLogger.innerD(System.identityHashCode(this) + " iSense 实时数据 " + weight);
            mCallback.onGetRealTimeWeight(weight, 0);
        }
    }
}
