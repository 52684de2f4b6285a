/*
 * Tests SettingsActivity, opened through the menu's Settings button. The four limit fields show
 * the seeded defaults as "0.05", "0.50", "0.25" and "50". A field's value is saved when the field
 * loses focus, and Back saves whatever was typed without a focus change. The chosen unit's button
 * carries the ok2 background. Text that does not parse is cleared and the stored value is kept.
 * Under a locale that writes decimals with a comma, the limits are still shown with a dot so that
 * they parse when saved again.
 */
package com.lanralio.opal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;

import com.lanralio.opal.R;
import com.lanralio.opal.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity fromMenu() {
        // Running MainActivity seeds the defaults and yields the real Settings intent. The idle
        // takes it past the 1500 ms splash so that the Settings button exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("alcoreal", 0);
    }

    private static EditText field(SettingsActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Buttons that are not marked may have no background at all, so null counts as unmarked.
     */
    private static boolean marked(SettingsActivity activity, int id) {
        Drawable background = activity.findViewById(id).getBackground();
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.ok2;
    }

    @Test
    public void showsLimitsSavesThemAndTheUnit() {
        SettingsActivity activity = fromMenu();
        assertEquals("0.05", field(activity, R.id.editTextUint1).getText().toString());
        assertEquals("0.50", field(activity, R.id.editTextUint2).getText().toString());
        assertEquals("0.25", field(activity, R.id.editTextUint3).getText().toString());
        assertEquals("50", field(activity, R.id.editTextUint4).getText().toString());
        assertTrue(marked(activity, R.id.buttonOk1));

        field(activity, R.id.editTextUint1).requestFocus();
        field(activity, R.id.editTextUint1).setText("0.08");
        // Moving focus to the second field takes it from the first, and that focus loss is what
        // saves 0.08.
        field(activity, R.id.editTextUint2).requestFocus();
        assertEquals(0.08f, prefs().getFloat("settings_limit_1", 0), 0);

        activity.findViewById(R.id.buttonOk3).performClick();
        assertEquals(3, prefs().getInt("settings_unit", 0));
        assertTrue(marked(activity, R.id.buttonOk3));
        assertFalse(marked(activity, R.id.buttonOk1));
        assertFalse(marked(activity, R.id.buttonOk2));
        assertFalse(marked(activity, R.id.buttonOk4));

        // No focus change follows this edit, so only the Back button's save can store 80.
        field(activity, R.id.editTextUint4).setText("80");
        activity.findViewById(R.id.buttonBack).performClick();
        assertEquals(80f, prefs().getFloat("settings_limit_4", 0), 0);
        assertTrue(activity.isFinishing());

        // Built without an intent, this second activity must read unit 3 back from the preferences
        // to mark Ok3.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(marked(reopened, R.id.buttonOk3));
        assertFalse(marked(reopened, R.id.buttonOk1));
    }

    @Test
    public void textThatDoesNotParseKeepsTheStoredValueAndBackSavesTheRest() {
        SettingsActivity activity = fromMenu();
        field(activity, R.id.editTextUint1).requestFocus();
        // "abc" does not parse as a number, so on focus loss the field is expected to be emptied
        // while 0.05 stays stored.
        field(activity, R.id.editTextUint1).setText("abc");
        field(activity, R.id.editTextUint2).requestFocus();
        assertEquals("", field(activity, R.id.editTextUint1).getText().toString());
        assertEquals(0.05f, prefs().getFloat("settings_limit_1", 0), 0);

        field(activity, R.id.editTextUint2).setText("0.7");
        // The system back path must save like buttonBack: 0.7 is stored, and the emptied first
        // field does not replace 0.05.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0.05f, prefs().getFloat("settings_limit_1", 0), 0);
        assertEquals(0.7f, prefs().getFloat("settings_limit_2", 0), 0);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aDecimalCommaLocaleShowsLimitsThatParse() {
        SettingsActivity activity = fromMenu();
        field(activity, R.id.editTextUint1).requestFocus();
        field(activity, R.id.editTextUint2).requestFocus();
        assertEquals("0.05", field(activity, R.id.editTextUint1).getText().toString());
        assertEquals(0.05f, prefs().getFloat("settings_limit_1", 0), 0);
    }
}
