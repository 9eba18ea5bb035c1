package com.dravanex.scale.ota.jieli;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;

/**
 * State of the one upgrade that can run at a time, and its reports to the OTA listener.
 */
public class OtaEventUtil {

    /**
     * The link dropped or the upgrade was stopped.
     */
    public static final int ERROR_OTA_INTERRUPTED = 1;
    /**
     * No upgrade file was given.
     */
    public static final int ERROR_OTA_NO_DATA = 2;
    /**
     * The scale refused a step or a packet.
     */
    public static final int ERROR_OTA_REFUSED = 3;

    /**
     * Milliseconds a queued reconnect waits before it runs.
     */
    private static final long RECONNECT_DELAY = 1000;

    /**
     * Set when the scale restarts after the first step; the next disconnect starts a reconnect and
     * the upgrade resumes on the new link.
     */
    public static boolean otaNeedReconnect;
    public static boolean isInOta;
    public static boolean hasSendNeedOta;
    public static Context ctx;
    public static byte[] otaData;
    public static OtaListener otaListener;
    /**
     * The step the next transfer runs.
     */
    public static JieLiOtaStep otaStep = JieLiOtaStep.FIRST;

    private static BleScale otaScale;
    /**
     * Bound to the main looper, so reconnect tasks run on the main thread whichever thread
     * schedules them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable reConnectTask;

    /**
     * True while an upgrade is running or waiting for its reconnect; the scale is then not asked
     * whether it needs an upgrade file.
     */
    public static boolean shouldCheckIfNeedReconnect() {
        return otaNeedReconnect || isInOta;
    }

    /**
     * The scale reports no BLE version, so it waits in its upgrade mode: tell the app once per
     * connection.
     */
    public static void noticeNeedOTAFile() {
        // Without ctx or a current scale nothing is sent and the flag stays clear, so a later call
        // can still send.
        if (hasSendNeedOta || ctx == null) {
            return;
        }
        BleScale scale = ScaleVAManagerService.getInstance(ctx).getScale();
        if (scale == null) {
            return;
        }
        hasSendNeedOta = true;
        OutSideOtaLogger.log("通知需要OTA升级包 " + scale.getMac());
        Intent intent = new Intent("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", scale.getMac());
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void onOtaStart() {
        isInOta = true;
        otaNeedReconnect = false;
        otaStep = JieLiOtaStep.FIRST;
        // Without ctx otaScale stays null, and the listener then receives null for the scale.
        otaScale = ctx == null ? null : ScaleVAManagerService.getInstance(ctx).getScale();
        OutSideOtaLogger.log("OTA开始");
        if (otaListener != null) {
            otaListener.onOtaStart(otaScale);
        }
    }

    public static void onOtaUpgrading() {
        if (otaListener != null) {
            otaListener.onOtaUpgrading(otaScale);
        }
    }

    public static void onOtaProgress(int progress, JieLiOtaStep step) {
        if (otaListener != null) {
            otaListener.onOtaProgress(otaScale, progress, step);
        }
    }

    public static void onOtaEnd() {
        OutSideOtaLogger.log("OTA完成");
        // Listener and scale are taken before reset clears them, and the listener is told only
        // once the state is idle, so a new upgrade started from the callback is not wiped.
        OtaListener listener = otaListener;
        BleScale scale = otaScale;
        reset();
        if (listener != null) {
            listener.onOtaEnd(scale);
        }
    }

    /**
     * The upgrade stopped from outside (disconnect, stop); scale may be null.
     */
    public static void onOtaFail(BleScale scale) {
        onOtaFail(scale, ERROR_OTA_INTERRUPTED);
    }

    public static void onOtaFail(BleScale scale, int errorCode) {
        OutSideOtaLogger.log("OTA失败 " + errorCode);
        OtaListener listener = otaListener;
        // A null scale falls back to the one captured at start, which may itself be null.
        BleScale failScale = scale != null ? scale : otaScale;
        reset();
        if (listener != null) {
            listener.onOtaFail(failScale, errorCode);
        }
    }

    /**
     * Runs the reconnect after a short wait; a newer request replaces an older one.
     */
    public static void startReConnect(Runnable task) {
        // The pending task is cancelled first, so at most one reconnect is ever queued.
        removeReConnectTask();
        reConnectTask = task;
        handler.postDelayed(task, RECONNECT_DELAY);
    }

    public static void removeReConnectTask() {
        if (reConnectTask != null) {
            handler.removeCallbacks(reConnectTask);
            reConnectTask = null;
        }
    }

    /**
     * Also drops a queued reconnect, so an upgrade that ended is not resumed; hasSendNeedOta and
     * ctx are left as they are.
     */
    private static void reset() {
        removeReConnectTask();
        isInOta = false;
        otaNeedReconnect = false;
        otaStep = JieLiOtaStep.FIRST;
        otaData = null;
        otaListener = null;
        otaScale = null;
    }
}
