package com.dravanex.qnble.blemanage.profile;

/**
 * Events a {@link BleManager} reports to its owner. BleProfileServiceManager turns each into a
 * local broadcast.
 */
public interface BleManagerCallbacks {

    void onDeviceConnected();

    /**
     * Sent while a disconnect is under way; onDeviceDisconnected reports the finished one.
     */
    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    /**
     * The link dropped without a disconnect request.
     */
    void onLinklossOccur();

    /**
     * The flag is passed on in the owner's broadcast as given.
     */
    void onServicesDiscovered(boolean secondaryService);

    /**
     * All initialisation requests have completed.
     */
    void onDeviceReady();

    void onDeviceNotSupported();

    void onBatteryValueReceived(int value);

    void onBondingRequired();

    void onBonded();

    void onError(String message, int errorCode);
}
