/*
 * Runs TestActivity through whole breath tests against AlcorealDevice, built with a Bluetooth
 * address. The device is moved by advertise, send and dropLink, and inspected by lastWritten and
 * isConnected. Before each test Bluetooth is on and coarse location is granted. TestActivity is
 * then started with the intent that MainActivity's Start button produces. The tester sends "$abt_"
 * messages and the app answers with "$app_" messages. Each step idles the main looper so that
 * callbacks posted there run before the assertions. The cases cover the title sequence up to
 * ResultActivity, error codes opening WarningActivity, a retry watchdog, Bluetooth-off and
 * late-location paths, and a delayed result on Samsung devices.
 */
package com.lanralio.opal.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanralio.opal.AlcorealDevice;
import com.lanralio.opal.R;
import com.lanralio.opal.main.MainActivity;
import com.lanralio.opal.result.ResultActivity;
import com.lanralio.opal.warning.WarningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BreathTestTest {
    private Application app;
    private BluetoothAdapter adapter;
    private AlcorealDevice device;
    private TestActivity activity;

    @Before
    public void bluetoothOnAndLocationGranted() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = new AlcorealDevice("00:A0:50:00:00:01");
    }

    private void startFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idle past the 1500 ms splash so that the Start button exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.findViewById(R.id.buttonStart).performClick();
        Intent test = shadowOf(main).getNextStartedActivity();
        // Building from the menu's own intent keeps its flags as the app sets them.
        activity = Robolectric.buildActivity(TestActivity.class, test).setup().get();
    }

    private void connect() {
        startFromMenu();
        device.advertise();
        // Idling lets the connection callbacks posted by the advertisement run; after this the
        // title is connect_title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String message) {
        device.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private void assertOpened(Class<? extends Activity> screen, String extra, Object value) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getExtras().get(extra));
    }

    private static void waitFor(View view) throws InterruptedException {
        // Animation ticks come from a timer thread through the main looper.
        for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    private void readyToTest() {
        // The app echoes the handshake, then answers WAITING_FOR_COM with "$app_TEST"; every later
        // test step assumes this state.
        send("$abt_HANDS_SHAKE");
        assertEquals("$app_HANDS_SHAKE", device.lastWritten());
        send("$abt_WAITING_FOR_COM");
        assertEquals("$app_TEST", device.lastWritten());
    }

    @Test
    public void breathTestRunsFromScanToResult() throws Exception {
        connect();
        assertEquals(activity.getString(R.string.connect_title), title());
        readyToTest();
        send("$abt_TEST");
        // The count is shown as four digits with the trailing CR LF dropped, so 42 appears as
        // "0042".
        send("$abt_S_42\r\n");
        assertEquals(activity.getString(R.string.counter_title), title());
        assertEquals("0042", ((TextView) activity.findViewById(R.id.textViewCenter)).getText().toString());
        send("$abt_COUNTING_DOWN");
        assertEquals(activity.getString(R.string.loading_title), title());
        send("$abt_WAITING_FOR_BLOW");
        assertEquals(activity.getString(R.string.blow_title), title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutStair).getVisibility());
        send("$abt_CHECKING_FLOW");
        waitFor(activity.findViewById(R.id.imageViewStair1));
        send("$abt_B_OK");
        assertEquals(activity.getString(R.string.calculation_title), title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewECG).getVisibility());
        send("$abt_CALCULATING");
        assertEquals(activity.getString(R.string.calculation_title), title());
        send("$abt_RESULT_0.8");
        // The "$abt_RESULT_" suffix 0.8 reaches ResultActivity as the float extra 0.8f.
        assertOpened(ResultActivity.class, "value", 0.8f);

        // A link lost after a result has been delivered must not open a warning.
        device.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorsOpenTheirWarningsAndBatteryLowShowsItsIcon() {
        connect();
        send("$abt_BAT_LOW");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewLowBattery).getVisibility());
        // ERR_T maps to code 5 (temperature); ERR_B and ERR_F both map to code 4 (blow), matching
        // the codes in WarningActivityTest.
        send("$abt_ERR_T");
        assertOpened(WarningActivity.class, "code", 5);
        send("$abt_ERR_B");
        assertOpened(WarningActivity.class, "code", 4);
        send("$abt_ERR_F");
        assertOpened(WarningActivity.class, "code", 4);

        device.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so null here means the drop
        // itself started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void watchdogDropsTheLinkWhenTheTesterNeverAnswers() throws Exception {
        connect();
        readyToTest();
        // Three more tries a second apart, then the watchdog drops the link.
        for (int i = 0; i < 100 && device.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("$app_TEST", device.lastWritten());
        assertFalse(device.isConnected());
        assertOpened(WarningActivity.class, "code", 1);
    }

    @Test
    public void watchdogStopsOnceTheTesterAnswersAndADroppedLinkWarns() throws Exception {
        connect();
        readyToTest();
        send("$abt_TEST");
        // 3500 ms covers three retries a second apart; the TEST reply must have stopped the
        // watchdog, because the link is still up and no warning opened.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.isConnected());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A drop before any result warns with code 1.
        device.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(WarningActivity.class, "code", 1);
    }

    @Test
    public void withBluetoothOffItAsksAndScansOnlyAfterOk() {
        shadowOf(adapter).setEnabled(false);
        startFromMenu();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // After a cancel no scan starts, even once the adapter is on; only RESULT_OK starts
        // exactly one scan.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        shadowOf(adapter).setEnabled(true);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void locationGrantedLateRestartsTheScanForItsFullTime() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startFromMenu();
        // The 15 s spent before the permission is granted must not count against the scan: 10 s
        // after the grant, the device is still found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The dialog's positive button is what triggers the permission request read back below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connect_title), title());
    }

    @Test
    public void onASamsungTheResultOpensFifteenSecondsLater() {
        // With the manufacturer set to Samsung, the result opens 15000 ms after it arrives:
        // nothing has started at 14999 ms, and one more millisecond starts it.
        ShadowBuild.setManufacturer("Samsung");
        connect();
        readyToTest();
        send("$abt_TEST");
        send("$abt_RESULT_0.8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertOpened(ResultActivity.class, "value", 0.8f);
    }
}
