// Stand-in for the RuStore push client, which no registry serves here: the push host calls these callbacks.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public abstract class RuStoreMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
