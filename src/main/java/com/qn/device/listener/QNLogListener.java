/*
 * Receives SDK log text as a single string per call.
 */
package com.qn.device.listener;

/**
 * SDK 日志监听
 */
public interface QNLogListener {
    void onLog(String log);
}
