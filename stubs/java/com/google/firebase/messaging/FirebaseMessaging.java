package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the library can't be had here):
 * topic subscription. With no push server here, subscribing and unsubscribing complete their
 * task at once, successfully.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.completed();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Task.completed();
    }
}
