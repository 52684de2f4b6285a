/*
 * Lets the user edit four per-unit limits and pick one of four units, all stored in the "alcoreal"
 * preferences that the main screen seeds and the result screen reads. Each limit field saves
 * itself when it loses focus and is cleared if its text does not parse as a float. Each unit
 * button highlights itself, clears the other three and stores its unit number. onBackPressed then
 * writes all four fields again on leaving.
 */
package com.lanralio.opal.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralio.opal.R;

import java.util.Locale;

public class SettingsActivity extends Activity{
    private TextView tvTitle;
    private EditText etUnit1;
    private EditText etUnit2;
    private EditText etUnit3;
    private EditText etUnit4;
    private Button btnUnit1;
    private Button btnUnit2;
    private Button btnUnit3;
    private Button btnUnit4;
    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        initLayout();
    }

    private void initLayout() {
        // Get shared preference for settings
        SharedPreferences sharedPreferences = getSharedPreferences("alcoreal", Activity.MODE_PRIVATE);
        // One editor is shared by every listener below; each listener commits right after its own
        // put, so the writes land one at a time.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Set title
        tvTitle = (TextView)findViewById(R.id.textViewTitle);
        tvTitle.setText(R.string.settings_title);

        // Set unit limits
        etUnit1 = (EditText)findViewById(R.id.editTextUint1);
        // Limits 1 to 3 show two decimals, so a stored 0.05 reads as "0.05"; limit 4 uses "%.0f"
        // since that unit is shown as a whole number. Locale.US keeps the decimal point that
        // Float.valueOf reads, whatever the device's locale.
        etUnit1.setText(String.format(Locale.US, "%.2f", sharedPreferences.getFloat("settings_limit_1", 0f)));
        etUnit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss saves. Float.valueOf accepts any Java float literal, such as
                // "1e2" or "NaN", and stores it as is. Text it cannot parse, including an empty
                // field, clears the field and leaves the stored limit unchanged.
                if (hasFocus == false) {
                    float unitValue;
                    try {
                        unitValue = Float.valueOf(etUnit1.getText().toString());
                        editor.putFloat("settings_limit_1", unitValue).commit();
                    } catch (NumberFormatException e) {
                        etUnit1.setText("");
                        e.printStackTrace();
                    }
                }
            }
        });

        etUnit2 = (EditText)findViewById(R.id.editTextUint2);
        etUnit2.setText(String.format(Locale.US, "%.2f", sharedPreferences.getFloat("settings_limit_2", 0f)));
        etUnit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same save-on-focus-loss rule as limit 1, for limit 2.
                if (hasFocus == false) {
                    float unitValue;
                    try {
                        unitValue = Float.valueOf(etUnit2.getText().toString());
                        editor.putFloat("settings_limit_2", unitValue).commit();
                    } catch (NumberFormatException e) {
                        etUnit2.setText("");
                        e.printStackTrace();
                    }
                }
            }
        });

        etUnit3 = (EditText) findViewById(R.id.editTextUint3);
        etUnit3.setText(String.format(Locale.US, "%.2f", sharedPreferences.getFloat("settings_limit_3", 0f)));
        etUnit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule, for limit 3.
                if (hasFocus == false) {
                    float unitValue;
                    try {
                        unitValue = Float.valueOf(etUnit3.getText().toString());
                        editor.putFloat("settings_limit_3", unitValue).commit();
                    } catch (NumberFormatException e) {
                        etUnit3.setText("");
                        e.printStackTrace();
                    }
                }
            }
        });

        etUnit4 = (EditText) findViewById(R.id.editTextUint4);
        etUnit4.setText(String.format(Locale.US, "%.0f", sharedPreferences.getFloat("settings_limit_4", 0f)));
        etUnit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule, for limit 4.
                if (hasFocus == false) {
                    float unitValue;
                    try {
                        unitValue = Float.valueOf(etUnit4.getText().toString());
                        editor.putFloat("settings_limit_4", unitValue).commit();
                    } catch (NumberFormatException e) {
                        etUnit4.setText("");
                        e.printStackTrace();
                    }
                }
            }
        });

        // Set unit button
        btnUnit1 = (Button)findViewById(R.id.buttonOk1);
        // This listener touches btnUnit2 to btnUnit4, which are assigned only further down this
        // method; that works because a click can arrive only after initLayout returns.
        btnUnit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one unit button carries the ok2 background after a click, matching the unit
                // just committed.
                btnUnit1.setBackgroundResource(R.drawable.ok2);
                btnUnit2.setBackgroundDrawable(null);
                btnUnit3.setBackgroundDrawable(null);
                btnUnit4.setBackgroundDrawable(null);
                editor.putInt("settings_unit", 1).commit();
            }
        });

        btnUnit2 = (Button)findViewById(R.id.buttonOk2);
        btnUnit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUnit1.setBackgroundDrawable(null);
                btnUnit2.setBackgroundResource(R.drawable.ok2);
                btnUnit3.setBackgroundDrawable(null);
                btnUnit4.setBackgroundDrawable(null);
                editor.putInt("settings_unit", 2).commit();
            }
        });

        btnUnit3 = (Button)findViewById(R.id.buttonOk3);
        btnUnit3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUnit1.setBackgroundDrawable(null);
                btnUnit2.setBackgroundDrawable(null);
                btnUnit3.setBackgroundResource(R.drawable.ok2);
                btnUnit4.setBackgroundDrawable(null);
                editor.putInt("settings_unit", 3).commit();
            }
        });

        btnUnit4 = (Button)findViewById(R.id.buttonOk4);
        btnUnit4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUnit1.setBackgroundDrawable(null);
                btnUnit2.setBackgroundDrawable(null);
                btnUnit3.setBackgroundDrawable(null);
                btnUnit4.setBackgroundResource(R.drawable.ok2);
                editor.putInt("settings_unit", 4).commit();
            }
        });
        // Set back button
        btnBack = (Button)findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Check selected unit
        switch (sharedPreferences.getInt("settings_unit", 1)) {
            case 1:
                btnUnit1.setBackgroundResource(R.drawable.ok2);
                break;
            case 2:
                btnUnit2.setBackgroundResource(R.drawable.ok2);
                break;
            case 3:
                btnUnit3.setBackgroundResource(R.drawable.ok2);
                break;
            case 4:
                btnUnit4.setBackgroundResource(R.drawable.ok2);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // The edit texts are read after super.onBackPressed, while the activity is finishing, and
        // they still hold the user's text.
        super.onBackPressed();

        // Save current settings
        SharedPreferences.Editor editor = getSharedPreferences("alcoreal", Activity.MODE_PRIVATE).edit();
        // A field that does not parse, such as one cleared by a focus listener, keeps its stored
        // value, as the focus listeners do; the other fields are still saved.
        try { editor.putFloat("settings_limit_1", Float.valueOf(etUnit1.getText().toString())); } catch (NumberFormatException e) { }
        try { editor.putFloat("settings_limit_2", Float.valueOf(etUnit2.getText().toString())); } catch (NumberFormatException e) { }
        try { editor.putFloat("settings_limit_3", Float.valueOf(etUnit3.getText().toString())); } catch (NumberFormatException e) { }
        try { editor.putFloat("settings_limit_4", Float.valueOf(etUnit4.getText().toString())); } catch (NumberFormatException e) { }
        // One commit writes every limit that parsed; the unit is not written here because each
        // button already committed it.
        editor.commit();
    }
}
