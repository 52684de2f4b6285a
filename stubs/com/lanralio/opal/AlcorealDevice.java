package com.lanralio.opal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the ALCOREAL breath tester, a Bluetooth LE device that is not here, built on
 * Robolectric's Bluetooth shadows. It advertises under the name ALCOREAL to the running LE scans,
 * completes the app's GATT connection, offers the tester's service with its notify (read) and
 * write characteristics, sends as notifications the messages that its caller gives it, tells what
 * the app last wrote to it and can drop the link. It has no script of its own.
 */
public class AlcorealDevice {
    private static final String NAME = "ALCOREAL";
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID READ = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic read;
    private BluetoothGatt gatt;

    public AlcorealDevice(String address) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sends one advertisement: each running LE scan whose filters match it reports it. */
    public void advertise() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        data.write(name.length + 1);
        data.write(0x09);   // AD type: complete local name
        data.write(name, 0, name.length);
        // The signal strength is always -50, where a real device's varies with its distance.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null
                    && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                // Every match is reported as CALLBACK_TYPE_ALL_MATCHES whatever callback type the
                // scan's settings asked for, unlike Android, which reports by those settings.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        // The link comes up after connectGatt has returned, as with a real device.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** Notifies the app of one message on the read characteristic, once it enabled notifications. */
    public void send(String message) {
        byte[] config = read.getDescriptor(CONFIG).getValue();
        if (gatt == null || !Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            throw new IllegalStateException("the app has not enabled notifications");
        }
        byte[] value = message.getBytes(StandardCharsets.US_ASCII);
        read.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, value);
    }

    /** What the app last wrote to the device. */
    public String lastWritten() {
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        return written == null ? null : new String(written, StandardCharsets.US_ASCII);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The device goes away: the app's GATT callback hears of the disconnection. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
