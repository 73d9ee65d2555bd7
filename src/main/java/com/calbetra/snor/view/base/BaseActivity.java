package com.calbetra.snor.view.base;

import android.support.v4.app.FragmentActivity;

/**
 * Common superclass of the app's activities: a support FragmentActivity, so that they can host
 * support fragments and show the support library's dialogs.
 */
public class BaseActivity extends FragmentActivity {
}
