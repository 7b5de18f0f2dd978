/*
 * Static holder for the main activity and its saved-state bundle, letting static code reach the
 * activity; both stay null until Sheepong's root onCreate sets them.
 */
package com.valtador.sheepong.common;

import android.app.Activity;
import android.os.Bundle;

public class Global {
    static String TAG = Global.class.getName();

    private static Activity MainActivity = null;
    public static Activity GetMainActivity() {
        return MainActivity;
    }
    /**
     * Throws ClassCastException if the stored activity does not implement IQueueableActivity.
     */
    public static IQueueableActivity GetQueueableMainActivity() {
        return (IQueueableActivity) MainActivity;
    }
    public static void SetMainActivity(Activity mainActivity) {
        MainActivity = mainActivity;
    }

    public static void setOrientationOnUIThread(final int orientation) {
        // Runs on the UI thread, changes orientation only when it differs, and prints rather than
        // rethrows failures.
        Global.GetMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(Global.GetMainActivity().getRequestedOrientation() != orientation)
                        Global.GetMainActivity().setRequestedOrientation(orientation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Bundle SavedInstanceState = null;
}
