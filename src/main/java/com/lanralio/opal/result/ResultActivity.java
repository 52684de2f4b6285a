/*
 * Shows the measured value from the "value" extra converted to the stored unit. When the result
 * reaches that unit's limit, the screen switches to its above-limit images. After five seconds it
 * opens the estimation screen with the same raw value, and the back key does nothing here.
 */
package com.lanralio.opal.result;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.estimation.EstimationActivity;

public class ResultActivity extends Activity {
    private static final String TAG = "result.ResultActivity";
    private TextView tvTitle;
    private ImageView ivCenter;
    private ImageView ivBox;
    private TextView tvValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);
        initLayout();
        showValue();

        // Runs 5000 ms after onCreate on this thread's looper; it passes the raw extra, not the
        // converted value, and does not finish this activity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ResultActivity.this, EstimationActivity.class);
                Bundle resultBundle = new Bundle();
                resultBundle.putFloat("value", getIntent().getFloatExtra("value", 0f));
                intent.putExtras(resultBundle);
                startActivity(intent);
            }
        };

        new Handler().postDelayed(runnable, 5 * 1000);
    }

    @Override
    public void onBackPressed() {
        return;
    }

    private void initLayout() {
        tvTitle = (TextView)findViewById(R.id.textViewTitle);
        ivCenter = (ImageView)findViewById(R.id.imageViewCenter);
        ivBox = (ImageView)findViewById(R.id.imageViewBox);
        tvValue = (TextView)findViewById(R.id.textViewValue);
    }

    /**
     * Each unit scales the raw value by its own factor and compares it with its own stored limit.
     * With raw 1.0, unit 1 gives 0.05 shown as "0.050 %", unit 2 gives 0.5, unit 3 gives 0.25, and
     * unit 4 gives 50 shown as "50 mg/100ml". Each equals its default limit, so the above-limit
     * branch fires.
     */
    private void showValue() {
        SharedPreferences sharedPreferences = getSharedPreferences("alcoreal", Activity.MODE_PRIVATE);

        int unitSetting = sharedPreferences.getInt("settings_unit", 1);
        Intent intent = getIntent();
        float rawValue = intent.getFloatExtra("value", 0f);
        float changeValue = 0.0f;
        float setValue = 0.0f;
        String sValue = "";

        // A unit outside 1 to 4 matches no case, leaving both values at 0 and the text empty; 0 >=
        // 0 then takes the above-limit branch.
        switch (unitSetting) {
            case 1:
                setValue = sharedPreferences.getFloat("settings_limit_1", 0f);
                changeValue = rawValue * 5f / 100f;
                sValue = String.format("%.3f %%", changeValue);
                break;

            case 2:
                setValue = sharedPreferences.getFloat("settings_limit_2", 0f);
                changeValue = rawValue * 50f / 100f;
                sValue = String.format("%.3f o/oo", changeValue);
                break;

            case 3:
                setValue = sharedPreferences.getFloat("settings_limit_3", 0f);
                changeValue = rawValue * 25f / 100f;
                sValue = String.format("%.3f mg/L", changeValue);
                break;

            case 4:
                setValue = sharedPreferences.getFloat("settings_limit_4", 0f);
                changeValue = rawValue * 50f;
                // The int cast truncates toward zero, so 50.9 shows as 50 while the comparison
                // still uses 50.9.
                sValue = String.format("%d mg/100ml", (int) changeValue);
                break;
        }
        Log.d(TAG, "Raw value: " + rawValue + ", changeValue: " + changeValue + ", setValue: " + setValue);
        // Reaching the limit exactly counts as above it; below the limit the layout's own images
        // and colour stay.
        if (changeValue >= setValue) {
            tvTitle.setText(R.string.above_limit_title);
            ivCenter.setImageResource(R.drawable.stop);
            ivBox.setImageResource(R.drawable.stopbox);
            tvValue.setTextColor(Color.YELLOW);
        }

        tvValue.setText(sValue);
    }
}
