/*
 * Holds one measurement (weight, time, device address, raw and corrected impedances, optional
 * eight-electrode impedances) and the body metrics derived from it. init and initHeightScale pass
 * two-frequency impedances to calc. initWithSecAthlete estimates from weight alone. The
 * eight-electrode paths first combine segment impedances, call calc, then split body fat across
 * the segments. calc always clears every derived field, sets BMI and BMR, stops when the impedance
 * is out of range, and otherwise hands fat, water and protein to fill for the remaining metrics.
 * weight must be set before any calculation, because every formula reads that field.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 一次测量的数据与由它计算出的身体指标.
 * <p>
 * 阻抗加密：加密的秤把每个阻抗发成
 * resistance ^ PUBLIC_RESISTANCE_KEY，即每个字节异或 0x5A，MeasureDecoder.resistanceCrypt 按字节还原。
 * 公开阻抗用同一运算，calcDecryptPublicResistance 还原它。
 * <p>
 * 指标公式（取自公开文献）：
 * 去脂体重 FFM = 0.518·H²/R50 + 0.231·W + 4.229·男 + 3.3（Kyle 形式，电抗项的均值并入常数），
 * 总体水 TBW = 0.40·H²/R500 + 0.18·W + 1.2（男）/ 0.40·H²/R500 + 0.11·W + 3.75（女）（Sun 形式，50 kHz 系数
 * 按 R500 ≈ 0.9·R50 换算），不超过 0.8·FFM，
 * 骨量 = 5.5% FFM，蛋白质 = FFM − 水 − 骨量，骨骼肌 = 50%（男）/ 45%（女）FFM，
 * 无阻抗时的体脂估算用 Deurenberg 的 BMI 公式，BMR 用 Mifflin-St Jeor。
 * 算法 8（亚洲）体脂 +3 个百分点，运动员体脂 ×0.85，算法 7 为八电极。
 */
public class BleScaleData implements Parcelable, Cloneable {
    /**
     * 公开阻抗的异或密钥，每字节 0x5A
     */
    public static final int PUBLIC_RESISTANCE_KEY = 0x5A5A;
    /**
     * 有效阻抗范围（欧姆）；之外视为没有测到阻抗
     */
    private static final int MIN_RESISTANCE = 100;
    private static final int MAX_RESISTANCE = 1500;
    /**
     * 无阻抗估算时蛋白质占去脂体重的比例（参考人体：水 73.2%，蛋白质 19.5%，其余为矿物质）
     */
    private static final double ADJUST_PROTEIN = 0.195;
    /**
     * Fixed shares of fat-free mass. The water share is used only by the weight-only estimate. The
     * bone share feeds bone mass and muscle mass, and it is subtracted to leave the protein
     * remainder in calc.
     */
    private static final double WATER_OF_FFM = 0.732;
    private static final double BONE_OF_FFM = 0.055;

    /**
     * 八电极阻抗（欧姆）数组的顺序：LH, RH, LF, RF, T，每段先 20 kHz 后 100 kHz
     */
    private static final double[] SEGMENT_FAT_SHARE = {0.055, 0.055, 0.185, 0.185, 0.52};
    /**
     * Reference resistance share of each segment, in the same LH, RH, LF, RF, T order. calcEight
     * divides a segment's 20 kHz impedance by this share and multiplies by SEGMENT_FAT_SHARE. A
     * segment that reads high relative to its share therefore receives more of the body fat.
     */
    private static final double[] SEGMENT_RESISTANCE_SHARE = {0.5, 0.5, 0.45, 0.45, 0.05};

    private double weight;
    private Date measureTime;
    private String mac;
    private int method;
    private double height;
    private int heightMode;
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    private int heartRate;
    private double heartIndex;
    private int lbPrecision;
    private boolean eightData;
    /**
     * Ten slots, one 20 kHz and one 100 kHz value per segment. While they stay at the zero
     * default, calcEight treats the data as invalid and only BMI and BMR come out.
     */
    private double[] eightResistances = new double[10];
    private double[] originEightResistances = new double[10];

    private double bmi;
    private double bodyfat;
    private double water;
    private double muscle;
    private double muscleMass;
    private double bone;
    private double lbm;
    private double protein;
    private double subfat;
    private double score;
    private int visfat;
    private int bmr;
    private int bodyAge;
    private int bodyShape;
    private double fatLH;
    private double fatRH;
    private double fatLF;
    private double fatRF;
    private double fatT;

    public BleScaleData() {
    }

    /**
     * Default protein share that callers can pass as adjustProtein to initWithSecAthlete.
     */
    public static double getAdjustProtein() {
        return ADJUST_PROTEIN;
    }

    /**
     * 用户身高计算全部指标；算法 7 且有八电极数据时按八电极计算（scaleProtocolType 不影响公式）
     */
    public void init(int method, BleUser user, int scaleProtocolType) {
        // The eight-electrode calculation runs only for algorithm 7 and only after eight-electrode
        // data has been flagged. It uses the corrected segment impedances and returns without
        // running the two-frequency path.
        if (method == 7 && isEightData()) {
            calcEightData(user, true);
            return;
        }
        // Otherwise the two-frequency impedances feed calc, each preferring the corrected value
        // when it is positive. A missing or out-of-range 50 kHz value leaves only BMI and BMR.
        calc(method, user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType(),
                realResistance(trueResistance50, resistance50), realResistance(trueResistance500, resistance500));
    }

    /**
     * 身高秤：用秤测得的身高计算指标
     */
    public void initHeightScale(int method, BleUser user, double height) {
        // Same as the two-frequency branch of init, except that the height argument replaces the
        // user's stored height. No eight-electrode branch is taken, even for algorithm 7.
        calc(method, height, user.calcAge(), user.getGender(), user.getAthleteType(),
                realResistance(trueResistance50, resistance50), realResistance(trueResistance500, resistance500));
    }

    /**
     * 只有体重时按身高、年龄、性别推算体质（Deurenberg），adjustProtein 为蛋白质占去脂体重的比例
     */
    public void initWithSecAthlete(int algorithm, int height, int age, int gender, int athleteType, double adjustProtein) {
        // Unlike init, this path records the algorithm in method. calc with zero impedance resets
        // every derived field and sets only BMI and BMR, and the bmi check below stops here when
        // weight or height is not positive.
        this.method = algorithm;
        calc(algorithm, height, age, gender, athleteType, 0, 0);
        if (bmi <= 0) {
            return;
        }
        // The unrounded BMI is recomputed here rather than reusing the rounded field. Example for
        // a woman (gender 0), 160 cm, 60 kg, 25 years: BMI 23.44, fat = 1.20·23.44 + 5.75 − 5.4 ≈
        // 28.5 %. That gives fat-free mass ≈ 42.9 kg, water ≈ 31.4 kg and, with 0.195, protein ≈
        // 8.4 kg.
        double rawBmi = weight / Math.pow(height / 100.0, 2);
        // Under 16 the child form applies. gender enters the formula directly as a number, so 1
        // subtracts the male term and 0 subtracts nothing.
        double fat = age < 16 ? 1.51 * rawBmi - 0.70 * age - 3.6 * gender + 1.4
                : 1.20 * rawBmi + 0.23 * age - 10.8 * gender - 5.4;
        // The same algorithm-8 and athlete adjustments and the same 5–60 % clamp as the impedance
        // path apply here.
        fat = adjustFat(algorithm, athleteType, fat);
        double ffm = weight * (1 - fat / 100);
        fill(age, gender == 1, fat, WATER_OF_FFM * ffm, adjustProtein * ffm);
    }

    /**
     * 八电极：由各段阻抗合成全身阻抗（手到脚：两臂均值 + 躯干 + 两腿均值）计算指标，再按各段阻抗分配各段脂肪
     *
     * @param useCorrected true 用秤校正后的阻抗，false 用原始阻抗
     */
    public void calcEightData(BleUser user, boolean useCorrected) {
        // There is no eightData check here; calcEight does that check, so without eight-electrode
        // data this yields only BMI and BMR.
        calcEight(useCorrected ? eightResistances : originEightResistances,
                user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType());
    }

    /**
     * 由两次八电极测量拟合计算：上一次与本次体重相差不超过 1 kg、时间不晚于本次且阻抗完整时取两次均值，否则只用本次。
     * isChild 为 0 时未成年人按 18 岁计算
     */
    public void calcSpecialtyBodyDataFit(int isChild, int height, int gender, int age, double weight1,
                                         double rh20, double lh20, double t20, double rf20, double lf20,
                                         double rh100, double lh100, double t100, double rf100, double lf100,
                                         double weight2,
                                         double rh20b, double lh20b, double t20b, double rf20b, double lf20b,
                                         double rh100b, double lh100b, double t100b, double rf100b, double lf100b,
                                         int athleteType, long timestamp1, long timestamp2) {
        // The parameters arrive right-before-left with the torso in the middle. They are reordered
        // into the LH, RH, LF, RF, T pairs (20 kHz then 100 kHz) that calcEight indexes.
        double[] cur = {lh20, lh100, rh20, rh100, lf20, lf100, rf20, rf100, t20, t100};
        double[] pre = {lh20b, lh100b, rh20b, rh100b, lf20b, lf100b, rf20b, rf100b, t20b, t100b};
        // The earlier reading counts only if it has a positive weight, is not later than the
        // current one, and lies within 1 kg. For example, 70.0 kg now and 69.4 kg before passes,
        // while 68.8 kg before does not.
        boolean usePre = weight2 > 0 && timestamp2 <= timestamp1 && Math.abs(weight1 - weight2) <= 1;
        double[] fit = new double[cur.length];
        for (int i = 0; i < cur.length; i++) {
            // Any non-positive earlier impedance drops the whole earlier reading. The averages are
            // still filled but are then discarded.
            usePre &= pre[i] > 0;
            fit[i] = (cur[i] + pre[i]) / 2;
        }
        eightData = true;
        // originEightResistances always keeps the current, unaveraged reading, so a later
        // calcEightData(user, false) recomputes from this measurement alone.
        eightResistances = usePre ? fit : cur;
        originEightResistances = cur;
        // With isChild 0, ages below 18 are raised to 18, so 15 becomes 18. Any other isChild
        // value passes the age through unchanged.
        calcEight(eightResistances, height, isChild == 0 ? Math.max(age, 18) : age, gender, athleteType);
    }

    /**
     * 心脏指数 L/min/m²：心率 × 每搏量 / 体表面积（Mosteller）；每搏量 70 ml（男）/ 60 ml（女），30 岁后每年减 0.2 ml
     */
    public double calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // Any non-positive input gives 0 instead of reaching the division by surface area.
        if (height <= 0 || weight <= 0 || heartRate <= 0) {
            return 0;
        }
        // Body surface area in m² from height in cm and weight in kg. The product is computed in
        // double because weight is a double.
        double bsa = Math.sqrt(height * weight / 3600);
        // Stroke volume never drops below 40 ml, and ages up to 30 take no reduction.
        double strokeVolume = Math.max(40, (gender == 1 ? 70 : 60) - 0.2 * Math.max(0, age - 30));
        // Example: man, 170 cm, 65 kg, 40 years, 70 bpm. Surface area ≈ 1.75 m² and stroke volume
        // 68 ml, so 70·68/1000 = 4.76 L/min, and 4.76 / 1.75 ≈ 2.7.
        return round1(heartRate * strokeVolume / 1000 / bsa);
    }

    /**
     * 校验公开阻抗：还原后的阻抗在有效范围内时返回它，否则返回 0（校验失败）
     */
    public int calcCalibrationPublicResistance(double weight, int publicResistance) {
        // The restored value is a whole number in 0–65535, so the cast loses nothing. Only
        // 100–1500 passes the check.
        int resistance = (int) calcDecryptPublicResistance(weight, publicResistance);
        return isValidResistance(resistance) ? resistance : 0;
    }

    /**
     * 还原公开阻抗（与加密相同的异或运算）
     */
    public double calcDecryptPublicResistance(double weight, int publicResistance) {
        // Applying the same XOR twice returns the input, so this single operation both encodes and
        // restores. The mask keeps the low 16 bits, so the result is never negative and any higher
        // bits of publicResistance are dropped.
        return (publicResistance ^ PUBLIC_RESISTANCE_KEY) & 0xFFFF;
    }

    /**
     * r must hold ten impedances in segment-pair order; a shorter array of positive values throws
     * at the sums below. calc always receives algorithm 7 here, so the algorithm-8 body-fat offset
     * never applies on this path.
     */
    private void calcEight(double[] r, double height, int age, int gender, int athleteType) {
        // The data counts as valid only when eight-electrode data is flagged and every value is
        // positive. A single zero segment invalidates the whole reading.
        boolean valid = eightData;
        for (int i = 0; valid && i < r.length; i++) {
            valid = r[i] > 0;
        }
        // 手到脚的全身阻抗：两臂均值 + 躯干 + 两腿均值
        double r20 = valid ? (r[0] + r[2]) / 2 + (r[4] + r[6]) / 2 + r[8] : 0;
        // The 20 kHz sum above works like this: arms 400 and 400, legs 250 and 250, torso 25 give
        // 400 + 250 + 25 = 675 Ω. This line combines the 100 kHz values at the odd indices the
        // same way.
        double r100 = valid ? (r[1] + r[3]) / 2 + (r[5] + r[7]) / 2 + r[9] : 0;
        calc(7, height, age, gender, athleteType, r20, r100);
        // Segment fat is split only when calc produced a body fat; otherwise the segment fields
        // stay at the zeros calc set.
        if (bodyfat <= 0) {
            return;
        }
        // 各段脂肪（占体重的百分比）：按各段阻抗相对参考比例的偏离分配全身体脂，阻抗越大分得越多
        double[] w = new double[5];
        double sum = 0;
        for (int i = 0; i < 5; i++) {
            // Only each segment's 20 kHz value (the even index) drives the split. Example with 20
            // kHz readings LH 400, RH 400, LF 250, RF 250, T 25: weights 44, 44, 102.8, 102.8,
            // 260, with a sum of 553.6.
            w[i] = SEGMENT_FAT_SHARE[i] * r[i * 2] / SEGMENT_RESISTANCE_SHARE[i];
            sum += w[i];
        }
        // The weights are normalised by their sum, so the five segment values add up to the body
        // fat apart from rounding. With the weights above and 20 % body fat, the arms get 1.6
        // each, the legs 3.7 each and the trunk 9.4.
        fatLH = round1(bodyfat * w[0] / sum);
        fatRH = round1(bodyfat * w[1] / sum);
        fatLF = round1(bodyfat * w[2] / sum);
        fatRF = round1(bodyfat * w[3] / sum);
        fatT = round1(bodyfat * w[4] / sum);
    }

    /**
     * 计算全部指标；阻抗无效时只计算 BMI 和 BMR，其余指标为 0
     */
    private void calc(int method, double height, int age, int gender, int athleteType, double r50, double r500) {
        // Every derived field, segment fat included, is reset first, so a failed or partial run
        // never leaves values from an earlier one.
        bmi = bodyfat = water = muscle = muscleMass = bone = lbm = protein = subfat = score = 0;
        fatLH = fatRH = fatLF = fatRF = fatT = 0;
        visfat = bmr = bodyAge = bodyShape = 0;
        // Without a positive weight and height nothing is computed, and all metrics stay 0.
        if (weight <= 0 || height <= 0) {
            return;
        }
        boolean male = gender == 1;
        // height is in cm and is a double, so height / 100 is not truncated. Example: 70 kg at 175
        // cm gives 70 / 3.0625 = 22.857, stored as 22.9.
        bmi = round1(weight / Math.pow(height / 100, 2));
        // Example: man, 70 kg, 175 cm, 30 years: 700 + 1093.75 − 150 + 5 = 1648.75, rounded to
        // 1649.
        bmr = (int) Math.round(10 * weight + 6.25 * height - 5 * age + (male ? 5 : -161));
        // A 50 kHz impedance outside 100–1500 Ω, including 0, ends the calculation here with only
        // BMI and BMR set.
        if (!isValidResistance(r50)) {
            return;
        }
        // A missing or out-of-range second impedance falls back to the first, so water is still
        // computed, just from the same value.
        if (!isValidResistance(r500)) {
            r500 = r50;
        }
        double h2 = height * height;
        // Example, same man with 500 Ω: 0.518·30625/500 = 31.73, plus 16.17, 4.229 and 3.3, gives
        // fat-free mass 55.43 kg and body fat 100·14.57/70 ≈ 20.8 %.
        double ffm = 0.518 * h2 / r50 + 0.231 * weight + (male ? 4.229 : 0) + 3.3;
        double fat = adjustFat(method, athleteType, 100 * (weight - ffm) / weight);
        // Fat-free mass is recomputed from the adjusted and clamped fat so that it, water and
        // protein agree with the reported body fat. With no adjustment, the value is unchanged.
        ffm = weight * (1 - fat / 100);
        double tbw = male ? 1.2 + 0.40 * h2 / r500 + 0.18 * weight : 3.75 + 0.40 * h2 / r500 + 0.11 * weight;
        // Water is capped at 80 % of fat-free mass. Example with 450 Ω as the second impedance:
        // 1.2 + 27.22 + 12.6 = 41.02 kg, which is below the cap of 44.34 kg, so it stays.
        tbw = Math.min(tbw, 0.8 * ffm);
        // Protein is what remains of fat-free mass after water and bone: 55.43 − 41.02 − 3.05 ≈
        // 11.36 kg in the example.
        fill(age, male, fat, tbw, ffm - tbw - BONE_OF_FFM * ffm);
    }

    /**
     * 由体脂率、总体水和蛋白质（kg）填充其余指标
     */
    private void fill(int age, boolean male, double fat, double tbw, double proteinMass) {
        // fat arrives unrounded, in percent, and every mass below derives from it. bmi is the
        // rounded value calc already stored, so fill must run after calc.
        double ffm = weight * (1 - fat / 100);
        double refFat = male ? 15 : 22;
        double refMuscle = male ? 40 : 31;
        bodyfat = round1(fat);
        lbm = round1(ffm);
        // Water and protein are reported as percent of body weight; bone and muscle mass are
        // reported in kg. For the example: water 58.6 %, protein 16.2 %, bone 3.0 kg, muscle mass
        // 52.4 kg, muscle 39.6 %.
        water = round1(tbw / weight * 100);
        protein = round1(proteinMass / weight * 100);
        bone = round1(BONE_OF_FFM * ffm);
        muscleMass = round1(ffm - BONE_OF_FFM * ffm);
        muscle = round1((male ? 0.50 : 0.45) * ffm / weight * 100);
        subfat = round1(fat * (male ? 0.85 : 0.9));
        // Visceral fat rises one step per 2 points of fat above 10 % (men) or 20 % (women), plus
        // one step per 10 years above 20, clamped to 1–30. The example gives 5.41 + 1 = 6.41, so
        // 6.
        visfat = (int) Math.max(1, Math.min(30, Math.round((fat - (male ? 10 : 20)) / 2 + (age - 20) / 10.0)));
        // Body age stays within ten years of the real age. The example gives 30 + 5.82/2 = 32.9,
        // so 33.
        bodyAge = (int) Math.max(age - 10, Math.min(age + 10, Math.round(age + (fat - refFat) / 2)));
        // The score starts at 100, loses 2 per BMI unit away from 22 and 1 per fat point away from
        // the reference, then is clamped to 50–100. The example gives 100 − 1.8 − 5.82 = 92.4.
        score = round1(Math.max(50, Math.min(100, 100 - 2 * Math.abs(bmi - 22) - Math.abs(fat - refFat))));
        // 体型 1-9：体脂低/正常/高 × 肌肉少/正常/多，1 偏瘦肌肉少 … 9 肥胖肌肉多
        int fatLevel = fat < refFat - 5 ? 0 : fat > refFat + 5 ? 2 : 1;
        int muscleLevel = muscle < refMuscle - 4 ? 0 : muscle > refMuscle + 4 ? 2 : 1;
        // The muscle level uses the rounded muscle percentage. Example: fat 20.8 is above 15 + 5,
        // so level 2; muscle 39.6 lies within 36–44, so level 1; shape = 2·3 + 1 + 1 = 8.
        bodyShape = fatLevel * 3 + muscleLevel + 1;
    }

    /**
     * 算法 8（亚洲）体脂 +3 个百分点，运动员 ×0.85，结果限定在 5%-60%
     */
    private static double adjustFat(int method, int athleteType, double fat) {
        // Example: algorithm 8 and an athlete at 20 % give (20 + 3)·0.85 = 19.55 %. Anyone at 3 %
        // becomes 5 % after the clamp.
        if (method == 8) {
            fat += 3;
        }
        if (athleteType == 1) {
            fat *= 0.85;
        }
        return Math.max(5, Math.min(60, fat));
    }

    /**
     * A positive corrected value wins; 0 or a negative value falls back to the raw reading. For
     * example, corrected 0 and raw 480 give 480.
     */
    private static double realResistance(int trueResistance, int resistance) {
        return trueResistance > 0 ? trueResistance : resistance;
    }

    /**
     * Both bounds are inclusive: 100 and 1500 pass, while 99 and 1501 do not.
     */
    private static boolean isValidResistance(double resistance) {
        return resistance >= MIN_RESISTANCE && resistance <= MAX_RESISTANCE;
    }

    /**
     * Rounds to one decimal with Math.round, which rounds .5 up toward positive infinity. So
     * 22.857 gives 22.9, and −0.25 gives −0.2.
     */
    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * 八电极数据：校正后的与原始的阻抗，顺序见 SEGMENT_FAT_SHARE 上的说明
     */
    public void setEightResistances(double[] resistances, double[] originResistances) {
        // Marks the data as eight-electrode and keeps the given arrays by reference, so later
        // changes to them show through. calcEight reads ten entries from each.
        this.eightData = true;
        this.eightResistances = resistances;
        this.originEightResistances = originResistances;
    }

    public boolean isEightData() {
        return eightData;
    }

    @Override
    public BleScaleData clone() {
        try {
            // super.clone copies fields shallowly, so the two impedance arrays are cloned to keep
            // the copy's arrays independent. measureTime remains a shared Date.
            BleScaleData copy = (BleScaleData) super.clone();
            copy.eightResistances = eightResistances.clone();
            copy.originEightResistances = originEightResistances.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public void setLbPrecision(int lbPrecision) {
        this.lbPrecision = lbPrecision;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getSubfat() {
        return subfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    public double getFatLH() {
        return fatLH;
    }

    public double getFatRH() {
        return fatRH;
    }

    public double getFatLF() {
        return fatLF;
    }

    public double getFatRF() {
        return fatRF;
    }

    public double getFatT() {
        return fatT;
    }

    protected BleScaleData(Parcel in) {
        weight = in.readDouble();
        long time = in.readLong();
        // −1 stands for a null time, matching writeToParcel.
        measureTime = time == -1 ? null : new Date(time);
        mac = in.readString();
        // Twelve ints in the order writeToParcel writes them; a change to either list must be made
        // to the other.
        int[] ints = in.createIntArray();
        method = ints[0];
        heightMode = ints[1];
        resistance50 = ints[2];
        resistance500 = ints[3];
        trueResistance50 = ints[4];
        trueResistance500 = ints[5];
        heartRate = ints[6];
        lbPrecision = ints[7];
        visfat = ints[8];
        bmr = ints[9];
        bodyAge = ints[10];
        bodyShape = ints[11];
        // Seventeen doubles, height first and the five segment fats last, in writeToParcel's
        // order.
        double[] d = in.createDoubleArray();
        height = d[0];
        heartIndex = d[1];
        bmi = d[2];
        bodyfat = d[3];
        water = d[4];
        muscle = d[5];
        muscleMass = d[6];
        bone = d[7];
        lbm = d[8];
        protein = d[9];
        subfat = d[10];
        score = d[11];
        fatLH = d[12];
        fatRH = d[13];
        fatLF = d[14];
        fatRF = d[15];
        fatT = d[16];
        // The flag travels as one byte, where nonzero means true. The two arrays follow, and their
        // length is whatever was written.
        eightData = in.readByte() != 0;
        eightResistances = in.createDoubleArray();
        originEightResistances = in.createDoubleArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        // A null time is written as −1 so the reader can restore null.
        dest.writeLong(measureTime == null ? -1 : measureTime.getTime());
        dest.writeString(mac);
        dest.writeIntArray(new int[]{method, heightMode, resistance50, resistance500, trueResistance50,
                trueResistance500, heartRate, lbPrecision, visfat, bmr, bodyAge, bodyShape});
        dest.writeDoubleArray(new double[]{height, heartIndex, bmi, bodyfat, water, muscle, muscleMass, bone,
                lbm, protein, subfat, score, fatLH, fatRH, fatLF, fatRF, fatT});
        dest.writeByte(eightData ? (byte) 1 : (byte) 0);
        dest.writeDoubleArray(eightResistances);
        dest.writeDoubleArray(originEightResistances);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };

    @Override
    public String toString() {
        // Builds a JSON-shaped string from a subset of fields only: weight, method, the four
        // two-frequency impedances, the eight-electrode flag, height, BMI and body fat.
        return "{\"BleScaleData\": {\"weight\":" + weight + ", \"method\":" + method + ", \"resistance50\":" + resistance50
                + ", \"resistance500\":" + resistance500 + ", \"trueResistance50\":" + trueResistance50
                + ", \"trueResistance500\":" + trueResistance500 + ", \"eightData\":" + isEightData()
                + ", \"height\":" + height + ", \"bmi\":" + bmi + ", \"bodyfat\":" + bodyfat + "}}";
    }
}
