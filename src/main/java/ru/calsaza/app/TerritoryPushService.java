/*
 * Handles RuStore data-only pushes by validating their payload and posting at most one
 * notification per message id, which opens MainActivity with the requested route. Messages pass
 * from onMessageReceived through showRuStore, which needs the "rustore_v2" delivery marker and the
 * application's RuStore selection, into show. show drops malformed or expired payloads and ids
 * already recorded or on screen, then notifies and records the id. createChannel must have run for
 * notifications on CHANNEL to appear on Android 8 and later.
 */
package ru.calsaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.Map;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class TerritoryPushService extends RuStoreMessagingService {
    static final String CHANNEL = "territory_news";
    static final String ROUTE = "territory_push_route";
    static final String ACTION = "ru.calsaza.app.OPEN_PUSH";
    private static final int NOTIFICATION_ID = 0;
    private static final String RUSTORE_DELIVERY = "rustore_v2";

    @Override
    public void onNewToken(String token) {
        ((PushApplication) getApplication()).tokenUpdated();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages that carry a notification part are ignored here.
        if (remoteMessage.getNotification() == null) {
            showRuStore(this, remoteMessage.getData());
        }
    }

    static void showRuStore(Context context, Map<String, String> data) {
        if (data != null && RUSTORE_DELIVERY.equals(data.get("delivery")))
            if (((PushApplication) context.getApplicationContext()).isRuStoreSelected())
                show(context, data);
    }

    /**
     * Any other route, including null, gives null, which show treats as a rejection.
     */
    static String pathFor(String route) {
        if ("news".equals(route)) return "/news";
        if ("shop".equals(route)) return "/shop";
        if ("home".equals(route)) return "/";
        return null;
    }

    static void createChannel(Context context) {
        NotificationChannel c = new NotificationChannel(
                CHANNEL,
                "Новости Территории",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        context.getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    /**
     * The class lock makes the seen checks and the later recording one step, so two concurrent
     * calls for the same id cannot both post.
     */
    static synchronized void show(Context context, Map<String, String> data) {
        String title = data.get("title");
        String body = data.get("body");
        String id = data.get("id");
        String route = data.get("route");
        String expires = data.get("expires_at");
        // Each failed check drops the message silently; the id must be exactly 24 lowercase hex
        // characters.
        if (title == null || title.isEmpty() || title.length() > 128) return;
        if (body == null || body.isEmpty() || body.length() > 1200) return;
        if (id == null || !id.matches("[a-f0-9]{24}")) return;
        if (pathFor(route) == null) return;
        // The 12-digit cap keeps parseLong from overflowing; the value is epoch seconds, e.g.
        // expires "100" passes at now 99 and is dropped at now 100.
        if (expires == null || !expires.matches("[0-9]{1,12}")) return;
        long now = System.currentTimeMillis() / 1000;
        long expiresAt = Long.parseLong(expires);
        if (expiresAt <= now) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        // Skip pushes already shown whose dedupe window has not yet passed
        SharedPreferences seen = context.getSharedPreferences("territory_seen_pushes", Context.MODE_PRIVATE);
        if (seen.getLong(id, 0L) > now) return;
        // Posts are keyed by the id tag under a shared NOTIFICATION_ID, so a visible one with this
        // tag means the message is already shown.
        for (StatusBarNotification existing : manager.getActiveNotifications()) {
            if (existing.getId() == NOTIFICATION_ID && id.equals(existing.getTag()))
                return;
        }

        Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION)
                .setData(Uri.parse("calsaza://push/" + id))
                .putExtra(ROUTE, route)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is shared, but each id gets its own data URI, so PendingIntents for
        // different ids stay separate.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(context.getColor(R.color.notification_accent))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        manager.notify(id, NOTIFICATION_ID, notification);
        SharedPreferences.Editor editor = seen.edit();
        // Entries whose deadline has passed are pruned so the preferences file does not keep
        // growing.
        for (Map.Entry<String, ?> entry : seen.getAll().entrySet()) {
            if (entry.getValue() instanceof Long && (Long) entry.getValue() <= now) editor.remove(entry.getKey());
        }
        // The deadline is the earlier of expiry and one day ahead, e.g. now 1000 and expires
        // 200000 stores 87400.
        editor.putLong(id, Math.min(expiresAt, now + 86400)).apply();
    }
}
