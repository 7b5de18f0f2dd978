package com.crashlytics.android.answers;

/** Stand-in for Fabric's Answers kit, which is not served. The app only starts it. */
public class Answers {
}
