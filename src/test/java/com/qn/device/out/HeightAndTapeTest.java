/*
 * Tests a height scale and a tape ruler through QNBleApi on the Robolectric main looper. The
 * height scale is built from its advertisement and connected with a user, while the ruler is
 * connected by MAC alone. Each test drives a simulator, then pumps the looper with idle and
 * TestLicence.await until the expected event arrives. It then asserts on what was collected,
 * either in the shared Recorder or in a local list. setUp registers the Recorder as both the
 * connection and the data listener, and the test reads its events and data fields.
 */
package com.qn.device.out;

import static com.qn.device.out.BleScaleTest.idle;
import static com.qn.device.out.BleScaleTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.sim.SimulatedHeightScale;
import com.dravanex.sim.SimulatedTape;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleRulerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The height scale (device type 160) and the tape ruler. */
@RunWith(RobolectricTestRunner.class)
public class HeightAndTapeTest {
    private QNBleApi api;
    private BleScaleTest.Recorder rec;

    @Before
    public void setUp() throws Exception {
        // pass() returns an API in the post-licence state, so device calls are not refused as
        // uninitialised.
        api = TestLicence.pass();
        rec = new BleScaleTest.Recorder();
        api.setBleConnectionChangeListener(rec);
        api.setDataListener(rec);
    }

    @Test
    public void heightScaleGivesWeightAndHeightThenReportsAFailedHeight() {
        SimulatedHeightScale scale = new SimulatedHeightScale("C2:00:00:00:00:01");
        // The RSSI is fixed at -50, and the build callback's code is ignored because the type
        // assertion below checks the result.
        QNBleDevice device = api.buildDevice(scale.device, -50, SimulatedHeightScale.advertisement(), (c, m) -> { });
        assertEquals(160, device.getDeviceType());
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        QNUser user = api.buildUser("u1", 170, "male", birthday.getTime(), (c, m) -> { });
        AtomicInteger code = new AtomicInteger(-99);
        // The code starts at -99, so the assertion on the next line only passes if connectDevice
        // answered 0 before returning.
        api.connectDevice(device, user, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        // Advances the looper 700 ms so the connection sequence can run up to the interacting
        // event.
        idle(700);
        TestLicence.await(() -> rec.events.contains("interacting"));

        // The measured height of 175.5 cm gives a BMI of 70.25 / 3.080 ≈ 22.81; with the user's
        // 170 cm it would be 70.25 / 2.89 ≈ 24.31, outside the 0.1 tolerance.
        scale.measure(70.25, 175.5);
        TestLicence.await(() -> rec.data != null);
        assertEquals(70.25, value(rec.data, 1), 1e-9);
        // the BMI comes from the measured height, not the user's 170 cm
        assertEquals(70.25 / (1.755 * 1.755), value(rec.data, 2), 0.1);
        assertTrue(rec.events.contains("state 9"));

        // Clearing the data makes the assertNull below prove that the failed height delivered no
        // new measurement.
        rec.data = null;
        scale.measureHeightFails();
        TestLicence.await(() -> rec.events.contains("state 14"));
        assertNull(rec.data);

        api.disconnectDevice(device, (c, m) -> code.set(c));
        idle(300);
        // Exactly one disconnected event is expected, not merely at least one.
        assertEquals(1, rec.events.stream().filter("disconnected"::equals).count());
    }

    @Test
    public void tapeReadingsReachTheRulerListener() {
        QNBleRulerDevice ruler = new QNBleRulerDevice();
        ruler.setMac("C2:00:00:00:00:02");
        AtomicInteger code = new AtomicInteger(-99);
        // No ruler listener is set yet, so the connect is refused with ERROR_MISS_DATA_LISTENER.
        api.connectRulerDevice(ruler, (c, m) -> code.set(c));
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), code.get());

        SimulatedTape tape = new SimulatedTape(ruler.getMac());
        List<String> heard = new ArrayList<>();
        api.setBleRulerListener(new QNBleRulerListener() {
            public void onGetRulerData(QNBleRulerDevice d, double value, int unit) {
                // A double prints as given here, so 82.4 with unit 0 is recorded as "82.4 0".
                heard.add(value + " " + unit);
            }

            public void onRulerConnectionChange(QNBleRulerDevice d, int state) {
                heard.add("state " + state);
            }
        });
        api.connectRulerDevice(ruler, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        idle(700);
        TestLicence.await(() -> heard.contains("state 1"));
        tape.measure(82.4, 0);
        tape.measure(32.5, 1);
        // Waits for the later reading, then checks that the earlier one was heard as well.
        TestLicence.await(() -> heard.contains("32.5 1"));
        assertTrue(heard.contains("82.4 0"));

        // The code is reset so that the 0 checked after idling comes from the disconnect callback,
        // not from the connect.
        code.set(-99);
        api.disconnectRulerDevice(ruler, (c, m) -> code.set(c));
        idle(300);
        assertEquals(0, code.get());
        // The whole list is compared, which fixes both order and count: states 2 and 1 on connect,
        // the two readings, then states 3 and 0 on disconnect.
        assertEquals(List.of("state 2", "state 1", "82.4 0", "32.5 1", "state 3", "state 0"), heard);
    }
}
