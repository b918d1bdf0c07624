/*
 * Runs the messaging service under Robolectric and checks both callbacks in one pass. A new token
 * lands in the bridge's preference file under the key the bridge reads. A received notification
 * message creates the channel and posts exactly one notification with the message's title and
 * text, and tapping it targets MainActivity.
 */
package com.selsatra.megatecsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MegatecFirebaseMessagingServiceTest {

    @Test
    public void keepsNewTokensAndShowsMessagesThatOpenTheApp() {
        // setupService creates the service and runs onCreate, so its Context methods work without
        // a real push.
        MegatecFirebaseMessagingService service = Robolectric.setupService(MegatecFirebaseMessagingService.class);

        service.onNewToken("refreshed-token");
        assertEquals("refreshed-token", service.getSharedPreferences(PushWebAppBridge.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PushWebAppBridge.PREF_LAST_TOKEN, null));

        service.onMessageReceived(new RemoteMessage("New SMS", "3 messages are waiting"));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(MegatecFirebaseMessagingService.CHANNEL_ID));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(MegatecFirebaseMessagingService.CHANNEL_ID, notification.getChannelId());
        assertEquals("New SMS", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("3 messages are waiting", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent returns the Intent the PendingIntent was built from, so its target can be
        // checked without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
