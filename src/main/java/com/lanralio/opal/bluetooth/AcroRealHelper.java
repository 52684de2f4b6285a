/*
 * Wraps the GATT exchange with the device. All traffic goes through one custom service: text
 * commands are written to one characteristic, and replies arrive as notifications on another.
 * Callers first need a connected BluetoothGatt whose services have been discovered. They then call
 * enableAbtNotify so the device can push its "$abt_" messages. handShake, startTest and exit each
 * write one fixed "$app_" string, and the AbtMessage and AbtError strings are the replies the
 * receiving side matches by prefix.
 */
package com.lanralio.opal.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class AcroRealHelper {
    private static final String TAG = "AcroRealHelper";

    private static final UUID UUID_ABT_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID UUID_CHARACTER_READ = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID UUID_CHARACTER_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peer to send notifications. It is protected so BluetoothMainService, in the
     * same package, can recognise it in onDescriptorWrite.
     */
    protected static final UUID UUID_DESCRIPTOR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String ABT_MSG_PREFIX = "$abt_";
    public static class AbtMessage {
        public static final String HANDS_SHAKE = "$abt_HANDS_SHAKE";
        public static final String TEST = "$abt_TEST";
        public static final String INFO_TEMP_OK = "$abt_T_OK";
        public static final String INFO_BAT_OK = "$abt_BAT_OK";
        public static final String INFO_BAT_LOW = "$abt_BAT_LOW";
        public static final String STANDBY_PREFIX = "$abt_WAITING_FOR_COM";
        public static final String BLOW_WAITING_PREFIX = "$abt_WAITING_FOR_BLO";
        public static final String COUNTING_DOWN = "$abt_COUNTING_DOWN";
        public static final String CHECKING_FLOW = "$abt_CHECKING_FLOW";
        public static final String FINISH_BLOW = "$abt_B_OK";
        public static final String CALCULATING = "$abt_CALCULATING";
        public static final String RESULT_PREFIX = "$abt_RESULT_";
        public static final String TOTAL_COUNT_PREFIX = "$abt_S_";
    }
    /**
     * RANGE is a prefix of the other three error strings, so any prefix match against it must be
     * tried after BLOW, TEMP and FLOW.
     */
    public static class AbtError {
        public static final String RANGE = "$abt_ERR";
        public static final String BLOW = "$abt_ERR_B";
        public static final String TEMP = "$abt_ERR_T";
        public static final String FLOW = "$abt_ERR_F";
    }
    private static class AppMessage {
        public static final String HANDS_SHAKE = "$app_HANDS_SHAKE";
        public static final String TEST = "$app_TEST";
        public static final String EXIT = "$app_EXIT";
    }
    private static final String APP_MSG_PREFIX = "$app_";


    /**
     * Returns null when the service is absent, for example before discovery finishes, or when it
     * lacks the requested characteristic; callers must handle that.
     */
    private static BluetoothGattCharacteristic getCharacter(BluetoothGatt deviceGatt, UUID characteristicUuid) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        BluetoothGattService gattService = deviceGatt.getService(UUID_ABT_SERVICE);
        if (gattService != null) {
            gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
        }
        return gattCharacteristic;
    }

    public static BluetoothGattCharacteristic getWriteCharacter(BluetoothGatt deviceGatt) {
        return getCharacter(deviceGatt, UUID_CHARACTER_WRITE);
    }

    public static BluetoothGattCharacteristic getReadCharacter(BluetoothGatt deviceGatt) {
        return getCharacter(deviceGatt, UUID_CHARACTER_READ);
    }

    public static void enableAbtNotify(BluetoothGatt deviceGatt) {
        try {
            // A missing service, characteristic or descriptor shows up here as a
            // NullPointerException, which the catch below handles.
            BluetoothGattDescriptor readConfigDescriptor = getReadCharacter(deviceGatt).getDescriptor(UUID_DESCRIPTOR_CONFIG);
            readConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // This only writes the remote descriptor; local delivery of notifications is switched
            // on after the write succeeds, in BluetoothMainService.onDescriptorWrite.
            deviceGatt.writeDescriptor(readConfigDescriptor);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error getting read config descriptor");
            // Without notifications the test cannot go on: drop the link, so the caller hears
            // of it through its disconnect callback.
            deviceGatt.disconnect();
        }
    }

    /**
     * Answers the device's handshake and assumes the write characteristic is present. If
     * writeCharacteristic returns false, for example while another GATT operation is pending, that
     * is only logged, so the message is not retried.
     */
    public static void handShake(BluetoothGatt deviceGatt) {
        BluetoothGattCharacteristic writeCharacter = getWriteCharacter(deviceGatt);
        writeCharacter.setValue(AppMessage.HANDS_SHAKE);
        if (!deviceGatt.writeCharacteristic(writeCharacter)) {
            Log.w(TAG, "Write hand shake message return false");
        }
    }

    public static void startTest(BluetoothGatt deviceGatt) {
        BluetoothGattCharacteristic writeCharacter = getWriteCharacter(deviceGatt);
        writeCharacter.setValue(AppMessage.TEST);
        if (!deviceGatt.writeCharacteristic(writeCharacter)) {
            Log.w(TAG, "Write test message return false");
        }
    }

    public static void exit(BluetoothGatt deviceGatt) {
        BluetoothGattCharacteristic writeCharacter = getWriteCharacter(deviceGatt);
        writeCharacter.setValue(AppMessage.EXIT);
        if (!deviceGatt.writeCharacteristic(writeCharacter)) {
            Log.w(TAG, "Write exit message return false");
        }
    }
}
