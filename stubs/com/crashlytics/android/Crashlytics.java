package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which is not served here; it does nothing.
 */
public class Crashlytics {
}
