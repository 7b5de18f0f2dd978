/*
 * Gives the tests one way to start Sheepong as a device would, and also serves as a runnable entry
 * point. launch first grants the manifest permissions and registers a billing binder for the bind
 * intent, so that a billing bind made while the activity starts finds a service. Only then does it
 * build the activity and drive it to resumed. start() picks its intent from the link property,
 * runs the main looper for seven simulated seconds, then prints the filtered log, stored deep-link
 * keys, GL-queue entries, notification channel and push token.
 */
package com.valtador.sheepong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StandInBillingService;
import com.valtador.sheepong.common.Global;
import com.valtador.sheepong.common.NativeApiUtil;
import com.valtador.sheepong.common.SystemStatus;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches Sheepong under Robolectric as Android does, with the launcher intent or, given
 * -Dlink=URI, a VIEW intent for that link; runs the main looper past the delayed start-up work and
 * prints what the app did. Run it with: mvn -q test -Dtest=Start [-Dlink=sheepong://...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The device's billing service for the latest launch. */
    public static StandInBillingService billing;

    /**
     * Grants the manifest's permissions as an install does, installs the stand-in as the device's
     * billing service, then starts Sheepong with intent.
     */
    public static ActivityController<Sheepong> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, "com.android.vending.BILLING");
        // setupService creates the service and runs its onCreate before the binder is taken from
        // it.
        billing = Robolectric.setupService(StandInBillingService.class);
        Intent bind = new Intent(StandInBillingService.ACTION).setPackage(StandInBillingService.PACKAGE);
        // After this, bindService with an intent equal to bind connects to this component and
        // receives the binder from onBind. It must be registered before the activity starts, or an
        // early bind would find nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(StandInBillingService.PACKAGE, StandInBillingService.class.getName()),
                billing.onBind(bind));
        // setup() takes the activity through create, start, resume and becoming visible. Whatever
        // the app does on launch has run when this returns, except work it posts to the looper.
        return Robolectric.buildActivity(Sheepong.class, intent).setup();
    }

    /** What the app handed to the GL thread so far. */
    public static List<Runnable> glQueue() {
        // Tests compare this list's contents and order to see what was handed to the GL view.
        return Cocos2dxGLSurfaceView.getInstance().getQueuedEvents();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void start() {
        // An empty or absent link property means a plain launcher start.
        String link = System.getProperty("link", "");
        launch(link.isEmpty() ? launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Runs every main-looper message due within seven simulated seconds, so posted start-up
        // work has run before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        System.out.println("== what the app logged");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps errors from any tag plus every line from the app's own tags; e.g. a tag
            // "GoogleBillingHelper" matches ".*BillingHelper".
            if (item.type >= Log.ERROR || item.tag.matches("Sheepong|IabHelper|.*BillingHelper|Crashlytics|FirebaseMsgService")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== what the app did");
        System.out.println("main activity: " + Global.GetMainActivity());
        System.out.println("deep-link keys: " + NativeApiUtil.deeplinkList);
        for (Runnable event : glQueue()) {
            System.out.println("queued for the GL thread: " + event.getClass().getName());
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing created this channel before the looper stopped, which prints "none".
        NotificationChannel channel = notifications.getNotificationChannel("SHEEPONG_ALL_2021");
        System.out.println("notification channel: " + (channel == null ? "none"
                : channel.getId() + " \"" + channel.getName() + "\", importance " + channel.getImportance()));
        System.out.println("FCM token: \"" + SystemStatus.m_PushRegId + "\"");
    }
}
