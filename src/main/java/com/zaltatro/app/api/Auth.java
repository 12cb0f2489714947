package com.zaltatro.app.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OAuth implicit flow: the login page is opened in a WebView and the token comes back in the
 * fragment of the blank.html redirect, e.g. "...blank.html#access_token=abc&expires_in=0&user_id=5".
 */
public class Auth {
    public static final String redirect_url = "https://auth.example/oauth/blank.html";

    /**
     * The scope asked for on every login. "offline" gives a token that does not expire.
     */
    public static String getSettings() {
        return "notify,friends,photos,audio,video,docs,notes,pages,status,wall,groups,messages,notifications,stats,offline,market,stories";
    }

    public static String getUrl(String api_id, String settings) {
        return Api.server("https://auth-service.example") + "/authorize?client_id=" + api_id
                + "&display=mobile&scope=" + Params.encode(settings)
                + "&redirect_uri=" + Params.encode(redirect_url)
                + "&response_type=token&v=" + Api.API_VERSION;
    }

    /**
     * Returns {access_token, user_id}. A redirect without both, e.g. one carrying error=, throws.
     */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String access_token = extract(url, "access_token");
        String user_id = extract(url, "user_id");
        if (access_token == null || access_token.length() == 0 || user_id == null || user_id.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);
        return new String[] { access_token, user_id };
    }

    /**
     * A group login returns one pair per group, "access_token_<group_id>=<token>"; only the pair
     * of the group asked for is returned.
     */
    public static String parseGroupRedirectUrl(String url, long group_id) throws Exception {
        String access_token = extract(url, "access_token_" + group_id);
        if (access_token == null || access_token.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);
        return access_token;
    }

    private static String extract(String url, String name) {
        // The name must start a pair, so "access_token" does not match "access_token_5=...".
        Matcher m = Pattern.compile("[#?&]" + Pattern.quote(name) + "=([^&]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
