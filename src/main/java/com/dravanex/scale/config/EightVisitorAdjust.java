package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 八电极游客数据的计算，由外部提供
 */
public interface EightVisitorAdjust {

    /**
     * @param isBleSingleMode true 为单蓝牙秤
     * @return 计算后的游客数据
     */
    ScaleMeasuredBean calcEightVisitorData(String mac, ScaleMeasuredBean bean, boolean isBleSingleMode);
}
