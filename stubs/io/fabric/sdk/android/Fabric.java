package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, the start of the Crashlytics crash-reporting service, which is not served
 * here: it accepts the call and does nothing.
 */
public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}
