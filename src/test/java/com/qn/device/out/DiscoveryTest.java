/*
 * Covers discovery and device building through QNBleApi. ScaleAdvertiser and the iSense simulator
 * post adverts that the scan picks up, and settle() waits until the scan executor has parsed them
 * and their main-thread callbacks have run. Seen records what the discovery listener receives,
 * split by plain, broadcast and kitchen devices, and counts starts and stops. The tests cover
 * duplicate filtering, the scan duration, refusals, the scan notification, and which build method
 * accepts which advertisement.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.dravanex.sim.ScaleAdvertiser;
import com.dravanex.sim.SimulatedIsenseScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ble.receiver.ScanExecutorHolder;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private static final String MAC = "C4:DD:57:00:00:01";

    /** Records what the app's discovery listener is told. */
    static class Seen implements QNBleDeviceDiscoveryListener {
        final List<QNBleDevice> devices = new ArrayList<>();
        final List<QNBleBroadcastDevice> broadcast = new ArrayList<>();
        final List<QNBleKitchenDevice> kitchen = new ArrayList<>();
        /**
         * Counts onStartScan and onStopScan calls, so a repeated start or stop shows up.
         */
        int starts;
        int stops;

        public void onDeviceDiscover(QNBleDevice device) {
            devices.add(device);
        }

        public void onStartScan() {
            starts++;
        }

        public void onStopScan() {
            stops++;
        }

        public void onScanFail(int code) {
        }

        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {
            broadcast.add(device);
        }

        public void onKitchenDeviceDiscover(QNBleKitchenDevice device) {
            kitchen.add(device);
        }
    }

    /**
     * Returns the code given synchronously by startBleDeviceDiscovery, or -1 if the callback never
     * fired.
     */
    private static int start(QNBleApi api) {
        AtomicInteger code = new AtomicInteger(-1);
        api.startBleDeviceDiscovery((c, m) -> code.set(c));
        return code.get();
    }

    /** Delivers the scanner's broadcasts, lets the scan executor parse them all, then runs what it posted. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for an empty task queued behind the parsing. The 5 s timeout throws if the
        // executor does not reach it, which fails the test.
        ScanExecutorHolder.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The parsing posts its listener calls to the main looper, so without this second idle the
        // Seen lists would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReportsEachScaleOnceAndStops() throws Exception {
        QNBleApi api = TestLicence.pass();
        ScaleAdvertiser plain = ScaleAdvertiser.plainScale(MAC, "QN-Scale", 0x0F10);
        plain.advertise(-60);
        // The same scale advertises twice, with different signal strengths.
        plain.advertise(-55);
        // A device that is not a scale must not be reported at all.
        ScaleAdvertiser.otherDevice("C4:DD:57:00:00:09").advertise(-40);
        ScaleAdvertiser.broadcastScale("C4:DD:57:00:00:02", 0x0A21).advertise(-50);
        ScaleAdvertiser.kitchenScale("C4:DD:57:00:00:03", 0x0B31).advertise(-50);
        SimulatedIsenseScale isense = new SimulatedIsenseScale("C4:DD:57:00:00:04");
        isense.send(70.1, 500, false);
        // The iSense scale also sends twice; it is reported once, with device type 120.
        isense.send(70.2, 500, false);
        Seen seen = new Seen();
        api.setBleDeviceDiscoveryListener(seen);

        assertEquals(CheckStatus.OK.getCode(), start(api));
        settle();
        assertEquals(1, seen.starts);

        // the plain and iSense scales once (second adverts dropped), the broadcast scale also as a plain discovery
        assertEquals(3, seen.devices.size());
        assertEquals(120, seen.devices.stream().filter(x -> x.getMac().equals(isense.mac))
                .findFirst().get().getDeviceType());
        QNBleDevice d = seen.devices.stream().filter(x -> x.getMac().equals(MAC)).findFirst().get();
        assertEquals("QN-Scale", d.getBluetoothName());
        // Model id 0x0F10 is reported as four uppercase hex digits.
        assertEquals("0F10", d.getModeId());
        assertEquals(100, d.getDeviceType());
        assertEquals("0A21", seen.broadcast.stream().filter(x -> x.getMac().equals("C4:DD:57:00:00:02"))
                .findFirst().get().getModeId());
        assertEquals("C4:DD:57:00:00:03", seen.kitchen.get(0).getMac());
        assertEquals("0B31", seen.kitchen.get(0).getModeId());

        AtomicInteger stopCode = new AtomicInteger(-1);
        api.stopBleDeviceDiscovery((c, m) -> stopCode.set(c));
        // The stop callback can arrive later, so the count is awaited rather than checked at once.
        TestLicence.await(() -> seen.stops == 1);
        assertEquals(CheckStatus.OK.getCode(), stopCode.get());
    }

    @Test
    public void configAllowsDuplicatesAndStopsAfterDuration() throws Exception {
        QNBleApi api = TestLicence.pass();
        ScaleAdvertiser plain = ScaleAdvertiser.plainScale(MAC, "QN-Scale", 0x0F10);
        plain.advertise(-60);
        plain.advertise(-55);
        QNConfig config = api.getConfig();
        // With duplicates allowed, both adverts of the one scale are reported.
        config.setAllowDuplicates(true);
        config.setDuration(1000); // below 3 s: raised to 3 s
        Seen seen = new Seen();
        api.setBleDeviceDiscoveryListener(seen);

        start(api);
        TestLicence.await(() -> seen.devices.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, seen.stops);
        // 2,900 ms gives no stop but 3,100 ms gives one, which places the raised duration at 3,000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, seen.stops);
    }

    @Test
    public void scanRefusedWithoutListenerOrBluetooth() throws Exception {
        QNBleApi api = TestLicence.pass();
        // The missing listener is checked before Bluetooth, so it is reported even though
        // Bluetooth is still on.
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), start(api));
        api.setBleDeviceDiscoveryListener(new Seen());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), start(api));
    }

    @Test
    public void scanNotificationShowsAppText() throws Exception {
        QNBleApi api = TestLicence.pass();
        AtomicInteger code = new AtomicInteger(-1);
        // The app's title and text are set before the scan and answered synchronously with OK.
        api.setNotificationInfo("Scale search", "Looking for your scale", (c, m) -> code.set(c));
        assertEquals(CheckStatus.OK.getCode(), code.get());
        Seen seen = new Seen();
        api.setBleDeviceDiscoveryListener(seen);
        start(api);
        TestLicence.await(() -> seen.starts == 1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is shown while the scan runs, and none remain after it stops.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Scale search", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Looking for your scale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A null callback is accepted by stopBleDeviceDiscovery.
        api.stopBleDeviceDiscovery(null);
        TestLicence.await(() -> seen.stops == 1);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void buildDevicesFromAdvertisements() throws Exception {
        QNBleApi api = TestLicence.pass();
        List<Integer> codes = new ArrayList<>();
        ScaleAdvertiser plain = ScaleAdvertiser.plainScale(MAC, "QN-Scale", 0x0F10);
        ScaleAdvertiser bc = ScaleAdvertiser.broadcastScale("C4:DD:57:00:00:02", 0x0A21);
        ScaleAdvertiser kitchen = ScaleAdvertiser.kitchenScale("C4:DD:57:00:00:03", 0x0B31);

        QNBleDevice d = api.buildDevice(plain.device, -60, plain.record, (c, m) -> codes.add(c));
        assertEquals("0F10", d.getModeId());
        assertEquals(MAC, d.getMac());
        assertEquals(100, d.getDeviceType());
        // buildFlutterDevice takes the MAC and the advertisement as a hex string and reads the
        // Bluetooth name from it; it has no callback, so it adds no code.
        QNBleDevice flutter = api.buildFlutterDevice(MAC, plain.hexRecord());
        assertEquals("QN-Scale", flutter.getBluetoothName());
        assertEquals("0A21", api.buildBroadcastDevice(bc.device, -60, bc.record, (c, m) -> codes.add(c)).getModeId());
        assertEquals("0B31", api.buildKitchenDevice(kitchen.device, -60, kitchen.record, (c, m) -> codes.add(c)).getModeId());
        // Each of the three builds with a callback answered 0.
        assertEquals(List.of(0, 0), codes);

        // not a scale; a scale of the wrong kind; a broken hex record
        codes.clear();
        ScaleAdvertiser other = ScaleAdvertiser.otherDevice("C4:DD:57:00:00:09");
        assertNull(api.buildDevice(other.device, -60, other.record, (c, m) -> codes.add(c)));
        assertNull(api.buildBroadcastDevice(plain.device, -60, plain.record, (c, m) -> codes.add(c)));
        assertNull(api.buildKitchenDevice(bc.device, -60, bc.record, (c, m) -> codes.add(c)));
        // An odd-length hex string like "0F1" gives null and no code.
        assertNull(api.buildFlutterDevice(MAC, "0F1"));
        // Codes arrive in call order: the non-scale gives ERROR_ILLEGAL_ARGUMENT, and a plain
        // record offered as broadcast or a broadcast record offered as kitchen gives
        // ERROR_DEVICE_TYPE.
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                CheckStatus.ERROR_DEVICE_TYPE.getCode()), codes);
    }
}
