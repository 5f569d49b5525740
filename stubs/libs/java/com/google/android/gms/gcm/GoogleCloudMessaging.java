// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), the device's push
// service in Google Play services, which no registry serves. register hands out a registration id and
// keeps it until unregister forgets it. A push is delivered as a broadcast to the app's GCM receiver whose
// extras are the message's data; its type is read from the "message_type" extra, and a push without one is
// a plain message (MESSAGE_TYPE_MESSAGE).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** The intent extra that carries the message type. */
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    private String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /** Hands out this device's registration id; the same one until unregister. */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            // senderIds are ignored and no server is contacted, so this never throws the
            // IOException the real register can raise when the network fails.
            registrationId = "stub-gcm-" + UUID.randomUUID();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
