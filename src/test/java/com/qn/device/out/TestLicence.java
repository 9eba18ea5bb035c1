package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.util.BuildInfo;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.qn.device.constant.CheckStatus;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import util.FileDataParser;

/**
 * Tests start behind the licence check: initSdk runs and is refused by the packer stand-in, then the
 * state a passed check leaves is set here, from test code.
 */
public final class TestLicence {
    public static final String APP_ID = "test-app";

    private TestLicence() {
    }

    /** A fresh QNBleApi on an enabled adapter with every permission, before any init. */
    public static QNBleApi freshApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clears the singleton by reflection so that getInstance builds a new QNBleApi. The static
        // flags are reset too, or a passed state from an earlier test would carry over.
        Field instance = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QNBleApi.sdkInitialized = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        return QNBleApi.getInstance(app);
    }

    /** initSdk with a file the packer refuses; returns the code the callback got. */
    public static int initRefused(QNBleApi api) {
        // MIN_VALUE marks "no answer yet" and is not a code these tests expect.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        api.initSdk(APP_ID, "no-such-licence-file", (c, msg) -> code.set(c));
        await(() -> code.get() != Integer.MIN_VALUE);
        return code.get();
    }

    /** A QNBleApi in the state a passed licence check leaves. */
    public static QNBleApi pass() throws Exception {
        QNBleApi api = freshApi();
        initRefused(api);
        // connect_other_flag is 1 here, and UserAndDataTest.licence keeps it when it adds flags.
        BuildInfo.applyFileData(FileDataParser.parse("{\"app_id\":\"" + APP_ID + "\",\"connect_other_flag\":1}"));
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
        QNBleApi.sdkInitialized = true;
        QNBleApi.lastStatus = CheckStatus.OK;
        return api;
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) {
        // Gives up after 5 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Idles before checking, so await(() -> true) still runs the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets other threads make progress between looper runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }
}
