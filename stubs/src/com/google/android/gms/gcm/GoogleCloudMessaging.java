/*
 * Stand-in for the push service's client library, which is not served. register makes a
 * registration id on the device; a push message arrives as the RECEIVE broadcast that the
 * manifest routes to GCMReceiver, with the message type in the "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        // Makes a random id locally, whereas the library registers with the push servers over the
        // network.
        return "push-" + UUID.randomUUID();
    }

    /** A message without a type is a data message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type == null ? MESSAGE_TYPE_MESSAGE : type);
    }
}
