// Stand-in of the social network's server: the OAuth token endpoint, login, validation and captcha pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in rules (documented in /work/tools/server-design.md):
 * - a login is a seeded user's "login" (or "phone") with its "password";
 * - a wrong password counts a failure for that login; while a login has failures, and always for
 *   an account with "login_captcha": true, the password grant needs a solved captcha;
 * - an account with "needs_validation": true also needs its "validation_code" as code=... (the
 *   SMS code); without it the answer is need_validation.
 */
final class OAuth {
    /** Where the login page sends the browser when the request names no redirect_uri. */
    static final String BLANK = "https://auth.example/oauth/blank.html";

    private OAuth() {
    }

    // ------------------------------------------------------------------ password grant

    static void token(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        Store store = s.store();
        JSONObject answer = new JSONObject();
        int code = 401;
        try {
            synchronized (store) {
                String login = p.getOrDefault("username", "");
                String password = p.getOrDefault("password", "");
                JSONObject u = store.userByLogin(login);
                if (!"password".equals(p.get("grant_type"))) {
                    answer.put("error", "invalid_request").put("error_description", "grant_type must be password");
                } else if ((store.failedLogins(login) > 0 || (u != null && u.optBoolean("login_captcha")))
                        && !store.solveCaptcha(p.get("captcha_sid"), p.get("captcha_key"))) {
                    String sid = store.newCaptcha();
                    answer.put("error", "need_captcha").put("captcha_sid", sid).put("captcha_img", store.captchaImg(sid))
                            .put("redirect_uri", "");
                } else if (u == null || !password.equals(u.optString("password"))) {
                    store.loginFailed(login);
                    answer.put("error", "invalid_client").put("error_description", "Username or password is incorrect");
                } else if (u.optBoolean("needs_validation") && isEmpty(p.get("code"))) {
                    String sid = store.newValidation(u.getLong("id"));
                    answer.put("error", "need_validation")
                            .put("error_description", "use app code")
                            .put("validation_type", "2fa_sms")
                            .put("validation_sid", sid)
                            .put("phone_mask", mask(u.optString("phone")))
                            .put("redirect_uri", s.url() + "/validate?sid=" + sid);
                } else if (u.optBoolean("needs_validation") && !p.get("code").trim().equals(validationCode(u))) {
                    answer.put("error", "invalid_request").put("error_description", "Wrong code");
                } else {
                    store.loginSucceeded(login);
                    code = 200;
                    answer.put("access_token", store.issueToken(u.getLong("id")))
                            .put("user_id", u.getLong("id"))
                            .put("expires_in", 0);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.sendJson(ex, code, answer);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String mask(String phone) {
        return phone.length() < 2 ? "" : "+* *** *** ** " + phone.substring(phone.length() - 2);
    }

    /** The code the validation asks for: the account's validation_code, else its password. */
    static String validationCode(JSONObject u) {
        return u.optString("validation_code", u.optString("password"));
    }

    /** The validation page for a user; after it the browser goes to redirect (or blank.html). */
    static String validationUri(StubServer s, long uid, String kind) {
        String sid = s.store().newValidation(uid);
        return s.url() + "/validate?sid=" + sid + (kind == null ? "" : "&kind=" + kind);
    }

    // ------------------------------------------------------------------ login page

    /**
     * GET shows the login form (or, for a browser already signed in through it, redirects at
     * once, as the second and third app logins of LoginActivity expect); POST checks the form and
     * redirects to redirect_uri#access_token=...&expires_in=0&user_id=...
     */
    static void authorize(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        Store store = s.store();
        String redirect = p.getOrDefault("redirect_uri", BLANK);
        Long uid = store.webSession(cookie(ex, "stub_sid"));
        String error = null;
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && p.containsKey("email")) {
            JSONObject u = store.userByLogin(p.get("email"));
            if (u == null || !u.optString("password").equals(p.getOrDefault("pass", ""))) {
                error = "Wrong login or password";
            } else if (u.optBoolean("needs_validation") && !validationCode(u).equals(p.getOrDefault("code", "").trim())) {
                error = p.containsKey("code") ? "Wrong code" : "Enter the code sent to your phone";
                p.put("code", "");
            } else {
                uid = u.optLong("id");
                ex.getResponseHeaders().add("Set-Cookie", "stub_sid=" + store.newWebSession(uid) + "; Path=/");
            }
        }
        if (uid == null) {
            StubServer.send(ex, 200, "text/html; charset=utf-8", loginForm(p, error));
            return;
        }
        redirect(ex, redirect + "#" + grant(store, uid, p.get("group_ids")));
    }

    /** The fragment of a successful login: a user token, or one token per group asked for. */
    private static String grant(Store store, long uid, String groupIds) {
        if (groupIds == null || groupIds.isEmpty())
            return "access_token=" + store.issueToken(uid) + "&expires_in=0&user_id=" + uid;
        StringBuilder sb = new StringBuilder();
        for (String g : groupIds.split(",")) {
            long gid = Long.parseLong(g.trim());
            if (!store.isAdmin(gid, uid))
                return "error=access_denied&error_description=not+an+admin+of+group+" + gid;
            sb.append("access_token_").append(gid).append('=').append(store.issueToken(-gid)).append('&');
        }
        return sb + "expires_in=0";
    }

    private static String loginForm(Map<String, String> p, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>");
        if (error != null)
            sb.append("<p class=\"error\">").append(html(error)).append("</p>");
        sb.append("<form method=\"post\" action=\"/authorize\">");
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("email") && !e.getKey().equals("pass") && !e.getKey().equals("code"))
                sb.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"")
                        .append(html(e.getValue())).append("\">");
        sb.append("<input name=\"email\" placeholder=\"Login\" value=\"").append(html(p.getOrDefault("email", ""))).append("\">");
        sb.append("<input name=\"pass\" type=\"password\" placeholder=\"Password\">");
        if (p.containsKey("code"))
            sb.append("<input name=\"code\" placeholder=\"Code\">");
        sb.append("<button type=\"submit\">Sign in</button></form></body></html>");
        return sb.toString();
    }

    // ------------------------------------------------------------------ validation page

    /**
     * The page a need_validation or error-17 redirect_uri opens: it asks for the account's code
     * and then sends the browser to blank.html with a new, validated token.
     */
    static void validate(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        Store store = s.store();
        String sid = p.get("sid");
        Long uid = store.validation(sid);
        if (uid == null) {
            redirect(ex, p.getOrDefault("redirect_uri", BLANK) + "#fail=1&error=validation_expired");
            return;
        }
        JSONObject u = store.user(uid);
        String error = null;
        if (p.containsKey("code")) {
            if (u != null && validationCode(u).equals(p.get("code").trim())) {
                store.endValidation(sid);
                String token = store.issueToken(uid);
                store.markValidated(token);
                redirect(ex, p.getOrDefault("redirect_uri", BLANK) + "#success=1&access_token=" + token + "&user_id=" + uid + "&expires_in=0");
                return;
            }
            error = "Wrong code";
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Validation</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<p>Enter the code sent to your phone</p>"
                + "<form method=\"post\" action=\"/validate\"><input type=\"hidden\" name=\"sid\" value=\"" + html(sid) + "\">"
                + (p.containsKey("redirect_uri") ? "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(p.get("redirect_uri")) + "\">" : "")
                + "<input name=\"code\"><button type=\"submit\">Send</button></form></body></html>";
        StubServer.send(ex, 200, "text/html; charset=utf-8", page);
    }

    // ------------------------------------------------------------------ captcha

    static void captchaImage(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String answer = s.store().captchaAnswer(p.get("sid"));
        if (answer == null) {
            StubServer.send(ex, 404, "text/plain", "no such captcha");
            return;
        }
        StubServer.send(ex, 200, "image/png", Media.digitsPng(answer));
    }

    // ------------------------------------------------------------------ helpers

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        StubServer.send(ex, 302, "text/html; charset=utf-8", "<a href=\"" + html(location) + "\">continue</a>");
    }

    static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
            for (String part : h.split(";")) {
                String t = part.trim();
                if (t.startsWith(name + "="))
                    return t.substring(name.length() + 1);
            }
        return null;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
