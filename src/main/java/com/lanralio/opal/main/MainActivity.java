/*
 * Shows a splash layout, then swaps in a menu whose buttons open the test, memo and settings
 * screens or leave. onCreate also logs a Base64 SHA hash of each signature of a named package.
 * When no unit is stored yet, it seeds the shared "alcoreal" preferences with unit 1 and four
 * default limits, which the settings and result screens read. A static flag limits the splash to
 * the first creation in a process; later creations go straight to goToMenuLayout.
 */
package com.lanralio.opal.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.memo.MemoActivity;
import com.lanralio.opal.settings.SettingsActivity;
import com.lanralio.opal.test.TestActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends Activity {
    private static final String TAG = "main.MainActivity";

    /**
     * Delay in milliseconds before the splash layout is replaced by the menu.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1500;
	/**
	 * Static, so it outlives this instance: once set, every later onCreate in the same process,
	 * such as after a rotation, skips the splash until the process restarts.
	 */
	private static boolean showSplash;

    private TextView tvTitle;
    private Button btnStart;
    private ImageView ivStart;
    private TextView tvStart;
    private Button btnMemo;
    private ImageView ivMemo;
    private TextView tvMemo;
    private Button btnSettings;
    private ImageView ivSettings;
    private TextView tvSettings;
    private Button btnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hashes each signature of the named package with SHA and logs it in Base64; a missing
        // package or algorithm is caught and onCreate carries on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.lanralio.skyfine", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // First creation: show the splash layout and post goToMenuLayout on this thread's looper
        // to run after SPLASH_DISPLAY_LENGTH ms.
        if (showSplash == false) {
            showSplash = true;  // Set displayed

            // Load splash activity
            setContentView(R.layout.activity_main);
            // Main Menu layout call after SPLASH_DISPLAY_LENGTH ms
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMenuLayout();
                }
            }, SPLASH_DISPLAY_LENGTH);
        } else {
            goToMenuLayout();
        }


        // An unset unit reads as -1, which marks a first run. The defaults are unit 1 and limits
        // 0.05, 0.5, 0.25 and 50, one per unit, and commit writes them synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("alcoreal", Activity.MODE_PRIVATE);
        if (sharedPreferences.getInt("settings_unit", -1) == -1) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("settings_unit", 1);
            editor.putFloat("settings_limit_1", 0.05f);
            editor.putFloat("settings_limit_2", 0.5f);
            editor.putFloat("settings_limit_3", 0.25f);
            editor.putFloat("settings_limit_4", 50f);
            editor.commit();
        }
    }

    /**
     * Replaces the content view with the menu layout and rebinds every view field, so it must run
     * before those fields are used; it is reached from the splash delay or directly from onCreate.
     */
    public void goToMenuLayout() {
        setContentView(R.layout.activity_menu);

        tvTitle = (TextView) findViewById(R.id.textViewTitle);

        btnStart = (Button) findViewById(R.id.buttonStart);
        btnStart.setOnClickListener(new StartOnClickListener());
        ivStart = (ImageView) findViewById(R.id.imageViewBGStart);
        tvStart = (TextView) findViewById(R.id.textViewStart);

        btnMemo = (Button) findViewById(R.id.buttonMemo);
        btnMemo.setOnClickListener(new MemoOnClickListener());
        ivMemo = (ImageView) findViewById(R.id.imageViewBGMemo);
        tvMemo = (TextView) findViewById(R.id.textViewMemo);

        btnSettings = (Button) findViewById(R.id.buttonSettings);
        btnSettings.setOnClickListener(new SettingsOnClickListener());
        ivSettings = (ImageView) findViewById(R.id.imageViewBGSettings);
        tvSettings = (TextView) findViewById(R.id.textViewSettings);

        btnExit = (Button) findViewById(R.id.buttonExit);
        // Exit goes through onBackPressed, so it behaves like the back key.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens the test screen with FLAG_ACTIVITY_NO_HISTORY, so that screen keeps no back-stack
     * entry once the user leaves it; the memo and settings screens below are opened without flags.
     */
    class StartOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, TestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    class MemoOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, MemoActivity.class);
            startActivity(intent);
        }
    }

    class SettingsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    }
}
