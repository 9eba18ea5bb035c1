/*
 * Eager singleton holding at most one listener. QNBleLogger hands it each finished line, and the
 * listener runs synchronously on the logging thread.
 */
package com.dravanex.qnble.utils;

/**
 * 外部日志转发：SDK每条日志交给应用设置的监听
 */
public class QNExternalLogManager {

    /**
     * Receives one log line.
     */
    public interface QNExternalLogListener {
        void onLog(String log);
    }

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    private volatile QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.qnExternalLogListener = listener;
    }

    void onLog(String line) {
        // The field is read once into a local, so a concurrent clear between the check and the
        // call cannot lead to a call on null.
        QNExternalLogListener listener = qnExternalLogListener;
        if (listener != null) {
            listener.onLog(line);
        }
    }
}
