/*
 * Checks ScaleMeasuredBean.generate(), which turns raw scale data plus a user profile into body
 * indices, and its Parcelable round trip. The bean helper pairs a BleScaleData with a fixed
 * 30-year-old, 175 cm user of gender 1, so the only inputs that vary are weight, 50 kHz resistance
 * and clothes weight. The BMI, body-fat and clothes assertions all rest on that fixed profile.
 */
package com.dravanex.scale.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dravanex.heightscale.constant.WorkMode;
import com.dravanex.heightscale.model.HeightModeStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScaleMeasuredBeanTest {

    /**
     * The birthday is thirty years before today, so the age seen by generate() stays 30 whenever
     * the test runs.
     */
    private static BleUser user(double clothes) {
        BleUser user = new BleUser();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        user.setHeight(175);
        user.setGender(1);
        user.setClothesWeight(clothes);
        return user;
    }

    /**
     * The 500 kHz resistance is always 40 below the 50 kHz one; resistance 0 makes both values 0
     * and -40.
     */
    private static ScaleMeasuredBean bean(double weight, int resistance, double clothes) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMethod(1);
        data.setResistance50(resistance);
        data.setResistance500(resistance - 40);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user(clothes));
        return bean;
    }

    @Test
    public void generateComputesIndicesThatFollowTheResistance() {
        // Both beans weigh 70 kg and differ only in resistance, so the body-fat comparison below
        // isolates the resistance effect.
        BleScaleData lean = bean(70, 450, 0).generate().getData();
        BleScaleData fat = bean(70, 650, 0).generate().getData();

        // 70 / 1.75² = 22.857, so a 0.05 tolerance around 22.9 accepts it.
        assertEquals(22.9, lean.getBmi(), 0.05);
        assertTrue(lean.getBodyfat() > 5 && lean.getBodyfat() < 40);
        assertTrue(fat.getBodyfat() > lean.getBodyfat());
        assertTrue(lean.getWater() > 40 && lean.getWater() < 75);
        assertTrue(lean.getMuscleMass() > 30 && lean.getMuscleMass() < 70);
        assertTrue(lean.getBone() > 1 && lean.getBone() < 5);
        assertTrue(lean.getBmr() > 1200 && lean.getBmr() < 2200);
        assertTrue(lean.getVisfat() > 0);
    }

    @Test
    public void clothesWeightIsDeductedUpToHalfTheWeight() {
        // 2 kg of clothes is taken off as given (70 − 2 = 68), while 50 kg is capped at half of
        // 70, leaving 35.
        assertEquals(68, bean(70, 500, 2).generate().getData().getWeight(), 1e-9);
        assertEquals(35, bean(70, 500, 50).generate().getData().getWeight(), 1e-9);
    }

    @Test
    public void invalidResistanceLeavesOnlyWeightBasedIndices() {
        // With resistance 0, BMI and BMR still come from weight and the user, while the
        // resistance-based indices stay at 0.
        BleScaleData data = bean(70, 0, 0).generate().getData();

        assertEquals(22.9, data.getBmi(), 0.05);
        assertTrue(data.getBmr() > 0);
        assertEquals(0, data.getBodyfat(), 0);
        assertEquals(0, data.getMuscleMass(), 0);
        assertEquals(0, data.getWater(), 0);
    }

    @Test
    public void heightScaleUsesTheMeasuredHeightForBmi() {
        // Height mode 1 makes generate() use the scale's 170 cm instead of the user's 175 cm: 65 /
        // 1.7² = 22.49, and the 1e-9 tolerance only passes if this is rounded to one decimal,
        // 22.5.
        ScaleMeasuredBean bean = bean(65, 0, 0);
        bean.getData().setHeight(170);
        bean.getData().setHeightMode(1);

        assertEquals(22.5, bean.generate().getData().getBmi(), 1e-9);
    }

    @Test
    public void parcelRoundTripKeepsDataUserAndHeightMode() {
        ScaleMeasuredBean bean = bean(70, 500, 1);
        bean.setHeightModeStatus(new HeightModeStatus(null, WorkMode.HEIGHT_AND_WEIGHT, null));
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before CREATOR reads it back, or reading would
        // start after the written data.
        parcel.setDataPosition(0);

        ScaleMeasuredBean copy = ScaleMeasuredBean.CREATOR.createFromParcel(parcel);

        assertEquals(70, copy.getData().getWeight(), 1e-9);
        assertEquals(500, copy.getData().getResistance50());
        assertEquals(175, copy.getUser().getHeight());
        assertEquals(1, copy.getUser().getClothesWeight(), 1e-9);
        // The height mode status is compared through its string form.
        assertEquals(bean.getHeightModeStatus().toString(), copy.getHeightModeStatus().toString());
    }
}
