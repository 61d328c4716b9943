/*
 * Robolectric tests for MainActivity. Each test starts the activity with an intent, takes its
 * WebView as the first child of the content view, and then reads the last URL loaded or asks the
 * WebViewClient whether a URL is kept from the WebView. They cover the launch and push targets,
 * link routing, the Steam login state and UrlPolicy's classification rules.
 */
package ru.calsaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.calsaza.app.UrlPolicy.Route;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    private ActivityController<MainActivity> start(Intent intent) {
        // setup runs the lifecycle through resume, so onCreate has already loaded the first URL.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // setContentView placed the WebView directly under android.R.id.content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return controller;
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** True when the activity keeps the URL from the WebView. */
    private boolean override(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calls the activity's own client, so navigate runs exactly as it would for a tapped link.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Carries the same action and extra that openPush checks, so the activity treats it as a
     * tapped push.
     */
    private static Intent push(String route) {
        return new Intent(TerritoryPushService.ACTION).putExtra(TerritoryPushService.ROUTE, route);
    }

    @Test public void launchShowsTheSite() {
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.calsaza.app"));
        assertEquals("https://territory-dayz.ru/", loaded());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test public void pushOpensItsRouteAlsoWhenAlreadyOpen() {
        ActivityController<MainActivity> controller = start(push("shop"));
        assertEquals("https://territory-dayz.ru/shop", loaded());
        // newIntent goes through onNewIntent on the same activity, which must load the new route.
        controller.newIntent(push("news"));
        assertEquals("https://territory-dayz.ru/news", loaded());
    }

    @Test public void siteStaysInsideAndExternalLeaves() {
        start(push("home"));
        // Site and payment URLs stay in the WebView. The file URL is cancelled without starting
        // any app. The Discord link is cancelled and handed to ACTION_VIEW.
        assertFalse(override("https://territory-dayz.ru/news"));
        assertFalse(override("https://yoomoney.ru/checkout"));
        assertTrue(override("file:///sdcard/x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(override("https://discord.gg/territory"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://discord.gg/territory", view.getDataString());
    }

    private static String openId(String state) {
        // The state sits inside the encoded return_to, which is where isSteamOpenId looks for it.
        return "https://steamcommunity.com/openid/login?openid.mode=checkid_setup&openid.return_to="
                + Uri.encode("https://territory-dayz.ru/auth/android/return?state=" + state);
    }

    @Test public void steamLoginCarriesAFreshState() {
        start(push("home"));
        // No login has run yet, so steamState is null and even this OpenID URL is sent outside.
        assertTrue("no login yet", override(openId("null")));
        assertTrue(override("https://territory-dayz.ru/auth/steam"));
        Uri login = Uri.parse(loaded());
        assertEquals("/auth/steam", login.getPath());
        String state = login.getQueryParameter("state");
        assertNotNull(state);
        shadowOf(activity).clearNextStartedActivities();
        // With the matching state, the OpenID URL stays in the WebView and starts nothing.
        assertFalse(override(openId(state)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second login draws a new state, so the first state's OpenID URL now opens outside.
        assertTrue(override("https://territory-dayz.ru/auth/steam"));
        assertNotEquals(state, Uri.parse(loaded()).getQueryParameter("state"));
        assertTrue("an old state leaves the app", override(openId(state)));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Route classify(String url) {
        return UrlPolicy.classify(Uri.parse(url));
    }

    @Test public void urlPolicyRules() {
        // These are blocked: user info, a non-default port, an opaque https URI and the intent
        // scheme. Host case, an explicit 443 and a trailing slash still count as the site, and www
        // is accepted on the payment host. Plain http on the site host with port 8080 is external,
        // not blocked.
        assertEquals(Route.BLOCKED, classify("https://user@territory-dayz.ru/"));
        assertEquals(Route.BLOCKED, classify("https://territory-dayz.ru:8443/"));
        assertEquals(Route.BLOCKED, classify("https:territory-dayz.ru"));
        assertEquals(Route.BLOCKED, classify("intent://scan#Intent;end"));
        assertEquals(Route.SITE, classify("https://WWW.territory-dayz.ru:443/auth/steam/"));
        assertEquals(Route.PAYMENT, classify("https://www.yoomoney.ru/pay"));
        assertEquals(Route.EXTERNAL, classify("http://territory-dayz.ru:8080/"));

        String state = "s1";
        assertTrue(UrlPolicy.isSteamOpenId(Uri.parse(openId(state)), state));
        assertFalse(UrlPolicy.isSteamOpenId(Uri.parse(openId(state)), "s2"));
        // isSteamOpenId rejects an explicit port and an uppercase scheme even when the state
        // matches.
        assertFalse(UrlPolicy.isSteamOpenId(Uri.parse(openId(state).replace(".com/", ".com:443/")), state));
        assertFalse(UrlPolicy.isSteamOpenId(Uri.parse(openId(state).replace("https:", "HTTPS:")), state));
    }
}
