/*
 * Stand-in for Google's push client (Google Play services), which no machine here has: only the
 * members the app calls. A push message is delivered by sending the broadcast
 * com.google.android.c2dm.intent.RECEIVE to the app, with its extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Gives this install one registration id, kept across calls. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String regid = preferences.getString("regid", null);
        if (regid == null) {
            // The id is a random UUID made locally rather than one issued by Google's servers;
            // kept in the "gcm" preferences, it is returned again on later calls.
            regid = UUID.randomUUID().toString();
            preferences.edit().putString("regid", regid).commit();
        }
        return regid;
    }

    /** A message without a "message_type" extra is a regular message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
