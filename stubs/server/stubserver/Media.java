// Stand-in of the social network's server: the files answers link to, made in code, and the update check file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes under /files/:
 *   /files/img/<key>_<w>x<h>.png   a solid picture whose colour comes from key (photos, avatars, covers)
 *   /files/gif/<key>.gif           a small GIF (documents of type gif)
 *   /files/audio/<key>.mp3         a second of silent MP3 frames (audio, voice messages)
 *   /files/video/<key>.mp4         an MP4 header only; nothing in the app decodes it under test
 *   /files/doc/<key>.<ext>         a small text body for other documents
 *   /files/up/<id>/<name>          uploaded bytes as they were sent
 * /sticker/1-<id>-<size>[b], a sticker's picture (solid, its colour from the id), and
 * /conf/version.json, the update check.
 */
public final class Media {
    private Media() {
    }

    /** The URL of a generated picture, e.g. img(store, "u5", 100, 100) for a user's avatar. */
    public static String img(Store store, String key, int w, int h) {
        return store.baseUrl() + "/files/img/" + key + "_" + w + "x" + h + ".png";
    }

    public static String gif(Store store, String key) {
        return store.baseUrl() + "/files/gif/" + key + ".gif";
    }

    public static String mp3(Store store, String key) {
        return store.baseUrl() + "/files/audio/" + key + ".mp3";
    }

    public static String mp4(Store store, String key) {
        return store.baseUrl() + "/files/video/" + key + ".mp4";
    }

    public static String doc(Store store, String key, String ext) {
        return store.baseUrl() + "/files/doc/" + key + "." + ext;
    }

    private static final Pattern IMG = Pattern.compile("/files/img/([\\w.-]+)_(\\d+)x(\\d+)\\.png");
    private static final Pattern UP = Pattern.compile("/files/up/(\\w+)(/.*)?");
    private static final Pattern STICKER = Pattern.compile("/sticker/1-(\\d+)-(\\d+)b?");

    static void handle(StubServer s, HttpExchange ex, String path) throws IOException {
        Matcher m;
        if (path.equals("/conf/version.json")) {
            StubServer.sendJson(ex, 200, versionJson(s.store()));
        } else if ((m = IMG.matcher(path)).matches()) {
            int w = Math.min(2000, Integer.parseInt(m.group(2))), h = Math.min(2000, Integer.parseInt(m.group(3)));
            StubServer.send(ex, 200, "image/png", png(m.group(1), Math.max(1, w), Math.max(1, h)));
        } else if ((m = STICKER.matcher(path)).matches()) {
            int size = Math.max(1, Math.min(512, Integer.parseInt(m.group(2))));
            StubServer.send(ex, 200, "image/png", png("st" + m.group(1), size, size));
        } else if (path.startsWith("/files/gif/")) {
            StubServer.send(ex, 200, "image/gif", gifBytes(path));
        } else if (path.startsWith("/files/audio/")) {
            StubServer.send(ex, 200, "audio/mpeg", silentMp3(38));
        } else if (path.startsWith("/files/video/")) {
            StubServer.send(ex, 200, "video/mp4", mp4Header());
        } else if (path.startsWith("/files/doc/")) {
            StubServer.send(ex, 200, "application/octet-stream", ("document " + path.substring(11) + "\n").getBytes("UTF-8"));
        } else if ((m = UP.matcher(path)).matches() && s.store().blob(m.group(1)) != null) {
            Store.Blob b = s.store().blob(m.group(1));
            StubServer.send(ex, 200, b.type, b.data);
        } else {
            StubServer.send(ex, 404, "text/plain", "no such file");
        }
    }

    /**
     * What UpdateChecker reads: "code" is the seed's settings.latest_version_code, which is kept
     * no newer than the app's versionCode, so the check finds no update unless a test raises it.
     */
    static JSONObject versionJson(Store store) throws IOException {
        JSONObject st = store.settings();
        try {
            int code = st.optInt("latest_version_code", 1);
            return new JSONObject()
                    .put("code", code)
                    .put("name", st.optString("latest_version_name", "1." + code))
                    .put("message", st.optString("latest_version_message", ""))
                    .put("market", st.optString("latest_version_market", ""))
                    .put("msg_id", st.optInt("news_id", 0))
                    .put("msg", st.optString("news", ""));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A colour that is the same for a key every time. */
    static Color colour(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        return Color.getHSBColor(((h >>> 8) & 0xffff) / 65536f, 0.45f, 0.85f);
    }

    static byte[] png(String key, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour(key));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] gifBytes(String key) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour(key));
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.WHITE);
        g.fillRect(8, 8, 16, 16);
        g.dispose();
        return encode(img, "gif");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out))
            throw new IOException("no ImageIO writer for " + format);
        return out.toByteArray();
    }

    /** Which of the seven segments (a..g) each digit lights. */
    private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    /** The captcha picture: the digits drawn as seven-segment figures (no fonts needed). */
    static byte[] digitsPng(String digits) throws IOException {
        int w = 20 + digits.length() * 30, h = 60;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x223366));
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            if (d < 0 || d > 9)
                continue;
            int x = 12 + i * 30, y = 10, sw = 18, sh = 18, t = 3;
            int seg = SEGMENTS[d];
            if ((seg & 1) != 0) g.fillRect(x, y, sw, t);                 // a
            if ((seg & 2) != 0) g.fillRect(x + sw - t, y, t, sh);        // b
            if ((seg & 4) != 0) g.fillRect(x + sw - t, y + sh, t, sh);   // c
            if ((seg & 8) != 0) g.fillRect(x, y + 2 * sh - t, sw, t);    // d
            if ((seg & 16) != 0) g.fillRect(x, y + sh, t, sh);           // e
            if ((seg & 32) != 0) g.fillRect(x, y, t, sh);                // f
            if ((seg & 64) != 0) g.fillRect(x, y + sh - 1, sw, t);       // g
        }
        g.dispose();
        return encode(img, "png");
    }

    /**
     * MPEG-1 Layer III frames of silence: a 128 kbit/s, 44.1 kHz mono header and a zero body,
     * 417 bytes each (38 frames is about a second).
     */
    static byte[] silentMp3(int frames) {
        byte[] out = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            out[i * 417] = (byte) 0xFF;
            out[i * 417 + 1] = (byte) 0xFB;
            out[i * 417 + 2] = (byte) 0x90;
            out[i * 417 + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** An "ftyp" box and an empty "mdat" box: a file that names itself MP4 and holds no track. */
    static byte[] mp4Header() {
        byte[] ftyp = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
        byte[] mdat = { 0, 0, 0, 8, 'm', 'd', 'a', 't' };
        byte[] out = new byte[ftyp.length + mdat.length];
        System.arraycopy(ftyp, 0, out, 0, ftyp.length);
        System.arraycopy(mdat, 0, out, ftyp.length, mdat.length);
        return out;
    }
}
