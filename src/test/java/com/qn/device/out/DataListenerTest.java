/*
 * Checks that a finished measurement handed to MeasurePresenter for a connected scale reaches the
 * app's QNScaleDataListener as QNScaleData, with indices that depend on the kind of scale
 * advertised. The measure helper connects the device built from a ScaleAdvertiser, feeds the same
 * 70 kg, 500 ohm reading, and returns the received items keyed by type. One test compares a
 * body-fat model with a weight-only model.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.sim.ScaleAdvertiser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataListenerTest {

    /** Records the finished measurements the app's data listener gets. */
    static class Seen implements QNScaleDataListener {
        final List<QNBleDevice> devices = new ArrayList<>();
        /**
         * Parallel lists: the device at each index came with the data at the same index.
         */
        final List<QNScaleData> data = new ArrayList<>();

        public void onGetScaleData(QNBleDevice device, QNScaleData d) {
            devices.add(device);
            data.add(d);
        }

        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
        }

        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) {
        }

        public void onGetElectric(QNBleDevice device, int electric) {
        }

        public void onScaleStateChange(QNBleDevice device, int status) {
        }

        public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
        }

        public void readSnComplete(QNBleDevice device, String sn) {
        }

        public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) {
        }

        public void onGetBleVer(QNBleDevice device, int bleVer) {
        }
    }

    /**
     * The app sets its data listener and connects the scale built from its advertisement; the scale side
     * then hands a 70 kg / 500 ohm measurement to the presenter, which computes the indices and broadcasts it.
     * Returns the items the listener got, by type.
     */
    private static Map<Integer, Double> measure(ScaleAdvertiser scale) throws Exception {
        QNBleApi api = TestLicence.pass();
        Seen seen = new Seen();
        api.setDataListener(seen);
        QNBleDevice device = api.buildDevice(scale.device, -60, scale.record, (c, m) -> { });
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        QNUser user = api.buildUser("u1", 175, "male", birthday.getTime(), (c, m) -> { });
        List<Integer> codes = new ArrayList<>();
        api.connectDevice(device, user, (c, m) -> codes.add(c));
        // connectDevice must answer exactly once, synchronously, with OK.
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);

        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setMethod(1);
        data.setResistance50(500);
        data.setResistance500(460);
        data.setMeasureTime(new Date());
        // The MAC ties the measurement to the connected scale, so the listener's device carries
        // the same MAC.
        data.setMac(scale.mac);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user.toBleUser(user, false));
        // The presenter is keyed by the same MAC as the scale.
        new MeasurePresenter(scale.mac, RuntimeEnvironment.getApplication()).onGetData(bean, false, null);
        TestLicence.await(() -> !seen.data.isEmpty());

        assertEquals(scale.mac, seen.devices.get(0).getMac());
        // Keyed by item type; if a type were repeated, only its last value would remain.
        Map<Integer, Double> items = new HashMap<>();
        for (QNScaleItemData item : seen.data.get(0).getAllItem()) {
            items.put(item.getType(), item.getValue());
        }
        return items;
    }

    @Test
    public void bodyFatScaleDeliversComputedIndices() throws Exception {
        Map<Integer, Double> items = measure(ScaleAdvertiser.plainScale("C4:DD:57:00:00:11", "QN-Scale", 0x0F10));
        assertEquals(70, items.get(1), 1e-9);
        // 70 / 1.75² = 22.86, within 0.05 of 22.9.
        assertEquals(22.9, items.get(2), 0.05);
        double fat = items.get(3);
        assertTrue(fat > 5 && fat < 40);
        assertTrue(items.get(6) > 40 && items.get(9) > 1200);
        // fat mass (21) follows weight and body fat rate
        assertEquals(70 * fat / 100, items.get(21), 0.01);
    }

    @Test
    public void weightOnlyScaleDeliversWeightAndBmiOnly() throws Exception {
        // The reading still carries a 500 ohm resistance, but this model's advertisement must
        // leave every item above type 2 at zero.
        Map<Integer, Double> items = measure(ScaleAdvertiser.weightOnlyScale("C4:DD:57:00:00:12", "QN-Scale", 0x0F11));
        assertEquals(70, items.get(1), 1e-9);
        assertEquals(22.9, items.get(2), 0.05);
        // Only the item types present in the map are checked.
        for (Map.Entry<Integer, Double> e : items.entrySet()) {
            if (e.getKey() > 2) {
                assertEquals("item " + e.getKey(), 0, e.getValue(), 0);
            }
        }
    }
}
