/*
 * Decodes QS1 scale broadcasts and answers them with the phone's own advertisement, forming a
 * one-to-one link without a GATT connection. Each frame is matched against a pseudo-MAC built from
 * the phone, which decides connected or disconnected and is reported through the manager
 * callbacks. The decoder then echoes the scale's state via QNAdvertiseManager. Store frames are
 * collected into storeList and flushed in one batch when a frame reports a total count of 1, or on
 * destroy. Live frames become real-time weights or a one-off stable result. Two self-reposting
 * runnables on a shared main-thread handler keep re-triggering the advertisement until the scale
 * acknowledges.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastQS1DecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    /**
     * Static, so one code is shared by every instance; a stable frame repeating the last reported
     * code is dropped even by a new decoder.
     */
    private static int lastMeasureCode;
    private Context mCtx;
    private ScaleInfo mScaleInfo;
    private static final long CONNECT_RE_SEND = 3000;
    private static final long STORE_DATA_SEND = 2000;
    /**
     * Static handler on the main looper; all runnables below run on the main thread.
     */
    private static Handler timeHandler = new Handler(Looper.getMainLooper());
    //缓存组
    private final CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();
    /**
     * Index of the last stored record accepted, used to skip repeated frames carrying the same
     * index.
     */
    private int currentCount;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private BroadcastManagerCallbacks broadcastManagerCallbacks;
    private boolean isConnect = false;
    /**
     * Every 3 s it asks the advertise manager to reset its advertisement, until a frame carries
     * this phone's matchMac or the decoder is destroyed.
     */
    private Runnable reSendConnectAdvertise = new Runnable() {
        @Override
        public void run() {
            // Below API 21 it returns without reposting, so the loop ends there.
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }
            QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
            timeHandler.postDelayed(this, CONNECT_RE_SEND);
        }
    };
    /**
     * Same loop every 2 s while stored records arrive; each store frame restarts it and the final
     * batch stops it.
     */
    private Runnable reSendStoreAdvertise = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }
            QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
            timeHandler.postDelayed(this, STORE_DATA_SEND);
        }
    };

    public BroadcastQS1DecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback,
                                   BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
        // The connect retry starts immediately, before any frame is decoded.
        timeHandler.postDelayed(reSendConnectAdvertise, CONNECT_RE_SEND);
    }

    @Override
    public void doOnDestroy() {
        QNBroadcastLogger.e("BroadcastQS1DecoderImpl doOnDestroy");
        timeHandler.removeCallbacks(reSendConnectAdvertise);
        timeHandler.removeCallbacks(reSendStoreAdvertise);
        // Flushes any stored records still waiting so they are not lost when the decoder goes
        // away.
        checkIfCouldSendStoreList();
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        // Frames that BaseBroadcastData cannot build with code 0x7C are ignored.
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 0x7C);
        if (broadcastData == null) {
            return;
        }
        String mac = MacUtils.getAndroidIdAsMac(mCtx);
        String[] macs = mac.split(":");
        String scaleMac = broadcastData.getAppMac();
        // The last three octets in reverse order: a phone pseudo-MAC of AA:BB:CC:DD:EE:FF gives
        // "FFEEDD", compared with the app MAC field the scale broadcasts.
        String matchMac = macs[5] + macs[4] + macs[3];
        QNBroadcastLogger.innerD("scaleMac=" + scaleMac + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(macs));
        if (Build.VERSION.SDK_INT >= 21) {
            if (BleUtils.isSupportAdviser(mCtx)) {//判断本机是否支持发送广播
                // "FFFFFF" is treated like a match, so the phone counts as connected whether the
                // scale names this phone or that value.
                if (broadcastData.getAppMac().equals(matchMac) || broadcastData.getAppMac().equals("FFFFFF")) {
                    if (!isConnect) {
                        broadcastManagerCallbacks.onDeviceConnected();
                        isConnect = true;
                    }
                    QNBroadcastLogger.innerD("一对一已连接");
                }
                // Any other app MAC marks the link as taken by another device; the frame is
                // dropped before advertising or decoding.
                if (!broadcastData.getAppMac().equals("FFFFFF") && !broadcastData.getAppMac().equals(matchMac)) {//秤上的MAC与本机不匹配
                    QNBroadcastLogger.e("一对一已被其他设备连接");
                    isConnect = false;
                    broadcastManagerCallbacks.onDeviceDisconnected();
                    return;
                }
            } else {
                // Phones that cannot advertise skip MAC matching and connect on the first frame.
                if (!isConnect) {
                    broadcastManagerCallbacks.onDeviceConnected();
                    isConnect = true;
                }
                QNBroadcastLogger.e("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }
        } else {
            if (!isConnect) {
                broadcastManagerCallbacks.onDeviceConnected();
                isConnect = true;
            }
            QNBroadcastLogger.innerI("低于5.0的Android系统一对一直接连接");
        }
        // Only an exact match stops the connect retry; "FFFFFF" keeps it running.
        if (broadcastData.getAppMac().equals(matchMac)) {
            timeHandler.removeCallbacks(reSendConnectAdvertise);
        }

        boolean isSteady = broadcastData.isSteady();
        int unitType = broadcastData.getUnitType();
        bleVersion = broadcastData.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);
        scaleVersion = broadcastData.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        // The listener is told only when the broadcast unit, mapped to the BLE unit code, differs
        // from the last one seen.
        if (realScaleInfoListener != null && mScaleInfo != null) {
            boolean isUnitChange = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType,
                    broadcastData.isSupportStUnit());
            if (isUnitChange) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType,
                        broadcastData.isSupportStUnit()));
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Advertises the configured unit, mapped to the broadcast code, together with this
            // frame's steady flag, store flag and store index, so the scale sees its state echoed
            // back.
            QNAdvertiseManager.getInstance(this).advertiseQS1(mCtx, mScale.getMac(), mScale.getModelId(),
                    UnitTransform.bleToBroadcast(bleScaleConfig.getScaleUnit(),
                            broadcastData.isSupportStUnit()), broadcastData.isSteady(), broadcastData.isStoreData(),
                    broadcastData.getCurrentSendStoreDataCount());
        }
        if (!isConnect) {
            return;
        }
        double weight = broadcastData.getWeight();
        if (broadcastData.isStoreData()) {
            QNBroadcastLogger.innerD("当前数据：" + broadcastData.getCurrentSendStoreDataCount() +
                    ",总数据:" + broadcastData.getTotalStoreDataCount());
            // Each store frame pushes the store retry 2 s further out, so it only fires after a
            // gap in store frames.
            timeHandler.removeCallbacks(reSendStoreAdvertise);
            timeHandler.postDelayed(reSendStoreAdvertise, STORE_DATA_SEND);
            int storeIndex = broadcastData.getCurrentSendStoreDataCount();
            // Index 0, or the same index as the last accepted record, adds nothing.
            if (currentCount == storeIndex || storeIndex == 0) {
                return;
            }
            currentCount = storeIndex;
            int impedance = broadcastData.getResistanceValue();
            Date measureTime = broadcastData.getMeasureDate();
            ScaleMeasuredBean scaleBean = buildBean(buildData(weight, measureTime, impedance, 0, false), mUser);
            storeList.add(scaleBean);
            // A total count of 1 triggers the flush of everything collected so far.
            if (broadcastData.getTotalStoreDataCount() == 1) {
                long nowTime = System.currentTimeMillis();
                long maxTime = getMaxData();
                long diffTime = maxTime - nowTime;
                QNBroadcastLogger.innerD("maxTime=" + simpleDateFormat.format(new Date(maxTime)) +
                        ",diffTime=" + diffTime);
                // If the newest record lies more than 60 s in the future, all records shift back
                // by that gap. Newest 10:05:00 with now 10:00:00 gives a 300000 ms gap, so the
                // newest becomes 10:00:00 and the rest keep their spacing.
                if (diffTime > 60000) {
                    changeStoreDataTime(diffTime);
                }
                checkIfCouldSendStoreList();
                timeHandler.removeCallbacks(reSendStoreAdvertise);
            }
        } else {
            if (isSteady) {
                int code = broadcastData.getMeasureCode();
                // A new measure code marks a new weighing; repeats of the same stable frame are
                // not reported again.
                if (lastMeasureCode == code) {
                    return;
                }
                lastMeasureCode = code;
                //当时间是最新测量出来的时候
                int impedance = broadcastData.getResistanceValue();
                // The state passes through body fat to completed around the callbacks, so
                // listeners see both transitions for one result.
                changeMeasureState(DecoderConst.STATE_BODYFAT);
                ScaleMeasuredBean scaleBean = buildBean(buildData(weight, Calendar.getInstance().getTime(),
                        impedance, 0, false), mUser);
                mCallback.getStableWeightData(weight, 0);
                mCallback.onGetData(scaleBean, mScale);
                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
            } else {
                mCallback.onGetRealTimeWeight(weight, 0);
                changeMeasureState(DecoderConst.STATE_REAL_TIME);
            }
        }
    }

    private void checkIfCouldSendStoreList() {
        if (storeList.size() > 0) {
            QNBroadcastLogger.e("待发送的存储数据 " + storeList.size() + "条");
            // Hands a snapshot to the callback and clears the list, so a later flush does not
            // deliver the same records again; an empty list only logs.
            ArrayList<ScaleMeasuredBean> cacheList = new ArrayList<>(storeList);
            storeList.clear();
            mCallback.onGetStoreData(cacheList);
        } else {
            QNBroadcastLogger.e("没有待发送的存储数据");
        }
    }

    /**
     * 将数据倒填.
     */
    private void changeStoreDataTime(long diffTime) {
        // Moves each stored measure time back by diffTime in place, inside the bean's own data.
        for (ScaleMeasuredBean bean : storeList) {
            long oldTime = bean.getData().getMeasureTime().getTime();
            Date newTime = new Date(oldTime - diffTime);
            bean.getData().setMeasureTime(newTime);
        }
    }

    /**
     * 得到缓存中最靠近现在的数据.
     */
    private long getMaxData() {
        // Returns 0 for an empty list; otherwise the latest measure time in milliseconds.
        long time = 0;
        for (ScaleMeasuredBean bean : storeList) {
            long date = bean.getData().getMeasureTime().getTime();
            if (date > time) {
                time = date;
            }
        }
        return time;
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
