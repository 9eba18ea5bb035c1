/*
 * Drives QNBleApi against simulated Yolanda GATT scales on Robolectric's main looper. setUp
 * registers one Recorder as both the connection and the data listener, and builds a 30-year-old,
 * 170 cm male user. The connect helper builds, connects and waits for the interacting event; it
 * also records the device in connected so that the @After method disconnects it. Scale output is
 * read back by item type through value(), and what the app wrote is read through the simulator's
 * lastWritten.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.sim.SimulatedGattDevice;
import com.dravanex.sim.SimulatedYolandaScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Plain BLE scales (Yolanda / Metal decoders), the dual-mode Wi-Fi set-up, the fat switch, the protocol handler. */
@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {
    private QNBleApi api;
    private Recorder rec;
    private QNUser user;
    private QNBleDevice connected;

    @After
    public void disconnect() {
        // The 300 ms idle lets the disconnect callbacks run before the next test builds a fresh
        // API.
        if (connected != null) {
            api.disconnectDevice(connected, (c, m) -> { });
            idle(300);
        }
    }

    @Before
    public void setUp() throws Exception {
        api = TestLicence.pass();
        rec = new Recorder();
        api.setBleConnectionChangeListener(rec);
        api.setDataListener(rec);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Height 170 and age 30 come back as bytes of the 0x13 configuration frame checked in the
        // first test.
        user = api.buildUser("u1", 170, "male", birthday.getTime(), (c, m) -> { });
    }

    @Test
    public void plainScaleMeasuresAndDisconnects() {
        SimulatedYolandaScale scale = new SimulatedYolandaScale("C1:00:00:00:00:01", "QN-Scale", false);
        // An advertisement byte of 0x00 yields device type 100, the plain scale.
        QNBleDevice device = connect(scale, SimulatedYolandaScale.advertisement("QN-Scale", 0x00));
        assertEquals(100, device.getDeviceType());
        assertTrue(rec.events.containsAll(List.of("connecting", "connected", "services", "interacting")));

        // The simulator reports 71.5 and then 72.5 as unsteady weights before the result, as the
        // list assertion below expects.
        scale.stepOn(72.5, 500);
        TestLicence.await(() -> rec.data != null);
        assertEquals(List.of(71.5, 72.5), rec.unsteady);
        assertEquals(72.5, value(rec.data, 1), 1e-9);
        // 72.5 / 1.7² = 25.09; the 0.1 tolerance covers rounding of the reported BMI.
        assertEquals(72.5 / (1.7 * 1.7), value(rec.data, 2), 0.1);
        assertTrue("body fat computed from the resistance", value(rec.data, 3) > 0);
        // mineral salt level 1 (normal): bone mass 3.0 kg lies in the 2.7-3.1 kg band of a 60-75 kg man
        assertEquals(3.0, value(rec.data, 8), 1e-9);
        assertEquals(1, value(rec.data, 25), 0);
        // Scale states reach the Recorder as "state N"; only their presence is checked, not their
        // order.
        assertTrue(rec.events.containsAll(List.of("state 5", "state 6", "state 9")));
        // the 0x13 config answers the scale type with the user's height, age and gender
        assertArrayEquals(SimulatedGattDevice.frame(0x13, 0x21, 170, 30, 0, 1), scale.lastWritten(0x13));
        // A 0x11 frame must also have been written during the measurement.
        assertNotNull(scale.lastWritten(0x11));

        // -99 is a sentinel, so a callback that never fires fails the check against 0.
        AtomicInteger code = new AtomicInteger(-99);
        api.disconnectDevice(device, (c, m) -> code.set(c));
        // Cleared so that @After does not disconnect a second time; the count below then proves
        // exactly one disconnected event.
        connected = null;
        idle(300);
        assertEquals(0, code.get());
        assertEquals(1, rec.events.stream().filter("disconnected"::equals).count());
    }

    @Test
    public void metalScaleTakesItsResultFromStageOne() {
        // Naming the scale in ScanResult.OLD_METAL_DEVICES before building it gives decoder type
        // 2, checked below.
        ScanResult.OLD_METAL_DEVICES.add("QN-Metal");
        SimulatedYolandaScale scale = new SimulatedYolandaScale("C1:00:00:00:00:02", "QN-Metal", true);
        QNBleDevice device = connect(scale, SimulatedYolandaScale.advertisement("QN-Metal", 0x00));
        assertEquals(2, device.getDecoderDeviceType());

        scale.stepOn(60.0, 480);
        // The extra 400 ms lets the metal decoder's staged frames run before the result is
        // awaited.
        idle(400);
        TestLicence.await(() -> rec.data != null);
        // For this scale the 0x13 answer carries just one byte after 0x21, with no height, age or
        // gender.
        assertArrayEquals(SimulatedGattDevice.frame(0x13, 0x21, 1), scale.lastWritten(0x13));
        assertEquals(60.0, value(rec.data, 1), 1e-9);
        assertTrue(value(rec.data, 3) > 0);
    }

    @Test
    public void dualModeScaleGetsTheWiFiAfterConnecting() {
        SimulatedYolandaScale scale = new SimulatedYolandaScale("C1:00:00:00:00:03", "QN-Wifi", false);
        // An advertisement byte of 0x30 gives a device that reports Wi-Fi support, which
        // connectDeviceSetWiFi requires.
        QNBleDevice device = api.buildDevice(scale.device, -50, SimulatedYolandaScale.advertisement("QN-Wifi", 0x30), (c, m) -> { });
        assertTrue(device.isSupportWifi());
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home-net");
        wifi.setPwd("secret123");
        AtomicInteger code = new AtomicInteger(-99);
        // The check code arrives synchronously, so it can be asserted on the next line.
        api.connectDeviceSetWiFi(device, user, wifi, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        connected = device;
        idle(700);
        TestLicence.await(() -> rec.events.contains("interacting"));
        // After the connection, another 2.1 s of looper time lets the Wi-Fi exchange finish and
        // state 11 arrive.
        idle(2100);
        TestLicence.await(() -> rec.events.contains("state 11"));
        assertEquals("home-net", scale.wifiSsid);
        assertEquals("secret123", scale.wifiPwd);
        assertEquals(3, scale.lastWritten(0x22)[2]);
        assertEquals(4, scale.lastWritten(0x22)[3]);
        // State 10 has to be reported before state 11.
        assertTrue(rec.events.indexOf("state 10") < rec.events.indexOf("state 11"));
    }

    @Test
    public void wiFiArgumentsAreChecked() {
        QNBleDevice dual = api.buildDevice(new SimulatedYolandaScale("C1:00:00:00:00:04", "QN-Wifi", false).device, -50,
                SimulatedYolandaScale.advertisement("QN-Wifi", 0x30), (c, m) -> { });
        QNBleDevice plain = api.buildDevice(new SimulatedYolandaScale("C1:00:00:00:00:05", "QN-Scale", false).device, -50,
                SimulatedYolandaScale.advertisement("QN-Scale", 0x00), (c, m) -> { });
        // A plain scale is refused with ERROR_DEVICE_TYPE. On the dual-mode scale, an empty SSID
        // and passwords of 5 and 64 characters give ERROR_WIFI_PARAMS, while the 9-character
        // password in the other Wi-Fi test is accepted.
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), setWiFi(plain, "home-net", "secret123"));
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), setWiFi(dual, "", "secret123"));
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), setWiFi(dual, "home-net", "short"));
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), setWiFi(dual, "home-net", "x".repeat(64)));
        // No connection event was recorded, so every refusal happens before a connection starts.
        assertTrue("nothing started", rec.events.isEmpty());
    }

    @Test
    public void fatSwitchGoesToAConnectedPregnantScale() {
        AtomicInteger code = new AtomicInteger(-99);
        // With no scale connected, the switch is refused at once with ERROR_DEVICE_TYPE.
        api.setFatMeasurementSwitch(true, false, (c, m) -> code.set(c));
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), code.get());

        SimulatedYolandaScale scale = new SimulatedYolandaScale("C1:00:00:00:00:06", "QN-Mom", false);
        // The 0x70 advertisement byte makes this the scale that takes the fat switch, which is
        // then written as a 0x20 frame with value 0.
        connect(scale, SimulatedYolandaScale.advertisement("QN-Mom", 0x70));
        api.setFatMeasurementSwitch(false, false, (c, m) -> code.set(c));
        idle(10);
        assertEquals(0, code.get());
        assertArrayEquals(SimulatedGattDevice.frame(0x20, 0), scale.lastWritten(0x20));
    }

    @Test
    public void protocolHandlerWritesThroughTheDelegate() {
        QNBleDevice device = api.buildDevice(new SimulatedYolandaScale("C1:00:00:00:00:07", "QN-Scale", false).device, -50,
                SimulatedYolandaScale.advertisement("QN-Scale", 0x00), (c, m) -> { });
        List<String> writes = new ArrayList<>();
        AtomicInteger code = new AtomicInteger(-99);
        // No GATT link is used here: the delegate records each write as the short service and
        // characteristic ids (characters 4 to 8 of the UUID string, such as fff0) plus the first
        // data byte as an unsigned number.
        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user,
                (service, characteristic, data) -> writes.add(service.substring(4, 8) + "/" + characteristic.substring(4, 8)
                        + ":" + (data[0] & 0xFF)), (c, m) -> code.set(c));
        assertEquals(0, code.get());
        String fff1 = SimulatedYolandaScale.NOTIFY.toString();
        // One 0x12 frame then three 0x10 frames. Bytes 0x02,0x8A are 650, which arrives as 65.0
        // kg, and 0x01,0xF4 is 500.
        handler.receiveCharacteristicValue(fff1, SimulatedGattDevice.frame(0x12, 0x21, 0, 0, 0, 0, 0, 0));
        handler.receiveCharacteristicValue(fff1, SimulatedGattDevice.frame(0x10, 0x21, 0x02, 0x8A, 0, 0, 0));
        handler.receiveCharacteristicValue(fff1, SimulatedGattDevice.frame(0x10, 0x21, 0x02, 0x8A, 1, 0x01, 0xF4));
        handler.receiveCharacteristicValue(fff1, SimulatedGattDevice.frame(0x10, 0x21, 0x02, 0x8A, 2, 0x01, 0xF4));
        TestLicence.await(() -> rec.data != null);
        // 19 is 0x13 and 17 is 0x11, each followed by a 0x1F write; the 0x11 write comes only
        // after the 0x10 frames.
        assertEquals(List.of("fff0/fff2:19", "fff0/fff2:31", "fff0/fff2:17", "fff0/fff2:31"), writes);
        assertEquals(List.of(65.0), rec.unsteady);
        assertEquals(65.0, value(rec.data, 1), 1e-9);
    }

    /**
     * Fails at once unless connectDevice answers 0 synchronously; then advances 700 ms and waits
     * for the interacting event.
     */
    private QNBleDevice connect(SimulatedYolandaScale scale, byte[] advertisement) {
        QNBleDevice device = api.buildDevice(scale.device, -50, advertisement, (c, m) -> { });
        AtomicInteger code = new AtomicInteger(-99);
        api.connectDevice(device, user, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        connected = device;
        idle(700);
        TestLicence.await(() -> rec.events.contains("interacting"));
        return device;
    }

    /**
     * Returns the code given synchronously by connectDeviceSetWiFi, or -99 if the callback never
     * fired.
     */
    private int setWiFi(QNBleDevice device, String ssid, String pwd) {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid(ssid);
        wifi.setPwd(pwd);
        AtomicInteger code = new AtomicInteger(-99);
        api.connectDeviceSetWiFi(device, user, wifi, (c, m) -> code.set(c));
        return code.get();
    }

    /**
     * Moves the Robolectric main looper clock forward by ms and runs every task that falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first item of the given type; an AssertionError makes a missing item fail the
     * test.
     */
    static double value(QNScaleData data, int type) {
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    /** Records what the app's listeners hear. */
    static class Recorder implements QNScaleDataListener, QNBleConnectionChangeListener {
        /**
         * Listener events are kept as strings in arrival order, so tests can check both presence
         * and order.
         */
        final List<String> events = new ArrayList<>();
        final List<Double> unsteady = new ArrayList<>();
        /**
         * Only the most recent finished result is kept; tests wait until it becomes non-null.
         */
        QNScaleData data;

        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { unsteady.add(weight); }
        public void onGetScaleData(QNBleDevice d, QNScaleData data) { this.data = data; }
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
        public void onGetElectric(QNBleDevice d, int electric) { }
        public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
        public void onScaleEventChange(QNBleDevice d, int scaleEvent) { }
        public void readSnComplete(QNBleDevice d, String sn) { }
        public void onGetBatteryLevel(QNBleDevice d, int level, boolean low) { }
        public void onGetBleVer(QNBleDevice d, int bleVer) { }
        public void onConnecting(QNBleDevice d) { events.add("connecting"); }
        public void onConnected(QNBleDevice d) { events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
        public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int errorCode) { events.add("error " + errorCode); }
        public void onStartInteracting(QNBleDevice d) { events.add("interacting"); }
    }
}
