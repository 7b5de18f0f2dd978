/*
 * Static helpers send game events to AppsFlyer, and user details and log lines to Crashlytics.
 * Each AppsFlyer call builds a new map of string values and reports it with the main activity from
 * Global as its context.
 */
package com.valtador.sheepong;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.valtador.sheepong.common.Global;

import java.util.HashMap;
import java.util.Map;

public class SendEvent {
    static String TAG = SendEvent.class.getName();

    /**
     * The whole payload is one entry, with val stored under the key "value".
     */
    public static void sendAppsFlyerTrackEvent(String evt, String val)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("value", val);
        AppsFlyerLib.getInstance().trackEvent(Global.GetMainActivity(), evt, eventValue);
    }

    /**
     * If key1 equals key2, the second put overwrites the first, so only value2 is sent.
     */
    public static void sendAppsFlyerTrackCustomEvent(String event, String key1, String value1, String key2, String value2)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(key1, value1);
        eventValue.put(key2, value2);
        AppsFlyerLib.getInstance().trackEvent(Global.GetMainActivity(), event, eventValue);
    }

    /**
     * For example, ("gem_pack", "0.99") sends af_purchase with af_revenue "0.99" and af_content_id
     * "gem_pack". The price stays a string.
     */
    public static void sendAppsFlyerInapp(String itemId, String price)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_id", itemId);
        AppsFlyerLib.getInstance().trackEvent(Global.GetMainActivity(), "af_purchase", eventValue);
    }

    public static void SendAnswers(String itemName, String itemType, String itemId) {
    }

    /**
     * Attaches this name and id to later crash reports.
     */
    public static void SendCrashlyticsUserInfo(String name, String id) {
        Crashlytics.setUserName(name);
        Crashlytics.setUserIdentifier(id);
    }

    public static void SendCrashlyticsLog(String log) {
        Crashlytics.log(log);
    }

    /**
     * Forces a crash on purpose, to check that crash reporting works.
     */
    public static void testApi() {
        Crashlytics.getInstance().crash();
    }
}
