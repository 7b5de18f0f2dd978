/*
 * Turns each incoming Firebase message into a system notification that opens the Sheepong activity
 * when tapped and dismisses itself. The title and text come from the data payload first, then from
 * the notification payload, then from fixed defaults. createChannel registers the channel named by
 * CHANNEL_ID once per process. Notifications built in onMessageReceived are posted to that
 * channel, which on Android O and later must exist for them to be shown.
 */
package com.valtador.sheepong.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtador.sheepong.R;
import com.valtador.sheepong.Sheepong;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    /**
     * Per-process guard for createChannel; it stays false until the first call and is never reset.
     */
    static boolean isChannelCreated;
    static String CHANNEL_ID = "SHEEPONG_ALL_2021";
    static String CHANNEL_NAME = "ALL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent targetActivity = new Intent(this, Sheepong.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and a later message updates it rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Data keys win over the notification payload, so a message carrying both shows the data
        // "title" and "message".
        String title = remoteMessage.getData().get("title");
        if (title == null || title.length() == 0) {
            if (remoteMessage.getNotification() != null)
                title = remoteMessage.getNotification().getTitle();

            // Checked again because the notification payload may be absent or may have no title
            // either.
            if (title == null || title.length() == 0)
                title = "Sheepong";
        }

        String message = remoteMessage.getData().get("message");
        if (message == null || message.length() == 0) {
            if (remoteMessage.getNotification() != null)
                message = remoteMessage.getNotification().getBody();
        }

        if (message == null || message.length() == 0) {
            message = "Play Sheepong";
        }

        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notification_builder.setContentTitle(title);
        notification_builder.setContentText(message);
        notification_builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notification_builder.setSmallIcon(R.mipmap.ic_stat_notifications);
        notification_builder.setChannelId(CHANNEL_ID);
        notification_builder.setAutoCancel(true);
        notification_builder.setContentIntent(pendingIntent);

        Notification notification = notification_builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from the current time cast to int, which keeps only the low 32 bits.
        // Messages arriving in different milliseconds therefore get separate notifications instead
        // of replacing each other.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    private void sendNotification(String title, String message) {

        // Do Nothing
    }

    public static void createChannel(Context context)
    {
        if (isChannelCreated)
            return;

        // The flag is set before the SDK check, so on pre-O devices later calls also return at
        // once without checking the version again.
        isChannelCreated = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
    }
}
