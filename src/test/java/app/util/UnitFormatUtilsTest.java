package app.util;

import static org.junit.Assert.assertEquals;

import app.config.BitMapper;

import org.junit.Test;

/**
 * The conversions behind QNBleApi.convertWeight / convertWeightWithTargetUnit: the public unit
 * index (0 kg, 1 lb, 2 jin, 3 st+lb, 4 st) goes through BitMapper to the flag UnitFormatUtils takes.
 */
public class UnitFormatUtilsTest {

    private static double value(double kg, int unitIndex) {
        return UnitFormatUtils.toUnitValue(kg, BitMapper.toBitFlag(unitIndex));
    }

    private static String text(double kg, int unitIndex) {
        return UnitFormatUtils.formatWeight(kg, BitMapper.toBitFlag(unitIndex));
    }

    @Test
    public void kgRoundsToTwoDecimals() {
        assertEquals(70.0, value(70.0, 0), 0);
        assertEquals(70.13, value(70.126, 0), 0);
        assertEquals("70.00kg", text(70.0, 0));
    }

    @Test
    public void poundsComeInStepsOfPointTwo() {
        // 7000 * 11023 + 50000 = 77211000, / 100000 = 772, * 2 = 1544 tenths.
        assertEquals(154.4, value(70.0, 1), 0);
        // 80 kg = 176.37 lb: 8000 * 11023 + 50000 = 88234000 -> 882 * 2 = 1764 tenths.
        assertEquals(176.4, value(80.0, 1), 0);
        assertEquals(11.0, value(5.0, 1), 0);
        assertEquals("154.4lb", text(70.0, 1));
    }

    @Test
    public void jinIsTwiceKgRoundedTwice() {
        assertEquals(140.0, value(70.0, 2), 0);
        // 70.252 -> 70.25 -> 70.3
        assertEquals(70.3, value(35.126, 2), 0);
        assertEquals("140.0斤", text(70.0, 2));
    }

    @Test
    public void stonesUseThePoundValue() {
        // Both stone units give the pound value as a number.
        assertEquals(154.4, value(70.0, 3), 0);
        assertEquals(154.4, value(70.0, 4), 0);
        // 154.4 lb = 11 st 0.4 lb; 6.35 kg = 14.0 lb = 1 st; below 14 lb only pounds show.
        assertEquals("11st0.4lb", text(70.0, 3));
        assertEquals("1st", text(6.35, 3));
        assertEquals("11.0lb", text(5.0, 3));
        // 154.4 / 14 = 11.0286 -> two decimals.
        assertEquals("11.03st", text(70.0, 4));
    }
}
