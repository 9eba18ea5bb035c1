/*
 * Process-wide single holder for a QNConfig, which stays null until setConfig is called.
 */
package app.config;

import com.qn.device.out.QNConfig;

public class DeviceConfigStore {

    private QNConfig config;

    private DeviceConfigStore() {
    }

    public static DeviceConfigStore getInstance() {
        return InstanceHolder.instance;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }

    /**
     * The instance is created when this holder class initializes, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static DeviceConfigStore instance = new DeviceConfigStore();
    }

}
