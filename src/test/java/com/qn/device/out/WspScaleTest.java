/*
 * Exercises both kinds of WSP scale through QNBleApi against a simulated WSP scale: the new scale
 * through connectWspDevice and the old one through connectUserScaleDevice. One dynamic proxy
 * stands in for all the data and connection listeners and writes every callback into seen as
 * "method" or "method:value". Tests wait on those strings with await, read result codes through
 * run, and check the exact bytes the simulator received. device builds the advertisement by hand,
 * and bytes 8 and 18 of its manufacturer data pick the scale's kind and features. The final test
 * checks argument errors and expects each to stop before anything is written to the scale.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.sim.SimulatedWspScale;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** WSP scales (new and old) through QNBleApi, against SimulatedWspScale. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class WspScaleTest {
    /**
     * Copy-on-write lists, so the tests can read seen and stored while callbacks are still adding
     * to them.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<QNScaleStoreData> stored = new CopyOnWriteArrayList<>();
    /**
     * Holds the last code given to cb; run resets it before each call.
     */
    private final AtomicInteger code = new AtomicInteger();
    private final QNResultCallback cb = (c, m) -> code.set(c);
    private QNBleApi api;

    @Before
    public void setUp() throws Exception {
        api = TestLicence.pass();
        ClassLoader loader = getClass().getClassLoader();
        // One proxy serves both the WSP and user-scale data listener roles, so every data callback
        // reaches record.
        api.setDataListener((QNScaleDataListener) Proxy.newProxyInstance(loader,
                new Class<?>[]{QNWspScaleDataListener.class, QNUserScaleDataListener.class}, this::record));
        api.setBleConnectionChangeListener((QNBleConnectionChangeListener) Proxy.newProxyInstance(loader,
                new Class<?>[]{QNBleConnectionChangeListener.class}, this::record));
    }

    @After
    public void tearDown() {
        // Stops both WSP services so that no connection outlives the test.
        ScaleNewWspService.stop(RuntimeEnvironment.getApplication());
        ScaleWspBleService.stop(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newWspRegistersUserMeasuresDeletesIdentifiesAndDisconnects() {
        SimulatedWspScale scale = new SimulatedWspScale("C4:00:00:00:01:01", "QN-Scale");
        scale.registerSlot = 5;
        // Byte 8 = 0x04 in the manufacturer data.
        QNBleDevice device = device(scale, false, 0x04, 0);
        assertTrue(device.getDeviceType() == 140 && device.isNewWspScale());
        QNWspConfig config = new QNWspConfig();
        config.setRegist(true);
        config.setCurUser(user(0, 1234));
        connect(() -> api.connectWspDevice(device, config, cb));
        // The scale gives slot 5 (registerSlot), then reports events 4 and 6.
        await("wspRegisterUserComplete:5", "onScaleEventChange:4", "onScaleEventChange:6");
        assertTrue(seen.containsAll(Arrays.asList("onConnecting", "onConnected", "onServiceSearchComplete")));
        // Registration: op 1, slot 0, the secret low byte first; then the new slot is visited.
        byte[] register = scale.written.stream().filter(f -> f[0] == (byte) 0xA2).findFirst().get();
        assertArrayEquals(new byte[]{1, 0, (byte) 0xD2, 0x04}, Arrays.copyOfRange(register, 2, 6));
        assertArrayEquals(new byte[]{2, 5}, Arrays.copyOfRange(scale.lastWritten(0xA2), 2, 4));

        // An unsteady reading, then a steady one with two resistances, which must produce a fat
        // value.
        scale.sendWeight(false, 62.3, 0, 0);
        scale.sendWeight(true, 62.5, 500, 480);
        await("onGetUnsteadyWeight:62.3", "onGetScaleData:62.5+fat");

        assertEquals(0, run(() -> api.deleteScaleUsers(Arrays.asList(2, 4), cb)));
        await("onScaleEventChange:8");
        // Deleting users 2 and 4 sets bits 1 and 3: 2 + 8 = 0x0A.
        assertArrayEquals(new byte[]{4, 0x0A}, Arrays.copyOfRange(scale.lastWritten(0xA2), 2, 4));
        assertEquals(0, run(() -> api.updateUserScaleIdentifyWeight(60.0, cb)));
        await("onScaleEventChange:12");
        // Read low byte first, 0x04B0 = 1200, which is twenty times 60.0.
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x04}, Arrays.copyOfRange(scale.lastWritten(0xAC), 3, 5));
        // Reset and the fat switch are the old scale's only.
        assertEquals(1204, run(() -> api.restoreFactorySettingsCallback(cb)));
        assertEquals(1204, run(() -> api.setFatMeasurementSwitch(true, true, cb)));

        run(() -> api.disconnectDevice(device, cb));
        await("onDisconnected");
        // Extra time so that a second onDisconnected, if one came, would be caught by the next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, code.get());
        assertEquals(1, Collections.frequency(seen, "onDisconnected"));
    }

    @Test
    public void newWspWifiConfigTimeSyncSnAndStoredRecords() {
        SimulatedWspScale scale = new SimulatedWspScale("C4:00:00:00:01:02", "QN-Scale");
        // Byte 18 = 0x08 in the manufacturer data.
        QNBleDevice device = device(scale, false, 0, 0x08);
        QNWspConfig config = new QNWspConfig();
        config.setWifiConfig(new QNWiFiConfig());
        config.getWifiConfig().setSsid("home");
        config.getWifiConfig().setPwd("pw-123");
        config.setDataUrl("http://data.example/in");
        config.setOtaUrl("http://ota.example/fw");
        config.setEncryption("0123456789abcdef");
        config.setReadSN(true);
        // Rounded down to the whole second, because the time frame carries only seconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        connect(() -> api.connectWspDevice(device, config, cb));
        await("onScaleEventChange:1", "onScaleStateChange:10", "onScaleEventChange:2", "onScaleStateChange:11",
                "wspReadSnComplete:SN0001");
        // Each 0x5B frame carries a field number in byte 2 and the UTF-8 text from byte 3, with
        // the final byte left out.
        assertEquals(Arrays.asList("1=home", "2=pw-123", "3=http://data.example/in", "4=http://ota.example/fw",
                "5=0123456789abcdef"), scale.written.stream().filter(f -> f[0] == 0x5B)
                .map(f -> f[2] + "=" + new String(f, 3, f.length - 4, StandardCharsets.UTF_8)).collect(Collectors.toList()));

        // Time sync: [A0][0A][year lo][year hi][month][day][hour][minute][second], UTC.
        byte[] t = scale.lastWritten(0xA0);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The year is read little-endian; the month is shifted because Calendar counts months from
        // 0.
        utc.set((t[2] & 0xFF) | (t[3] & 0xFF) << 8, t[4] - 1, t[5], t[6], t[7], t[8]);
        assertTrue(utc.getTimeInMillis() >= before && utc.getTimeInMillis() <= System.currentTimeMillis());

        long base = 946684800L; // 2000-01-01 UTC
        scale.sendStored(2, 1, 700000000L, 61.0, 0, 0);
        scale.sendStored(2, 2, 700003600L, 61.4, 0, 0);
        TestLicence.await(() -> stored.size() == 2);
        assertEquals(61.0, stored.get(0).getWeight(), 0.001);
        assertEquals(61.4, stored.get(1).getWeight(), 0.001);
        // Stored times are seconds counted from base, so the SDK adds base before converting to
        // milliseconds.
        assertEquals(new Date((700003600L + base) * 1000), stored.get(1).getMeasureTime());
    }

    @Test
    public void oldWspThroughUserScaleApiMeasuresSwitchesFatResetsAndDisconnects() {
        SimulatedWspScale scale = new SimulatedWspScale("C4:00:00:00:01:03", "QN-Scale");
        // An old scale (service 181d) with bytes 8 and 18 both zero.
        QNBleDevice device = device(scale, true, 0, 0);
        assertTrue(device.getDeviceType() == 140 && device.isOldWspScale());
        QNUserScaleConfig config = new QNUserScaleConfig();
        config.setCurUser(user(2, 1111));
        connect(() -> api.connectUserScaleDevice(device, config, cb));
        await("onScaleEventChange:6");
        // Op 2 visits slot 2 with secret 1111 = 0x0457, low byte first.
        assertArrayEquals(new byte[]{2, 2, 0x57, 0x04}, Arrays.copyOfRange(scale.lastWritten(0xA2), 2, 6));

        scale.sendWeight(true, 70.2, 520, 500);
        await("onGetScaleData:70.2+fat");
        assertEquals(0, run(() -> api.setFatMeasurementSwitch(false, true, cb)));
        await("onScaleEventChange:14");
        // The fat switch (false, true) goes out in a 0xB8 frame as 0, 1.
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOfRange(scale.lastWritten(0xB8), 2, 4));
        assertEquals(0, run(() -> api.restoreFactorySettingsCallback(cb)));
        await("wspRestoreFactorySettings:true");

        // Disconnects by MAC string rather than by device.
        run(() -> api.disconnectDevice(device.getMac(), cb));
        await("onDisconnected");
        assertEquals(1, Collections.frequency(seen, "onDisconnected"));
    }

    @Test
    public void argumentErrorsStopBeforeConnecting() {
        SimulatedWspScale scale = new SimulatedWspScale("C4:00:00:00:01:04", "QN-Scale");
        QNBleDevice device = device(scale, false, 0, 0);
        QNWspConfig wsp = new QNWspConfig();
        wsp.setCurUser(user(1, 1));
        wsp.setRegist(true);
        wsp.setChange(true);
        // Asking to register and change at once is refused with 1203.
        assertEquals(1203, run(() -> api.connectWspDevice(device, wsp, cb)));
        wsp.setChange(false);
        wsp.setCurUser(user(0, 10000));
        // A secret of 10000 is refused with 1309 when registering.
        assertEquals(1309, run(() -> api.connectWspDevice(device, wsp, cb)));
        wsp.setRegist(false);
        wsp.setCurUser(user(9, 1));
        // Index 9, and also index 0 when not registering, are both refused with 1308.
        assertEquals(1308, run(() -> api.connectWspDevice(device, wsp, cb)));
        wsp.setCurUser(user(0, 1));
        assertEquals(1308, run(() -> api.connectWspDevice(device, wsp, cb)));
        wsp.setCurUser(null);
        wsp.setWifiConfig(new QNWiFiConfig());
        wsp.getWifiConfig().setSsid("home");
        wsp.setOtaUrl("http://ota.example/fw");
        wsp.setEncryption("0123456789abcdef");
        assertEquals(1203, run(() -> api.connectWspDevice(device, wsp, cb))); // neither server nor data url
        wsp.setDataUrl("http://data.example/in");
        wsp.setEncryption("0123456789abcde");
        // A 15-character encryption key is refused even after the data URL is set.
        assertEquals(1203, run(() -> api.connectWspDevice(device, wsp, cb)));

        QNUserScaleConfig userScale = new QNUserScaleConfig();
        userScale.setRegist(true);
        userScale.setCurUser(user(0, 10000));
        // The user-scale API uses its own codes: 1307 for the secret and 1306 for the index.
        assertEquals(1307, run(() -> api.connectUserScaleDevice(device, userScale, cb)));
        userScale.setRegist(false);
        userScale.setCurUser(user(9, 1));
        assertEquals(1306, run(() -> api.connectUserScaleDevice(device, userScale, cb)));

        // An old advertisement with byte 8 = 0x08 builds a bow scale.
        QNBleDevice bow = device(new SimulatedWspScale("C4:00:00:00:01:05", "QN-Scale"), true, 0x08, 0);
        QNWspConfig bowConfig = new QNWspConfig();
        bowConfig.setLongitude("200.5");
        bowConfig.setLatitude("30.2");
        assertTrue(bow.isBowScale());
        assertEquals(1203, run(() -> api.connectWspDevice(bow, bowConfig, cb))); // longitude out of range

        assertEquals(1204, run(() -> api.deleteScaleUsers(Arrays.asList(1), cb))); // nothing connected
        // After time passes, the checks below confirm that no connection started and no frame
        // reached the scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(seen.contains("onConnecting"));
        assertTrue(scale.written.isEmpty());
    }

    private int run(Runnable call) {
        // A call that never invokes its callback returns -1; only codes given during the call are
        // seen.
        code.set(-1);
        call.run();
        return code.get();
    }

    private void await(String... calls) {
        // Polls until every listed string has been recorded, in any order.
        TestLicence.await(() -> seen.containsAll(Arrays.asList(calls)));
    }

    /** Starts the connection and runs it past service discovery until the scale allows interaction. */
    private void connect(Runnable call) {
        assertEquals(0, run(call));
        await("onConnected");
        // Lets the connection run past service discovery before waiting for interaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        await("onStartInteracting");
    }

    private QNUser user(int index, int secret) {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        return api.buildUser("u1", 175, "male", birth.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, index, secret, (c, m) -> { });
    }

    /**
     * Advertisement of a WSP scale: service 181d (old, type 131) or ffa0 (new, type 132), name, company
     * ffff and 19 bytes of manufacturer data with bytes 8 and 18 as given.
     */
    private QNBleDevice device(SimulatedWspScale scale, boolean old, int byte8, int byte18) {
        // The advertisement is 40 bytes, zero-padded; the manufacturer data starts right after the
        // 21-byte head.
        byte[] adv = new byte[40];
        byte[] head = {2, 1, 6, 3, 3, (byte) (old ? 0x1D : 0xA0), (byte) (old ? 0x18 : 0xFF), 9, 9, 'Q', 'N', '-',
                'S', 'c', 'a', 'l', 'e', 22, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, adv, 0, head.length);
        adv[head.length + 8] = (byte) byte8;
        adv[head.length + 18] = (byte) byte18;
        return api.buildDevice(scale.device, -60, adv, cb);
    }

    /** Records each listener call as "method" or "method:second argument". */
    private Object record(Object proxy, Method m, Object[] a) {
        // Proxies also receive equals, hashCode and toString; equals compares by identity.
        if (m.getDeclaringClass() == Object.class) {
            return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : "listener";
        }
        // The value is the argument after the device, or none for single-argument callbacks.
        Object v = a.length < 2 ? null : a[1];
        if (v instanceof QNUser) {
            v = ((QNUser) v).getIndex();
        } else if (v instanceof QNScaleData) {
            List<QNScaleItemData> items = ((QNScaleData) v).getAllItem();
            // The value is the first item's value, plus "+fat" when the third item is positive.
            v = items.get(0).getValue() + (items.get(2).getValue() > 0 ? "+fat" : "");
        } else if (v instanceof List) {
            // Stored records are also collected in stored; the list itself is written into the
            // string.
            stored.addAll((List<QNScaleStoreData>) v);
        }
        seen.add(v == null ? m.getName() : m.getName() + ":" + v);
        return null;
    }
}
