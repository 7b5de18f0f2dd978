/*
 * Static Java side of a native bridge: deep link keys collect in a synchronized list and are read
 * back with popDeepLinkKey and deeplinkTotal, while SendDeepLinkEventInvoker calls native
 * sendDeepLinkEvent when run.
 */
package com.valtador.sheepong.common;

import java.util.ArrayList;
import java.util.Locale;

public class NativeApiUtil {

    public static class SendDeepLinkEventInvoker implements Runnable {
        @Override
        public void run() {
            sendDeepLinkEvent();

        }
    }
    private static native void sendDeepLinkEvent();

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static ArrayList<String> deeplinkList = new ArrayList<String>();
    public static synchronized void pushShareKey(String key) {
        // Null and empty keys are skipped.
        if(key == null || key.length() == 0)
        {
            return;
        }
        deeplinkList.add(key);
    }

    public static synchronized String popDeepLinkKey()
    {
        // Last in, first out: after pushes of "a" then "b", pops return "b", then "a", then ""
        // once empty.
        String deeplinkKey ="";

        if(deeplinkList.size() > 0) {
            deeplinkKey = deeplinkList.get(deeplinkList.size()-1);

            deeplinkList.remove(deeplinkList.size()-1);

        }

        return deeplinkKey;
    }

    public static synchronized int deeplinkTotal()
    {
        return deeplinkList.size();
    }

    public static int getAndroidTarget() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
