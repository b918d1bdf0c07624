/*
 * Receives Firebase Cloud Messaging callbacks on the service side. A refreshed token is written
 * into the bridge's preference file, and a message with a notification payload is posted on the
 * high-importance channel that ensureNotificationChannel creates on demand. Messages that carry
 * only data are logged and dropped.
 */
package com.selsatra.megatecsms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's Firebase messaging service. It owns the push notification channel, keeps a new token
 * where PushWebAppBridge reads it so the next sync registers it, and shows each received
 * notification; a tap opens MainActivity.
 */
public class MegatecFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MegatecPush";
    public static final String CHANNEL_ID = "megatec_push";

    /**
     * Creates the push channel once. Channels exist from API 26 on.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Each received message calls this, so once the channel exists later calls return here
        // without touching it; a missing manager is also skipped.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_HIGH
        ));
        Log.d(TAG, "Created notification channel " + CHANNEL_ID);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "FCM token refreshed.");
        // apply writes in the background so the callback does not block, and the new token
        // replaces any earlier value under the same key.
        getSharedPreferences(PushWebAppBridge.PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PushWebAppBridge.PREF_LAST_TOKEN, token)
            .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification content = message.getNotification();
        // A data-only message has no Notification part, so nothing is shown for it.
        if (content == null) {
            Log.d(TAG, "Push message without notification ignored.");
            return;
        }
        // On API 26 and later a notification is posted to a channel by id, so the channel is made
        // to exist before notify is called.
        ensureNotificationChannel(this);
        // NEW_TASK is needed because the activity is started from a service context; CLEAR_TOP
        // brings an existing MainActivity forward instead of stacking another.
        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(content.getTitle())
            .setContentText(content.getBody())
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build();
        // Casting the millisecond clock to int keeps its low 32 bits, so messages posted in
        // different milliseconds get different ids and stack rather than replace each other.
        getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), notification);
    }
}
