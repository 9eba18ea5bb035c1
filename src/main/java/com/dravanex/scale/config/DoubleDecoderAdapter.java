package com.dravanex.scale.config;

/**
 * 双模（蓝牙 + WiFi）秤的配网入口，由当前连接的双模秤的服务实现
 */
public interface DoubleDecoderAdapter {

    /**
     * 把 WiFi 信息下发给已连接的秤。mode 与 option 按调用方给的值原样写入帧（BleEventReceiver 传 3 和 4）
     */
    void sendWIFIInfo(String ssid, String pwd, int mode, int option);
}
