/*
 * Tests the share buttons on EstimationActivity. Each test opens an estimate for a raw 2.0 reading
 * in unit 1 and clicks a button. Robolectric records the started Intent instead of launching it,
 * and the test inspects that Intent. register() adds fake activities with intent filters to the
 * shadow package manager, which decides whether a Twitter app, a browser or a market app can be
 * resolved. The cases checked are a plain-text send, an explicit send to a Twitter composer, an
 * install dialog leading to a market or web-store link, and a Facebook login screen when that app
 * is absent.
 */
package com.lanralio.opal.estimation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private EstimationActivity activity;

    @Before
    public void showEstimate() {
        // The defaults must be seeded first, because show() writes only the unit.
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = EstimationActivityTest.show(1, 2.0f);
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void register(ComponentName component, String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (scheme == null) filter.addDataType("*/*"); else filter.addDataScheme(scheme);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // The component is added before its filter, so the filter has an activity to attach to;
        // calling register() again for the same component does not add a duplicate activity.
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
    }

    private Intent clickAndGetStarted(int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheSavedTimeAndValue() {
        ListView memos = (ListView) Robolectric.buildActivity(MemoActivity.class).setup().get()
                .findViewById(R.id.listViewMemo);
        // Row 0 is the only saved reading, so the share text expected here is its time, a space,
        // and its value, taken from the row rather than from the clock.
        android.view.View row = memos.getAdapter().getView(0, null, memos);
        String saved = ((TextView) row.findViewById(R.id.textViewTime)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewValue)).getText();

        Intent share = clickAndGetStarted(R.id.buttonWechat);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(saved, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterSendsToATwitterActivity() {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        register(twitter, Intent.ACTION_SEND, null);
        Intent tweet = clickAndGetStarted(R.id.buttonTwitter);
        assertEquals(twitter, tweet.getComponent());
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The time holds a date and a clock part separated by a space, as in "2026-12-01
        // 20:00:00", so index 2 after splitting is the value.
        assertEquals("0.100%", tweet.getStringExtra(Intent.EXTRA_TEXT).split(" ")[2]);
    }

    /**
     * With no Twitter app registered, the Twitter button opens a dialog. Its negative button
     * starts the install path, and idling runs the work posted to the main looper.
     */
    private void install() {
        activity.findViewById(R.id.buttonTwitter).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTwitterInstallOpensTheMarketOrElseTheWebStore() {
        // With checkActivities on, starting an Intent that nothing resolves throws
        // ActivityNotFoundException, as on a device, so the fallback from market to web becomes
        // observable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        register(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"),
                Intent.ACTION_VIEW, "http");
        // Only an http handler exists here, so the market URI cannot resolve and the web-store URL
        // is the one started.
        install();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.twitter.android"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Once a market handler is registered, the same install path starts the market URI
        // instead.
        register(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"),
                Intent.ACTION_VIEW, "market");
        install();
        assertEquals(Uri.parse("market://details?id=com.twitter.android"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void facebookWithoutItsAppSignsInThroughLoginActivity() {
        Intent login = clickAndGetStarted(R.id.buttonFB);
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }
}
