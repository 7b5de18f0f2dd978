/*
 * Checks under Robolectric what launching Sheepong does, using Start.launch for every activity
 * start and Start.glQueue to see what was handed to the GL view. setUp empties the static
 * deep-link list and swaps the static AppsFlyerLibCore.instance for a subclass that records each
 * call as a string. tearDown puts the saved instance back, since these statics outlive a single
 * test. Checks on tasks and orientation idle the main looper first, because the code under test
 * posts that work instead of doing it at once.
 */
package com.valtador.sheepong;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLibCore;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.valtador.sheepong.common.Global;
import com.valtador.sheepong.common.NativeApiUtil;
import com.valtador.sheepong.common.SystemStatus;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** Start, deep links, task queues, orientation, device facts, AppsFlyer, Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class SheepongTest {
    /**
     * Saved at construction, before setUp replaces the shared instance, so tearDown can restore
     * it.
     */
    private final AppsFlyerLibCore realAppsFlyer = AppsFlyerLibCore.instance;
    /** What AppsFlyer was handed. */
    private final List<String> appsFlyer = new ArrayList<String>();

    @Before
    public void setUp() {
        NativeApiUtil.deeplinkList.clear();
        AppsFlyerLibCore.instance = new AppsFlyerLibCore() {
            @Override
            public void startTracking(Context context, String key) {
                appsFlyer.add("startTracking " + key);
            }

            @Override
            public void trackEvent(Context context, String name, Map<String, Object> values) {
                // A TreeMap sorts the keys, so the recorded text is the same whatever order the
                // map was built in, e.g. "stage_clear {stage=7, stars=3}".
                appsFlyer.add(name + " " + new TreeMap<String, Object>(values));
            }
        };
    }

    @After
    public void tearDown() {
        AppsFlyerLibCore.instance = realAppsFlyer;
    }

    @Test
    public void startSetsUpTheTaskRoot() {
        Sheepong activity = Start.launch(Start.launcherIntent()).get();

        assertSame(activity, Global.GetMainActivity());
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Keep-screen-on must be set in the flags bitmask, and the cutout mode must let the window
        // use the short-edge cutout.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertNotNull(Crashlytics.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        // Exactly one AppsFlyer call is expected on start, with the key string exactly as shown.
        assertEquals(asList("startTracking YOUR_APPSFLYER_DEV_KEY"), appsFlyer);
        assertFalse(activity.getGLSurfaceView().isMultipleTouchEnabled());
        assertTrue(Start.glQueue().isEmpty());
    }

    @Test
    public void linkAtLaunchIsStoredAndSignalledToTheGame() {
        // A launch with a VIEW intent should store its URI as a key and queue one event for the GL
        // thread.
        Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sheepong://stage/7")));

        assertEquals(1, NativeApiUtil.deeplinkTotal());
        assertEquals("sheepong://stage/7", NativeApiUtil.popDeepLinkKey());
        assertEquals(1, Start.glQueue().size());
        assertTrue(Start.glQueue().get(0) instanceof NativeApiUtil.SendDeepLinkEventInvoker);
    }

    @Test
    public void emptyLinkAtLaunchStoresNoKey() {
        // An empty URI stores nothing, and popping from an empty list gives "" rather than null or
        // an exception.
        Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("")));

        assertEquals(0, NativeApiUtil.deeplinkTotal());
        assertEquals("", NativeApiUtil.popDeepLinkKey());
    }

    @Test
    public void linksThroughOnNewIntentPopNewestFirst() {
        ActivityController<Sheepong> controller = Start.launch(Start.launcherIntent());
        controller.newIntent(new Intent().setData(Uri.parse("sheepong://a")));
        controller.newIntent(new Intent().setData(Uri.parse("sheepong://b")));
        // An intent with no data adds neither a key nor a GL event, so the two links give two of
        // each.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        assertEquals(2, NativeApiUtil.deeplinkTotal());
        assertEquals(2, Start.glQueue().size());
        // Keys pop newest first: b, then a, then "" once the list is empty.
        assertEquals("sheepong://b", NativeApiUtil.popDeepLinkKey());
        assertEquals("sheepong://a", NativeApiUtil.popDeepLinkKey());
        assertEquals("", NativeApiUtil.popDeepLinkKey());
    }

    @Test
    public void uiTasksRunOnTheMainThreadAndGameTasksGoToTheGlView() {
        Sheepong activity = Start.launch(Start.launcherIntent()).get();
        final List<String> ran = new ArrayList<String>();
        activity.QueueUITask(new Runnable() { public void run() { ran.add("first"); } });
        activity.QueueUITask(new Runnable() { public void run() { ran.add("second"); } }, 500);
        Runnable gameTask = new Runnable() { public void run() { } };
        activity.Queue(gameTask);

        // Nothing has run yet, because QueueUITask posts to the main looper rather than running
        // the task in place.
        assertTrue(ran.isEmpty());
        shadowOf(getMainLooper()).idle();
        // the first drain message takes every task queued by then
        assertEquals(asList("first", "second"), ran);
        // Queue passes the game task to the GL view's queue, where it is expected to wait unrun.
        assertEquals(asList(gameTask), Start.glQueue());
    }

    @Test
    public void orientationIsRequestedOnTheUiThread() {
        Sheepong activity = Start.launch(Start.launcherIntent()).get();
        Global.setOrientationOnUIThread(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // setOrientationOnUIThread posts its work, so the orientation changes only after the
        // looper runs.
        shadowOf(getMainLooper()).idle();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void deviceFactsForTheGame() throws Exception {
        Sheepong activity = Start.launch(Start.launcherIntent()).get();
        // Edits the package manager's own record for this app, so SystemStatus reads these values.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "2.3.4";
        info.versionCode = 234;
        byte[] certificate = {1, 2, 3};
        // The hash key is expected to be the Base64 of the SHA-1 digest of these certificate
        // bytes, computed the same way in the assertion below.
        info.signatures = new Signature[] {new Signature(certificate)};
        ShadowBuild.setModel("Pixel");
        ShadowBuild.setVersionCodename("REL");
        ShadowBuild.setVersionRelease("15");

        // Made of the model, codename and release set above, followed by 35, the same number
        // getAndroidTarget must return.
        assertEquals("Pixel/REL 15(35)", SystemStatus.getDeviceModel());
        assertEquals("2.3.4", SystemStatus.getAppVersion());
        assertEquals("234", SystemStatus.getAppVersionCode());
        assertEquals("com.valtador.sheepong", SystemStatus.getPackageName());
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)),
                SystemStatus.getAndroidHashKey());
        // With no advertising ID available, "-" is expected.
        assertEquals("-", SystemStatus.getAdvertiseID());
        assertEquals("en", SystemStatus.GetDeviceLanguage());
        assertEquals("en_US", NativeApiUtil.getLocale());
        assertFalse(SystemStatus.hasCutoutArea());
        assertEquals(35, NativeApiUtil.getAndroidTarget());

        // the device id: ANDROID_ID is stored and kept; without one, a UUID marked "R"
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", SystemStatus.getDeviceID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals("a1b2c3", SystemStatus.getDeviceID());
        // Clearing this preferences file removes the stored "a1b2c3", so the next call has to make
        // a new ID.
        activity.getSharedPreferences("com.valtador.deviceid", 0).edit().clear().commit();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String generated = SystemStatus.getDeviceID();
        // 36 characters of lowercase hex digits and dashes, the length of a UUID string, then "R".
        // The second call must return the same value.
        assertTrue(generated.matches("[0-9a-f-]{36}R"));
        assertEquals(generated, SystemStatus.getDeviceID());
    }

    @Test
    public void appsFlyerEvents() {
        Start.launch(Start.launcherIntent());
        // The start-up startTracking entry is cleared so that only the three events below are
        // compared.
        appsFlyer.clear();
        SendEvent.sendAppsFlyerTrackEvent("level_up", "7");
        SendEvent.sendAppsFlyerTrackCustomEvent("stage_clear", "stage", "7", "stars", "3");
        // A purchase is expected as event af_purchase, with the SKU as af_content_id and the price
        // string as af_revenue.
        SendEvent.sendAppsFlyerInapp("gem_pack", "0.99");

        // A single value goes under the key "value", and custom events take their arguments as
        // alternating keys and values.
        assertEquals(asList("level_up {value=7}", "stage_clear {stage=7, stars=3}",
                "af_purchase {af_content_id=gem_pack, af_revenue=0.99}"), appsFlyer);
    }

    @Test
    public void crashlyticsKeepsUserAndLogAndCrashes() {
        Start.launch(Start.launcherIntent());
        SendEvent.SendCrashlyticsUserInfo("shepherd", "42");
        SendEvent.SendCrashlyticsLog("stage 7 cleared");

        assertEquals("shepherd", Crashlytics.getInstance().getUserName());
        assertEquals("42", Crashlytics.getInstance().getUserIdentifier());
        // Log lines are kept in the order they were sent.
        assertEquals(asList("stage 7 cleared"), Crashlytics.getInstance().getLogLines());
        assertThrows(RuntimeException.class, new org.junit.function.ThrowingRunnable() {
            public void run() { SendEvent.testApi(); }
        });
    }
}
