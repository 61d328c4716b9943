/*
 * Turns each incoming Firebase message into a map with title, body, route, id and expiry and
 * passes it to TerritoryPushService.show, while token refreshes are reported to the
 * PushApplication.
 */
package ru.calsaza.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Forwards FCM messages to TerritoryPushService. Does nothing when Firebase is not selected. */
public final class FirebasePushService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        ((PushApplication) getApplication()).firebaseTokenUpdated();
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // Messages are dropped unless the application currently has Firebase selected.
        if (!((PushApplication) getApplication()).isFirebaseSelected()) return;
        RemoteMessage.Notification notification = message.getNotification();
        Map<String, String> dataMap = new HashMap<>(message.getData());
        if (notification != null) {
            // Notification title and body override data fields of the same names.
            dataMap.put("title", notification.getTitle());
            dataMap.put("body", notification.getBody());
        }
        // When pathFor returns null for the route, the route becomes "news".
        if (TerritoryPushService.pathFor(dataMap.get("route")) == null) dataMap.put("route", "news");
        String messageId = message.getMessageId();
        // A name-based UUID gives a redelivered message the same id; without a message id a random
        // one is used.
        UUID stableId = messageId == null ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(messageId.getBytes(StandardCharsets.UTF_8));
        // The 32 hex digits left after removing dashes are cut to the first 24; an id sent in the
        // data wins.
        dataMap.putIfAbsent("id", stableId.toString().replace("-", "").substring(0, 24));
        // Default expiry is now plus 900 seconds (15 minutes), in epoch seconds.
        dataMap.putIfAbsent("expires_at", Long.toString(System.currentTimeMillis() / 1000 + 900));
        TerritoryPushService.show(this, dataMap);
    }
}
