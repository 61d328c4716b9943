package ru.calsaza.app;

import android.app.Application;
import android.content.SharedPreferences;

/** Creates the notification channel and remembers which push provider has a token. */
public final class PushApplication extends Application {
    private static final String RUSTORE_TOKEN = "rustore_token";
    private static final String FIREBASE_TOKEN = "firebase_token";

    @Override public void onCreate() {
        super.onCreate();
        TerritoryPushService.createChannel(this);
    }

    void tokenUpdated() {
        providers().edit().putBoolean(RUSTORE_TOKEN, true).apply();
    }

    void firebaseTokenUpdated() {
        providers().edit().putBoolean(FIREBASE_TOKEN, true).apply();
    }

    /** RuStore, once it has a token, is the one provider. */
    boolean isRuStoreSelected() {
        return providers().getBoolean(RUSTORE_TOKEN, false);
    }

    boolean isFirebaseSelected() {
        return !isRuStoreSelected() && providers().getBoolean(FIREBASE_TOKEN, false);
    }

    private SharedPreferences providers() {
        return getSharedPreferences("territory_push_providers", MODE_PRIVATE);
    }
}
