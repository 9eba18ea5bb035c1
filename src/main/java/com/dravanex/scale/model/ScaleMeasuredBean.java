/*
 * Combines one scale reading (BleScaleData) with its user, an optional temporary user, the
 * protocol type, the firmware version and the height-mode status, and can be passed between
 * Android components as a Parcelable. generate() is the entry point. It needs a user set
 * beforehand. For height all-in-one readings it only computes BMI; otherwise it sends the bean
 * through one of three impedance-adjust helpers, subtracts clothes weight and computes the
 * indicators on the data. Each helper gets its adapter from the ResistanceAdjustManager singleton
 * and returns the bean it was given when no adapter is registered. Parcel writing and both reading
 * paths must keep one field order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.math.BigDecimal;

/**
 * BLE秤测量得到的结果
 */
public class ScaleMeasuredBean implements Parcelable {
    /**
     * BLE秤测量得到的数据
     */
    private BleScaleData data;
    /**
     * 测量BLE秤对应的用户信息
     */
    private BleUser user;
    /**
     * 非绑定用户的临时用户信息
     */
    private SimpleScaleUserInfo simpleScaleUserInfo;
    /**
     * 秤蓝牙协议 一体机-----0 双模------1  双模二------2
     */
    private int scaleProtocolType;
    /**
     * 秤固件版本号
     */
    private int bleScaleVersion;
    /**
     * 测量结束后的身高秤模式信息
     */
    HeightModeStatus heightModeStatus;

    public ScaleMeasuredBean() {
    }

    // 根据身高 体重计算BMI
    private double calcBmi(double height, double weight) {
        // Height is in centimetres, so it is divided by 100 before squaring. Example: 170 cm and
        // 65 kg give 65 / 2.89 = 22.49…, which rounds half up to 22.5. Going through
        // String.valueOf makes the rounding act on the printed decimal digits, not on the exact
        // binary value. Callers only pass heights above zero.
        double bmi = weight / Math.pow((height / 100), 2);
        // 保留一位小数
        return new BigDecimal(String.valueOf(bmi)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 普通阻抗调整
     *
     * @param scaleMeasuredBean 原始数据
     * @return 返回调整后的数据
     */
    private ScaleMeasuredBean fixData(ScaleMeasuredBean scaleMeasuredBean) {
        QNBleLogger.innerD("调整之前:" + scaleMeasuredBean);

        // 获取使用阻抗调整的默认实现类
        ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // With no adapter registered, the input bean is returned unchanged. The adapter may return
        // a different bean, so callers must use the return value.
        if (null != adapter) {
            QNBleLogger.innerD("真正进行了调整");
            // 使用 adjustAdapter 调整
            scaleMeasuredBean = adapter.adjustResistance(scaleMeasuredBean);
        }

        QNBleLogger.innerD("调整之后:" + scaleMeasuredBean);

        return scaleMeasuredBean;
    }

    /**
     * 单模八电极阻抗调整
     *
     * @param scaleMeasuredBean 原始数据
     * @return 返回调整后的数据
     */
    private ScaleMeasuredBean fixBleEightElectrodesData(ScaleMeasuredBean scaleMeasuredBean) {
        QNBleLogger.innerD("单蓝牙八电极调整之前:" + scaleMeasuredBean);

        // 获取使用阻抗调整的默认实现类
        ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // The bean must also be a single-BLE eight-electrode reading. The true flag marks that
        // mode, and the user passed is this instance's user, which matches the bean only because
        // generate passes this.
        if (null != adapter && scaleMeasuredBean.isBleElectrodesMeasure()) {
            // 使用 adjustAdapter 调整
            scaleMeasuredBean = adapter.eightElectrodesAdjustResistance(scaleMeasuredBean, true, this.user);
        }

        QNBleLogger.innerD("单蓝牙八电极调整之后:" + scaleMeasuredBean);
        return scaleMeasuredBean;
    }

    /**
     * 双模八电极阻抗调整
     *
     * @param scaleMeasuredBean 原始数据
     * @return 返回调整后的数据
     */
    private ScaleMeasuredBean fixWspEightElectrodesData(ScaleMeasuredBean scaleMeasuredBean) {
        QNBleLogger.innerD("双模八电极调整之前:" + scaleMeasuredBean);

        // 获取使用阻抗调整的默认实现类
        ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // This path only checks that the data carries eight-electrode values and passes false for
        // the dual-mode case.
        if (null != adapter && (scaleMeasuredBean.data.isEightData())) {
            // 使用 adjustAdapter 调整
            scaleMeasuredBean = adapter.eightElectrodesAdjustResistance(scaleMeasuredBean, false, this.user);
        }

        QNBleLogger.innerD("双模八电极调整之后:" + scaleMeasuredBean);

        return scaleMeasuredBean;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
        this.simpleScaleUserInfo = in.readParcelable(SimpleScaleUserInfo.class.getClassLoader());
        this.scaleProtocolType = in.readInt();
        this.bleScaleVersion = in.readInt();
        this.heightModeStatus = in.readParcelable(HeightModeStatus.class.getClassLoader());
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel source) {
            return new ScaleMeasuredBean(source);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (data, user, temporary user, protocol type, version, height status) must
        // match the Parcel constructor and readFromParcel.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.simpleScaleUserInfo, flags);
        dest.writeInt(this.scaleProtocolType);
        dest.writeInt(this.bleScaleVersion);
        dest.writeParcelable(this.heightModeStatus, flags);
    }

    /**
     * Refills an existing instance in place, using the same order as writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.data = source.readParcelable(BleScaleData.class.getClassLoader());
        this.user = source.readParcelable(BleUser.class.getClassLoader());
        this.simpleScaleUserInfo = source.readParcelable(SimpleScaleUserInfo.class.getClassLoader());
        this.scaleProtocolType = source.readInt();
        this.bleScaleVersion = source.readInt();
        this.heightModeStatus = source.readParcelable(HeightModeStatus.class.getClassLoader());
    }


    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    public SimpleScaleUserInfo getSimpleScaleUserInfo() {
        return simpleScaleUserInfo;
    }

    public void setSimpleScaleUserInfo(SimpleScaleUserInfo simpleScaleUserInfo) {
        this.simpleScaleUserInfo = simpleScaleUserInfo;
    }

    public int getBleScaleVersion() {
        return bleScaleVersion;
    }

    public void setBleScaleVersion(int bleScaleVersion) {
        this.bleScaleVersion = bleScaleVersion;
    }

    public HeightModeStatus getHeightModeStatus() {
        return heightModeStatus;
    }

    public void setHeightModeStatus(HeightModeStatus heightModeStatus) {
        this.heightModeStatus = heightModeStatus;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * 生成测量数据 <br/>
     * 内部会调用阻抗调整
     *
     * @return 调整后的结果数据
     */
    public ScaleMeasuredBean generate() {
        // Defaults to a device without weight/impedance separation, so dual-mode eight-electrode
        // data gets no impedance adjustment on this path.
        return generate(false);
    }

    /**
     * 生成测量数据 <br/>
     * 内部会调用阻抗调整
     *
     * @param isWeighAndImpedanceSeparation 是否为双模体重阻抗分离设备
     * @return 调整后的结果数据
     */
    public ScaleMeasuredBean generate(Boolean isWeighAndImpedanceSeparation) {
        // Without a user, no indicators can be computed, so this returns null and callers must
        // check for it.
        if (user == null) {
            QNBleLogger.e("生成测量数据时，没有设置用户信息");
            return null;
        }
        QNBleLogger.innerD("生成测量数据时对应的用户 生日" + user.getBirthday());
        QNBleLogger.innerD("生成测量数据时对应的用户 身高" + user.getHeight());
        QNBleLogger.innerD("生成测量数据时对应的用户 性别" + user.getGender());

        BleScaleData data = getData();
        // Starts as this bean; an adjust helper may replace it with the adapter's result.
        ScaleMeasuredBean result = this;
        double height = data.getHeight();
        // A positive height marks a reading from a height-measuring scale and selects the
        // height-based indicator and BMI steps below.
        boolean isHeightAlgorithm = height > 0;
        // 身高模式 1: 身高一体机
        if (isHeightAlgorithm && data.getHeightMode() == 1) {
            // 身高一体机特殊处理
            QNBleLogger.innerD("身高一体机模式");
            // This early path skips impedance adjustment, clothes weight and indicators, so BMI
            // here comes from the raw weight.
            double bmi = calcBmi(height, data.getWeight());
            data.setBmi(bmi);
            if (data.getResistance50() > 0) {
                // 带阻抗时改为双模身高秤模式
                data.setHeightMode(2);
            }

            QNBleLogger.innerD("generate 最终得到 " + result);
            return result;
        }
        int method = data.getMethod();
        QNBleLogger.d("算法: " + method);
        // Eight-electrode data goes to the single-BLE helper or, when the separation flag is set,
        // the dual-mode helper. Otherwise it gets no adjustment and result stays this. Any other
        // data goes to fixData. The Boolean flag is unboxed here, so it must not be null when this
        // branch is reached.
        if (this.data.isEightData()) {
            // 如果是八电极对应的阻抗调整
            if (this.isBleElectrodesMeasure()) {
                // 如果单模八电极
                result = fixBleEightElectrodesData(this);
                QNBleLogger.innerD("单蓝牙八电极阻抗调整");
            } else if (isWeighAndImpedanceSeparation) {
                // 如果双模八电极
                result = fixWspEightElectrodesData(this);
                QNBleLogger.innerD("双模八电极阻抗调整");
            }
        } else {
            // 如果不是八电极
            QNBleLogger.innerD("普通阻抗调整");
            result = fixData(this);
        }
        // Data and user are re-read from result because the adapter may have returned a different
        // bean.
        data = result.getData();
        BleUser user = result.getUser();

        double weight = data.getWeight();
        weight -= user.getClothesWeight();
        // The clothes weight is subtracted, but if it is more than half the body weight, the
        // result is set to half the weight instead. Example: 60 kg with 1 kg of clothes gives 59
        // kg; with 40 kg of clothes, 40 > 30, so the weight becomes 30 kg.
        if (user.getClothesWeight() > data.getWeight() / 2.0) {
            weight = data.getWeight() / 2.0;
            QNBleLogger.innerD("generate--生成测量数据时的衣物重量大于体重的一半");
        }

        data.setWeight(weight);

        // Checked on this bean, not result. Single-BLE eight-electrode readings skip this step.
        // Other readings use initHeightScale when a height was measured, and init with the
        // protocol type otherwise.
        if (!isBleElectrodesMeasure()) {
            // 普通
            if (isHeightAlgorithm) {
                QNBleLogger.innerD("身高>0 计算指标");
                data.initHeightScale(method, user, height);
            } else {
                QNBleLogger.innerD("身高=0 计算指标");
                data.init(method, user, result.getScaleProtocolType());
            }
        }

        // 计算心血管
        if (data.getHeartRate() > 0) {
            QNBleLogger.innerD("心率>0 计算指标");
            // Uses the user's stored height, age and gender with the adjusted weight, so the index
            // reflects the clothes deduction.
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(),
                    user.getGender(), data.getWeight(), data.getHeartRate()));
        }

        if (isHeightAlgorithm) {
            QNBleLogger.innerD("身高>0 计算bmi (这里是公用的逻辑，不做修改，SDK或APP在调用此方法计算身高秤存储数据指标时，按【身高秤BMI计算公式统一方案】的结论自行重设旧bmi)");
            // BMI uses the measured height and the clothes-adjusted weight. Example: 170 cm and 60
            // kg with 1 kg of clothes gives 59 / 2.89 = 20.41…, so 20.4.
            double bmi = calcBmi(height, data.getWeight());
            data.setBmi(bmi);
            if (data.getResistance50() > 0) {
                // 带阻抗时改为双模身高秤模式
                data.setHeightMode(2);
            }
        }

        QNBleLogger.innerD("generate 最终得到 " + result);
        return result;
    }

    /**
     * 是否是单蓝牙八电极测量
     */
    public boolean isBleElectrodesMeasure() {
        // True for protocol type 0 or 2 with method 7. data must already be set, or this throws.
        return (this.scaleProtocolType == 0 ||
                this.scaleProtocolType == 2) &&
                this.data.getMethod() == 7;
    }

    /**
     * 是否是双模八电极测量
     */
    public boolean isDoubleElectrodesMeasure() {
        // True only for protocol type 1 with method 7. generate does not call this and relies on
        // its separation argument instead.
        return this.scaleProtocolType == 1 &&
                this.data.getMethod() == 7;
    }

    public String toString() {
        // Nested objects are printed with their own toString, so the output is valid JSON only if
        // theirs is.
        return "{\"ScaleMeasuredBean\": {\"data\":" + data + ", \"user\":" + user + ", \"simpleScaleUserInfo\":" + simpleScaleUserInfo + ", \"scaleProtocolType\":" + scaleProtocolType + ", \"bleScaleVersion\":" + bleScaleVersion + ", \"heightModeStatus\":" + heightModeStatus + "}}";
    }
}
