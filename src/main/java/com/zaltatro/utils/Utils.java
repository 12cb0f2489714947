package com.zaltatro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Utils {

    /**
     * Reads the stream to its end as UTF-8 and closes it. Server answers are read whole, so the
     * bytes are decoded once at the end and a multi-byte character split across reads stays intact.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * Returns the first group of the first match, or null when the pattern is not found.
     */
    public static String extractPattern(String string, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(string);
        if (!m.find())
            return null;
        return m.group(1);
    }
}
