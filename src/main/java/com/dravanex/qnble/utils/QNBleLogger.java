/*
 * All four level methods lead into log, so every SDK line reaches logcat under one tag and then
 * goes to the external listener, in that order.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * SDK日志：各部分用空格连成一行，输出到 logcat，并交给外部日志监听（如已设置）
 */
public class QNBleLogger {

    private static final String TAG = "QNBle";

    public static void d(String... parts) {
        log(Log.DEBUG, parts);
    }

    public static void i(String... parts) {
        log(Log.INFO, parts);
    }

    public static void e(String... parts) {
        log(Log.ERROR, parts);
    }

    /**
     * SDK内部流程日志，与 d 相同
     */
    public static void innerD(String... parts) {
        log(Log.DEBUG, parts);
    }

    /**
     * Returns the parts with tag put in front, for the per-family loggers.
     */
    public static String[] withTag(String tag, String... parts) {
        // withTag("VA", "a", "b") gives ["VA", "a", "b"], which is logged as "VA a b"; null parts
        // give just the tag.
        int n = parts == null ? 0 : parts.length;
        String[] arr = new String[n + 1];
        arr[0] = tag;
        if (n > 0) {
            System.arraycopy(parts, 0, arr, 1, n);
        }
        return arr;
    }

    private static void log(int priority, String... parts) {
        StringBuilder sb = new StringBuilder();
        // Null parts produce an empty line that is still printed and forwarded; a null element
        // appears as the text null.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(parts[i]);
            }
        }
        String line = sb.toString();
        Log.println(priority, TAG, line);
        QNExternalLogManager.getInstance().onLog(line);
    }
}
