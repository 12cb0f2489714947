// Stand-in of the social network's server: upload servers (/upload/<kind>) and the methods that hand them out and save what was sent.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload method answers upload_url = <base>/upload/<kind>?a=<actor>&...; the client posts the
 * file there as multipart/form-data and gets back a one-time key (with a hash) that the save
 * method turns into a row of the store. Kinds, the form field each reads, and the answer:
 *   album (file1..file5)                       {"server","photos_list","aid","hash"}
 *   wall, message, owner_photo, market, market_album (photo)  {"server","photo","hash"}
 *   chat_photo (photo)                         {"response": key}
 *   cover (photo)                              {"photo","hash"}
 *   story_photo (file), story_video (video_file)  {"response":{"upload_result": key}}
 *   doc (file)                                 {"file": key}
 *   video (video_file)                         {"size","video_id","owner_id"}; video_link (GET) {"response":1}
 *   audio (file)                               {"server","audio","hash","redirect"}
 */
final class Uploads {
    private Uploads() {
    }

    static void register(Registry r) {
        r.add("photos.getUploadServer", Uploads::photosGetUploadServer);
        r.add("photos.getWallUploadServer", req -> server(req, "wall", "group_id", "album_id", -14));
        r.add("photos.getMessagesUploadServer", req -> server(req, "message", "peer_id", "album_id", -3));
        r.add("photos.getOwnerPhotoUploadServer", Uploads::ownerPhotoServer);
        r.add("photos.getChatUploadServer", Uploads::chatPhotoServer);
        r.add("photos.getOwnerCoverPhotoUploadServer", Uploads::coverServer);
        r.add("photos.getMarketUploadServer", req -> groupServer(req, "market"));
        r.add("photos.getMarketAlbumUploadServer", req -> groupServer(req, "market_album"));
        r.add("docs.getUploadServer", req -> server(req, "doc", "group_id", "type", null));
        r.add("docs.getWallUploadServer", req -> server(req, "doc", "group_id", "type", null));
        r.add("docs.getMessagesUploadServer", req -> server(req, "doc", "peer_id", "type", null));
        r.add("audio.getUploadServer", req -> server(req, "audio", null, null, null));
        r.add("stories.getPhotoUploadServer", req -> storyServer(req, "story_photo"));
        r.add("stories.getVideoUploadServer", req -> storyServer(req, "story_video"));

        r.add("photos.save", Uploads::photosSave);
        r.add("photos.saveWallPhoto", req -> savePhoto(req, "wall", -14));
        r.add("photos.saveMessagesPhoto", req -> savePhoto(req, "message", -3));
        r.add("photos.saveMarketPhoto", req -> savePhoto(req, "market", -53));
        r.add("photos.saveMarketAlbumPhoto", req -> savePhoto(req, "market_album", -54));
        r.add("photos.saveOwnerPhoto", Uploads::saveOwnerPhoto);
        r.add("photos.saveOwnerCoverPhoto", Uploads::saveCover);
        r.add("docs.save", Uploads::docsSave);
        r.add("audio.save", Uploads::audioSave);
        r.add("stories.save", Uploads::storiesSave);
        r.add("video.save", Uploads::videoSave);
    }

    // ------------------------------------------------------------------ upload servers

    /** upload_url for kind; the named request parameters travel in its query. */
    static String uploadUrl(Request r, String kind, Map<String, Object> extra) {
        StringBuilder sb = new StringBuilder(r.baseUrl()).append("/upload/").append(kind).append("?a=").append(r.actorId());
        for (Map.Entry<String, Object> e : extra.entrySet())
            if (e.getValue() != null)
                sb.append('&').append(e.getKey()).append('=').append(OAuth.enc(String.valueOf(e.getValue())));
        return sb.toString();
    }

    private static Object server(Request r, String kind, String p1, String p2, Integer album) throws ApiError {
        Map<String, Object> q = new LinkedHashMap<>();
        if (p1 != null)
            q.put(p1, r.str(p1));
        if (p2 != null)
            q.put(p2, r.str(p2));
        if (r.has("group_id")) {
            long gid = r.lng("group_id");
            if (r.store.group(gid) == null)
                throw ApiError.param("group_id");
        }
        JSONObject o = Json.o("upload_url", uploadUrl(r, kind, q));
        if (album != null)
            Json.put(o, "album_id", album);
        if (r.actorId() > 0)
            Json.put(o, "user_id", r.actorId());
        return o;
    }

    private static Object photosGetUploadServer(Request r) throws ApiError {
        long aid = r.lng("album_id");
        long owner = r.has("group_id") ? -r.lng("group_id") : r.userId();
        JSONObject album = r.store.get("albums", owner, aid);
        if (album == null)
            throw ApiError.param("album_id");
        if (owner < 0 && !r.store.isAdmin(-owner, r.userId()) && !r.store.isMember(-owner, r.userId()))
            throw ApiError.denied("album of group " + -owner);
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("album_id", aid);
        q.put("owner_id", owner);
        return Json.o("upload_url", uploadUrl(r, "album", q), "album_id", aid, "user_id", r.userId());
    }

    private static Object ownerPhotoServer(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        if (owner < 0 ? !r.store.isAdmin(-owner, r.userId()) : owner != r.userId())
            throw ApiError.denied("owner_id");
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("owner_id", owner);
        return Json.o("upload_url", uploadUrl(r, "owner_photo", q));
    }

    private static Object chatPhotoServer(Request r) throws ApiError {
        long chatId = r.lng("chat_id");
        JSONObject c = r.store.chat(chatId);
        if (c == null || !Store.contains(c.optJSONArray("members"), r.userId()))
            throw new ApiError(ApiError.NOT_IN_CHAT, "You don't have access to this chat");
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("chat_id", chatId);
        return Json.o("upload_url", uploadUrl(r, "chat_photo", q));
    }

    private static Object coverServer(Request r) throws ApiError {
        long gid = r.lng("group_id");
        if (!r.store.isAdmin(gid, r.userId()))
            throw ApiError.denied("group " + gid);
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("group_id", gid);
        return Json.o("upload_url", uploadUrl(r, "cover", q));
    }

    private static Object groupServer(Request r, String kind) throws ApiError {
        long gid = r.lng("group_id");
        if (!r.store.isAdmin(gid, r.userId()))
            throw ApiError.denied("group " + gid);
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("group_id", gid);
        q.put("main_photo", r.str("main_photo"));
        return Json.o("upload_url", uploadUrl(r, kind, q));
    }

    private static Object storyServer(Request r, String kind) throws ApiError {
        Map<String, Object> q = new LinkedHashMap<>();
        if (r.has("group_id")) {
            if (!r.store.isAdmin(r.lng("group_id"), r.userId()))
                throw ApiError.denied("group");
            q.put("group_id", r.lng("group_id"));
        }
        return Json.o("upload_url", uploadUrl(r, kind, q), "user_ids", new JSONArray());
    }

    // ------------------------------------------------------------------ the upload endpoint

    static void handle(StubServer s, HttpExchange ex, String kind) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        StubServer.parseForm(ex.getRequestURI().getRawQuery(), q);
        Store store = s.store();
        JSONObject answer;
        try {
            if (kind.equals("video_link")) {
                synchronized (store) {
                    JSONObject v = store.get("videos", parse(q.get("video_id")));
                    answer = v == null ? Json.o("error", "video not found") : Json.o("response", 1);
                }
                StubServer.sendJson(ex, 200, answer);
                return;
            }
            List<Part> parts = parts(ex);
            synchronized (store) {
                answer = receive(store, kind, q, parts);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.sendJson(ex, 200, answer);
    }

    private static long parse(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores the file(s) of one upload and answers what the kind's client reads. */
    private static JSONObject receive(Store store, String kind, Map<String, String> q, List<Part> parts) throws JSONException {
        long actor = parse(q.get("a"));
        switch (kind) {
            case "album": {
                JSONArray keys = new JSONArray();
                for (int i = 1; i <= 5; i++) {
                    Part p = find(parts, "file" + i);
                    if (p != null) {
                        String key = photoRecord(store, kind, q, actor, p);
                        if (key != null)
                            keys.put(key);
                    }
                }
                if (find(parts, "file1") == null)
                    return Json.o("error", "no file1");
                String list = keys.toString();
                return Json.o("server", 1, "photos_list", list, "aid", parse(q.get("album_id")), "hash", store.hash(list));
            }
            case "wall": case "message": case "owner_photo": case "market": case "market_album": case "chat_photo": case "cover": {
                Part p = find(parts, "photo");
                if (p == null)
                    return Json.o("error", "no photo");
                String key = photoRecord(store, kind, q, actor, p);
                String photo = key == null ? "" : key;
                if (kind.equals("chat_photo"))
                    return Json.o("response", photo);
                if (kind.equals("cover"))
                    return Json.o("photo", photo, "hash", store.hash(photo));
                return Json.o("server", 1, "photo", photo, "hash", store.hash(photo));
            }
            case "story_photo": case "story_video": {
                Part p = find(parts, kind.equals("story_photo") ? "file" : "video_file");
                if (p == null)
                    return Json.o("error", "no file");
                JSONObject rec = record(store, kind, q, actor, p);
                return Json.o("response", Json.o("upload_result", store.addUpload(rec)));
            }
            case "doc": case "audio": {
                Part p = find(parts, "file");
                if (p == null || p.data.length == 0)
                    return Json.o("error", "no file");
                String key = store.addUpload(record(store, kind, q, actor, p));
                if (kind.equals("doc"))
                    return Json.o("file", key);
                return Json.o("server", 1, "audio", key, "hash", store.hash(key), "redirect", "");
            }
            case "video": {
                Part p = find(parts, "video_file");
                JSONObject v = store.get("videos", parse(q.get("video_id")));
                if (p == null || v == null)
                    return Json.o("error", p == null ? "no video_file" : "video not found");
                v.put("file", store.addBlob(p.data, p.type, p.filename));
                v.put("size", p.data.length);
                v.remove("processing");
                return Json.o("size", p.data.length, "video_id", v.optLong("id"), "owner_id", v.optLong("owner_id"));
            }
            default:
                return Json.o("error", "unknown upload kind " + kind);
        }
    }

    private static JSONObject record(Store store, String kind, Map<String, String> q, long actor, Part p) throws JSONException {
        JSONObject rec = new JSONObject();
        for (Map.Entry<String, String> e : q.entrySet())
            rec.put(e.getKey(), e.getValue());
        rec.put("kind", kind);
        rec.put("actor", actor);
        rec.put("blob", store.addBlob(p.data, p.type, p.filename));
        rec.put("name", p.filename);
        rec.put("size", p.data.length);
        return rec;
    }

    /** A photo upload: its key, or null when the bytes are not a picture. */
    private static String photoRecord(Store store, String kind, Map<String, String> q, long actor, Part p) throws JSONException {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(p.data));
        } catch (IOException e) {
            img = null;
        }
        if (img == null)
            return null;
        JSONObject rec = record(store, kind, q, actor, p);
        rec.put("width", img.getWidth());
        rec.put("height", img.getHeight());
        return store.addUpload(rec);
    }

    // ------------------------------------------------------------------ save methods

    /** The upload record of key, checked against hash (when given) and the expected kind. */
    static JSONObject take(Request r, String key, String hash, String... kinds) throws ApiError {
        JSONObject rec = r.store.upload(key);
        if (rec == null || rec.optBoolean("used"))
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: upload not found");
        if (hash != null && !hash.equals(r.store.hash(key)))
            throw new ApiError(121, "Invalid hash");
        boolean ok = false;
        for (String k : kinds)
            ok |= k.equals(rec.optString("kind"));
        if (!ok || rec.optLong("actor") != r.actorId())
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: upload of another kind or account");
        Json.put(rec, "used", true);
        return rec;
    }

    /** Makes the photos row of an upload record. */
    static JSONObject addPhoto(Request r, JSONObject rec, long owner, long album, String text) {
        JSONObject row = Json.o("owner_id", owner, "album_id", album, "user_id", r.actorId() > 0 ? r.actorId() : null,
                "date", r.store.now(), "text", text == null ? "" : text, "width", rec.optInt("width"),
                "height", rec.optInt("height"), "file", rec.optString("blob"), "likes", new JSONArray());
        r.store.insert("photos", row);
        JSONObject a = r.store.get("albums", owner, album);
        if (a != null)
            Json.put(a, "updated", r.store.now());
        return row;
    }

    private static Object photosSave(Request r) throws ApiError {
        String list = r.need("photos_list");
        if (!r.need("hash").equals(r.store.hash(list)))
            throw new ApiError(121, "Invalid hash");
        JSONArray keys;
        try {
            keys = new JSONArray(list);
        } catch (JSONException e) {
            throw ApiError.param("photos_list");
        }
        if (keys.length() == 0)
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: photos_list is empty");
        JSONArray out = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject rec = take(r, keys.optString(i), null, "album");
            long album = rec.optLong("album_id"), owner = rec.optLong("owner_id");
            if (r.has("album_id") && r.lng("album_id") != album)
                throw ApiError.param("album_id");
            out.put(Json.photo(r, addPhoto(r, rec, owner, album, r.str("caption"))));
        }
        return out;
    }

    private static Object savePhoto(Request r, String kind, long album) throws ApiError {
        JSONObject rec = take(r, r.need("photo"), r.need("hash"), kind);
        long owner = r.actorId();
        if (rec.has("group_id") && rec.optLong("group_id") != 0)
            owner = -rec.optLong("group_id");
        else if (r.has("group_id"))
            owner = -r.lng("group_id");
        return new JSONArray().put(Json.photo(r, addPhoto(r, rec, owner, album, r.str("caption"))));
    }

    private static Object saveOwnerPhoto(Request r) throws ApiError {
        String key = r.need("photo");
        JSONObject rec = take(r, key, r.need("hash"), "owner_photo");
        long owner = rec.optLong("owner_id", r.actorId());
        JSONObject photo = addPhoto(r, rec, owner, -6, "");
        JSONObject row = r.store.owner(owner);
        if (row == null)
            throw ApiError.param("owner_id");
        Json.put(row, "photo_file", rec.optString("blob"));
        Json.put(row, "photo_id", photo.optLong("id"));
        String url = r.store.blobUrl(rec.optString("blob"));
        return Json.o("photo_hash", r.store.hash(key), "photo_src", url, "photo_src_big", url, "photo_src_small", url, "saved", 1);
    }

    private static Object saveCover(Request r) throws ApiError {
        JSONObject rec = take(r, r.need("photo"), r.need("hash"), "cover");
        JSONObject g = r.store.group(rec.optLong("group_id"));
        if (g == null)
            throw ApiError.param("group_id");
        String url = r.store.blobUrl(rec.optString("blob"));
        JSONArray images = new JSONArray();
        for (int w : new int[] { 200, 400, 795, 1590 })
            images.put(Json.o("url", url, "width", w, "height", w / 4));
        Json.put(g, "cover", Json.o("enabled", 1, "images", images));
        return Json.o("images", images);
    }

    /** The docs "type" number of an extension. */
    static int docType(String ext) {
        switch (ext) {
            case "txt": case "pdf": case "doc": case "docx": case "odt": return 1;
            case "zip": case "rar": case "7z": case "gz": return 2;
            case "gif": return 3;
            case "jpg": case "jpeg": case "png": case "bmp": return 4;
            case "mp3": case "ogg": case "wav": case "m4a": return 5;
            case "mp4": case "avi": case "3gp": case "mkv": return 6;
            case "epub": case "fb2": return 7;
            default: return 8;
        }
    }

    private static Object docsSave(Request r) throws ApiError {
        JSONObject rec = take(r, r.need("file"), null, "doc");
        String name = rec.optString("name", "file");
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        long owner = rec.optLong("group_id") != 0 ? -rec.optLong("group_id") : r.actorId();
        boolean voice = "audio_message".equals(rec.optString("type"));
        JSONObject row = Json.o("owner_id", owner, "title", r.strOr("title", name), "ext", voice ? "mp3" : ext,
                "type", voice ? 5 : docType(ext), "size", rec.optLong("size"), "date", r.store.now(), "file", rec.optString("blob"),
                "tags", r.str("tags"));
        if (voice) {
            Json.put(row, "audio_message", true);
            // about 16 kB per second at the 128 kbit/s the recorder's files are counted with
            Json.put(row, "duration", Math.max(1, rec.optLong("size") / 16000));
        } else if ("graffiti".equals(rec.optString("type"))) {
            Json.put(row, "graffiti", true);
        }
        r.store.insert("docs", row);
        if (voice)
            return Json.o("type", "audio_message", "audio_message", Json.audioMessage(r, row));
        return Json.o("type", "doc", "doc", Json.doc(r, row));
    }

    private static Object audioSave(Request r) throws ApiError {
        String key = r.need("audio");
        JSONObject rec = take(r, key, r.need("hash"), "audio");
        String name = rec.optString("name", "audio.mp3");
        String base = name.replaceAll("\\.[^.]*$", "");
        String artist = r.str("artist"), title = r.str("title");
        int dash = base.indexOf(" - ");
        if (artist == null)
            artist = dash > 0 ? base.substring(0, dash) : "Unknown";
        if (title == null)
            title = dash > 0 ? base.substring(dash + 3) : base;
        JSONObject row = Json.o("owner_id", r.userId(), "artist", artist, "title", title,
                "duration", Math.max(1, rec.optLong("size") / 16000), "date", r.store.now(), "file", rec.optString("blob"));
        r.store.insert("audio", row);
        return Json.o("id", row.optLong("id"), "owner_id", row.optLong("owner_id"), "artist", artist, "title", title,
                "duration", row.optLong("duration"), "date", row.optLong("date"), "url", r.store.blobUrl(rec.optString("blob")));
    }

    private static Object storiesSave(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        for (String key : r.strs("upload_results")) {
            JSONObject rec = take(r, key, null, "story_photo", "story_video");
            long owner = rec.optLong("group_id") != 0 ? -rec.optLong("group_id") : r.actorId();
            boolean video = rec.optString("kind").equals("story_video");
            JSONObject row = Json.o("owner_id", owner, "type", video ? "video" : "photo", "date", r.store.now(),
                    "file", rec.optString("blob"), "viewers", new JSONArray());
            r.store.insert("stories", row);
            items.put(story(r, row));
        }
        if (items.length() == 0)
            throw ApiError.param("upload_results");
        return Json.list(items.length(), items);
    }

    /** A story as stories.get gives it; it expires a day after its date. */
    static JSONObject story(Request r, JSONObject row) {
        Store s = r.store;
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        boolean expired = s.now() > row.optLong("date") + 86400;
        JSONObject st = Json.o("id", id, "owner_id", owner, "date", row.optLong("date"), "expires_at", row.optLong("date") + 86400,
                "is_expired", expired, "type", row.optString("type", "photo"), "can_see", 1,
                "seen", Store.contains(row.optJSONArray("viewers"), r.actorId()) ? 1 : 0);
        String file = row.optString("file", null);
        if (row.optString("type").equals("video")) {
            String url = file != null ? s.blobUrl(file) : Media.mp4(s, "s" + owner + "_" + id);
            Json.put(st, "video", Json.o("id", id, "owner_id", owner, "title", "", "duration", row.optInt("duration", 5),
                    "date", row.optLong("date"), "files", Json.o("mp4_480", url),
                    "image", new JSONArray().put(Json.o("url", Media.img(s, "s" + owner + "_" + id, 320, 568), "width", 320, "height", 568))));
        } else {
            JSONObject ph = Json.o("id", id, "owner_id", owner, "width", 720, "height", 1280);
            JSONArray sizes = new JSONArray();
            for (int w : new int[] { 130, 604, 720 }) {
                String url = file != null ? s.blobUrl(file) : Media.img(s, "s" + owner + "_" + id, w, w * 16 / 9);
                sizes.put(Json.o("type", w == 130 ? "m" : w == 604 ? "x" : "y", "url", url, "width", w, "height", w * 16 / 9));
            }
            Json.put(ph, "sizes", sizes);
            Json.put(st, "photo", ph);
        }
        return st;
    }

    private static Object videoSave(Request r) throws ApiError {
        long owner = r.has("group_id") ? -r.lng("group_id") : r.userId();
        if (owner < 0 && !r.store.isAdmin(-owner, r.userId()))
            throw ApiError.denied("group " + -owner);
        String link = r.str("link");
        JSONObject row = Json.o("owner_id", owner, "title", r.strOr("name", link != null ? link : "Video"),
                "description", r.strOr("description", ""), "date", r.store.now(), "duration", 0, "views", 0,
                "likes", new JSONArray(), "privacy_view", r.str("privacy_view"), "privacy_comment", r.str("privacy_comment"),
                "is_private", r.bool("is_private") ? 1 : 0, "access_key", Long.toHexString(r.store.unique() * 7919 + 13));
        if (link != null)
            Json.put(row, "player", link);
        else
            Json.put(row, "processing", 1);
        r.store.insert("videos", row);
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("video_id", row.optLong("id"));
        return Json.o("upload_url", uploadUrl(r, link != null ? "video_link" : "video", q), "video_id", row.optLong("id"),
                "owner_id", owner, "title", row.optString("title"), "description", row.optString("description"),
                "access_key", row.optString("access_key"));
    }

    // ------------------------------------------------------------------ multipart

    static final class Part {
        String name;
        String filename;
        String type = "application/octet-stream";
        byte[] data;
    }

    private static Part find(List<Part> parts, String name) {
        for (Part p : parts)
            if (name.equals(p.name))
                return p;
        return null;
    }

    /** The parts of a multipart/form-data body. */
    static List<Part> parts(HttpExchange ex) throws IOException {
        List<Part> out = new ArrayList<>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServer.readBody(ex);
        if (ct == null || !ct.contains("boundary="))
            return out;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).trim();
        if (boundary.startsWith("\""))
            boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0)
                break;
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0)
                break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            Part p = new Part();
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    p.type = line.substring(13).trim();
                }
            }
            p.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            if (p.filename == null)
                p.filename = "file";
            p.type = sniff(p.data, p.type);
            out.add(p);
            pos = next;
        }
        return out;
    }

    private static String attr(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /** The type the bytes show (PNG, JPEG, GIF, MP3 frame), else the declared one. */
    private static String sniff(byte[] d, String declared) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
            return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8)
            return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
            return "image/gif";
        return declared;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
