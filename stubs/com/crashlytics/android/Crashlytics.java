/*
 * Logs each call and, once Fabric holds a kit, keeps the values on it in memory.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric's Crashlytics kit, which is not served: the running kit keeps the user name,
 * user id and log lines as a crash report would, and logs them; crash() throws. Nothing is sent.
 * Before Fabric.with starts the kit, calls are logged and dropped.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private String userName;
    private String userIdentifier;
    private final List<String> logLines = new ArrayList<String>();

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
        Crashlytics kit = getInstance();
        if (kit != null) kit.userName = name;
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id: " + identifier);
        Crashlytics kit = getInstance();
        if (kit != null) kit.userIdentifier = identifier;
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
        Crashlytics kit = getInstance();
        // Lines stay only in this list and the log; Crashlytics would attach them to the next
        // crash report.
        if (kit != null) kit.logLines.add(msg);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public List<String> getLogLines() {
        return logLines;
    }
}
