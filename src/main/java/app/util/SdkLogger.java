/*
 * Console logging that forwards each call to QNBleLogger's matching level, with "QN-SDK" inserted
 * as the first element of the message parts.
 */
package app.util;

import com.dravanex.qnble.utils.QNBleLogger;

/**
 * 控制台日志打印
 *
 */
public class SdkLogger {

    public static void debug(String... content) {
        QNBleLogger.d(withSdkTag(content));
    }

    public static void info(String... content) {
        QNBleLogger.i(withSdkTag(content));
    }

    public static void error(String... content) {
        QNBleLogger.e(withSdkTag(content));
    }

    /**
     * Empty input yields an array holding only the tag.
     */
    private static String[] withSdkTag(String... rest) {
        String[] arr = new String[rest.length + 1];
        arr[0] = "QN-SDK";
        System.arraycopy(rest, 0, arr, 1, rest.length);
        return arr;
    }

}
