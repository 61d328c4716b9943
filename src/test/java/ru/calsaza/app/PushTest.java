/*
 * Robolectric tests for the push path. Messages enter through the RuStore or Firebase service
 * callbacks, or straight through TerritoryPushService.show. The tests then read the notifications
 * posted on the shadow NotificationManager and the per-id expiry seconds kept in the seen-pushes
 * preferences. They cover provider selection by token, field validation, the notifications switch,
 * and showing each id once per window.
 */
package ru.calsaza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * 24 lowercase hex characters; badFieldsDropThePush shows that the uppercase form or a 25th
     * character drops the push.
     */
    private static final String ID = "0123456789abcdef01234567";
    private final PushApplication app = (PushApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Maps each shown push id to the epoch second until which a repeat of it is ignored.
     */
    private final SharedPreferences seen = app.getSharedPreferences("territory_seen_pushes", Context.MODE_PRIVATE);
    private final TerritoryPushService ruStore = Robolectric.setupService(TerritoryPushService.class);
    private final FirebasePushService firebase = Robolectric.setupService(FirebasePushService.class);

    /**
     * In seconds, the unit that expires_at and the seen entries use.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> push() {
        // Copied into a HashMap because Map.of is immutable and the tests replace or remove
        // fields. The push expires 600 seconds from now.
        Map<String, String> data = new HashMap<>(Map.of("delivery", "rustore_v2", "title", "Вайп",
                "body", "Сервер перезапущен", "id", ID, "route", "shop"));
        data.put("expires_at", Long.toString(now() + 600));
        return data;
    }

    private static com.google.firebase.messaging.RemoteMessage firebaseMessage() {
        // Only notification fields and a message id are set, with no route, id or expiry, so the
        // service must derive each of these.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Вайп");
        bundle.putString("gcm.n.body", "Сегодня в 18:00");
        bundle.putString("google.message_id", "m1");
        return new com.google.firebase.messaging.RemoteMessage(bundle);
    }

    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test public void startCreatesChannel() {
        assertNotNull(manager.getNotificationChannel(TerritoryPushService.CHANNEL));
    }

    @Test public void ruStorePushIsShown() {
        // RuStore messages are dropped until a RuStore token has been stored.
        ruStore.onNewToken("token");
        ruStore.onMessageReceived(new RemoteMessage(push(), null));
        assertEquals(1, shown().size());
        assertEquals("Вайп", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сервер перезапущен", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void firebasePushIsShownWithFilledInDefaults() {
        firebase.onNewToken("token");
        firebase.onMessageReceived(firebaseMessage());
        assertEquals(1, shown().size());
        assertEquals("Вайп", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        assertEquals("news", open.getStringExtra(TerritoryPushService.ROUTE));
        // The id is the name-based UUID of message id m1 with its dashes removed, leaving 32 hex
        // characters, cut to the first 24.
        String id = UUID.nameUUIDFromBytes("m1".getBytes(UTF_8)).toString().replace("-", "").substring(0, 24);
        assertEquals("calsaza://push/" + id, open.getDataString());
        // With no expires_at, the seen window is 900 seconds. The delta of 1 second allows for the
        // clock ticking between show and this check.
        assertEquals(now() + 900, seen.getLong(id, 0), 1);
    }

    @Test public void ruStoreTokenSelectsRuStoreOverFirebase() {
        firebase.onNewToken("token");
        assertTrue(app.isFirebaseSelected());
        assertFalse(app.isRuStoreSelected());
        // Once RuStore has a token it stays selected, even after a later Firebase token, and
        // Firebase messages are then dropped.
        ruStore.onNewToken("token");
        firebase.onNewToken("again");
        assertTrue(app.isRuStoreSelected());
        assertFalse(app.isFirebaseSelected());
        firebase.onMessageReceived(firebaseMessage());
        assertTrue(shown().isEmpty());
    }

    @Test public void badFieldsDropThePush() {
        // Each case breaks one field: empty title, a 1201-character body, an uppercase or
        // 25-character id, an unknown route, expires_at equal to now, and a 13-digit expires_at.
        String[][] faults = {
            {"title", ""}, {"body", "x".repeat(1201)}, {"id", ID.toUpperCase()}, {"id", ID + "0"},
            {"route", "forum"}, {"expires_at", Long.toString(now())}, {"expires_at", "1234567890123"},
        };
        for (String[] fault : faults) {
            // A fresh valid payload for each case, so only the one field under test is wrong.
            Map<String, String> data = push();
            data.put(fault[0], fault[1]);
            TerritoryPushService.show(app, data);
            assertTrue(fault[0] + "=" + fault[1], shown().isEmpty());
        }
    }

    @Test public void ruStoreShowsOnlyTaggedDataOnlyMessagesWhileSelected() {
        ruStore.onMessageReceived(new RemoteMessage(push(), null));
        assertTrue("no RuStore token", shown().isEmpty());
        ruStore.onNewToken("token");
        // Even with a token, a message with a notification payload or without the delivery tag is
        // not shown.
        ruStore.onMessageReceived(new RemoteMessage(push(), new ru.rustore.sdk.pushclient.messaging.model.Notification()));
        Map<String, String> untagged = push();
        untagged.remove("delivery");
        ruStore.onMessageReceived(new RemoteMessage(untagged, null));
        assertTrue(shown().isEmpty());
    }

    @Test public void notificationsOffDropThePush() {
        shadowOf(manager).setNotificationsEnabled(false);
        TerritoryPushService.show(app, push());
        assertTrue(shown().isEmpty());
    }

    @Test public void sameIdIsShownOnceAndSpentEntriesArePurged() {
        TerritoryPushService.show(app, push());
        // Only clears what was posted. The seen entry for ID stays, so the second show posts
        // nothing.
        manager.cancelAll();
        TerritoryPushService.show(app, push());
        assertTrue("shown twice", shown().isEmpty());

        String spent = "fedcba9876543210fedcba98";
        // Both entries are backdated one second so their windows have passed. commit writes
        // synchronously, so show reads the new values.
        seen.edit().putLong(spent, now() - 1).putLong(ID, now() - 1).commit();
        TerritoryPushService.show(app, push());
        assertEquals("shown again once its window passed", 1, shown().size());
        // Showing a push also purges any other expired entry, and rewrites ID's entry from its
        // expires_at, which is now plus 600.
        assertFalse(seen.contains(spent));
        assertEquals(now() + 600, seen.getLong(ID, 0), 1);
    }
}
