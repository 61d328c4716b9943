/*
 * Hosts the site in one WebView and routes each link the page opens through UrlPolicy. Site and
 * payment pages load in place, a Steam login is reloaded with a fresh random state, other links
 * open in an outside app, and the rest are dropped. A launch or later intent carrying the push
 * action loads the page for its route instead of the site root.
 */
package ru.calsaza.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

/** Shows the site in a WebView and opens the page of a tapped push. */
public final class MainActivity extends Activity {
    static final String SITE = "https://territory-dayz.ru";
    private WebView webView;
    private String steamState;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The WebView cancels its own load when this returns true, so the result of
                // navigate is negated.
                return !navigate(Uri.parse(url));
            }
        });
        setContentView(webView);
        if (!openPush(getIntent())) webView.loadUrl(SITE + "/");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent reflects the newest push rather than the launch intent.
        setIntent(intent);
        openPush(intent);
    }

    private boolean openPush(Intent intent) {
        // Any intent without the push action, or whose route pathFor maps to null, yields null, so
        // the caller falls back to the root.
        String path = TerritoryPushService.ACTION.equals(intent.getAction())
                ? TerritoryPushService.pathFor(intent.getStringExtra(TerritoryPushService.ROUTE)) : null;
        if (path != null) webView.loadUrl(SITE + path);
        return path != null;
    }

    /** Returns true when the WebView itself is to load the URL. */
    private boolean navigate(Uri uri) {
        switch (UrlPolicy.classify(uri)) {
            case SITE:
            case PAYMENT:
                return true;
            case STEAM_LOGIN:
                // A new state replaces the previous one on every login, so an OpenID URL built for
                // an older state no longer matches.
                steamState = UUID.randomUUID().toString();
                webView.loadUrl(uri.buildUpon().appendQueryParameter("state", steamState).build().toString());
                return false;
            case EXTERNAL:
                // The OpenID URL for the current state stays in the WebView. Before any login, or
                // for a stale state, it falls through and opens outside.
                if (steamState != null && UrlPolicy.isSteamOpenId(uri, steamState)) return true;
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return false;
            default:
                return false;
        }
    }
}
