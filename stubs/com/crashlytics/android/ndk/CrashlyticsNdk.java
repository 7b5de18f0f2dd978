package com.crashlytics.android.ndk;

/** Stand-in for Fabric's Crashlytics NDK kit, which is not served. The app only starts it. */
public class CrashlyticsNdk {
}
