package com.dravanex.scale.decoder.utils;

/**
 * Unit code conversions.
 * SDK weight units are bit flags: 1 kg, 2 lb, 4 jin, 8 st+lb, 16 st. Kitchen units are 10 g,
 * 11 ml, 12 oz, 13 lb:oz, 14 ml(milk), sent on the kitchen link as the flags 1, 2, 4, 8, 16 (the
 * order of the scale's supported-unit mask).
 * Broadcast unit codes: 0 kg, 1 lb,
 * 2 jin, 3 st+lb, 4 st. A scale without the st unit shows st+lb instead.
 */
public class UnitTransform {

    private UnitTransform() {
    }

    public static int bleToBroadcast(int unit) {
        return bleToBroadcast(unit, true);
    }

    /**
     * Flags not listed here, including 1 (kg) and any combined flags, map to 0 (kg). For example,
     * 16 (st) gives 4, or gives 3 (st+lb) on a scale without the st unit.
     */
    public static int bleToBroadcast(int unit, boolean supportStUnit) {
        switch (unit) {
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return supportStUnit ? 4 : 3;
            default:
                return 0;
        }
    }

    /**
     * This is the inverse of bleToBroadcast; 0 and unknown codes give 1 (kg). A round trip keeps
     * every unit except st on a scale without it, which comes back as st+lb.
     */
    public static int broadcastToBle(int unitType, boolean supportStUnit) {
        switch (unitType) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return supportStUnit ? 16 : 8;
            default:
                return 1;
        }
    }

    /**
     * For example, 8 gives 13 (lb:oz), while 1 and any unknown flag give 10 (g).
     */
    public static int foodietBleToFoodietProtocol(int bleUnit) {
        switch (bleUnit) {
            case 2:
                return 11;
            case 4:
                return 12;
            case 8:
                return 13;
            case 16:
                return 14;
            default:
                return 10;
        }
    }

    /**
     * This is the inverse: a kitchen code becomes a flag. 10 and unknown codes give 1.
     */
    public static int foodietToBleProtocol(int unit) {
        switch (unit) {
            case 11:
                return 2;
            case 12:
                return 4;
            case 13:
                return 8;
            case 14:
                return 16;
            default:
                return 1;
        }
    }
}
