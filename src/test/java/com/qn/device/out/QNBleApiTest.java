/*
 * Tests QNBleApi without a device session. The tests cover init routes that fail, system Bluetooth
 * state under permissions and features, log delivery, licence model lists and Wi-Fi device
 * registration. Each test builds its own API, through freshApi when init must start from scratch
 * or through pass for the post-licence state. Results are read through one callback that appends
 * every code to a list, and most tests compare the whole list, which fixes both order and count.
 * Synchronous answers are asserted at once; asynchronous routes are followed by awaitCodes or a
 * looper idle before asserting.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.util.BuildInfo;
import com.dravanex.sim.SimulatedRegisterServer;
import com.dravanex.sim.SimulatedTape;
import com.dravanex.sim.SimulatedYolandaScale;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import util.FileDataParser;

/** QNBleApi jobs not tied to a device: init behind the licence, system BLE state, logs, licence models, registration. */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets a background task append a code while the test thread reads the
     * list.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);

    /**
     * Waits until at least n codes have arrived, pumping the main looper; asynchronous init routes
     * need this before their codes are counted.
     */
    private void awaitCodes(int n) {
        TestLicence.await(() -> codes.size() >= n);
    }

    private File file(String content) throws Exception {
        // createTempFile gives each call a unique name inside the app's files directory.
        File f = File.createTempFile("licence", ".qn", app.getFilesDir());
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void everyInitRouteIsRefusedByThePackerOnce() throws Exception {
        // freshApi clears the singleton and init flags, so each initSdk here runs the full licence
        // check.
        QNBleApi api = TestLicence.freshApi();
        File licence = file("cGFja2VkLWxpY2VuY2U=\n");
        api.initSdk(TestLicence.APP_ID, licence.getAbsolutePath(), cb);
        awaitCodes(1);
        api.initSdk(TestLicence.APP_ID, licence.toURI(), cb);
        awaitCodes(2);
        api.initSdk(TestLicence.APP_ID, "cGFja2VkLWxpY2VuY2U=", false, cb);
        // The inline-string route is checked by sleeping briefly and idling the looper once, not
        // with awaitCodes.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // All three routes, by path, by URI and by inline text, end in the same 1003 code.
        assertEquals(List.of(1003, 1003, 1003), codes);
        // Still behind the check: a gated call answers ERROR_NOT_INIT_SDK.
        assertNull(api.readAuthDeviceInfoList(cb));
        // Index 3 is the fourth code, the one readAuthDeviceInfoList reported.
        assertEquals(1001, (int) codes.get(3));
    }

    @Test
    public void initArgumentErrors() throws Exception {
        QNBleApi api = TestLicence.freshApi();
        // These four calls answer before returning, since the assertion after them does not wait:
        // a null app id gives 1004, and a null path, an http URI or an empty inline licence each
        // give 1203.
        api.initSdk(null, "x", cb);
        api.initSdk(TestLicence.APP_ID, (String) null, cb);
        api.initSdk(TestLicence.APP_ID, new URI("http://example.invalid/licence"), cb);
        api.initSdk(TestLicence.APP_ID, "", false, cb);
        assertEquals(List.of(1004, 1203, 1203, 1203), codes);
        // A missing file and a file holding only a newline both answer 1002, asynchronously, so
        // each is awaited.
        api.initSdk(TestLicence.APP_ID, new File(app.getFilesDir(), "missing").getAbsolutePath(), cb);
        awaitCodes(5);
        api.initSdk(TestLicence.APP_ID, file("\n").getAbsolutePath(), cb);
        awaitCodes(6);
        // With the BLE feature removed, init answers 1101 before returning, ahead of any licence
        // reading.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        api.initSdk(TestLicence.APP_ID, "x", cb);
        assertEquals(List.of(1004, 1203, 1203, 1203, 1002, 1002, 1101), codes);
    }

    @Test
    public void systemBleStateAndIgnoreAdvertise() throws Exception {
        QNBleApi api = TestLicence.pass();
        app.getApplicationInfo().targetSdkVersion = 35; // the Android 12 permission set
        // getCurSystemBleState returns the QNBLEState ordinal, so ordinals are compared.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Under this target SDK, a denied BLUETOOTH_ADVERTISE alone makes the state Unauthiorized,
        // and setIgnoreAdvertise(true) then restores PoweredOn.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
        api.setIgnoreAdvertise(true);
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        api.setIgnoreAdvertise(false);
        // ADVERTISE is still denied here, so the result shows that a missing BLE feature is
        // reported as Unsupported ahead of Unauthiorized.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(QNBLEState.Unsupported.ordinal(), api.getCurSystemBleState());
    }

    @Test
    public void adapterOffReachesTheStateListenerAndStopsTheTape() throws Exception {
        QNBleApi api = TestLicence.pass();
        List<QNBLEState> states = new CopyOnWriteArrayList<>();
        List<Integer> tape = new CopyOnWriteArrayList<>();
        // If this first listener were still active it would add a null, which the single-element
        // assertion at the end would catch.
        api.setBleStateListener(s -> states.add(null));
        api.setBleStateListener(null); // drops the receiver; a listener set later must still hear
        api.setBleStateListener(states::add);
        api.setBleRulerListener(new QNBleRulerListener() {
            @Override
            public void onGetRulerData(QNBleRulerDevice device, double value, int unit) {
            }

            @Override
            public void onRulerConnectionChange(QNBleRulerDevice device, int state) {
                tape.add(state);
            }
        });
        QNBleRulerDevice ruler = new QNBleRulerDevice();
        ruler.setMac(new SimulatedTape("C1:00:00:00:00:0A").mac);
        api.connectRulerDevice(ruler, cb);
        // Two seconds of looper time let the ruler connect before the test waits for state 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestLicence.await(() -> tape.contains(1));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Disabling the adapter is not enough: the test also sends the state-change broadcast
        // itself, so the API's receiver runs.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The test waits for both effects, the state listener being called and the ruler's last
        // state being 0.
        TestLicence.await(() -> !states.isEmpty() && tape.get(tape.size() - 1) == 0);
        // Exactly one PoweredOff is heard, so the replaced and cleared listeners delivered
        // nothing.
        assertEquals(List.of(QNBLEState.PoweredOff), states);
    }

    @Test
    public void logLinesReachTheLogListener() throws Exception {
        QNBleApi api = TestLicence.pass();
        List<String> lines = new CopyOnWriteArrayList<>();
        api.setLogListener(lines::add);
        api.getCurSystemBleState();
        // The collected lines are passed as the failure message, so a mismatch shows what was
        // logged.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("hasBlePermission: true")));
        // A null log listener stops delivery, so the same call afterwards leaves the list empty.
        api.setLogListener(null);
        lines.clear();
        api.getCurSystemBleState();
        assertTrue(lines.isEmpty());
    }

    @Test
    public void licenceModelsComeBackAndConfigKeepsChanges() throws Exception {
        QNBleApi api = TestLicence.pass();
        // Replaces the licence data with one that lists two models and an update timestamp.
        BuildInfo.applyFileData(FileDataParser.parse("{\"app_id\":\"" + TestLicence.APP_ID + "\",\"update_time_stamp\":1700000000,"
                + "\"models\":[{\"internal_model\":\"0A12\",\"model\":\"CS20A\"},{\"internal_model\":\"0B34\",\"model\":\"CS30B\"}]}"));
        Map<String, String> models = api.readAuthDeviceInfoList(cb);
        // The map holds the timestamp as a string under its own key, plus one entry from each
        // internal_model to its model.
        assertEquals(Map.of("update_time_stamp", "1700000000", "0A12", "CS20A", "0B34", "CS30B"), models);
        assertEquals(List.of(0), codes);
        // getConfig hands back an object whose changes are visible on the next getConfig call.
        api.getConfig().setUnit(1);
        assertEquals(1, api.getConfig().getUnit());
    }

    @Test
    public void registerWiFiBleDevice() throws Exception {
        QNBleApi api = TestLicence.pass();
        QNBleDevice device = api.buildDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C1:00:00:00:00:0B"), -50,
                SimulatedYolandaScale.advertisement("QN-Wifi", 0xFFF0, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30, 0, 0), cb);
        // With no register URL property set, the first registration answers 1206 without
        // contacting any server.
        System.clearProperty(BleRegisterApiTask.REGISTER_URL_PROPERTY);
        api.registerWiFiBleDevice(device, cb);
        awaitCodes(1);
        SimulatedRegisterServer server = new SimulatedRegisterServer();
        server.start();
        try {
            System.setProperty(BleRegisterApiTask.REGISTER_URL_PROPERTY, server.url());
            api.registerWiFiBleDevice(device, cb);
            awaitCodes(2);
            // The repeat call also answers 0, while the server records only one registration.
            api.registerWiFiBleDevice(device, cb);
            awaitCodes(3);
            assertEquals(List.of(1206, 0, 0), codes);
            assertEquals(1, server.registrations().size());
            SimulatedRegisterServer.Registration r = server.registrations().get(0);
            assertEquals(List.of(TestLicence.APP_ID, "C1:00:00:00:00:0B", "1234"), List.of(r.appId, r.mac, r.modelId));
            // with no app id the server refuses the registration
            QNBleDevice other = api.buildDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C1:00:00:00:00:0C"), -50,
                    SimulatedYolandaScale.advertisement("QN-Wifi", 0xFFF0, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30, 0, 0), cb);
            // Re-running init with an empty app id leaves the API without an app id for the next
            // registration; its callback is ignored.
            api.initSdk("", "no-such-licence-file", (c, m) -> { });
            api.registerWiFiBleDevice(other, cb);
            awaitCodes(4);
            assertEquals(List.of(1206, 0, 0, 1206), codes);
            assertEquals(1, server.registrations().size());
        } finally {
            // Stopping the server and clearing the property ensure that later tests start with no
            // register URL.
            server.stop();
            System.clearProperty(BleRegisterApiTask.REGISTER_URL_PROPERTY);
        }
    }
}
