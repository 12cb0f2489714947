package com.zaltatro.app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request of the method API: the method name and its parameters. Api adds the access token,
 * the version and the captcha answer when it sends it.
 */
public class Params {
    public final String method_name;
    private final TreeMap<String, String> args = new TreeMap<String, String>();

    public Params(String method_name) {
        this.method_name = method_name;
    }

    /**
     * A null value leaves the parameter out, so optional arguments can be passed as they come.
     * Booleans go as 1 or 0 and collections as comma-separated lists.
     */
    public void put(String name, Object value) {
        if (value == null)
            return;
        if (value instanceof Boolean)
            args.put(name, ((Boolean) value) ? "1" : "0");
        else if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection) value) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(item);
            }
            args.put(name, sb.toString());
        } else
            args.put(name, String.valueOf(value));
    }

    /**
     * The parameters as an x-www-form-urlencoded body, e.g. "count=200&offset=0".
     */
    public String getParamsString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new RuntimeException(e);
        }
    }
}
