/*
 * Checks FCMService and FCMIDService under Robolectric by calling their handlers directly and
 * reading what NotificationManager recorded. setUp resets the static channel flag and push token,
 * since statics keep their values from one test to the next. show() clears earlier notifications
 * so each message must produce exactly one, and message() builds the data bundle a RemoteMessage
 * is made from.
 */
package com.valtador.sheepong.fcm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valtador.sheepong.Sheepong;
import com.valtador.sheepong.Start;
import com.valtador.sheepong.common.SystemStatus;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The notification channel, incoming messages and the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class FCMTest {
    private NotificationManager notifications;

    @Before
    public void setUp() {
        FCMService.isChannelCreated = false;
        SystemStatus.m_PushRegId = "";
        notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification show(Bundle message) {
        // Cleared first so the size check below counts only this message's notification.
        notifications.cancelAll();
        // The service is created and handed the message directly, with no Firebase delivery
        // involved.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(message));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static Bundle message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are taken as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void channelIsCreatedOneSecondAfterStartAndOnlyOnce() {
        Start.launch(Start.launcherIntent());
        // Right after launch there is no channel yet; it appears only once a second of looper time
        // has passed.
        assertNull(notifications.getNotificationChannel(FCMService.CHANNEL_ID));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(notifications.getNotificationChannel(FCMService.CHANNEL_ID));

        notifications.deleteNotificationChannel(FCMService.CHANNEL_ID);
        // With isChannelCreated already set, createChannel is expected to do nothing, so the
        // channel deleted above stays deleted.
        FCMService.createChannel(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(notifications).isChannelDeleted(FCMService.CHANNEL_ID));
    }

    @Test
    public void messagesBecomeNotificationsThatOpenSheepong() {
        // The data keys "title" and "message" must win over the notification fields, which here
        // only say "ignored".
        Notification fromData = show(message("title", "Stage 8", "message", "New stage is open",
                "gcm.n.e", "1", "gcm.n.title", "ignored", "gcm.n.body", "ignored"));
        assertEquals("Stage 8", fromData.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New stage is open", fromData.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FCMService.CHANNEL_ID, fromData.getChannelId());
        Intent opens = shadowOf(fromData.contentIntent).getSavedIntent();
        // Tapping the notification must open the Sheepong activity.
        assertEquals(Sheepong.class.getName(), opens.getComponent().getClassName());

        // Without those data keys, the notification title and body are shown.
        Notification fromNotification = show(message("gcm.n.e", "1", "gcm.n.title", "Sale",
                "gcm.n.body", "Gems half price"));
        assertEquals("Sale", fromNotification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gems half price", fromNotification.extras.getString(Notification.EXTRA_TEXT));

        // With neither, the app name and a default line are shown.
        Notification fallback = show(message());
        assertEquals("Sheepong", fallback.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play Sheepong", fallback.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshReplacesThePushToken() {
        Start.launch(Start.launcherIntent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A known old value, so the check below proves that the refresh replaced it.
        SystemStatus.m_PushRegId = "old-token";

        // Started with the token-refresh action, the way the platform would deliver it.
        Robolectric.buildService(FCMIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        assertEquals(FirebaseInstanceId.getInstance().getToken(), SystemStatus.getPushDeviceToken());
    }

    @Test
    public void tokenPollingAtStartStopsAfterThreeTries() {
        Start.launch(Start.launcherIntent());
        // Twenty simulated seconds leaves room for further tries, so exactly three log lines show
        // that polling stops by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));

        int tries = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Sheepong.TAG)) {
            if (item.msg.startsWith("fcm token : ")) tries++;
        }
        assertEquals(3, tries);
        // No token arrives in the test, so the push token stays the "" that setUp set.
        assertEquals("", SystemStatus.getPushDeviceToken());
    }
}
