/*
 * Connects the push service to the rest of the app through local broadcasts.
 */
package com.ralrevel.monpilkada.kpu.library;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Keeps the push registration id that Login and MenuAbsen read from "ah_firebase" / "regId", and
 * tells an open MenuAbsen that it has changed; hands MenuAbsen the text of each push message.
 */
public class FirebaseIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // commit writes before the broadcast below goes out, so a receiver that reads "regId" sees
        // the new token.
        getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", token).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent pushNotification = new Intent("pushNotification");
        // The notification's body text becomes the "message" extra; local broadcasts reach only
        // receivers registered inside this app.
        pushNotification.putExtra("message", remoteMessage.getNotification().getBody());
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
