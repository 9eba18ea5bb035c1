package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaMetalDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.PresenterMeasureCallback;
import com.dravanex.scale.measure.ble.ScaleBleMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.UUID;

/**
 * The app does the BLE I/O: it passes each notification to receiveCharacteristicValue, and the
 * decoder's commands come back through the delegate (service FFF0, characteristic FFF2). Results
 * go out as the same broadcasts ScaleBleService sends. The scale opens the exchange itself (0x12),
 * so nothing has to be sent first.
 */
public class QNBleProtocolHandler implements QNDecoderCallback, PresenterMeasureCallback {

    private final BleScale mScale;
    private final QNBleProtocolDelegate mDelegate;
    private final QNDecoder mDecoder;
    private final ScaleBleMeasurePresenter mPresenter;

    /**
     * The metal decoder is used only for YOLANDA_BLE_OLD_METAL, and every other category gets
     * YolandaDecoderImpl. The choice is fixed for the handler's lifetime.
     */
    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        mScale = scale;
        mDelegate = delegate;
        // There is one presenter per handler, keyed by the scale's MAC, and getPresenter always
        // returns this same instance.
        mPresenter = new ScaleBleMeasurePresenter(scale.getMac(), context);
        // 同 ScaleBleService.onDeviceConnected
        if (scale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD_METAL) {
            mDecoder = new YolandaMetalDecoderImpl(scale, user, this);
        } else {
            mDecoder = new YolandaDecoderImpl(scale, user, this);
        }
    }

    /**
     * 应用收到的特征值通知
     */
    public void receiveCharacteristicValue(String characteristicUUID, byte[] data) {
        // characteristicUUID must be a full UUID string, because UUID.fromString throws on a
        // malformed value and on null.
        mDecoder.decode(UUID.fromString(characteristicUUID), data);
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        // Every command goes to the one fixed write characteristic, whatever uuid the decoder
        // passes.
        mDelegate.writeCharacteristicValue(BleConst.UUID_IBT_SERVICES_1.toString(), BleConst.UUID_IBT_WRITE_1.toString(), data);
    }

    @Override
    public MeasurePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public BleScale getScale() {
        return mScale;
    }
}
