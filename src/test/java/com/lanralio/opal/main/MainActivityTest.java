/*
 * Tests MainActivity: the splash screen, the first-run defaults written to the "alcoreal"
 * preferences, and the menu buttons. The @Before step resets the static showSplash flag through
 * reflection, so each test begins as a new process would. The expected timing is that the menu is
 * still absent 1000 ms after start and present by 1500 ms. The second half of the first test shows
 * that a later start skips the splash and leaves user-changed values alone.
 */
package com.lanralio.opal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanralio.opal.R;
import com.lanralio.opal.memo.MemoActivity;
import com.lanralio.opal.settings.SettingsActivity;
import com.lanralio.opal.test.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        // showSplash is static and outlives one test in the same sandbox, as in one process.
        Field showSplash = MainActivity.class.getDeclaredField("showSplash");
        // setAccessible lets the write go through whatever the field's access modifier is.
        showSplash.setAccessible(true);
        // null is the target object because the field is static. With the flag false, the next
        // start shows the splash, as the first test expects.
        showSplash.setBoolean(null, false);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashThenMenuAndFirstRunSeedsSettings() {
        MainActivity activity = start();
        assertNull(activity.findViewById(R.id.buttonStart));
        // 1000 ms is not enough; the extra 500 ms below brings the menu in, so the switch happens
        // between 1000 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(activity.findViewById(R.id.buttonStart));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(activity.findViewById(R.id.buttonStart));

        SharedPreferences sp = activity.getSharedPreferences("alcoreal", 0);
        // The fallbacks -1 and 0 differ from every default, so a key that was never written makes
        // the assertion fail.
        assertEquals(1, sp.getInt("settings_unit", -1));
        assertEquals(0.05f, sp.getFloat("settings_limit_1", 0), 0);
        assertEquals(0.5f, sp.getFloat("settings_limit_2", 0), 0);
        assertEquals(0.25f, sp.getFloat("settings_limit_3", 0), 0);
        assertEquals(50f, sp.getFloat("settings_limit_4", 0), 0);

        // A later start goes straight to the menu and keeps values the user changed.
        sp.edit().putInt("settings_unit", 3).putFloat("settings_limit_1", 0.08f).commit();
        // The splash has already run once in this test, so this start shows the menu immediately,
        // and the first-run seeding must not overwrite the values changed just above.
        MainActivity again = start();
        assertNotNull(again.findViewById(R.id.buttonStart));
        assertEquals(3, sp.getInt("settings_unit", -1));
        assertEquals(0.08f, sp.getFloat("settings_limit_1", 0), 0);
    }

    @Test
    public void menuButtonsOpenTheirScreensAndExitFinishes() {
        MainActivity activity = start();
        // Idle past the 1500 ms splash so that the menu buttons exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.buttonStart).performClick();
        Intent test = shadow.getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        // FLAG_ACTIVITY_NO_HISTORY keeps TestActivity off the back stack once the user leaves it.
        assertTrue((test.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        activity.findViewById(R.id.buttonMemo).performClick();
        assertEquals(MemoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonExit).performClick();
        assertTrue(activity.isFinishing());
    }
}
