package com.qn.device.listener;

/**
 * 接口调用结果回调，code/msg 见 CheckStatus
 */
public interface QNResultCallback {
    /**
     * code 0 is OK; any other code is an error, and msg is its CheckStatus text.
     */
    void onResult(int code, String msg);
}
