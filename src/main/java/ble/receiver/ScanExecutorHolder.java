/*
 * Holds the one shared single-thread executor on which DeviceReceiver parses scan results in
 * order.
 */
package ble.receiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanExecutorHolder {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
