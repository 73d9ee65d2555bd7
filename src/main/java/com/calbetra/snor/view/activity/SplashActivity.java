/*
 * Start screen whose four buttons each open a separate activity (training, device settings, app
 * settings or manual) through one shared click helper.
 */
package com.calbetra.snor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calbetra.snor.R;
import com.calbetra.snor.view.base.BaseActivity;

/**
 * Launcher: one button for each activity that nothing else starts.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        openOnClick(R.id.splash_training_button, MainAppActivity.class);
        openOnClick(R.id.splash_device_button, BluetoothSettingsActivity.class);
        openOnClick(R.id.splash_settings_button, SettingsActivity.class);
        openOnClick(R.id.splash_manual_button, ManualActivity.class);
    }

    /**
     * The activity class is final so the anonymous listener can capture it.
     */
    private void openOnClick(int buttonId, final Class<?> activity) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new instance of the target, and this screen is not finished.
                startActivity(new Intent(SplashActivity.this, activity));
            }
        });
    }
}
