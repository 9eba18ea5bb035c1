/*
 * Drives the VA user scale through QNBleApi against a simulated scale on Robolectric's main
 * looper, from connection and user registration through measurement, stored records, scale
 * commands and two-step OTA. setUp builds the device from the simulator's scan record and installs
 * the connection and data listeners. Those listeners append callback names to events and keep the
 * latest data, so each test can compare the exact callback order. Because each test advances the
 * looper by hand, it must call idle after every API call before it asserts anything. tearDown
 * disconnects after every test so that the SDK's long-lived connection state does not carry over
 * into the next test.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.sim.SimulatedVaScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNUserScaleDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The VA user scale through QNBleApi, against {@link SimulatedVaScale}.
 */
@RunWith(RobolectricTestRunner.class)
public class VaScaleTest {
    private static final String MAC = "C4:11:22:33:44:55";

    /**
     * Callback names in the order they arrived; tests compare whole sequences, so they clear it
     * before each step they check.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Result codes from every API callback in call order; the value 0 is the one each test
     * expects.
     */
    private final List<Integer> codes = new ArrayList<>();
    private QNScaleData data;
    private List<QNScaleStoreData> stored;
    private QNUser registered;
    private int battery;
    private QNBleApi api;
    private SimulatedVaScale scale;
    private QNBleDevice device;

    @Before
    public void setUp() throws Exception {
        // Returns a QNBleApi ready for use, and every test builds on it.
        api = TestLicence.pass();
        scale = new SimulatedVaScale(MAC, "QN-Scale");
        api.setBleConnectionChangeListener(new Connection());
        api.setDataListener(new Data());
        // Turns the simulator's advertisement into a QNBleDevice at RSSI -60; any build error code
        // lands in codes.
        device = api.buildDevice(scale.device, -60, scale.scanRecord(), (c, m) -> codes.add(c));
        assertNotNull(device);
    }

    /** The SDK's connection singletons outlive a test, as they outlive an activity: leave the scale. */
    @After
    public void tearDown() {
        api.disconnectDevice(device, (c, m) -> {
        });
        // Lets the disconnect run on the looper before the next test starts.
        idle(500);
    }

    @Test
    public void connectDeviceMeasuresAsVisitorThenDisconnects() {
        // Sets the record time to one hour before now, so it differs from the time of the
        // connection.
        long measured = System.currentTimeMillis() - 3_600_000;
        scale.storeRecord(2, 1, 1, measured, 62.0, 500, 20.1); // user 1's: a visitor does not ask for it
        scale.storeRecord(2, 2, 0xF0, measured, 60.5, 500, 20.1);
        // User index 0 is how this test connects as a visitor.
        api.connectDevice(device, user(0), (c, m) -> codes.add(c));
        idle(3000);
        assertEquals(Arrays.asList("connecting", "connected", "services", "event14", "interacting", "event6", "event10"), events);
        // A visitor shows up as 0xFE in byte 3 of the last 0xA0 frame, the same index that
        // measure(0xFE) sends below.
        assertEquals(0xFE, scale.lastWritten(0xA0)[3] & 0xFF);
        assertEquals(80, battery);
        // Only the record not tied to user 1 comes back.
        assertEquals(1, stored.size());
        assertEquals(60.5, stored.get(0).getWeight(), 0.001);
        // Compares to the whole second, because the record's time is checked at second precision.
        assertEquals(measured / 1000, stored.get(0).getMeasureTime().getTime() / 1000);
        measure(0xFE);
        api.disconnectDevice(device, (c, m) -> codes.add(c));
        idle(500);
        assertTrue(events.contains("disconnected"));
        // Two codes: one for connectDevice and one for disconnectDevice.
        assertEquals(Arrays.asList(0, 0), codes);
    }

    @Test
    public void connectUserScaleDeviceRegistersMeasuresAndReadsStoredRecords() {
        scale.storeRecord(1, 1, 3, System.currentTimeMillis() - 3_600_000, 61.0, 500, 20.1);
        connectUserScale(user(0), true);
        // Registration was written as 0xA0 with byte 2 = 1 and byte 3 = 0.
        assertTrue(scale.written.stream().anyMatch(f -> (f[0] & 0xFF) == 0xA0 && f[2] == 1 && f[3] == 0));
        // After that, the last 0xA0 frame visits slot 3, the index the scale gave back.
        assertArrayEquals(new byte[]{2, 3}, Arrays.copyOfRange(scale.lastWritten(0xA0), 2, 4));
        assertEquals(3, registered.getIndex());
        assertTrue(events.containsAll(Arrays.asList("event4", "event6", "event10")));
        assertEquals(61.0, stored.get(0).getWeight(), 0.001);
        assertTrue(stored.get(0).isHasUser());
        measure(3);
    }

    @Test
    public void userScaleCommandsWriteTheirFramesAndReportTheReplies() {
        connectUserScale(user(2), false);
        events.clear();
        // Switching user rewrites the 0xA0 visit frame with slot 5, and the scale answers with
        // events 6 and 10.
        api.switchUserScaleUser(user(5), (c, m) -> codes.add(c));
        idle(500);
        assertArrayEquals(new byte[]{2, 5}, Arrays.copyOfRange(scale.lastWritten(0xA0), 2, 4));
        assertEquals(Arrays.asList("event6", "event10"), events);
        api.deleteScaleUsers(Arrays.asList(4), (c, m) -> codes.add(c));
        idle(500);
        // Deleting user 4 sends a mask with bit 3 set (1 << 3 = 8), so user n maps to bit n-1.
        assertTrue(scale.written.stream().anyMatch(f -> (f[0] & 0xFF) == 0xA0 && f[2] == 4 && f[3] == 8));
        assertTrue(events.contains("event8"));
        api.updateUserScaleIdentifyWeight(60.25, (c, m) -> codes.add(c));
        idle(500);
        // The weight 60.25 goes out as 0x17 0x89, which is 6025 in hundredths, high byte first.
        assertArrayEquals(new byte[]{5, 0x17, (byte) 0x89}, Arrays.copyOfRange(scale.lastWritten(0xA2), 2, 5));
        assertTrue(events.contains("event12"));
        events.clear();
        api.setFatMeasurementSwitch(false, true, (c, m) -> codes.add(c));
        idle(500);
        // Both switches share the 0x13 frame, the fat switch in byte 5 and baby carrying in byte
        // 6; each is answered with event 14.
        assertEquals(3, scale.lastWritten(0x13)[5]);
        api.setBabyCarryingModelSwitch(true, (c, m) -> codes.add(c));
        idle(500);
        assertEquals(1, scale.lastWritten(0x13)[6]);
        assertEquals(Arrays.asList("event14", "event14"), events);
        // Five zeros, one for each command: switch, delete, identify weight, fat switch and baby
        // carrying.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), codes);
    }

    @Test
    public void applyOtaRunsBothStepsAcrossTheRestart() {
        Ota ota = new Ota();
        api.setQNBleOTAListener(ota);
        connectUserScale(user(2), false);
        byte[] file = new byte[1200];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        // Tells the simulator how many bytes to expect.
        scale.otaSize = file.length;
        api.applyOta(file, (c, m) -> codes.add(c));
        idle(5000);
        // Each of the two steps reports 33, 66 and 100 before completed; the restart falls between
        // step 1 and step 2.
        assertEquals(Arrays.asList("start", "upgrading", "1:33", "1:66", "1:100", "2:33", "2:66", "2:100", "completed"),
                ota.seen);
        assertArrayEquals(file, scale.otaReceived.toByteArray());
        // applyOta reports once, with 0.
        assertEquals(Arrays.asList(0), codes);
    }

    @Test
    public void otaFailsWhenTheLinkDrops() {
        Ota ota = new Ota();
        api.setQNBleOTAListener(ota);
        connectUserScale(user(2), false);
        // A null file fails at once with code 2, before "upgrading".
        api.applyOta(null, (c, m) -> codes.add(c));
        idle(1000);
        assertEquals(Arrays.asList("start", "failed:2"), ota.seen);
        ota.seen.clear();
        scale.otaSize = 1200;
        // The simulator drops the link at the first packet, so the update fails with code 1 after
        // step 1 reaches 33.
        scale.dropAtOtaPacket = 1;
        api.applyOta(new byte[1200], (c, m) -> codes.add(c));
        idle(3000);
        assertEquals(Arrays.asList("start", "upgrading", "1:33", "failed:1"), ota.seen);
    }

    @Test
    public void scaleThatNeverTakesTheTimeIsDroppedAfterFiveTries() {
        scale.answerTime = false;
        api.connectDevice(device, user(0), (c, m) -> codes.add(c));
        idle(5000);
        // The connection is given up after five 0x20 frames, and no "interacting" is reported.
        assertEquals(5, scale.written.stream().filter(f -> f[0] == 0x20).count());
        assertEquals(Arrays.asList("connecting", "connected", "services", "event14", "disconnected"), events);
    }

    @Test
    public void connectWithoutAnswerReportsOvertime() {
        scale.answerConnect = false;
        api.connectDevice(device, user(0), (c, m) -> codes.add(c));
        // At 9 s there is no error yet, and by 10.5 s the overtime error has arrived, so the
        // timeout lies between the two.
        idle(9000);
        assertEquals(Arrays.asList("connecting"), events);
        idle(1500);
        assertEquals(Arrays.asList("connecting", "error" + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode()), events);
    }

    /** Unsteady 70.1 kg, then the result 72.3 kg at 500 ohm and 22.5 % fat for a 175 cm user. */
    private void measure(int userIndex) {
        events.clear();
        scale.sendWeight(userIndex, 0, 70.1, 0, 0, 0);
        scale.sendWeight(userIndex, 2, 72.3, 500, 520, 22.5);
        idle(1000);
        // State 6 comes before the unsteady weight and state 9 after the result.
        assertEquals(Arrays.asList("state6", "unsteady70.1", "state9"), events);
        assertEquals(72.3, item(1), 0.001);
        // Item 2 is the BMI from the 175 cm height in user(): 72.3 / 1.75² ≈ 23.6.
        assertEquals(72.3 / (1.75 * 1.75), item(2), 0.05);
        assertEquals(22.5, item(3), 0.001);
        assertTrue(item(6) > 0);
    }

    private void connectUserScale(QNUser user, boolean register) {
        QNUserScaleConfig config = new QNUserScaleConfig();
        config.setCurUser(user);
        config.setRegist(register);
        api.connectUserScaleDevice(device, config, (c, m) -> codes.add(c));
        idle(3000);
        // Checks connectUserScaleDevice's own code, then clears the list so that later assertions
        // count only their own commands.
        assertEquals(Arrays.asList(0), codes);
        codes.clear();
    }

    /**
     * The index is both the user's name suffix and the scale user index; the age is 30 years,
     * height 175 and secret 1234.
     */
    private QNUser user(int index) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        return api.buildUser("u" + index, 175, "male", birthday.getTime(), 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, index, 1234, (c, m) -> {
                });
    }

    private double item(int type) {
        // Returns the first item of the given type; get() throws if the scale data has no such
        // item.
        return data.getAllItem().stream().filter(i -> i.getType() == type).findFirst().get().getValue();
    }

    /**
     * Advances the main looper in 50 ms steps so that delayed tasks posted along the way run in
     * time order; ms rounds up to a multiple of 50.
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Records connection callbacks by name; onConnectError adds the error code to the name.
     */
    private class Connection implements QNBleConnectionChangeListener {
        public void onConnecting(QNBleDevice d) {
            events.add("connecting");
        }

        public void onConnected(QNBleDevice d) {
            events.add("connected");
        }

        public void onServiceSearchComplete(QNBleDevice d) {
            events.add("services");
        }

        public void onDisconnecting(QNBleDevice d) {
            events.add("disconnecting");
        }

        public void onDisconnected(QNBleDevice d) {
            events.add("disconnected");
        }

        public void onConnectError(QNBleDevice d, int errorCode) {
            events.add("error" + errorCode);
        }

        public void onStartInteracting(QNBleDevice d) {
            events.add("interacting");
        }
    }

    /**
     * Keeps the latest user, scale data, stored list and battery level, and records weights,
     * states and events in events.
     */
    private class Data implements QNUserScaleDataListener {
        public void registerUserComplete(QNBleDevice d, QNUser user) {
            registered = user;
        }

        public void onGetUnsteadyWeight(QNBleDevice d, double weight) {
            events.add("unsteady" + weight);
        }

        public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) {
            data = scaleData;
        }

        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) {
            stored = list;
        }

        public void onGetElectric(QNBleDevice d, int electric) {
        }

        public void onScaleStateChange(QNBleDevice d, int status) {
            events.add("state" + status);
        }

        public void onScaleEventChange(QNBleDevice d, int scaleEvent) {
            events.add("event" + scaleEvent);
        }

        public void readSnComplete(QNBleDevice d, String sn) {
        }

        public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) {
            battery = batteryLevel;
        }

        public void onGetBleVer(QNBleDevice d, int bleVer) {
        }
    }

    /**
     * Records OTA callbacks, with progress written as "step:progress".
     */
    private static class Ota implements QNBleOTAListener {
        final List<String> seen = new ArrayList<>();

        public void onOTAStart(QNBleDevice d) {
            seen.add("start");
        }

        public void onOTAUpgrading(QNBleDevice d) {
            seen.add("upgrading");
        }

        public void onOTACompleted(QNBleDevice d) {
            seen.add("completed");
        }

        public void onOTAFailed(QNBleDevice d, int errorCode) {
            seen.add("failed:" + errorCode);
        }

        public void onOTAProgress(QNBleDevice d, int progress, int step) {
            seen.add(step + ":" + progress);
        }
    }
}
