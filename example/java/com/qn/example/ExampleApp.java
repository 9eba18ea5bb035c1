/*
 * Robolectric test that plays a host app against the SDK. It fakes BLE hardware, granted
 * permissions and an enabled adapter, then initialises QNBleApi with a licence path and waits for
 * the init callback by pumping the main looper. After that it registers discovery and data
 * listeners that print events, and starts discovery. The polling loop sits between init and
 * listener setup so that init has answered, or the wait has run out, before the scan is requested.
 */
package com.qn.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.out.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** An app's part: get QNBleApi, init with a licence file, set listeners, ask for discovery, print the answers. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // What any host app has: BLE hardware, the adapter on, the Bluetooth permissions granted.
        Application app = RuntimeEnvironment.getApplication();
        // Shadow calls set state in Robolectric's simulated framework, so any code that asks the
        // package manager, the permission state or the default adapter sees these values.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        QNBleApi api = QNBleApi.getInstance(app);
        // Set with -Dqn.licence=<path>; when the property is unset, the relative default path is
        // used.
        String licence = System.getProperty("qn.licence", "example/licence.qn");
        // An AtomicBoolean, so a write made on the callback's thread is seen by the polling loop
        // on this thread.
        AtomicBoolean answered = new AtomicBoolean();
        api.initSdk("example-app", licence, (code, msg) -> {
            System.out.println("initSdk: " + code + " " + msg);
            answered.set(true);
        });
        // The licence file is read off the main thread; run the main looper until the answer comes.
        for (int i = 0; i < 500 && !answered.get(); i++) {
            // Up to 500 rounds of about 10 ms give roughly 5 s. Each idle runs the main-looper
            // messages queued so far, and the test goes on even if no answer came.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice d) { System.out.println("found " + d.getMac()); }
            public void onStartScan() { System.out.println("scan started"); }
            public void onStopScan() { System.out.println("scan stopped"); }
            public void onScanFail(int code) { System.out.println("scan failed: " + code); }
            public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) { System.out.println("broadcast " + d.getMac()); }
            public void onKitchenDeviceDiscover(QNBleKitchenDevice d) { System.out.println("kitchen " + d.getMac()); }
        });
        // Only unsteady weight, final data and state changes print; the other callbacks are left
        // empty.
        api.setDataListener(new QNScaleDataListener() {
            public void onGetUnsteadyWeight(QNBleDevice d, double w) { System.out.println("weighing " + w); }
            public void onGetScaleData(QNBleDevice d, QNScaleData data) { System.out.println("measured " + data.getAllItem().size() + " items"); }
            public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
            public void onGetElectric(QNBleDevice d, int electric) { }
            public void onScaleStateChange(QNBleDevice d, int status) { System.out.println("state " + status); }
            public void onScaleEventChange(QNBleDevice d, int event) { }
            public void readSnComplete(QNBleDevice d, String sn) { }
            public void onGetBatteryLevel(QNBleDevice d, int level, boolean low) { }
            public void onGetBleVer(QNBleDevice d, int ver) { }
        });

        // The callback only reports whether the scan request was accepted; devices arrive through
        // the discovery listener set above.
        api.startBleDeviceDiscovery((code, msg) -> System.out.println("startBleDeviceDiscovery: " + code + " " + msg));
        // Runs the messages queued on the main looper so far; anything posted later is not run
        // before the test method ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
