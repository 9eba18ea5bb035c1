package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Base of the scale decoders: the measure state, the weight and resistance helpers and the
 * builders of the measured data.
 * <p>
 * Resistance encryption: when {@link BleScale#isUseResistanceEncrypt()} is set, each resistance
 * byte on the link is XOR 0x5A (the 16-bit value XOR 0x5A5A), both ways.
 */
public abstract class MeasureDecoder implements Decoder {

    private static final int RESISTANCE_BYTE_KEY = 0x5A;

    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    protected Handler mHandler;
    /**
     * Starts at 1 (connected); the measure states are 5 to 11.
     */
    protected int mBleState = 1;
    protected int bleVersion;
    protected int scaleVersion;

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
        // Anything posted through this handler runs on the main thread, whatever thread builds the
        // decoder.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports the state only when it changes, so one live frame after another gives one event.
     */
    protected void changeMeasureState(int state) {
        // A repeated state is dropped, so the callback sees each state only once per change.
        if (mBleState == state) {
            return;
        }
        mBleState = state;
        if (mCallback != null) {
            mCallback.onMeasureStateChange(state);
        }
    }

    /**
     * Divides exactly and rounds half up to two decimals. For example, 7235 / 100 gives 72.35 and
     * 72355 / 1000 gives 72.36. A zero divisor throws ArithmeticException.
     */
    protected double decodeWeight(int weight, double divisor) {
        return BigDecimal.valueOf(weight).divide(BigDecimal.valueOf(divisor), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * No rounding is applied, so the result keeps every digit the ratio brings. For example, 500 ×
     * 0.1 gives 50.0.
     */
    protected double decodeWeightByMultiplication(int weight, double ratio) {
        return BigDecimal.valueOf(weight).multiply(BigDecimal.valueOf(ratio)).doubleValue();
    }

    /**
     * Two-byte, big-endian resistance of a four-electrode scale, decrypted when the scale
     * encrypts it.
     */
    protected int fourResTwoByte2Int(byte high, byte low) {
        // Each byte is masked first so a negative byte does not sign-extend. For example, an
        // unencrypted 0x01, 0xF4 gives 500. The result is always 0 to 65535.
        return resistanceCrypt(high & 0xff) << 8 | resistanceCrypt(low & 0xff);
    }

    /**
     * This is the same two-byte value scaled without rounding. For example, 500 with ratio 0.1
     * gives 50.0.
     */
    protected double eightResTwoByte2Double(byte high, byte low, double ratio) {
        return decodeWeightByMultiplication(fourResTwoByte2Int(high, low), ratio);
    }

    /**
     * One resistance byte (0-255) on its way to or from a scale that encrypts resistance; the
     * XOR is its own inverse. Bytes for other scales pass unchanged.
     */
    protected int resistanceCrypt(int value) {
        // A null scale counts as not encrypting.
        if (mScale != null && mScale.isUseResistanceEncrypt()) {
            return (value ^ RESISTANCE_BYTE_KEY) & 0xff;
        }
        return value & 0xff;
    }

    /**
     * @param isResistanceValid whether the whole resistance measurement ran; the resistances are
     *                          kept either way
     */
    protected BleScaleData buildData(double weight, Date measureTime, int resistance50, int resistance500, boolean isResistanceValid) {
        // The true resistances start equal to the measured ones.
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        // Without a scale, the mac and the method stay unset.
        if (mScale != null) {
            data.setMac(mScale.getMac());
            data.setMethod(mScale.getAlgorithm());
        }
        return data;
    }

    /**
     * Eight-electrode data; each group of ten resistances is in the order LH20, LH100, RH20,
     * RH100, LF20, LF100, RF20, RF100, T20, T100. The corrected values are the ones used for the
     * indices, the origin values are what the scale measured.
     */
    protected BleScaleData buildEightData(double weight, Date measureTime, boolean isResistanceValid,
                                          double lh20, double lh100, double rh20, double rh100,
                                          double lf20, double lf100, double rf20, double rf100,
                                          double t20, double t100,
                                          double originLh20, double originLh100, double originRh20, double originRh100,
                                          double originLf20, double originLf100, double originRf20, double originRf100,
                                          double originT20, double originT100) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setEightResistances(
                new double[]{lh20, lh100, rh20, rh100, lf20, lf100, rf20, rf100, t20, t100},
                new double[]{originLh20, originLh100, originRh20, originRh100, originLf20, originLf100,
                        originRf20, originRf100, originT20, originT100});
        // Only the mac is taken from the scale here; the method is not set.
        if (mScale != null) {
            data.setMac(mScale.getMac());
        }
        return data;
    }

    /**
     * Keeps the given data and user objects; callers still change the data afterwards.
     */
    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }
}
