/*
 * Robolectric tests of EstimationActivity. Before each test MainActivity runs once so that its
 * first-run defaults (unit and four limits) land in the "alcoreal" preferences. show() then
 * overwrites only the unit, passes the raw reading as the "value" extra and drives the activity
 * through setup. The tests check the hours to the limit and to zero, that the reading is saved to
 * the memo table exactly once even across a recreate, and that Home returns to MainActivity with
 * CLEAR_TOP. Other tests such as ShareTest reuse show().
 */
package com.lanralio.opal.estimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.main.MainActivity;
import com.lanralio.opal.memo.MemoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EstimationActivityTest {

    @Before
    public void seedSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    static EstimationActivity show(int unit, float raw) {
        // commit() writes synchronously, so the unit is already stored when the activity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("alcoreal", 0).edit()
                .putInt("settings_unit", unit).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstimationActivity.class);
        intent.putExtra("value", raw);
        return Robolectric.buildActivity(EstimationActivity.class, intent).setup().get();
    }

    private static String text(EstimationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHoursSavesTheReadingAndHomeOpensTheMenu() {
        EstimationActivity activity = show(1, 2.0f);
        assertEquals("2.5", text(activity, R.id.textViewValueDrive));
        assertEquals("5.0", text(activity, R.id.textViewValueZero));

        // Robolectric gives each test a fresh database, so a count of 1 means this estimate saved
        // exactly one reading. Raw 2.0 in unit 1 is stored as "0.100%", with no space before the
        // unit.
        ListView memos = (ListView) Robolectric.buildActivity(MemoActivity.class).setup().get()
                .findViewById(R.id.listViewMemo);
        assertEquals(1, memos.getAdapter().getCount());
        TextView value = (TextView) memos.getAdapter().getView(0, null, memos).findViewById(R.id.textViewValue);
        assertEquals("0.100%", value.getText().toString());

        activity.findViewById(R.id.buttonHome).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flag is tested as a bit, because other flags may be set on the same intent.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aRotatedEstimateKeepsItsReadingStoredOnce() {
        // No show() here, so the unit is the seeded default (1).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstimationActivity.class);
        intent.putExtra("value", 2.0f);
        ActivityController<EstimationActivity> controller =
                Robolectric.buildActivity(EstimationActivity.class, intent).setup();
        // recreate() destroys the activity and rebuilds it from its saved state; the count of 1
        // checked afterwards means the rebuilt activity must not save the reading again.
        controller.recreate();
        assertEquals("5.0", text(controller.get(), R.id.textViewValueZero));

        ListView memos = (ListView) Robolectric.buildActivity(MemoActivity.class).setup().get()
                .findViewById(R.id.listViewMemo);
        assertEquals(1, memos.getAdapter().getCount());
    }

    @Test
    public void everyUnitGivesItsHoursAndNoneAtOrUnderTheLimit() {
        // Units 2 to 4 expect the same hours because each seeded default limit (0.5 o/oo, 0.25
        // mg/L, 50 mg/100ml) corresponds to a raw 1.0, as it does for 0.05% in unit 1.
        for (int unit = 2; unit <= 4; unit++) {
            EstimationActivity activity = show(unit, 2.0f);
            assertEquals("unit " + unit, "2.5", text(activity, R.id.textViewValueDrive));
            assertEquals("unit " + unit, "5.0", text(activity, R.id.textViewValueZero));
        }
        // Raw 1.0 in unit 1 is 0.050%, exactly the default limit. The expected hours to drive are
        // 0.0, and the hours to zero halve to 2.5, compared with 5.0 at raw 2.0.
        EstimationActivity atLimit = show(1, 1.0f);
        assertEquals("0.0", text(atLimit, R.id.textViewValueDrive));
        assertEquals("2.5", text(atLimit, R.id.textViewValueZero));
    }
}
