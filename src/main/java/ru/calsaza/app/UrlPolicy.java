/*
 * Sorts URIs into site pages, the Steam login path, YooMoney payment, other web hosts or blocked.
 * Site, login and payment routes need https on the default port with no user info. Plain http with
 * a host is external, and all else is blocked. isSteamOpenId separately checks that a Steam OpenID
 * login returns to the site with the expected state.
 */
package ru.calsaza.app;

import android.net.Uri;

final class UrlPolicy {
    private UrlPolicy() {}

    enum Route {
        SITE,
        STEAM_LOGIN,
        PAYMENT,
        EXTERNAL,
        BLOCKED
    }

    static Route classify(Uri uri) {
        if ("https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)) {
            // Only the exact "/auth/steam" path counts as login.
            if (isSite(uri)) return "/auth/steam".equals(uri.getPath()) ? Route.STEAM_LOGIN : Route.SITE;
            if (isHost(uri, "yoomoney.ru") || isHost(uri, "www.yoomoney.ru")) return Route.PAYMENT;
            if (uri.getHost() != null) return Route.EXTERNAL;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
                ? Route.EXTERNAL
                : Route.BLOCKED;
    }

    static boolean isSite(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (isHost(uri, "territory-dayz.ru") || isHost(uri, "www.territory-dayz.ru"));
    }

    static boolean isSteamOpenId(Uri uri, String expectedState) {
        // Stricter than isSite: the scheme check is case-sensitive and an explicit port, even 443,
        // fails.
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 || !isHost(uri, "steamcommunity.com") || !"/openid/login".equals(uri.getPath()))
            return false;
        String returnTo = uri.getQueryParameter("openid.return_to");
        // An exact string match, so any extra parameter or other encoding of state fails.
        return returnTo != null && returnTo.equals("https://territory-dayz.ru/auth/android/return?state=" + expectedState);
    }

    private static boolean isHost(Uri uri, String host) {
        return host.equalsIgnoreCase(uri.getHost());
    }
}
