// Stand-in for Firebase Cloud Messaging's client, which needs Google's servers and Play services
// on the device; neither can be had here. Only the members the app calls are written.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out this device's push token: one made at random the first time it is asked for and
 * the same one on every later call, as a completed play-services Task.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
