package com.calbetra.snor.view.activity;

import android.os.Bundle;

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
    }
}
