/*
 * Drives a simulated Bluetooth kitchen scale through QNBleApi and checks the order in which the
 * pieces take effect. The kitchen config is stored before the device is built. A connect made
 * before a kitchen data listener exists is refused, and a second connect after the listener is set
 * succeeds. Weight frames then reach the listener, and the commands the scale received are
 * compared byte for byte with CmdBuilder output. After disconnect, the test checks that no further
 * frames are delivered.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.sim.SimulatedKitchenScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleKitchenDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Bluetooth kitchen scale through QNBleApi: weight frames, the config written, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class KitchenScaleTest {

    @Test
    public void kitchenScaleReportsWeightsAndTakesTheConfig() throws Exception {
        QNBleApi api = TestLicence.pass();
        List<String> frames = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        // Unit 12 and peel are set before connecting, and the two commands checked after the first
        // weigh are what the scale received.
        config.setUnit(12);
        config.setPeel(true);
        api.setBleKitchenDeviceConfig(config);

        SimulatedKitchenScale scale = new SimulatedKitchenScale("C1:00:00:00:00:0B");
        QNBleKitchenDevice device = api.buildKitchenDevice(scale.device, -50, scale.advertisement(), (c, m) -> { });
        assertNotNull(device);
        AtomicInteger code = new AtomicInteger(-1);
        api.connectBleKitchenDevice(device, (c, m) -> code.set(c));
        // Without a kitchen data listener the first connect answers ERROR_MISS_DATA_LISTENER, so a
        // listener must be set before connecting.
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), code.get());
        api.setKitchenDataListener(new QNBleKitchenDataListener() {
            public void onGetKitchenScaleData(QNBleKitchenDevice d, double weight, int unit, boolean stable,
                                              boolean zero, boolean overload) {
                frames.add(weight + " " + unit + " " + stable + " " + zero + " " + overload);
            }

            public void onKitchenConnectionChange(QNBleKitchenDevice d, int state) {
                states.add(state);
            }
        });
        api.connectBleKitchenDevice(device, (c, m) -> code.set(c));
        assertEquals(0, code.get());
        TestLicence.await(() -> states.contains(1));
        // Runs one second of main-looper time after the connected state, before the first weigh.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        scale.weigh(250, true, false);
        // Waits for exactly two written frames before comparing them.
        TestLicence.await(() -> scale.written.size() == 2);
        // The expected bytes come from CmdBuilder itself, so the test checks frame identity and
        // order without spelling out the bytes.
        assertArrayEquals(CmdBuilder.buildCmd(0x13, 4), scale.written.get(0));
        assertArrayEquals(CmdBuilder.buildCmd(0x13, 0x20), scale.written.get(1));
        scale.weigh(250, false, true);
        TestLicence.await(() -> frames.size() == 2);
        // Each string follows the listener's parameter order: weight, unit, stable, zero,
        // overload. The second weigh call, with its flags, comes back as 0.0 in unit 12.
        assertEquals(List.of("250.0 10 true false false", "0.0 12 false true true"), frames);

        // Adding 100 turns a success code of 0 into 100, which tells it apart from the 0 left by
        // the connect.
        api.disconnectDevice(device.getMac(), (c, m) -> code.set(c + 100));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(100, code.get());
        // States 2 and 1 come from the connect and 3 and 0 from the disconnect, with nothing in
        // between.
        assertEquals(List.of(2, 1, 3, 0), states);
        scale.weigh(300, true, false);
        // A condition that is already true pumps the main looper once, so any frame the
        // post-disconnect weigh produced would have been delivered.
        TestLicence.await(() -> true);
        assertEquals(2, frames.size());
    }
}
