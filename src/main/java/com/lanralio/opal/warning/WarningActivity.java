/*
 * Shows a full-screen warning picked by the integer "code" extra of the launching intent, then
 * sends the user back to the main activity. onCreate binds the three views before showWarning
 * fills them in. showWarning sets the title and image, and also the extra message text for the
 * wireless case, then posts a delayed return on a Handler that onDestroy clears.
 */
package com.lanralio.opal.warning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.opal.Public;
import com.lanralio.opal.R;
import com.lanralio.opal.main.MainActivity;

/**
 * Show alarming message when something is wrong.
 */
public class WarningActivity extends Activity {

    private static final String TAG         = "warning.WarningActivity";
    private TextView            tvTitle;
    private ImageView           ivCenter;
    private TextView            tv_errorMsg;
    /**
     * Created with the activity on the main thread, so the posted return runs on the UI thread.
     */
    private final Handler       returnHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        // Must run before showWarning, or the view fields are still null and the setText calls
        // throw.
        initLayout();

        showWarning();
    }

    private void initLayout() {
        tvTitle      = (TextView) findViewById(R.id.textViewTitle);
        ivCenter     = (ImageView) findViewById(R.id.imageViewCenter);
        tv_errorMsg  = (TextView) findViewById(R.id.tv_errorMsg);
    }

    /**
     * Show different warning message and image according to the warning code
     * from intent, then return to the main screen after five seconds.
     */
    private void showWarning() {
        // A missing extra gives 0, which lands in the default branch unless some WarningId
        // constant equals 0.
        int warningCode = getIntent().getIntExtra("code", 0);
        switch (warningCode) {
            case Public.WarningId.WIRELESS_ERROR:
                tvTitle.setText(R.string.error_wireless);
                ivCenter.setImageResource(R.drawable.wifi);
                // Only this case sets tv_errorMsg; the others keep whatever text the layout
                // defines.
                tv_errorMsg.setText(getString(R.string.error_wifi_msg));
                break;
            case Public.WarningId.LOW_BATTERY:
                tvTitle.setText(R.string.error_battery);
                ivCenter.setImageResource(R.drawable.batter);
                break;
            case Public.WarningId.REMIND_CALIBRATION:
                tvTitle.setText(R.string.error_calibration);
                ivCenter.setImageResource(R.drawable.reful);
                break;
            case Public.WarningId.BLOW_ERROR:
                tvTitle.setText(R.string.error_blow);
                ivCenter.setImageResource(R.drawable.aspirat1);
                break;
            case Public.WarningId.TEMPERATURE_ERROR:
                tvTitle.setText(R.string.error_temperature);
                ivCenter.setImageResource(R.drawable.temperature);
                break;
            default:
                // Unknown codes only log and leave the layout's own title and image, but still
                // fall through to the scheduled return.
                Log.w(TAG, "Get unexpected warning code: " + warningCode);
                break;
        }

        Runnable returnToMainRunnable = new Runnable() {

            @Override
            public void run() {
                Intent returnToMainIntent = new Intent(WarningActivity.this,
                        MainActivity.class);
                returnToMainIntent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(returnToMainIntent);
            }
        };
        // The delay is in milliseconds.
        returnHandler.postDelayed(returnToMainRunnable, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen posts its own return; this one must not open the menu as well.
        returnHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Disable the back button.
     */
    @Override
    public void onBackPressed() {

    }
}
