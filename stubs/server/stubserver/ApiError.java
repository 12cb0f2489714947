// Stand-in of the social network's server: an {"error": {...}} answer of the method API.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thrown by a Method; the dispatcher turns it into the error object the client builds KException
 * from. Code 14 carries the captcha, code 17 the validation page.
 */
public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN = 1;
    public static final int UNKNOWN_METHOD = 3;
    public static final int AUTH = 5;
    public static final int TOO_MANY = 6;
    public static final int PERMISSION = 7;
    public static final int FLOOD = 9;
    public static final int CAPTCHA = 14;
    public static final int ACCESS_DENIED = 15;
    public static final int VALIDATION = 17;
    public static final int DELETED = 18;
    public static final int PARAM = 100;
    public static final int INVALID_USER = 113;
    public static final int GROUP_ACCESS = 203;
    public static final int BLACKLISTED = 900;
    public static final int PRIVACY = 902;
    public static final int NOT_IN_CHAT = 917;
    public static final int NOT_FOUND = 104;

    public final int code;
    public String captcha_sid;
    public String captcha_img;
    public String redirect_uri;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /** The usual answer for a missing or wrong parameter. */
    public static ApiError param(String name) {
        return new ApiError(PARAM, "One of the parameters specified was missing or invalid: " + name + " is undefined");
    }

    public static ApiError notFound(String what) {
        return new ApiError(NOT_FOUND, "Not found: " + what);
    }

    public static ApiError denied(String what) {
        return new ApiError(ACCESS_DENIED, "Access denied: " + what);
    }

    JSONObject toJson(Request r) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("error_code", code);
        e.put("error_msg", getMessage());
        e.put("request_params", r == null ? new org.json.JSONArray() : r.requestParams());
        if (captcha_sid != null) {
            e.put("captcha_sid", captcha_sid);
            e.put("captcha_img", captcha_img);
        }
        if (redirect_uri != null)
            e.put("redirect_uri", redirect_uri);
        return e;
    }
}
