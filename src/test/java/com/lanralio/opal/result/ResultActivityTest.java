/*
 * Tests ResultActivity for each unit and at the limit boundary. show() stores the unit, passes a
 * raw reading as the "value" extra and builds the activity; seedSettings supplies the default
 * limits first. The expected texts set the conversion from a raw reading: raw 2.0 gives 0.100 %,
 * 1.000 o/oo, 0.500 mg/L and 100 mg/100ml. A reading at the limit gets the stop images and yellow
 * text. After 5000 ms the activity opens the estimate and passes on the raw, unconverted value.
 */
package com.lanralio.opal.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.estimation.EstimationActivity;
import com.lanralio.opal.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Before
    public void seedSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ResultActivity show(int unit, float raw) {
        RuntimeEnvironment.getApplication().getSharedPreferences("alcoreal", 0).edit()
                .putInt("settings_unit", unit).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        intent.putExtra("value", raw);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(ResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId reports which drawable resource the ImageView was set from, so images
     * are compared by resource id.
     */
    private static int imageRes(ResultActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheValueInTheChosenUnitThenOpensTheEstimateWithTheRawValue() {
        // Each factor per raw unit (0.05 %, 0.5 o/oo, 0.25 mg/L, 50 mg/100ml) equals that unit's
        // default limit, so raw 1.0 is exactly at the limit in every unit.
        assertEquals("1.000 o/oo", text(show(2, 2.0f), R.id.textViewValue));
        assertEquals("0.500 mg/L", text(show(3, 2.0f), R.id.textViewValue));
        assertEquals("100 mg/100ml", text(show(4, 2.0f), R.id.textViewValue));
        ResultActivity activity = show(1, 2.0f);
        assertEquals("0.100 %", text(activity, R.id.textViewValue));

        // Still in unit 1 at raw 2.0; the extra carries 2.0f itself, not the 0.100 shown on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Intent estimate = shadowOf(activity).getNextStartedActivity();
        assertEquals(EstimationActivity.class.getName(), estimate.getComponent().getClassName());
        assertEquals(2.0f, estimate.getFloatExtra("value", 0f), 0);
    }

    @Test
    public void aValueAtTheLimitIsMarkedAndOneBelowIsNot() {
        // Raw 1.0 is 0.050 % against the 0.05 limit, so a value equal to the limit is expected to
        // count as above it.
        ResultActivity atLimit = show(1, 1.0f);
        assertEquals(atLimit.getString(R.string.above_limit_title), text(atLimit, R.id.textViewTitle));
        assertEquals(R.drawable.stop, imageRes(atLimit, R.id.imageViewCenter));
        assertEquals(R.drawable.stopbox, imageRes(atLimit, R.id.imageViewBox));
        assertEquals(Color.YELLOW, ((TextView) atLimit.findViewById(R.id.textViewValue)).getCurrentTextColor());

        // Raw 0.9 is 0.045 %, just under the limit.
        ResultActivity below = show(1, 0.9f);
        assertEquals("0.045 %", text(below, R.id.textViewValue));
        assertNotEquals(atLimit.getString(R.string.above_limit_title), text(below, R.id.textViewTitle));
        assertNotEquals(R.drawable.stop, imageRes(below, R.id.imageViewCenter));
        assertNotEquals(Color.YELLOW, ((TextView) below.findViewById(R.id.textViewValue)).getCurrentTextColor());
    }
}
