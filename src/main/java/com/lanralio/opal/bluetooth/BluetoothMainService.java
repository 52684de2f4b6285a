/*
 * Runs one connection to the device and turns its notifications into UI events. beginTest opens
 * the GATT link; on connect the callback discovers services, then posts mBTGattInitRunnable to the
 * main-thread handler to enable notifications, and onDescriptorWrite switches local notification
 * delivery on. onCharacteristicChanged matches incoming strings by prefix and forwards them either
 * as Public.HandlerId message codes to mEventHandler or as AbtCallbacks calls. A standby message
 * triggers the test command plus a watchdog that resends it and disconnects if the device never
 * echoes it. Any disconnect cancels the watchdog, reports onDisconnect and closes the GATT object.
 */
package com.lanralio.opal.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanralio.opal.Public;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class BluetoothMainService {

    private static final String TAG = "BluetoothMainService_";
    private static final int COUNT_DOWN_SEC = 6;
    /**
     * Created at class initialisation, so it runs posted work on the looper of the thread that
     * first loads this class; the GATT callbacks, which run on a binder thread, use it to hand
     * work back to that thread.
     */
    private static final Handler sUIRunHandler = new Handler();
    /**
     * Static and overwritten by every getService call, so only the most recently registered
     * handler and callback receive events; both are null until getService is first called.
     */
    private static Handler mEventHandler = null;    // Want to post message to UI
    private static AbtCallbacks mEventCallback = null;  // Asynchronous callback
    private static BluetoothMainService sInstance;
    private static Context sAppContext;

    /**
     * Set and cleared only by onConnectionStateChange; it gates the handshake reply so that a
     * notification arriving after a disconnect is not answered.
     */
    private boolean mGattDeviceConnected = false;
    /**
     * Handle for the current link, replaced on each beginTest and closed on disconnect.
     */
    private BluetoothGatt mBTGattDevice = null;

    /**
     * A single worker thread, so at most one watchdog runs at a time; a new submit made while one
     * is still running queues behind it.
     */
    private final ExecutorService mAbtTestWatchDogExecutor = Executors.newSingleThreadExecutor();
    private Future mAbtTestWatchDogThread = null;
    private final Runnable mAbtTestWatchDogRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any interrupt flag left on the reused pool thread by an earlier cancel(true),
            // so the first loop check does not abort at once.
            Thread.interrupted();
            try {
                // Resends the test command once per second, three times. With the first send in
                // onCharacteristicChanged, that makes four attempts over about three seconds
                // before giving up. An echoed "$abt_TEST" cancels the future, which interrupts the
                // sleep and exits through the catch below.
                for (int i = 0; i < 3; ++i) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    Thread.sleep(1000);
                    AcroRealHelper.startTest(mBTGattDevice);
                }
                // Time out
                Log.w(TAG, AcroRealHelper.AbtMessage.TEST + " timeout, manually disconnect");
                if (mBTGattDevice != null) {
                    // Posted at the front of the event handler's queue so the disconnect runs
                    // ahead of pending UI messages; the STATE_DISCONNECTED callback that follows
                    // does the cleanup.
                    mEventHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            mBTGattDevice.disconnect();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Exit watch dog thread");
            }
        }
    };

    private final BluetoothGattCallback mBTGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG, "GATT Device connected");
                    mGattDeviceConnected = true;
                    // getService on the GATT object returns nothing until services are discovered,
                    // so every later step waits for onServicesDiscovered.
                    mBTGattDevice.discoverServices();    // Important!
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i(TAG, "GATT Device disconnected");
                    mGattDeviceConnected = false;
                    // A watchdog that has already finished or been cancelled needs nothing;
                    // otherwise cancel(true) interrupts it so it neither resends nor disconnects
                    // on a closed link.
                    if (mAbtTestWatchDogThread != null && !mAbtTestWatchDogThread.isDone() &&
                            !mAbtTestWatchDogThread.isCancelled()) {
                        mAbtTestWatchDogThread.cancel(true);
                    }
                    if (mEventCallback != null) mEventCallback.onDisconnect();
                    // Releases the GATT client; this object is not reused, and the next beginTest
                    // obtains a new one.
                    mBTGattDevice.close();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.i(TAG, "GATT Device disconnecting");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Runs on the callback thread and assumes a callback is registered, which
                // beginTest checks before it connects.
                mEventCallback.onConnected();
                sUIRunHandler.post(mBTGattInitRunnable);
            } else {
                Log.w(TAG, "Services scan return " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String abtMessage = characteristic.getStringValue(0);
            // A null or empty value is only logged; nothing is sent to the UI.
            if (abtMessage != null && abtMessage.length() > 0) {
                try {
                    // Branch order matters for strings that share a prefix: the bare error code
                    // "$abt_ERR" starts each specific error string, so it is tested last, after
                    // TEMP, BLOW and FLOW.
                    if (abtMessage.startsWith(AcroRealHelper.AbtMessage.HANDS_SHAKE)) {
                        if (mGattDeviceConnected) AcroRealHelper.handShake(gatt);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.STANDBY_PREFIX)) {
                        // The first test command goes out here; the watchdog repeats it until the
                        // device's own "$abt_TEST" notification arrives or the link drops.
                        AcroRealHelper.startTest(mBTGattDevice);
                        try {
                            mAbtTestWatchDogThread = mAbtTestWatchDogExecutor.submit(mAbtTestWatchDogRunnable);
                        } catch (RejectedExecutionException e) {
                            Log.w(TAG, "KeeperThread execution failed");
                        }
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.TEST)) {
                        Log.i(TAG, "Successfully starts ABT test");
                        // Only cancels a watchdog that is still running; an echo that arrives
                        // after the watchdog has ended changes nothing.
                        if (mAbtTestWatchDogThread != null && !mAbtTestWatchDogThread.isDone())
                            mAbtTestWatchDogThread.cancel(true);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.INFO_BAT_OK)) {
                        Log.i(TAG, "Info: Battery OK");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.DeviceInfo.BATTERY_OK);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.INFO_TEMP_OK)) {
                        Log.i(TAG, "Info Temperature Ok");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.DeviceInfo.TEMP_OK);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.INFO_BAT_LOW)) {
                        Log.w(TAG, "Info: Battery low");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.DeviceInfo.BATTERY_LOW);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.TOTAL_COUNT_PREFIX)) {
                        String totalCountStr = abtMessage.substring(AcroRealHelper.AbtMessage.TOTAL_COUNT_PREFIX.length());
                        // Drop the last two characters of the count field
                        String validCountStr = totalCountStr.substring(0, totalCountStr.length() - 2);
                        Log.i(TAG, "Total test count: " + validCountStr);
                        try {
                            int totalCount = Integer.parseInt(validCountStr);
                            Message msg = Message.obtain();
                            msg.what = Public.HandlerId.MainThread.Abt.TOTAL_COUNT;
                            msg.obj = totalCount;
                            mEventHandler.sendMessage(msg);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error converting to integer");
                        }
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.BLOW_WAITING_PREFIX)) {
                        Log.i(TAG, "ABT Waiting for blow");
                        mEventCallback.onWaitingBlow();
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.COUNTING_DOWN)) {
                        Log.i(TAG, "Starts " + COUNT_DOWN_SEC + " seconds count down...");
                        // The countdown length comes from COUNT_DOWN_SEC on this side, not from
                        // the message text.
                        mEventCallback.onStartCountDown(COUNT_DOWN_SEC);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.CHECKING_FLOW)) {
                        Log.i(TAG, "Checking flow...");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.BlowTest.CHECKING_FLOW);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.FINISH_BLOW)) {
                        Log.i(TAG, "Finish blow");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.BlowTest.FINISH_BLOW);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.CALCULATING)) {
                        Log.i(TAG, "Calculating...");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.Abt.CALCULATING);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtMessage.RESULT_PREFIX)) {
                        // Example: "$abt_RESULT_0.35" gives "0.35", which is parsed to 0.35f and
                        // sent as a boxed Float; unlike the count, no trailing characters are
                        // removed.
                        String blowResultStr = abtMessage.substring(AcroRealHelper.AbtMessage.RESULT_PREFIX.length());
                        Log.i(TAG, "Result: " + blowResultStr);
                        try {
                            float blowResult = Float.parseFloat(blowResultStr);
                            Message msg = Message.obtain();
                            msg.what = Public.HandlerId.MainThread.Abt.RESULT;
                            msg.obj = blowResult;
                            mEventHandler.sendMessage(msg);
                        } catch (NumberFormatException e) {
                            Log.i(TAG, "Error converting to float");
                        }
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtError.TEMP)) {
                        Log.e(TAG, "Info: Temperature out of range");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.DeviceInfo.TEMP_ERR);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtError.BLOW)) {
                        Log.e(TAG, "Error No Blow");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.BlowTest.ERROR_BLOW);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtError.FLOW)) {
                        Log.e(TAG, "Error Flow");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.BlowTest.ERROR_FLOW);
                    } else if (abtMessage.startsWith(AcroRealHelper.AbtError.RANGE)) {
                        Log.e(TAG, "Error result out of range");
                        mEventHandler.sendEmptyMessage(Public.HandlerId.MainThread.Abt.ERROR_RANGE);
                    } else {
                        Log.w(TAG, "Unknown characteristic value string:" + abtMessage);
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "Catch NullPointer, perhaps mEventHandler?");
                    e.printStackTrace();
                    if (mBTGattDevice != null) mBTGattDevice.disconnect();
                }
            } else {
                Log.e(TAG, "Reading characteristic value string error");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the configuration descriptor triggers the local subscription;
                // setCharacteristicNotification is needed in addition to the remote write before
                // onCharacteristicChanged is called.
                if (descriptor.getUuid().equals(AcroRealHelper.UUID_DESCRIPTOR_CONFIG)) {
                    Log.i(TAG, "Notification successfully enabled, start listening...");
                    BluetoothGattCharacteristic readCharacter = AcroRealHelper.getReadCharacter(gatt);
                    gatt.setCharacteristicNotification(readCharacter, true);
                }
            } else {
                Log.w(TAG, "Descriptor writing operation didn't succeed");
                Log.w(TAG, "Return status: " + status);
            }
        }
    };

    /**
     * Posted after service discovery; it does nothing if no GATT handle is held.
     */
    private final Runnable mBTGattInitRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBTGattDevice != null) {
                Log.i(TAG, "GATT device start to init...");
                AcroRealHelper.enableAbtNotify(mBTGattDevice);
            }
        }
    };

    private BluetoothMainService() {
    }

    /**
     * Returns the shared instance and replaces the context, handler and callback for every caller,
     * so whoever called last receives all later events.
     */
    public static BluetoothMainService getService(Context context, Handler eventHandler,
                                                  AbtCallbacks eventCallback) {
        if (sInstance == null) {
            sInstance = new BluetoothMainService();
        }
        sAppContext = context;
        mEventHandler = eventHandler;
        mEventCallback = eventCallback;
        return sInstance;
    }

    public boolean beginTest(BluetoothDevice btDevice) {
        // Refuses to start without a device or a registered callback, because later steps call
        // mEventCallback without a null check.
        if (btDevice == null || mEventCallback == null)
            return false;

        try {
            Log.i(TAG, "Chosen device name: " + btDevice.getName());
            Log.i(TAG, "Chosen device address: " + btDevice.getAddress());
            Log.d(TAG, "BluetoothDevice id: " + btDevice.hashCode());
            // autoConnect false requests a direct connection; progress is reported asynchronously
            // through mBTGattCallbacks, so a true return only means the attempt started.
            mBTGattDevice = btDevice.connectGatt(sAppContext, false, mBTGattCallbacks);
            // A null handle takes the same failure path as a null device, which calls onDisconnect
            // and returns false.
            if (mBTGattDevice == null) throw new NullPointerException();
        } catch (NullPointerException e) {
            Log.e(TAG, "BT device or GATT device null");
            Log.e(TAG, "Connecting GATT device failed");
            mEventCallback.onDisconnect();
            return false;
        }
        return true;
    }

    /**
     * Except for the failure path in beginTest, these methods are called on the GATT callback
     * thread rather than through mEventHandler.
     */
    public interface AbtCallbacks {
        void onConnected();

        void onDisconnect();

        void onWaitingBlow();

        void onStartCountDown(int secondsCount);
    }
}
