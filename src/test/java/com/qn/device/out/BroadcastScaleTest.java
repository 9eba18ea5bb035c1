/*
 * Tests scales that only advertise, driven through QNBleApi. Connecting one starts a scan for its
 * adverts, and disconnecting stops it. A data listener sorts unsteady weights, finished results
 * and stored-record batches into three lists. The SimulatedPhoneAdvertiser shadow exposes what the
 * phone advertises, both the reply a QS1 needs to bind and the enhanced advertisement that runs
 * during discovery.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.utils.MacUtils;
import com.dravanex.sim.SimulatedIsenseScale;
import com.dravanex.sim.SimulatedPhoneAdvertiser;
import com.dravanex.sim.SimulatedQs1Scale;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Broadcast scales (iSense, QS1) and the phone's advertisement, through QNBleApi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedPhoneAdvertiser.class)
public class BroadcastScaleTest {
    private QNBleApi api;
    /**
     * JUnit builds a new test instance for each test, so these lists start empty in each one.
     */
    private final List<Double> unsteady = new ArrayList<>();
    private final List<QNScaleData> results = new ArrayList<>();
    private final List<List<QNScaleStoreData>> stored = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        api = TestLicence.pass();
        api.setDataListener(new QNScaleDataListener() {
            public void onGetUnsteadyWeight(QNBleDevice d, double w) { unsteady.add(w); }
            public void onGetScaleData(QNBleDevice d, QNScaleData data) { results.add(data); }
            public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored.add(list); }
            public void onGetElectric(QNBleDevice d, int e) { }
            public void onScaleStateChange(QNBleDevice d, int s) { }
            public void onScaleEventChange(QNBleDevice d, int e) { }
            public void readSnComplete(QNBleDevice d, String sn) { }
            public void onGetBatteryLevel(QNBleDevice d, int l, boolean low) { }
            public void onGetBleVer(QNBleDevice d, int v) { }
        });
    }

    private QNBleDevice connect(android.bluetooth.BluetoothDevice device, byte[] record) {
        QNBleDevice dev = api.buildDevice(device, -50, record, (c, m) -> { });
        assertNotNull(dev);
        // 90 years of 365 days after the epoch. The long literal keeps 90 × 365 × 86,400,000 =
        // 2,838,240,000,000 out of int overflow.
        QNUser user = api.buildUser("u1", 175, "male", new Date(90L * 365 * 86400000L), (c, m) -> { });
        AtomicInteger code = new AtomicInteger(-1);
        api.connectDevice(dev, user, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        return dev;
    }

    private void disconnect(QNBleDevice dev) {
        AtomicInteger code = new AtomicInteger(-1);
        api.disconnectDevice(dev, (c, m) -> code.set(c));
        // 200 ms of looper time lets the disconnect finish before its code is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, code.get());
    }

    private static double item(QNScaleData data, int type) {
        for (QNScaleItemData i : data.getAllItem()) {
            if (i.getType() == type) {
                return i.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    @Test
    public void isenseScaleGivesLiveWeightsThenOneResult() {
        SimulatedIsenseScale scale = new SimulatedIsenseScale("C1:00:00:00:00:01");
        // The device is built from a 20.5 kg advert, and connecting starts the scan that
        // isScanned() reports.
        QNBleDevice dev = connect(scale.device, scale.record(20.5, 0, false));
        assertTrue(scale.isScanned());
        scale.send(20.5, 0, false);
        scale.send(61.2, 0, false);
        // The steady 72.35 kg frame is sent twice, but exactly one result is expected, so the
        // repeat is dropped.
        scale.send(72.35, 500, true);
        scale.send(72.35, 500, true);
        TestLicence.await(() -> results.size() == 1 && unsteady.size() == 2);
        assertEquals(List.of(20.5, 61.2), unsteady);
        assertEquals(72.35, item(results.get(0), 1), 0.001);
        assertTrue("body fat from impedance", item(results.get(0), 3) > 0);
        disconnect(dev);
        // Once disconnected, the scan is stopped and no further result arrives.
        assertTrue(!scale.isScanned());
        assertEquals(1, results.size());
    }

    @Test
    public void qs1ScaleBoundByThePhoneDeliversEachRecordOnce() {
        SimulatedQs1Scale scale = new SimulatedQs1Scale("C1:00:00:00:00:02");
        QNBleDevice dev = connect(scale.device, scale.liveRecord(50.2));
        scale.live(50.2);
        TestLicence.await(() -> unsteady.size() == 1);
        scale.steady(55.3, 500, 41);
        // A repeated steady frame still gives a single result.
        scale.steady(55.3, 500, 41);
        long day = 86400000L;
        Date now = new Date();
        scale.stored(54.0, 480, new Date(now.getTime() - 2 * day), 1, 2);
        // The first stored record is sent twice but appears once in the two-record batch, oldest
        // first.
        scale.stored(54.0, 480, new Date(now.getTime() - 2 * day), 1, 2);
        scale.stored(53.5, 470, new Date(now.getTime() - day), 2, 1);
        TestLicence.await(() -> results.size() == 1 && stored.size() == 1);
        // The scale must be bound to the last three bytes of the phone's id as a MAC; for example,
        // AA:BB:CC:DD:EE:FF gives {0xDD, 0xEE, 0xFF}.
        String[] phone = MacUtils.getAndroidIdAsMac(RuntimeEnvironment.getApplication()).split(":");
        assertArrayEquals(new byte[]{(byte) Integer.parseInt(phone[3], 16), (byte) Integer.parseInt(phone[4], 16),
                (byte) Integer.parseInt(phone[5], 16)}, scale.boundTo());
        assertEquals(List.of(50.2), unsteady);
        assertEquals(55.3, item(results.get(0), 1), 0.001);
        assertEquals(2, stored.get(0).size());
        assertEquals(54.0, stored.get(0).get(0).getWeight(), 0.001);
        assertEquals(53.5, stored.get(0).get(1).getWeight(), 0.001);
        // Records ahead of the phone clock are moved back so that the newest one is now.
        long hour = 3600000L;
        // These records lie 2 h and 3 h ahead of the phone clock. The newest must land within a
        // minute of now and the one-hour gap must be kept, so both move back by about 3 h.
        scale.stored(56.0, 480, new Date(now.getTime() + 2 * hour), 3, 2);
        scale.stored(56.5, 480, new Date(now.getTime() + 3 * hour), 4, 1);
        TestLicence.await(() -> stored.size() == 2);
        long newest = stored.get(1).get(1).getMeasureTime().getTime();
        assertTrue(Math.abs(newest - System.currentTimeMillis()) < 60000);
        assertEquals(hour, newest - stored.get(1).get(0).getMeasureTime().getTime());
        // The reply advertisement stays on air while the scale is connected and is stopped on
        // disconnect.
        assertNotNull(SimulatedPhoneAdvertiser.get().onAir());
        disconnect(dev);
        assertNull("reply advertisement stopped", SimulatedPhoneAdvertiser.get().onAir());
        assertTrue(!scale.isScanned());
    }

    @Test
    public void qs1ScaleBoundToAnotherPhoneIsIgnored() {
        // Bound to three bytes that are not this phone's, so its live, steady and stored frames
        // must all be ignored.
        SimulatedQs1Scale scale = new SimulatedQs1Scale("C1:00:00:00:00:03", new byte[]{0x12, 0x34, 0x56});
        QNBleDevice dev = connect(scale.device, scale.liveRecord(50.2));
        scale.live(50.2);
        scale.steady(55.3, 500, 43);
        scale.stored(54.0, 480, new Date(), 1, 1);
        TestLicence.await(() -> true);
        assertTrue(unsteady.isEmpty() && results.isEmpty() && stored.isEmpty());
        disconnect(dev);
        // Ten idle seconds after disconnect must leave nothing scheduled on the main looper; a
        // pending advertisement resend would show up as a non-zero next task time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("no advertisement resend left running", Duration.ZERO,
                ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void enhancedAdvertisementRunsWhileDiscovering() {
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice d) { }
            public void onStartScan() { }
            public void onStopScan() { }
            public void onScanFail(int code) { }
            public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) { }
            public void onKitchenDeviceDiscover(QNBleKitchenDevice d) { }
        });
        api.startBleDeviceDiscovery((c, m) -> { });
        // With the default config, starting discovery puts no phone advertisement on air.
        assertNull("off by default", SimulatedPhoneAdvertiser.get().onAir());
        api.stopBleDeviceDiscovery((c, m) -> { });

        api.getConfig().setEnhanceBleBroadcast(true);
        AtomicInteger code = new AtomicInteger(-1);
        api.startBleDeviceDiscovery((c, m) -> code.set(c));
        assertEquals(0, code.get());
        byte[] onAir = SimulatedPhoneAdvertiser.get().onAir();
        assertNotNull(onAir);
        // With setEnhanceBleBroadcast(true), discovery puts an advertisement on air whose first
        // byte is 0x01, and stopping discovery removes it.
        assertEquals(0x01, onAir[0]);
        api.stopBleDeviceDiscovery((c, m) -> { });
        assertNull(SimulatedPhoneAdvertiser.get().onAir());
    }
}
