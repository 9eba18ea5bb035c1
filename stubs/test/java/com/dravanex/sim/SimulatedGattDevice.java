package com.dravanex.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE scale on Robolectric's GATT shadows (no real device here): it offers one service (more
 * with {@link #addService}) whose characteristics accept writes and send notifications, answers the phone's
 * connect, and hands every written frame to {@link #onWrite}. Subclasses speak one scale's frames.
 */
public abstract class SimulatedGattDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final BluetoothDevice device;
    public final List<byte[]> written = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback appCallback;
    private final BluetoothGattService service;
    private final List<BluetoothGattService> services = new ArrayList<>();
    /** false: the device never answers a connect. */
    public boolean answerConnect = true;

    protected SimulatedGattDevice(String mac, String name, UUID serviceUuid, UUID... characteristicUuids) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        service = addService(serviceUuid, characteristicUuids);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Offers one more service (call from the constructor); its characteristics work as the first one's. */
    protected BluetoothGattService addService(UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService s = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        services.add(s);
        return s;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        appCallback = shadowOf(newGatt).getGattCallback();
        for (BluetoothGattService s : services) {
            shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowOf(newGatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
                handler.post(() -> onNotificationsEnabled(d.getCharacteristic().getUuid()));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // The scale answers the MTU request over the air, after requestMtu has returned.
                handler.post(() -> appCallback.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                appCallback.onCharacteristicRead(g, c, v, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue() == null ? new byte[0] : c.getValue().clone();
                written.add(frame);
                appCallback.onCharacteristicWrite(g, c, status);
                handler.post(() -> onWrite(c.getUuid(), frame));
            }
        });
        if (answerConnect) {
            handler.post(() -> shadowOf(newGatt).notifyConnection(mac));
        }
    }

    /** A frame the phone wrote to the characteristic {@code uuid}. */
    protected abstract void onWrite(UUID uuid, byte[] frame);

    /** The phone turned on notifications of the characteristic {@code uuid}. */
    protected void onNotificationsEnabled(UUID uuid) {
    }

    /** Sends a notification on the characteristic {@code uuid}. */
    public void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        for (int i = 1; c == null && i < services.size(); i++) {
            c = services.get(i).getCharacteristic(uuid);
        }
        c.setValue(value);
        // The app callback runs at once on the caller's thread, unlike Android, which delivers
        // GATT callbacks on a binder thread.
        appCallback.onCharacteristicChanged(gatt, c, value);
    }

    /** Drops the link without the phone asking. */
    public void dropLink() {
        appCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The last frame written whose first byte is {@code cmd}, or null. */
    public byte[] lastWritten(int cmd) {
        for (int i = written.size() - 1; i >= 0; i--) {
            byte[] f = written.get(i);
            if (f.length > 0 && (f[0] & 0xFF) == cmd) {
                return f;
            }
        }
        return null;
    }

    /** Builds [cmd][len][payload…][sum & 0xFF], len counting the whole frame. */
    public static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }
}
