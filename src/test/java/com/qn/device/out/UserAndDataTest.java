/*
 * Tests QNBleApi and QNUtils calls that need no device: user validation, weight conversion,
 * physique estimates, the hmac-gated calls and share-code decoding. setUp puts the API in the
 * post-licence state and fixes a birthday 35 years and 10 days back, so the user's age stays at 35
 * whatever the run date. The licence helper replaces the licence data with extra flags, which
 * switches gated features on partway through a test. The codes from the shared callback are
 * compared as whole lists, which fixes both order and count.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.BuildInfo;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import util.FileDataParser;

/** Users, weight conversions and the calculations that need no device: physique, hmac, share codes. */
@RunWith(RobolectricTestRunner.class)
public class UserAndDataTest {
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);
    private QNBleApi api;
    private Date birthday;

    @Before
    public void setUp() throws Exception {
        api = TestLicence.pass();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -10);
        c.add(Calendar.YEAR, -35);
        birthday = c.getTime();
    }

    /**
     * flags is pasted inside the JSON object after connect_other_flag, so it must begin with a
     * comma or be empty.
     */
    private static void licence(String flags) {
        BuildInfo.applyFileData(FileDataParser.parse("{\"app_id\":\"" + TestLicence.APP_ID + "\",\"connect_other_flag\":1" + flags + "}"));
    }

    /**
     * Returns the value of the first item with the given type and fails the test if none matches.
     */
    private static double item(QNScaleData data, int type) {
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    private QNUser user() {
        return api.buildUser("u1", 170, "male", birthday, cb);
    }

    @Test
    public void buildUserRules() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        UserShape none = UserShape.SHAPE_NONE;
        UserGoal noGoal = UserGoal.GOAL_NONE;
        // Gender is case-sensitive: "Male" is refused with 1302, while "male" is accepted
        // elsewhere.
        assertNull(api.buildUser("u1", 170, "Male", birthday, cb));
        assertNull(api.buildUser(null, 170, "male", birthday, cb));
        assertNull(api.buildUser("u1", 170, "male", null, cb));
        // A null birthday and a future birthday both answer 1303.
        assertNull(api.buildUser("u1", 170, "male", tomorrow.getTime(), cb));
        assertNull(api.buildUser("u1", 170, "male", birthday, 2, cb));
        // In the long form, a null shape and a negative clothes weight each answer 1203.
        assertNull(api.buildUser("u1", 170, "male", birthday, 0, null, noGoal, 0, 0, 0, null, cb));
        assertNull(api.buildUser("u1", 170, "male", birthday, 0, none, noGoal, -1, 0, 0, null, cb));
        assertEquals(List.of(1302, 1301, 1303, 1303, 1304, 1203, 1203), codes);

        codes.clear(); // a valid user; height is held to 40..240
        // The height of 250 is accepted but clamped to 240, as the next assertions show.
        QNUser full = api.buildUser("u2", 250, "female", birthday, 1, none, noGoal, 0.5, 3, 1234, null, cb);
        QNUser shortUser = user();
        assertEquals(List.of(0, 0), codes);
        assertEquals(List.of("u2", 240, "female", birthday, 1, 0.5, 3, 1234), List.of(full.getUserId(), full.getHeight(),
                full.getGender(), full.getBirthDay(), full.getAthleteType(), full.getClothesWeight(), full.getIndex(), full.getSecret()));
        // The short buildUser form defaults to athlete type 0 with no shape and no goal.
        assertEquals(List.of("u1", 0, none, noGoal), List.of(shortUser.getUserId(), shortUser.getAthleteType(),
                shortUser.getUserShape(), shortUser.getUserGoal()));
    }

    @Test
    public void physiqueNeedsTheLicenceFlagAndUsesTheArea() {
        QNUser user = user();
        // Without physique_flag in the licence, the call returns null.
        assertNull(api.physiqueCalculation(user, QNAreaType.AreaTypeOther.getCode(), 70, new Date()));
        licence(",\"physique_flag\":1");
        QNScaleData other = api.physiqueCalculation(user, QNAreaType.AreaTypeOther.getCode(), 70, new Date());
        QNScaleData asia = api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 70, new Date());
        assertEquals(70, item(other, 1), 0);
        // The BMI is 70 / 1.7² = 24.22, rounded to one place.
        assertEquals(24.2, item(other, 2), 1e-9);
        // Deurenberg: 1.2 * 24.22 + 0.23 * 35 - 10.8 - 5.4 = 20.9; Asia adds 3 points.
        assertEquals(20.9, item(other, 3), 1e-9);
        assertEquals(23.9, item(asia, 3), 1e-9);
    }

    @Test
    public void convertWeightToEachUnit() {
        // Kilograms round to two places, so 70.126 becomes 70.13.
        assertEquals(70.13, api.convertWeight(70.126, 0), 0);
        assertEquals("70.00kg", api.convertWeightWithTargetUnit(70.0, 0));
        // Pounds in 0.2 lb steps: 7000 * 11023 + 50000 = 77211000 -> 772 * 2 = 1544 tenths.
        assertEquals(154.4, api.convertWeight(70.0, 1), 0);
        assertEquals("154.4lb", api.convertWeightWithTargetUnit(70.0, 1));
        // Jin is kg * 2 rounded to one place: 70.252 -> 70.3.
        assertEquals(70.3, api.convertWeight(35.126, 2), 0);
        assertEquals("140.0斤", api.convertWeightWithTargetUnit(70.0, 2));
        // Both stone units give pounds as a number; the text splits stones and pounds.
        assertEquals(154.4, api.convertWeight(70.0, 3), 0);
        assertEquals(154.4, api.convertWeight(70.0, 4), 0);
        assertEquals("11st0.4lb", api.convertWeightWithTargetUnit(70.0, 3));
        // 6.35 kg gives 635 * 11023 + 50000 = 7049605, which becomes 70 * 2 = 140 tenths, or 14.0
        // lb. That is exactly one stone, so only "1st" is shown.
        assertEquals("1st", api.convertWeightWithTargetUnit(6.35, 3));
        // 5.0 kg gives 5561500, then 55 * 2 = 110 tenths, or 11.0 lb; under 14 lb there is no
        // stone part.
        assertEquals("11.0lb", api.convertWeightWithTargetUnit(5.0, 3));
        // Unit 4 text divides the 154.4 lb by 14, giving 11.03 st to two places.
        assertEquals("11.03st", api.convertWeightWithTargetUnit(70.0, 4));
        // A comma-decimal locale changes neither numbers nor text; ounces (12) take grams.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(70.13, api.convertWeight(70.126, 0), 0);
            assertEquals(17.6, api.convertWeight(500, 12), 0);
            assertEquals("17.6oz", api.convertWeightWithTargetUnit(500, 12));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void hmacCallsStopAtTheInvalidHmac() {
        QNUser user = user();
        codes.clear();
        Date now = new Date();
        assertNull(api.generateScaleData(user, "1234", 70, 500, 400, 0, "packed", now));
        // Only this call and the later recalculateScaleData pass cb, so the first expected code,
        // 1401, comes from here and 1402 from the call made after the flag.
        assertNull(api.recalculateScaleData(user, 500, 400, "packed", cb));
        assertNull(api.calculateScaleDataByHmac(user, "packed", null));
        licence(",\"res_encrypt_flag\":1");
        assertNull(api.generateScaleData(user, "1234", 70, 500, 400, 0, "packed", now));
        assertNull(api.recalculateScaleData(user, 500, 400, "packed", cb));
        assertEquals(List.of(1401, 1402), codes);
    }

    /** A share code as QNUtils reads it: three words, each rotated left by 15 bits, with the fields in a fixed byte order. */
    private static String shareCode(int sn1, int sn2, int sn3, int weight100, int stored50, int stored500) {
        // The three words are the serial bytes, the weight and first stored resistance, and the
        // second stored resistance. Each lists its bytes from most to least significant.
        int[] start = {sn2, 0, sn3, sn1};
        int[] second = {stored50 & 0xFF, weight100 >> 8, weight100 & 0xFF, stored50 >> 8};
        int[] end = {stored500 & 0xFF, 0, 0, stored500 >> 8};
        StringBuilder code = new StringBuilder();
        for (int[] word : new int[][]{start, second, end}) {
            // Packs the four bytes big-endian, each masked to 8 bits.
            int w = (word[0] & 0xFF) << 24 | (word[1] & 0xFF) << 16 | (word[2] & 0xFF) << 8 | (word[3] & 0xFF);
            // Rotating right by 15 reverses the decoder's left rotation. %08X gives eight
            // uppercase hex digits per word, so a code is 24 characters long.
            code.append(String.format("%08X", Integer.rotateRight(w, 15)));
        }
        return code.toString();
    }

    @Test
    public void decodeShareData() {
        QNUser user = user();
        codes.clear();
        // True resistances 500 / 400 are stored as 2a+3b = 2200 and 3a-2b = 700.
        String code = shareCode(0xAB, 0xCD, 0xEF, 7500, 2200, 700);
        QNShareData share = QNUtils.decodeShareData(code, user, cb);
        assertNotNull(share);
        // The serial reads back as sn1, sn2 and sn3 in that order, despite the shuffled byte
        // positions.
        assertEquals("ABCDEF", share.getSn());
        assertEquals(75.0, item(share.getQNScaleData(), 1), 0);
        assertTrue(item(share.getQNScaleData(), 3) > 0);
        long now = System.currentTimeMillis() / 1000;
        // The URL form takes a timestamp and a 60-second window; a timestamp of now falls inside
        // it.
        assertEquals("ABCDEF", QNUtils.decodeShareData("https://share.example/s?c=" + code + "&timestamp=" + now, 60, user, cb).getSn());
        // A timestamp 120 s old is outside the 60-second window, so the call returns null with
        // 1405.
        assertNull(QNUtils.decodeShareData("https://share.example/s?c=" + code + "&timestamp=" + (now - 120), 60, user, cb));
        assertNull(QNUtils.decodeShareData("12345", user, cb));
        // Twenty-four characters that are not hex answer 1203, while the too-short "12345" above
        // answered 1405.
        assertNull(QNUtils.decodeShareData("ZZZZZZZZZZZZZZZZZZZZZZZZ", user, cb));
        assertNull(QNUtils.decodeShareData("https://share.example/s?c=ABC", user, cb));
        assertEquals(List.of(0, 0, 1405, 1405, 1203, 1404), codes);
    }
}
