/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is only logged. An
 * incoming message with a data payload may trigger a device vibration, whose length in
 * milliseconds comes from the payload's vibration field. A notification payload's body is logged,
 * not displayed. sendNotification builds a system notification that opens OpeningActivity and
 * creates the channel it uses on Android O and later.
 */
package jp.zalsatia.vr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.dalrezo.sdk.Logger;

public class MyFirebaseMessaging extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessaging";
    @Override
    public void onNewToken(String token) {
        Logger.d("Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d("From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Logger.d("Message data payload: " + remoteMessage.getData());

            // A missing key gives null and a non-numeric value fails parsing. Both throw inside
            // the try and are caught, so such a message does not vibrate. Example: vibration=500
            // vibrates for 500 ms.
            String vibTime = remoteMessage.getData().get("vibration");
            try {
                int duration = Integer.parseInt(vibTime);
                vibrate(duration);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (remoteMessage.getNotification() != null) {
            Logger.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(getApplicationContext(), OpeningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once. Tapping the notification opens
        // OpeningActivity with CLEAR_TOP.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "001")
                .setSmallIcon(R.drawable.ico_info_about)
                .setContentTitle("Push1 App")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the 001 passed to the builder, or the notification has no
            // channel to post to on Android O and later.
            NotificationChannel channel = new NotificationChannel("001",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id of 0 means each new notification replaces the previous one rather than adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void vibrate(int duration) {
        // A zero duration skips the vibrator lookup entirely.
        if (duration == 0) {
            return;
        }

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            Logger.d("vibrate Start: " + duration + "ms");
            vibrator.vibrate(duration);
        }
    }



}
