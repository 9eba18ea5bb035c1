/*
 * Implemented by the app; receives the current ScaleInfo on each change.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * 秤端信息（显示单位、版本）变化的监听
 */
public interface RealScaleInfoListener {

    void onScaleInfo(ScaleInfo scaleInfo);
}
