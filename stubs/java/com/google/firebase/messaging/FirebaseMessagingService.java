package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the library can't be had
 * here): a Service that receives push messages and token refreshes. Google's push service starts
 * it with an intent whose extras are the message: "from", the notification's
 * "gcm.notification.body", and the data pairs.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                    data.put(key, extras.getString(key));
                }
            }
            onMessageReceived(new RemoteMessage(extras.getString("from"), data, extras.getString("gcm.notification.body")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
