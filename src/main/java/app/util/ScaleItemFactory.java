/*
 * Builds one extended body-composition item for a scale measurement, chosen by an integer item
 * type. createScaleItem sets the item's name, value type and value. Some values come straight from
 * the measured percentages and weight. Others come from user-based reference formulas in the
 * private helpers, several of which call one another: weight control is built from fat control
 * plus muscle control. For the four control and standard-weight types there are three variants:
 * the caller's useAlternative flag, then BuildInfo.extendedFlag, then a default. Whatever the
 * type, an item whose measurement has a body fat of exactly 0 is returned with value 0.
 */
package app.util;

import com.dravanex.scale.model.BleScaleData;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNUser;

public class ScaleItemFactory {

    public static QNScaleItemData buildScaleItem(
            QNUser user,
            BleScaleData scaleData,
            int itemType
    ) {
        // Uses the non-alternative branches, so types 22 and 27–30 fall through to the
        // extended-flag or default formulas.
        return createScaleItem(user, scaleData, itemType, false);
    }

    /**
     * 创建体脂秤扩展项数据。
     *
     * @param user          用户信息
     * @param scaleData     测量到的体脂秤数据
     * @param itemType      扩展项类型
     * @param useAlternative 是否使用替代算法
     */
    public static QNScaleItemData createScaleItem(
            QNUser user,
            BleScaleData scaleData,
            int itemType,
            boolean useAlternative
    ) {
        QNScaleItemData item = new QNScaleItemData();
        item.setType(itemType);

        // Read before the switch because the zeroing at the end applies to every type, including
        // resistance and unknown types.
        boolean hasBodyfat = scaleData.getBodyfat() != 0.0;

        double value;

        switch (itemType) {
            case 21:
                item.setName("fat mass");
                item.setValueType(0);
                // Body fat is a percentage of weight, e.g. 70 kg at 20 % gives 14.0 kg.
                value = scaleData.getWeight() * scaleData.getBodyfat() / 100.0;
                item.setValue(value);
                break;

            case 22:
                item.setName("obesity degree");
                item.setValueType(0);
                if (useAlternative) {
                    // Ideal weight is height in metres squared times 22 (21 for "female"); 175 cm
                    // gives 67.375, so 70 kg yields about 103.9.
                    double idealWeight = calcBaseBodyMass(user, scaleData);
                    value = scaleData.getWeight() / idealWeight * 100.0;
                } else {
                    double standardWeight = getStandardWeight(user);
                    // With the default standard weight, 175 cm male gives 66.5, and 70 kg yields
                    // (70 − 66.5)·100/66.5 ≈ 5.26; only this branch is clamped to 0–100.
                    value = ((scaleData.getWeight() - standardWeight) * 100.0) / standardWeight;
                    if (value > 100.0) value = 100.0;
                    if (value < 0.0) value = 0.0;
                }
                item.setValue(value);
                break;

            case 23:
                item.setName("water content");
                item.setValueType(0);
                value = scaleData.getWeight() * scaleData.getWater() / 100.0;
                item.setValue(value);
                break;

            case 24:
                item.setName("protein mass");
                item.setValueType(0);
                value = scaleData.getWeight() * scaleData.getProtein() / 100.0;
                item.setValue(value);
                break;

            case 25:
                item.setName("mineral salt");
                item.setValueType(1);
                // Value type 1 marks an integer grade (2, 1 or 0) rather than a mass.
                item.setValue(calcMineralSalt(user, scaleData));
                break;

            case 26:
                item.setName("best visual weight");
                item.setValueType(0);
                item.setValue(getBestVisualWeight(user));
                break;

            case 27:
                item.setName("stand weight");
                item.setValueType(0);
                if (useAlternative) {
                    item.setValue(calcWeightPlusMass(user, scaleData));
                } else if (isExtendedModel()) {
                    item.setValue(calcStandardWeightAlt(user, scaleData));
                } else {
                    item.setValue(getStandardWeight(user));
                }
                break;

            case 28:
                item.setName("weight control");
                item.setValueType(0);
                if (useAlternative) {
                    item.setValue(calcWeightControl(user, scaleData));
                } else if (isExtendedModel()) {
                    item.setValue(calcWeightControlAlt(user, scaleData));
                } else {
                    item.setValue(calcWeightControlDelta(user, scaleData));
                }
                break;

            case 29:
                item.setName("fat control");
                item.setValueType(0);
                if (useAlternative) {
                    item.setValue(calcTargetFatMass(user, scaleData));
                } else if (isExtendedModel()) {
                    item.setValue(calcFatControlAmount(user, scaleData));
                } else {
                    item.setValue(calcFatControlDelta(user, scaleData));
                }
                break;

            case 30:
                item.setName("muscle control");
                item.setValueType(0);
                if (useAlternative) {
                    item.setValue(calcUnaccountedMass(user, scaleData));
                } else if (isExtendedModel()) {
                    item.setValue(calcMuscleControl(user, scaleData));
                } else {
                    item.setValue(calcMuscleAdjustment(user, scaleData));
                }
                break;

            case 31:
                item.setName("muscle mass rate");
                item.setValueType(0);
                value = scaleData.getMuscleMass() / scaleData.getWeight() * 100.0;
                item.setValue(value);
                break;

            // 脂肪肝风险
            case 32:
                item.setName("fatty liver risk");
                item.setValueType(1);
                // Visceral fat level is banded into a risk grade 0–4 by getLevel.
                item.setValue(getLevel(scaleData.getVisfat()));
                break;

            case 33:
                item.setName("resistance 50khz");
                item.setValueType(1);
                // Row 0 selects the 50 kHz formula in convertResistance and row 1 the 500 kHz
                // formula; both read the two raw impedances.
                item.setValue(convertResistance(0, scaleData.getResistance50(), scaleData.getResistance500()));
                break;

            case 34:
                item.setName("resistance 500khz");
                item.setValueType(1);
                item.setValue(convertResistance(1, scaleData.getResistance50(), scaleData.getResistance500()));
                break;

            case 111:
                item.setName("mineral salt rate");
                item.setValueType(0);
                // The remainder after the protein, fat and water percentages; e.g. 18, 20 and 55
                // leave 7.
                value = 100.0 - scaleData.getProtein() - scaleData.getBodyfat() - scaleData.getWater();
                item.setValue(value);
                break;

            case 112:
                item.setName("skeletal muscle mass");
                item.setValueType(0);
                // Muscle is a percentage of weight here, e.g. 40 % of 70 kg gives 28.0.
                value = scaleData.getMuscle() * scaleData.getWeight() / 100.0;
                item.setValue(value);
                break;

            case 113:
                item.setName("right upper limb fat mass");
                item.setValueType(0);
                // The segment fat values are treated as percentages of total weight, so 5 % of 70
                // kg gives 3.5 kg; the four other limb and trunk cases use the same conversion.
                item.setValue(percentOf(scaleData.getFatRH(), scaleData.getWeight()));
                break;

            case 114:
                item.setName("left upper limb fat mass");
                item.setValueType(0);
                item.setValue(percentOf(scaleData.getFatLH(), scaleData.getWeight()));
                break;

            case 115:
                item.setName("trunk fat mass");
                item.setValueType(0);
                item.setValue(percentOf(scaleData.getFatT(), scaleData.getWeight()));
                break;

            case 116:
                item.setName("right leg fat mass");
                item.setValueType(0);
                item.setValue(percentOf(scaleData.getFatRF(), scaleData.getWeight()));
                break;

            case 117:
                item.setValueType(0);
                item.setName("left leg fat mass");
                item.setValue(percentOf(scaleData.getFatLF(), scaleData.getWeight()));
                break;

            default:
                // 未定义的扩展项不设置值
                break;
        }

        // 如果没有体脂，则强制置 0
        if (!hasBodyfat) {
            // A zero body fat is taken as a measurement without impedance data, so every item,
            // including the integer grades, reads 0.
            item.setValue(0.0);
        }

        return item;
    }

    // ---------------------- 辅助方法 ----------------------

    private static boolean isExtendedModel() {
        // Only an extendedFlag of exactly 1 selects the extended formulas for types 27–30.
        return BuildInfo.extendedFlag == 1;
    }

    private static double percentOf(double ratio, double weight) {
        return ratio * weight / 100.0;
    }

    /**
     * 由 50kHz 与 500kHz 阻抗折算阻抗值
     */
    private static int convertResistance(int resistanceRow, int z50, int z500) {
        // With no 500 kHz reading, both formulas work from the 50 kHz value alone; z50 = 500 then
        // gives 666 for row 0 (500/3 truncates to 166) and 500 for row 1.
        if (z500 == 0) {
            z500 = z50;  // 未检测到 500kHz 时用 50kHz 替代
        }
        if (resistanceRow == 0) {
            // Integer division truncates each term before the sum.
            return z50 / 3 + z500;
        } else {
            return z50 / 2 + z500 / 2;
        }
    }

    /**
     * 根据内脏脂肪等级映射脂肪肝风险等级
     */
    private static int getLevel(int riskValue) {
        // Bands: 0–7 → 0, 8–9 → 1, 10–12 → 2, 13–14 → 3, 15 and above → 4; a negative level also
        // gives 0.
        if (riskValue >= 0 && riskValue < 8) return 0;
        if (riskValue >= 8 && riskValue < 10) return 1;
        if (riskValue >= 10 && riskValue < 13) return 2;
        if (riskValue >= 13 && riskValue < 15) return 3;
        if (riskValue >= 15) return 4;
        return 0;
    }

    private static double calcBaseBodyMass(QNUser user, BleScaleData data) {
        // Any gender other than "female", including null, takes the factor 22.
        int factor = "female".equals(user.getGender()) ? 21 : 22;
        double heightM = user.getHeight() / 100.0;
        return heightM * heightM * factor;
    }

    private static double calcWaterMass(QNUser user, BleScaleData data) {
        double factor = "female".equals(user.getGender()) ? 0.56705 : 0.62406;
        // The reference water, protein and bone masses are fixed shares of this height-based mass,
        // so they depend only on height and gender, not on the measurement.
        return calcBaseBodyMass(user, data) * factor;
    }

    private static double calcProteinMass(QNUser user, BleScaleData data) {
        double factor = "female".equals(user.getGender()) ? 0.1526 : 0.16785;
        return calcBaseBodyMass(user, data) * factor;
    }

    private static double calcBoneMass(QNUser user, BleScaleData data) {
        double factor = "female".equals(user.getGender()) ? 0.05235 : 0.05782;
        return calcBaseBodyMass(user, data) * factor;
    }

    private static double calcUnaccountedMass(QNUser user, BleScaleData data) {
        double waterMass = calcWaterMass(user, data);
        double proteinMass = calcProteinMass(user, data);
        double boneMass = calcBoneMass(user, data);
        double calculated = waterMass + proteinMass + boneMass;

        // Water and protein are percentages of weight while bone is already in kg, so the three
        // are summed as kg.
        double measured = data.getWeight() * data.getWater() / 100.0
                + data.getWeight() * data.getProtein() / 100.0
                + data.getBone();

        double excess = measured - calculated;
        // A measured total at or above the reference gives 0. Otherwise the shortfall is returned;
        // e.g. 175 cm male, 70 kg, water 55 %, protein 18 %, bone 3.0 kg gives about 57.25 − 54.1
        // = 3.15.
        if (excess > 0.0) {
            return 0.0;
        }
        return calculated - measured;
    }

    private static double calcTargetFatMass(QNUser user, BleScaleData data) {
        double targetFatRatio = "female".equals(user.getGender()) ? 0.23 : 0.15;
        double unaccounted = calcUnaccountedMass(user, data);
        double fatMass = data.getWeight() * data.getBodyfat() / 100.0;

        if (unaccounted != 0.0) {
            // Solves for the fat change that brings fat to the target share of the adjusted
            // weight. With 0.15, 70 kg, 20 % fat and 3.15 kg unaccounted, that is (10.97 −
            // 14)/0.85 ≈ −3.56, and a negative value means fat to lose.
            return (targetFatRatio * data.getWeight() + targetFatRatio * unaccounted - fatMass)
                    / (1.0 - targetFatRatio);
        }
        return (targetFatRatio * data.getWeight() - fatMass) / (1.0 - targetFatRatio);
    }

    private static double calcWeightControl(QNUser user, BleScaleData data) {
        // Continuing the example, −3.56 + 3.15 ≈ −0.41 kg.
        return calcTargetFatMass(user, data) + calcUnaccountedMass(user, data);
    }

    private static double calcMuscleControl(QNUser user, BleScaleData data) {
        double waterMass = getReferenceWaterMass(user, data.getWeight());
        double muscleMass = getReferenceMuscleMass(user, data.getWeight());
        double boneMass = getReferenceBoneMass(user, data.getWeight());
        // References scale with the current weight; for an Asian male of 70 kg: water 42 + muscle
        // 11.9 + bone 2.9 = 56.8.
        double referenceSum = waterMass + muscleMass + boneMass;

        double lbm = data.getLbm();
        // Lean mass above the reference gives 0, otherwise the shortfall rounded to one decimal,
        // e.g. lbm 55 against 56.8 gives 1.8.
        if (lbm - referenceSum > 0.0) {
            return 0.0;
        }
        return UnitFormatUtils.roundDouble(referenceSum - lbm, 1);
    }

    private static double getReferenceBoneMass(QNUser user, double weight) {
        // Asian users get fixed kg bands (male: up to 60, up to 75, above; female: up to 45, up to
        // 60, above); other users get a fixed share of weight.
        if (user.isAsia()) {
            if (user.isMale()) {
                if (weight <= 60.0) return 2.5;
                if (weight > 60.0 && weight < 75.0) return 2.9;
                return 3.2;
            } else {
                if (weight <= 45.0) return 1.8;
                if (weight > 45.0 && weight < 60.0) return 2.2;
                return 2.5;
            }
        }
        if (user.isMale()) {
            return 0.04 * weight;
        }
        return 0.0325 * weight;
    }

    private static double getReferenceMuscleMass(QNUser user, double weight) {
        if (user.isMale()) {
            return 0.17 * weight;
        }
        return 0.15 * weight;
    }

    private static double getReferenceWaterMass(QNUser user, double weight) {
        if (user.isAsia()) {
            return user.isMale() ? 0.6 * weight : 0.525 * weight;
        }
        return user.isMale() ? 0.575 * weight : 0.525 * weight;
    }

    private static double calcMuscleAdjustment(QNUser user, BleScaleData data) {
        double standardWeight = getStandardWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double baseFactor = getBaseFactor(user);

        // The three default control formulas share these two cases: over the standard weight with
        // fat more than 1 point above the base factor, or more than 1 kg under it with fat below
        // the base factor. In each case fat control plus muscle adjustment equals weight control;
        // e.g. 175 cm male, 70 kg, 20 % fat gives 1.17 + (−3.5) = −2.33.
        if (weight > standardWeight && bodyfat > baseFactor + 1.0) {
            return (bodyfat - baseFactor) / 100.0 * weight * 1.0 / 3.0;
        }
        if (weight < standardWeight - 1.0 && bodyfat < baseFactor) {
            return (standardWeight - weight) * 2.0 / 3.0;
        }
        return 0.0;
    }

    private static double calcFatControlAmount(QNUser user, BleScaleData data) {
        double targetRatio = getFatRatio(user);
        double weight = data.getWeight();
        double muscleControl = calcMuscleControl(user, data);
        double currentFat = weight * data.getBodyfat() * 0.01;

        double amount;
        // A muscle shortfall raises the weight the target fat share is taken from. For an Asian
        // male with 70 kg, 20 % fat and 1.8 muscle control: (0.16·71.8 − 14)/0.84 ≈ −3.0.
        if (muscleControl != 0.0) {
            amount = targetRatio * (weight + muscleControl) - currentFat;
        } else {
            amount = targetRatio * weight - currentFat;
        }
        amount /= (1.0 - targetRatio);
        return UnitFormatUtils.roundDouble(amount, 1);
    }

    private static double getFatRatio(QNUser user) {
        // The special-model check comes first, so it overrides the regional ratios.
        if (BuildInfo.isSpecialModel()) {
            return user.isMale() ? 0.15 : 0.2;
        }
        if (user.isAsia()) {
            return user.isMale() ? 0.16 : 0.26;
        }
        return user.isMale() ? 0.15 : 0.23;
    }

    private static double calcFatControlDelta(QNUser user, BleScaleData data) {
        double standardWeight = getStandardWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double baseFactor = getBaseFactor(user);

        if (weight > standardWeight && bodyfat > baseFactor + 1.0) {
            return -(bodyfat - baseFactor) / 100.0 * weight;
        }
        if (weight < standardWeight - 1.0 && bodyfat < baseFactor) {
            return (standardWeight - weight) * 1.0 / 3.0;
        }
        return 0.0;
    }

    private static double calcWeightControlDelta(QNUser user, BleScaleData data) {
        double standardWeight = getStandardWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double baseFactor = getBaseFactor(user);

        if (weight > standardWeight && bodyfat > baseFactor + 1.0) {
            return -(bodyfat - baseFactor) / 100.0 * weight * 2.0 / 3.0;
        }
        if (weight < standardWeight - 1.0 && bodyfat < baseFactor) {
            return standardWeight - weight;
        }
        return 0.0;
    }

    private static double calcWeightControlAlt(QNUser user, BleScaleData data) {
        double fatControl = calcFatControlAmount(user, data);
        double muscleControl = calcMuscleControl(user, data);
        // Continuing the extended example, −3.0 + 1.8 gives −1.2 kg.
        return UnitFormatUtils.roundDouble(fatControl + muscleControl, 1);
    }

    private static double getBaseFactor(QNUser user) {
        // Any gender other than "male" takes 22.
        return user.getGender().equals("male") ? 15.0 : 22.0;
    }

    private static double getBestVisualWeight(QNUser user) {
        if (user.getGender().equals("male")) {
            // Height in cm minus 100, scaled; 175 cm male gives 67.5.
            return 0.9f * (user.getHeight() - 100);
        }
        return 0.8f * (user.getHeight() - 100);
    }

    private static int calcMineralSalt(QNUser user, BleScaleData data) {
        // Bone mass in kg is compared against the kg bands; the return is 2, 1 or 0 for below,
        // within and above the range.
        double boneMass = data.getBone();
        double weight = data.getWeight();

        // Bands by weight (male ≤60 / <75 / above, female ≤45 / <60 / above). The float bounds are
        // widened to double, so a bone mass of exactly 2.3 compares above 2.3f; e.g. a 70 kg male
        // with 3.2 kg bone gives 0.
        if (user.getGender().equals("male")) {
            if (weight <= 60.0) {
                if (boneMass < 2.3f) return 2;
                if (boneMass >= 2.3f && boneMass <= 2.7f) return 1;
                return 0;
            }
            if (weight < 75.0) {
                if (boneMass < 2.7f) return 2;
                if (boneMass >= 2.7f && boneMass <= 3.1f) return 1;
                return 0;
            }
            if (boneMass < 3.0f) return 2;
            if (boneMass >= 3.0f && boneMass <= 3.4f) return 1;
            return 0;
        } else {
            if (weight <= 45.0) {
                if (boneMass < 1.6f) return 2;
                if (boneMass >= 1.6f && boneMass <= 2.0f) return 1;
                return 0;
            }
            if (weight < 60.0) {
                if (boneMass < 2.0f) return 2;
                if (boneMass >= 2.0f && boneMass <= 2.4f) return 1;
                return 0;
            }
            if (boneMass < 2.3f) return 2;
            if (boneMass >= 2.3f && boneMass <= 2.7f) return 1;
            return 0;
        }
    }

    private static double calcStandardWeightAlt(QNUser user, BleScaleData data) {
        double weightControl = calcWeightControlAlt(user, data);
        // Continuing the extended example, 70 + (−1.2) gives 68.8.
        return UnitFormatUtils.roundDouble(data.getWeight() + weightControl, 1);
    }

    private static double calcWeightPlusMass(QNUser user, BleScaleData data) {
        double weightControl = calcWeightControl(user, data);
        // Unlike the extended variant, the sum is not rounded.
        return data.getWeight() + weightControl;
    }

    private static double getStandardWeight(QNUser user) {
        // Any gender other than "female" uses the second formula; 160 cm female gives 0.45·(219.2
        // − 110) ≈ 49.14 and 175 cm male gives 66.5.
        if (user.getGender().equals("female")) {
            return 0.45f * (user.getHeight() * 1.37f - 110.0f);
        }
        return 0.7f * (user.getHeight() - 80);
    }

}
