/*
 * Tests WarningActivity for each "code" extra. Code 1 expects the wireless title, the wifi message
 * and the wifi image. Codes 2 to 5 expect their own title and image with an empty message. An
 * unknown code such as 9 keeps the layout's "Warning" title and has no image resource. Back is
 * ignored. After 5000 ms the activity returns to MainActivity with CLEAR_TOP.
 */
package com.lanralio.opal.warning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {

    private static WarningActivity show(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarningActivity.class);
        intent.putExtra("code", code);
        return Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
    }

    private static String text(WarningActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageRes(WarningActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewCenter)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheWarningThenReturnsToTheMenuAndIgnoresBack() {
        WarningActivity activity = show(1);
        assertEquals(activity.getString(R.string.error_wireless), text(activity, R.id.textViewTitle));
        assertEquals(activity.getString(R.string.error_wifi_msg), text(activity, R.id.tv_errorMsg));
        assertEquals(R.drawable.wifi, imageRes(activity));

        // Back must not finish the screen, so the warning stays until its timer runs out.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        // CLEAR_TOP is expected so that the menu is reached by clearing the activities stacked
        // above it.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void eachCodeHasItsTitleAndImageAndAnUnknownOneKeepsTheLayout() {
        // Each row holds a code, its title string and its centre drawable.
        int[][] expected = {
                {2, R.string.error_battery, R.drawable.batter},
                {3, R.string.error_calibration, R.drawable.reful},
                {4, R.string.error_blow, R.drawable.aspirat1},
                {5, R.string.error_temperature, R.drawable.temperature},
        };
        for (int[] warning : expected) {
            WarningActivity activity = show(warning[0]);
            assertEquals(activity.getString(warning[1]), text(activity, R.id.textViewTitle));
            assertEquals(warning[2], imageRes(activity));
            assertEquals("", text(activity, R.id.tv_errorMsg));
        }
        WarningActivity unknown = show(9);
        assertEquals("Warning", text(unknown, R.id.textViewTitle));
        // 0 means no resource id is recorded for the drawable, unlike the images set for codes 1
        // to 5.
        assertEquals(0, imageRes(unknown));
    }
}
