/*
 * Stand-in for the EEG headband, a peer on Robolectric's Bluetooth shadows. It shows up in a BLE
 * scan under its name, connects when the app calls connectGatt (on the next main-looper turn),
 * offers service fff0 with the notify characteristic fff1 (descriptor 2902) and the write
 * characteristic fff2, records every write the app makes (answering it on the next main-looper
 * turn, as a device answers later), and delivers notification frames that
 * the caller builds. frame() builds an aa aa frame with the checksum DataParseUtil.checkSum reads.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Headband {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String address;
    private final List<byte[]> writes = new ArrayList<>();
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    /** While off, each connection attempt fails as a real one does: the app is told disconnected. */
    public boolean on = true;

    public Headband(String name, String address) {
        this.address = address;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        shadow.addDiscoverableService(service);
        shadow.setRssi(-50);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (on) {
                shadowOf(newGatt).notifyConnection(address);
            } else {
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** Reports the headband to every running scan. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Sends bytes to the app on the notify characteristic. */
    public void send(byte[] bytes) {
        notify.setValue(bytes);
        appCallback.onCharacteristicChanged(gatt, notify);
    }

    /** Drops the link as the headband would. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public List<byte[]> writes() {
        return writes;
    }

    /** All writes so far, one after the other. */
    public byte[] written() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] w : writes) {
            out.write(w, 0, w.length);
        }
        return out.toByteArray();
    }

    /** aa aa 00 00 len class units… checksum; len counts the class byte and the units. */
    public static byte[] frame(int classType, int... units) {
        byte[] f = new byte[units.length + 7];
        f[0] = (byte) 0xaa;
        f[1] = (byte) 0xaa;
        f[4] = (byte) (units.length + 1);
        f[5] = (byte) classType;
        int sum = classType;
        for (int i = 0; i < units.length; i++) {
            f[6 + i] = (byte) units[i];
            sum += units[i] & 0xff;
        }
        f[f.length - 1] = (byte) ~(sum & 0xff);
        return f;
    }

    /** Hands every call on to the app's callback, recording what the app writes. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(c.getValue().clone());
            new Handler(Looper.getMainLooper()).post(() -> appCallback.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            appCallback.onReadRemoteRssi(g, rssi, status);
        }
    }
}
