package adjust;

import com.dravanex.scale.config.EightVisitorAdjust;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.out.DataEventReceiver;

import app.util.SdkLogger;

/**
 * 八电极秤游客数据的计算，只处理绑定在 DataEventReceiver 上的设备.
 */
public class BleAdjustorAdapter implements EightVisitorAdjust {

    private final DataEventReceiver receiver;

    public BleAdjustorAdapter(DataEventReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Works out the visitor's body composition from the bean's resistances and user. A scale that
     * is not bound to the receiver gets null, so nothing is sent back to it.
     */
    @Override
    public ScaleMeasuredBean calcEightVisitorData(String mac, ScaleMeasuredBean bean, boolean isBleSingleMode) {
        // A mac that is missing from the receiver's map returns before the bean is touched, so its
        // data stays as it came in.
        if (receiver.getDeviceMap().get(mac) == null) {
            SdkLogger.error("BleAdjustorAdapter", "游客数据的设备未绑定:" + mac);
            return null;
        }
        // As for a scale user (VADecoderImpl.createEightData): from the corrected resistances.
        bean.getData().calcEightData(bean.getUser(), true);
        // The same bean instance is returned, now holding the computed values.
        return bean;
    }
}
