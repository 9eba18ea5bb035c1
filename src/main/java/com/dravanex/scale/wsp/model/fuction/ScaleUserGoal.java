/*
 * Read-only goal record for one scale user slot: current and target weight and fat, plus a flag
 * per target telling whether that goal applies.
 */
package com.dravanex.scale.wsp.model.fuction;

/**
 * 秤端用户的目标值：当前与目标的体重、体脂，以及哪些目标生效
 */
public class ScaleUserGoal {
    private int index;
    private double weightNow;
    private double fatNow;
    private double weightGoal;
    private double fatGoal;
    private boolean weightEffect;
    private boolean fatEffect;

    /**
     * A goal belongs to a user slot 1..8.
     */
    public boolean isValid() {
        // Both bounds are exclusive, so the default index 0 and the index 9 fail, while 1 and 8
        // pass.
        return index > 0 && index < 9;
    }

    public int getIndex() {
        return index;
    }

    public double getWeightNow() {
        return weightNow;
    }

    public double getFatNow() {
        return fatNow;
    }

    public double getWeightGoal() {
        return weightGoal;
    }

    public double getFatGoal() {
        return fatGoal;
    }

    public boolean isWeightEffect() {
        return weightEffect;
    }

    public boolean isFatEffect() {
        return fatEffect;
    }
}
