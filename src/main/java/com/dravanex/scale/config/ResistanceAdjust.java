package com.dravanex.scale.config;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 阻抗调整，由应用通过 ResistanceAdjustManager 提供；返回的可以是另一个对象
 */
public interface ResistanceAdjust {

    /**
     * 普通阻抗调整
     */
    ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean);

    /**
     * 八电极阻抗调整
     *
     * @param isBleSingleMode true 为单蓝牙秤，false 为双模秤
     */
    ScaleMeasuredBean eightElectrodesAdjustResistance(ScaleMeasuredBean bean, boolean isBleSingleMode, BleUser user);

    /**
     * 询问是否要向秤端反写八电极阻抗，scene 为 DecoderConst 的 SCENE_* 值
     */
    void shouldOfferEightResData(String mac, String scene, String userId, int scaleCategory);
}
