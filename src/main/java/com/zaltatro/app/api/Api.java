package com.zaltatro.app.api;

import android.os.Build;
import android.util.Log;

import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.TokenHider;
import com.zaltatro.utils.WrongResponseCodeException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the social network's method API. Every call is one form-encoded POST to
 * server("https://api.social.example") + "/method/<name>" carrying the access token and the API
 * version. An {"error":...} answer becomes a KException; network and JSON failures are rethrown
 * unchecked, so Session's Command bodies need no throws clause.
 */
public class Api {
    static final String TAG = "Kate.Api";
    public static final String API_VERSION = "5.139";
    // Chat peers are numbered from here: chat 12 is peer 2000000012.
    static final long CHAT_PEER_OFFSET = 2000000000L;

    public static boolean is_dev = false;
    /**
     * Label of the screen that issues the next request. It goes into the step history with that
     * request and is cleared, so it never labels a later one.
     */
    public static String tag;
    public static String user_agent;
    // Copies of the proxy preferences, kept in step by ProxyManager.putProxyToApi.
    public static boolean proxy_enabled;
    public static String proxy_addr;
    public static Integer proxy_port;

    private static final int MAX_STEPS = 10;
    private static final ArrayDeque<String> steps = new ArrayDeque<String>();
    private static final SecureRandom random = new SecureRandom();

    private String access_token;
    // Tokens of the companion apps: likes are sent with the likes token and the status with the
    // status token when the account has them.
    private final String access_token_likes;
    private final String access_token_status;

    /**
     * api_id names the app the tokens were issued to. The method API identifies the app by the
     * token alone, so it is not sent with calls.
     */
    public Api(String access_token, String api_id, String access_token_likes, String access_token_status) {
        this.access_token = access_token;
        this.access_token_likes = access_token_likes;
        this.access_token_status = access_token_status;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    /**
     * The one server setting: the "zaltatro.server" system property (e.g. "http://127.0.0.1:8080")
     * replaces every host of the app when set.
     */
    public static String server(String defaultHost) {
        String server = System.getProperty("zaltatro.server");
        if (server == null || server.length() == 0)
            return defaultHost;
        return server;
    }

    /**
     * The last requests, oldest first, e.g. "MesFr:users.get messages.getConversations ". Error
     * reports carry it to show what the app was doing.
     */
    public static String getSteps() {
        StringBuilder sb = new StringBuilder();
        synchronized (steps) {
            for (String step : steps)
                sb.append(step).append(' ');
        }
        return sb.toString();
    }

    private static void addStep(String method_name) {
        String t = tag;
        tag = null;
        synchronized (steps) {
            if (steps.size() >= MAX_STEPS)
                steps.removeFirst();
            steps.addLast(t != null ? t + ":" + method_name : method_name);
        }
    }

    /**
     * Decodes the HTML entities the API puts into texts; "<br>" becomes a line break.
     */
    public static String unescape(String text) {
        if (text == null)
            return null;
        return text.replace("&quot;", "\"").replace("<br>", "\n")
                .replace("&gt;", ">").replace("&lt;", "<").replace("&#39;", "'").replace("&#039;", "'").replace("&amp;", "&");
    }

    /**
     * Push texts may also carry numeric references such as "&#33;", which are decoded too.
     */
    public static String unescapeForPush(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int end = text.indexOf(';', i);
            if (text.startsWith("&#", i) && end > i + 2 && end - i <= 9) {
                try {
                    sb.appendCodePoint(Integer.parseInt(text.substring(i + 2, end)));
                    i = end + 1;
                    continue;
                } catch (IllegalArgumentException e) {
                    // not a number: the text is kept as it is
                }
            }
            sb.append(text.charAt(i));
            i++;
        }
        // Named entities go last, so a typed "&#33;", sent as "&amp;#33;", stays as typed.
        return unescape(sb.toString());
    }

    /**
     * Android 4.1-4.4 support TLS 1.2 but do not enable it, and the servers no longer accept the
     * older versions. Newer systems enable it themselves.
     */
    public static void enableTls12ForAndroid4() {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 21)
            return;
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(context.getSocketFactory()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket enable(Socket socket) {
            if (socket instanceof SSLSocket)
                ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" });
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enable(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    // region request

    /**
     * Sends the request and returns the whole answer, {"response":...} or {"error":...}. With
     * throw_errors an error answer throws KException and a failed request throws; without it a
     * failed request returns null and an error answer is returned as it is.
     */
    public JSONObject sendRequest(Params params, boolean throw_errors) {
        return sendRequest(params, throw_errors, access_token);
    }

    private JSONObject sendRequest(Params params, boolean throw_errors, String token) {
        String url = server("https://api.social.example") + "/method/" + params.method_name;
        String body = params.getParamsString();
        if (body.length() > 0)
            body += "&";
        body += "access_token=" + Params.encode(token != null ? token : "") + "&v=" + API_VERSION;
        // The token stays in the text kept with an error; reports mask it with TokenHider.
        String request = url + "?" + body;
        Log.i(TAG, "request=" + TokenHider.hideAccessToken(request));
        addStep(params.method_name);
        HttpURLConnection connection = null;
        try {
            connection = ProxyManager.getConnection(new URL(url));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (user_agent != null)
                connection.setRequestProperty("User-Agent", user_agent);
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.close();
            int code = connection.getResponseCode();
            // API errors come with HTTP 200, so any other status is a transport failure.
            if (code != HttpURLConnection.HTTP_OK)
                throw new WrongResponseCodeException("HTTP " + code + " " + connection.getResponseMessage());
            String response = com.zaltatro.utils.Utils.convertStreamToString(connection.getInputStream());
            JSONObject root = new JSONObject(response);
            if (throw_errors)
                checkError(root, request);
            return root;
        } catch (IOException | JSONException e) {
            if (!throw_errors) {
                e.printStackTrace();
                return null;
            }
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void checkError(JSONObject root, String request) {
        JSONObject error = root.optJSONObject("error");
        if (error == null)
            return;
        KException e = new KException(error.optInt("error_code"), error.optString("error_msg"), request);
        e.captcha_img = optString(error, "captcha_img");
        e.captcha_sid = optString(error, "captcha_sid");
        e.redirect_uri = optString(error, "redirect_uri");
        throw e;
    }

    private static String optString(JSONObject o, String name) {
        return o == null || o.isNull(name) ? null : o.optString(name, null);
    }

    private JSONObject call(Params params) {
        return sendRequest(params, true, access_token);
    }

    private JSONObject response(Params params) {
        return call(params).optJSONObject("response");
    }

    private JSONArray responseArray(Params params) {
        return call(params).optJSONArray("response");
    }

    private JSONArray items(Params params) {
        JSONObject response = response(params);
        return response == null ? null : response.optJSONArray("items");
    }

    private long responseLong(Params params) {
        return call(params).optLong("response");
    }

    private int responseInt(Params params) {
        return call(params).optInt("response");
    }

    // Most actions answer 1 on success.
    private boolean success(Params params) {
        return call(params).optInt("response") == 1;
    }

    private String responseString(Params params) {
        return optString(call(params), "response");
    }

    private static void captcha(Params params, String captcha_key, String captcha_sid) {
        params.put("captcha_sid", captcha_sid);
        params.put("captcha_key", captcha_key);
    }

    private static long peerId(Long uid, Long chat_id) {
        if (chat_id != null && chat_id > 0)
            return CHAT_PEER_OFFSET + chat_id;
        return uid != null ? uid : 0;
    }

    // Messages are sent with a random id so that a repeated request is not delivered twice.
    private static int randomId() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    private interface Parser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    private static <T> ArrayList<T> list(JSONArray array, Parser<T> parser) {
        ArrayList<T> result = new ArrayList<T>();
        if (array == null)
            return result;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null)
                    result.add(parser.parse(o));
            }
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
        }
        return result;
    }

    // Lists the object found under "field" in each element, e.g. the "post" of bookmark items.
    private static <T> ArrayList<T> list(JSONArray array, String field, Parser<T> parser) {
        ArrayList<T> result = new ArrayList<T>();
        if (array == null)
            return result;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                JSONObject item = o != null ? o.optJSONObject(field) : null;
                if (item != null)
                    result.add(parser.parse(item));
            }
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
        }
        return result;
    }

    private static <T> T one(JSONObject o, Parser<T> parser) {
        if (o == null)
            return null;
        try {
            return parser.parse(o);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    private static ArrayList<Long> ids(JSONArray array) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                result.add(array.optLong(i));
        return result;
    }

    private static Integer count(JSONObject response) {
        return response == null ? null : response.optInt("count");
    }

    // endregion

    // region a-c

    public Long addAudio(Long aid, Long oid, Long gid, String access_key, String captcha_key, String captcha_sid) {
        Params params = new Params("audio.add");
        params.put("audio_id", aid);
        params.put("owner_id", oid);
        params.put("group_id", gid);
        params.put("access_key", access_key);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    /**
     * Returns the id of the new playlist of owner gid.
     */
    public Long addAudioAlbum(String title, Long gid) {
        Params params = new Params("audio.createPlaylist");
        params.put("owner_id", gid);
        params.put("title", title);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("id");
    }

    public Integer addBan(Collection uids, Collection gids) {
        Params params = new Params("newsfeed.addBan");
        params.put("user_ids", uids);
        params.put("group_ids", gids);
        return responseInt(params);
    }

    /**
     * 1 the request was sent, 2 an incoming request was approved, 4 the request was sent again.
     */
    public Long addFriend(Long uid, String text, String captcha_key, String captcha_sid) {
        Params params = new Params("friends.add");
        params.put("user_id", uid);
        params.put("text", text);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    public Boolean addGroupBanUser(long group_id, long user_id, Long end_date, Integer reason, String comment, boolean comment_visible) {
        Params params = new Params("groups.ban");
        params.put("group_id", group_id);
        params.put("owner_id", user_id);
        params.put("end_date", end_date);
        params.put("reason", reason);
        params.put("comment", comment);
        params.put("comment_visible", comment_visible);
        return success(params);
    }

    public Link addGroupLink(long group_id, String link, String text) {
        Params params = new Params("groups.addLink");
        params.put("group_id", group_id);
        params.put("link", link);
        params.put("text", text);
        return one(response(params), Link::parseGroupLink);
    }

    /**
     * Returns the new like count.
     */
    public Long addLike(Long owner_id, Long item_id, String type, String access_key, Integer reaction_id, String captcha_key, String captcha_sid) {
        Params params = new Params("likes.add");
        params.put("type", type);
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        params.put("access_key", access_key);
        params.put("reaction_id", reaction_id);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = sendRequest(params, true, likesToken()).optJSONObject("response");
        return response == null ? null : response.optLong("likes");
    }

    private String likesToken() {
        return access_token_likes != null && access_token_likes.length() > 0 ? access_token_likes : access_token;
    }

    public Long addMarket(long owner_id, String name, String description, long category_id, long main_photo_id, Double price, ArrayList photo_ids) {
        Params params = new Params("market.add");
        params.put("owner_id", owner_id);
        params.put("name", name);
        params.put("description", description);
        params.put("category_id", category_id);
        params.put("main_photo_id", main_photo_id);
        params.put("price", price);
        params.put("photo_ids", photo_ids);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("market_item_id");
    }

    public Long addMarketAlbum(long owner_id, String title, Long photo_id) {
        Params params = new Params("market.addAlbum");
        params.put("owner_id", owner_id);
        params.put("title", title);
        params.put("photo_id", photo_id);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("market_album_id");
    }

    public Integer addMarketToAlbum(long owner_id, long item_id, ArrayList album_ids) {
        Params params = new Params("market.addToAlbum");
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        params.put("album_ids", album_ids);
        return responseInt(params);
    }

    public Boolean addPollVote(long poll_id, ArrayList answer_ids, long owner_id, boolean is_board, String captcha_key, String captcha_sid) {
        Params params = new Params("polls.addVote");
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("answer_ids", answer_ids);
        params.put("is_board", is_board);
        captcha(params, captcha_key, captcha_sid);
        return success(params);
    }

    public Integer addToBlackList(long uid) {
        Params params = new Params("account.ban");
        params.put("owner_id", uid);
        return responseInt(params);
    }

    public Integer addUserToChat(long chat_id, long uid) {
        Params params = new Params("messages.addChatUser");
        params.put("chat_id", chat_id);
        params.put("user_id", uid);
        return responseInt(params);
    }

    /**
     * Answers "1" on success.
     */
    public String addVideo(Long vid, Long oid, Long target_id, String captcha_key, String captcha_sid) {
        Params params = new Params("video.add");
        params.put("video_id", vid);
        params.put("owner_id", oid);
        params.put("target_id", target_id);
        captcha(params, captcha_key, captcha_sid);
        return responseString(params);
    }

    public Long addVideoAlbum(Long group_id, String title, String privacy) {
        Params params = new Params("video.addAlbum");
        params.put("group_id", group_id);
        params.put("title", title);
        params.put("privacy", privacy);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("album_id");
    }

    public Integer allowMessagesFromGroup(long group_id) {
        Params params = new Params("messages.allowMessagesFromGroup");
        params.put("group_id", group_id);
        return responseInt(params);
    }

    /**
     * Moves a post of the user's own wall to the archive.
     */
    public Boolean archiveWallPost(long post_id) {
        Params params = new Params("wall.archive");
        params.put("post_id", post_id);
        return success(params);
    }

    /**
     * Returns the id of the copy in the user's playlists.
     */
    public Long audioFollowPlaylist(long playlist_owner_id, long playlist_id, String access_key) {
        Params params = new Params("audio.followPlaylist");
        params.put("owner_id", playlist_owner_id);
        params.put("playlist_id", playlist_id);
        params.put("access_key", access_key);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("playlist_id");
    }

    public Boolean audioReorder(long audio_id, long owner_id, Long before, Long after, Long album_id) {
        Params params = new Params("audio.reorder");
        params.put("audio_id", audio_id);
        params.put("owner_id", owner_id);
        params.put("before", before);
        params.put("after", after);
        params.put("playlist_id", album_id);
        return success(params);
    }

    public void audioSetBroadcast(String audio, String target_ids) {
        Params params = new Params("audio.setBroadcast");
        params.put("audio", audio);
        params.put("target_ids", target_ids);
        call(params);
    }

    /**
     * Returns the new token, which replaces the old one.
     */
    public String changePassword(String new_password, String old_password, String restore_sid, String change_password_hash, String captcha_key, String captcha_sid) {
        Params params = new Params("account.changePassword");
        params.put("new_password", new_password);
        params.put("old_password", old_password);
        params.put("restore_sid", restore_sid);
        params.put("change_password_hash", change_password_hash);
        captcha(params, captcha_key, captcha_sid);
        return optString(response(params), "token");
    }

    /**
     * Returns the new chat id.
     */
    public Long chatCreate(ArrayList uids, String title) {
        Params params = new Params("messages.createChat");
        params.put("user_ids", uids);
        params.put("title", title);
        return responseLong(params);
    }

    public Integer chatEdit(long chat_id, String title) {
        Params params = new Params("messages.editChat");
        params.put("chat_id", chat_id);
        params.put("title", title);
        return responseInt(params);
    }

    public Boolean closeTopic(long group_id, long topic_id) {
        return boardTopicAction("board.closeTopic", group_id, topic_id);
    }

    private Boolean boardTopicAction(String method, long group_id, long topic_id) {
        Params params = new Params(method);
        params.put("group_id", group_id);
        params.put("topic_id", topic_id);
        return success(params);
    }

    public Boolean confirmPhotoTag(Long owner_id, long photo_id, long tag_id) {
        Params params = new Params("photos.confirmTag");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        params.put("tag_id", tag_id);
        return success(params);
    }

    public Album createAlbum(String title, Long gid, String privacy, String comment_privacy, String description) {
        Params params = new Params("photos.createAlbum");
        params.put("title", title);
        params.put("group_id", gid);
        params.put("privacy_view", privacy);
        params.put("privacy_comment", comment_privacy);
        params.put("description", description);
        return one(response(params), Album::parse);
    }

    public Group createGroup(String title, String description, String type, Integer subtype, String captcha_key, String captcha_sid) {
        Params params = new Params("groups.create");
        params.put("title", title);
        params.put("description", description);
        params.put("type", type);
        params.put("subtype", subtype);
        captcha(params, captcha_key, captcha_sid);
        return one(response(params), Group::parse);
    }

    /**
     * Returns the new topic id.
     */
    public Long createGroupTopic(long gid, String title, String text, boolean from_group, String captcha_key, String captcha_sid) {
        Params params = new Params("board.addTopic");
        params.put("group_id", gid);
        params.put("title", title);
        params.put("text", text);
        params.put("from_group", from_group);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    // The comment calls below return the new comment id.

    public Long createGroupTopicComment(long gid, long tid, String text, ArrayList attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) {
        Params params = new Params("board.createComment");
        params.put("group_id", gid);
        params.put("topic_id", tid);
        params.put("message", text);
        params.put("attachments", attachments);
        params.put("from_group", from_group);
        params.put("sticker_id", sticker_id);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    public Long createMarketComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) {
        Params params = new Params("market.createComment");
        params.put("owner_id", owner_id);
        params.put("item_id", post_id);
        params.put("message", text);
        params.put("reply_to_comment", reply_to_cid);
        params.put("attachments", attachments);
        params.put("from_group", from_group);
        params.put("sticker_id", sticker_id);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    /**
     * Returns the new note id.
     */
    public Long createNote(String title, String text) {
        Params params = new Params("notes.add");
        params.put("title", title);
        params.put("text", text);
        return responseLong(params);
    }

    public Long createNoteComment(Long nid, Long owner_id, String message, String captcha_key, String captcha_sid) {
        Params params = new Params("notes.createComment");
        params.put("note_id", nid);
        params.put("owner_id", owner_id);
        params.put("message", message);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    public Long createPhotoComment(Long pid, Long owner_id, String message, Long reply_to_cid, ArrayList attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) {
        Params params = new Params("photos.createComment");
        params.put("photo_id", pid);
        params.put("owner_id", owner_id);
        params.put("message", message);
        params.put("reply_to_comment", reply_to_cid);
        params.put("attachments", attachments);
        params.put("from_group", from_group);
        params.put("sticker_id", sticker_id);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    /**
     * answers is the list of answer texts; it goes as a JSON array.
     */
    public VkPoll createPoll(String question, boolean is_anonymous, boolean is_multiple, Long end_date, Long owner_id, ArrayList answers) {
        Params params = new Params("polls.create");
        params.put("question", question);
        params.put("is_anonymous", is_anonymous);
        params.put("is_multiple", is_multiple);
        params.put("end_date", end_date);
        params.put("owner_id", owner_id);
        params.put("add_answers", new JSONArray(answers).toString());
        return one(response(params), VkPoll::parse);
    }

    public Long createVideoComment(Long video_id, Long owner_id, String message, Long reply_to_comment, ArrayList attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) {
        Params params = new Params("video.createComment");
        params.put("video_id", video_id);
        params.put("owner_id", owner_id);
        params.put("message", message);
        params.put("reply_to_comment", reply_to_comment);
        params.put("attachments", attachments);
        params.put("from_group", from_group);
        params.put("sticker_id", sticker_id);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    /**
     * A reply in a thread returns [comment id, id of the thread's top comment]; NewCommentActivity
     * hands both back so the thread can be shown. Other comments return the id alone.
     */
    public Object createWallComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList attachments, Long from_group, Integer sticker_id, String captcha_key, String captcha_sid) {
        Params params = new Params("wall.createComment");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("message", text);
        params.put("reply_to_comment", reply_to_cid);
        params.put("attachments", attachments);
        params.put("from_group", from_group);
        params.put("sticker_id", sticker_id);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return null;
        Long comment_id = response.optLong("comment_id");
        JSONArray parents = response.optJSONArray("parents_stack");
        if (parents != null && parents.length() > 0) {
            ArrayList<Long> result = new ArrayList<Long>();
            result.add(comment_id);
            result.add(parents.optLong(0));
            return result;
        }
        return comment_id;
    }

    /**
     * post_id, when not 0, publishes that suggested or postponed post. Returns the post id.
     */
    public Long createWallPost(long owner_id, String text, ArrayList attachments, String export, boolean only_friends, boolean from_group, boolean signed, String lat, String lon, Long publish_date, long post_id, String copyright, String link_photo_id, String captcha_key, String captcha_sid) {
        Params params = new Params("wall.post");
        params.put("owner_id", owner_id);
        params.put("message", text);
        params.put("attachments", attachments);
        params.put("services", export);
        params.put("friends_only", only_friends);
        params.put("from_group", from_group);
        params.put("signed", signed);
        params.put("lat", lat);
        params.put("long", lon);
        params.put("publish_date", publish_date);
        if (post_id != 0)
            params.put("post_id", post_id);
        params.put("copyright", copyright);
        params.put("link_photo_id", link_photo_id);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("post_id");
    }

    // endregion

    // region d

    public Boolean deleteAlbum(Long aid, Long gid) {
        Params params = new Params("photos.deleteAlbum");
        params.put("album_id", aid);
        params.put("group_id", gid);
        return success(params);
    }

    public Integer deleteAudioAlbum(long album_id, long owner_id) {
        Params params = new Params("audio.deletePlaylist");
        params.put("owner_id", owner_id);
        params.put("playlist_id", album_id);
        return responseInt(params);
    }

    /**
     * The API deletes one audio per call; returns how many were deleted.
     */
    public Integer deleteAudios(ArrayList audios, long owner_id) {
        int deleted = 0;
        for (Object audio_id : audios) {
            Params params = new Params("audio.delete");
            params.put("audio_id", audio_id);
            params.put("owner_id", owner_id);
            if (success(params))
                deleted++;
        }
        return deleted;
    }

    public Integer deleteBan(Collection uids, Collection gids) {
        Params params = new Params("newsfeed.deleteBan");
        params.put("user_ids", uids);
        params.put("group_ids", gids);
        return responseInt(params);
    }

    /**
     * Returns the id of the service message about the change.
     */
    public Long deleteChatPhoto(long chat_id) {
        Params params = new Params("messages.deleteChatPhoto");
        params.put("chat_id", chat_id);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("message_id");
    }

    /**
     * Deletes the conversations with the given users and chats, one call each; returns how many.
     */
    public Integer deleteDialogs(ArrayList users, ArrayList chats) {
        int deleted = 0;
        if (users != null)
            for (Object uid : users) {
                deleteMessageThread(((Number) uid).longValue(), null);
                deleted++;
            }
        if (chats != null)
            for (Object chat_id : chats) {
                deleteMessageThread(null, ((Number) chat_id).longValue());
                deleted++;
            }
        return deleted;
    }

    public Boolean deleteDoc(Long doc_id, Long owner_id) {
        Params params = new Params("docs.delete");
        params.put("owner_id", owner_id);
        params.put("doc_id", doc_id);
        return success(params);
    }

    /**
     * 1 the friend was removed, 2 the user's own request was cancelled, 3 an incoming request was
     * declined, 4 a suggestion was removed; 0 when nothing was deleted.
     */
    public Long deleteFriend(Long uid) {
        Params params = new Params("friends.delete");
        params.put("user_id", uid);
        JSONObject response = response(params);
        if (response == null)
            return 0L;
        if (response.optInt("friend_deleted") == 1)
            return 1L;
        if (response.optInt("out_request_deleted") == 1)
            return 2L;
        if (response.optInt("in_request_deleted") == 1)
            return 3L;
        if (response.optInt("suggestion_deleted") == 1)
            return 4L;
        return 0L;
    }

    public Integer deleteFromBlackList(long uid) {
        Params params = new Params("account.unban");
        params.put("owner_id", uid);
        return responseInt(params);
    }

    public Boolean deleteGroupBanUser(long group_id, long user_id) {
        Params params = new Params("groups.unban");
        params.put("group_id", group_id);
        params.put("owner_id", user_id);
        return success(params);
    }

    public Boolean deleteGroupLink(long group_id, long link_id) {
        Params params = new Params("groups.deleteLink");
        params.put("group_id", group_id);
        params.put("link_id", link_id);
        return success(params);
    }

    public Boolean deleteGroupTopic(long gid, long tid) {
        return boardTopicAction("board.deleteTopic", gid, tid);
    }

    public Boolean deleteGroupTopicComment(long gid, long tid, long cid) {
        Params params = new Params("board.deleteComment");
        params.put("group_id", gid);
        params.put("topic_id", tid);
        params.put("comment_id", cid);
        return success(params);
    }

    /**
     * Leaves each of the groups; returns how many were left.
     */
    public Integer deleteGroups(ArrayList groups) {
        int left = 0;
        for (Object gid : groups)
            if ("1".equals(leaveGroup((Long) gid)))
                left++;
        return left;
    }

    /**
     * Deletes the newest count posts matching filter from the wall; returns how many went.
     */
    public Integer deleteLastWallPosts(long owner_id, int count, String filter) {
        Params params = new Params("wall.get");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("filter", filter);
        JSONArray posts = items(params);
        int deleted = 0;
        if (posts != null)
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                if (post != null && removeWallPost(post.optLong("id"), owner_id))
                    deleted++;
            }
        return deleted;
    }

    /**
     * Returns the new like count.
     */
    public Long deleteLike(Long owner_id, String type, Long item_id, String captcha_key, String captcha_sid) {
        Params params = new Params("likes.delete");
        params.put("type", type);
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = sendRequest(params, true, likesToken()).optJSONObject("response");
        return response == null ? null : response.optLong("likes");
    }

    public Boolean deleteMarket(long owner_id, long item_id) {
        Params params = new Params("market.delete");
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        return success(params);
    }

    public Boolean deleteMarketAlbum(long owner_id, long album_id) {
        Params params = new Params("market.deleteAlbum");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        return success(params);
    }

    public Boolean deleteMarketComment(Long wallOwnerId, long comment_id) {
        return deleteComment("market.deleteComment", wallOwnerId, comment_id);
    }

    private Boolean deleteComment(String method, Long owner_id, long comment_id) {
        Params params = new Params(method);
        params.put("owner_id", owner_id);
        params.put("comment_id", comment_id);
        return success(params);
    }

    /**
     * The answer maps each id to 1 when it was deleted; true when all were.
     */
    public Boolean deleteMessage(ArrayList message_ids, Integer delete_for_all, boolean report_spam) {
        Params params = new Params("messages.delete");
        params.put("message_ids", message_ids);
        params.put("delete_for_all", delete_for_all);
        params.put("spam", report_spam);
        JSONObject response = response(params);
        if (response == null)
            return false;
        for (Object mid : message_ids)
            if (response.optInt(String.valueOf(mid)) != 1)
                return false;
        return true;
    }

    /**
     * Deletes the conversation with user uid or chat chat_id; returns the last deleted message id.
     */
    public Long deleteMessageThread(Long uid, Long chat_id) {
        Params params = new Params("messages.deleteConversation");
        params.put("peer_id", peerId(uid, chat_id));
        JSONObject response = response(params);
        return response == null ? null : response.optLong("last_deleted_id");
    }

    public Boolean deleteNote(Long nid) {
        Params params = new Params("notes.delete");
        params.put("note_id", nid);
        return success(params);
    }

    public Boolean deleteNoteComment(Long noteOwnerId, long comment_id) {
        return deleteComment("notes.deleteComment", noteOwnerId, comment_id);
    }

    public Boolean deletePhoto(Long owner_id, Long photo_id) {
        Params params = new Params("photos.delete");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        return success(params);
    }

    /**
     * Photo comments are addressed by owner and comment id alone.
     */
    public Boolean deletePhotoComment(long photo_id, Long photoOwnerId, long comment_id) {
        return deleteComment("photos.deleteComment", photoOwnerId, comment_id);
    }

    /**
     * photos holds IdsPair items; returns how many were deleted.
     */
    public Integer deletePhotos(ArrayList photos) {
        int deleted = 0;
        for (Object o : photos) {
            IdsPair pair = (IdsPair) o;
            if (deletePhoto(pair.owner_id, pair.id))
                deleted++;
        }
        return deleted;
    }

    public Boolean deletePollVote(long poll_id, long answer_id, long owner_id, boolean is_board) {
        Params params = new Params("polls.deleteVote");
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("answer_id", answer_id);
        params.put("is_board", is_board);
        return success(params);
    }

    // How many of the newest posts or topics are searched for a spammer's comments.
    private static final int RECENT_COUNT = 20;

    /**
     * Deletes the comments of spammer_id in the newest topics of group owner_id (a positive group
     * id); returns how many were deleted.
     */
    public Long deleteRecentTopicComments(long owner_id, long spammer_id) {
        Params params = new Params("board.getTopics");
        params.put("group_id", owner_id);
        params.put("count", RECENT_COUNT);
        JSONArray topics = items(params);
        long deleted = 0;
        if (topics != null)
            for (int i = 0; i < topics.length(); i++) {
                long topic_id = topics.optJSONObject(i).optLong("id");
                Params comments_params = new Params("board.getComments");
                comments_params.put("group_id", owner_id);
                comments_params.put("topic_id", topic_id);
                comments_params.put("count", 100);
                comments_params.put("sort", "desc");
                JSONArray comments = items(comments_params);
                if (comments == null)
                    continue;
                for (int j = 0; j < comments.length(); j++) {
                    JSONObject comment = comments.optJSONObject(j);
                    if (comment.optLong("from_id") == spammer_id && deleteGroupTopicComment(owner_id, topic_id, comment.optLong("id")))
                        deleted++;
                }
            }
        return deleted;
    }

    /**
     * Deletes the comments of spammer_id under the newest posts of wall owner_id; returns how many
     * were deleted.
     */
    public Long deleteRecentWallComments(long owner_id, long spammer_id) {
        Params params = new Params("wall.get");
        params.put("owner_id", owner_id);
        params.put("count", RECENT_COUNT);
        JSONArray posts = items(params);
        long deleted = 0;
        if (posts != null)
            for (int i = 0; i < posts.length(); i++) {
                Params comments_params = new Params("wall.getComments");
                comments_params.put("owner_id", owner_id);
                comments_params.put("post_id", posts.optJSONObject(i).optLong("id"));
                comments_params.put("count", 100);
                comments_params.put("sort", "desc");
                JSONArray comments = items(comments_params);
                if (comments == null)
                    continue;
                for (int j = 0; j < comments.length(); j++) {
                    JSONObject comment = comments.optJSONObject(j);
                    if (comment.optLong("from_id") == spammer_id && deleteWallComment(owner_id, comment.optLong("id")))
                        deleted++;
                }
            }
        return deleted;
    }

    public Boolean deleteStory(long owner_id, long story_id) {
        Params params = new Params("stories.delete");
        params.put("owner_id", owner_id);
        params.put("story_id", story_id);
        return success(params);
    }

    /**
     * Answers "1" on success.
     */
    public String deleteVideo(Long vid, Long oid, long target_id) {
        Params params = new Params("video.delete");
        params.put("video_id", vid);
        params.put("owner_id", oid);
        params.put("target_id", target_id);
        return responseString(params);
    }

    public Integer deleteVideoAlbum(long album_id, Long group_id) {
        Params params = new Params("video.deleteAlbum");
        params.put("group_id", group_id);
        params.put("album_id", album_id);
        return responseInt(params);
    }

    public Boolean deleteVideoComment(Long videoOwnerId, long comment_id) {
        return deleteComment("video.deleteComment", videoOwnerId, comment_id);
    }

    public Boolean deleteWallComment(Long wallOwnerId, long comment_id) {
        return deleteComment("wall.deleteComment", wallOwnerId, comment_id);
    }

    public Integer denyMessagesFromGroup(long group_id) {
        Params params = new Params("messages.denyMessagesFromGroup");
        params.put("group_id", group_id);
        return responseInt(params);
    }

    /**
     * Returns the id of the copy in the user's documents.
     */
    public Long docsAdd(long owner_id, long document_id, String access_key, String captcha_key, String captcha_sid) {
        Params params = new Params("docs.add");
        params.put("owner_id", owner_id);
        params.put("doc_id", document_id);
        params.put("access_key", access_key);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    /**
     * type is null for a plain document, or "audio_message" or "graffiti".
     */
    public String docsGetMessageUploadServer(String type) {
        Params params = new Params("docs.getMessagesUploadServer");
        params.put("type", type);
        return optString(response(params), "upload_url");
    }

    public String docsGetUploadServer(Long group_id, String type) {
        Params params = new Params("docs.getUploadServer");
        params.put("group_id", group_id);
        params.put("type", type);
        return optString(response(params), "upload_url");
    }

    // endregion

    // region e-f

    /**
     * Answers "1" on success.
     */
    public String editAlbum(long aid, Long oid, String title, String privacy, String comment_privacy, String description) {
        Params params = new Params("photos.editAlbum");
        params.put("album_id", aid);
        params.put("owner_id", oid);
        params.put("title", title);
        params.put("privacy_view", privacy);
        params.put("privacy_comment", comment_privacy);
        params.put("description", description);
        return responseString(params);
    }

    /**
     * Returns the id of the audio's lyrics.
     */
    public Long editAudio(long owner_id, long audio_id, String artist, String title, String text, Integer genre_id, Integer no_search, String captcha_key, String captcha_sid) {
        Params params = new Params("audio.edit");
        params.put("owner_id", owner_id);
        params.put("audio_id", audio_id);
        params.put("artist", artist);
        params.put("title", title);
        params.put("text", text);
        params.put("genre_id", genre_id);
        params.put("no_search", no_search);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    public Integer editAudioAlbum(String title, long album_id, long owner_id) {
        Params params = new Params("audio.editPlaylist");
        params.put("owner_id", owner_id);
        params.put("playlist_id", album_id);
        params.put("title", title);
        return responseInt(params);
    }

    public Boolean editDoc(long owner_id, long doc_id, String title, String tags) {
        Params params = new Params("docs.edit");
        params.put("owner_id", owner_id);
        params.put("doc_id", doc_id);
        params.put("title", title);
        params.put("tags", tags);
        return success(params);
    }

    public Integer editGroupLink(long group_id, long link_id, String text) {
        Params params = new Params("groups.editLink");
        params.put("group_id", group_id);
        params.put("link_id", link_id);
        params.put("text", text);
        return responseInt(params);
    }

    /**
     * Sends only the settings set in gs; EditGroupActivity leaves the unchanged ones null.
     */
    public Integer editGroupSettings(long group_id, GroupSettings gs, String captcha_key, String captcha_sid) {
        Params params = new Params("groups.edit");
        params.put("group_id", group_id);
        params.put("title", gs.title);
        params.put("description", gs.description);
        params.put("screen_name", gs.address);
        params.put("website", gs.website);
        params.put("access", gs.access);
        params.put("subject", gs.subject);
        params.put("public_category", gs.public_category);
        params.put("public_subcategory", gs.public_subcategory);
        params.put("public_date", gs.public_date);
        params.put("wall", gs.wall);
        params.put("photos", gs.photos);
        params.put("video", gs.video);
        params.put("audio", gs.audio);
        params.put("docs", gs.docs);
        params.put("topics", gs.topics);
        params.put("wiki", gs.wiki);
        params.put("links", gs.links);
        params.put("events", gs.events);
        params.put("places", gs.places);
        params.put("contacts", gs.contacts);
        captcha(params, captcha_key, captcha_sid);
        return responseInt(params);
    }

    // The comment edits below answer 1 on success, which NewCommentActivity takes as the result.

    public Boolean editGroupTopicComment(long cid, long gid, long tid, String text, ArrayList attachments, String captcha_key, String captcha_sid) {
        Params params = new Params("board.editComment");
        params.put("group_id", gid);
        params.put("topic_id", tid);
        params.put("comment_id", cid);
        params.put("message", text);
        params.put("attachments", attachments);
        captcha(params, captcha_key, captcha_sid);
        return success(params);
    }

    public Boolean editMarket(long owner_id, long item_id, String name, String description, long category_id, Long main_photo_id, Double price, ArrayList photo_ids) {
        Params params = new Params("market.edit");
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        params.put("name", name);
        params.put("description", description);
        params.put("category_id", category_id);
        params.put("main_photo_id", main_photo_id);
        params.put("price", price);
        params.put("photo_ids", photo_ids);
        return success(params);
    }

    public Boolean editMarketAlbum(long owner_id, long album_id, String title, Long photo_id) {
        Params params = new Params("market.editAlbum");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("title", title);
        params.put("photo_id", photo_id);
        return success(params);
    }

    public Boolean editMarketComment(long cid, Long owner_id, String text, ArrayList attachments, String captcha_key, String captcha_sid) {
        return editComment("market.editComment", cid, owner_id, text, attachments, captcha_key, captcha_sid);
    }

    private Boolean editComment(String method, long cid, Long owner_id, String message, ArrayList attachments, String captcha_key, String captcha_sid) {
        Params params = new Params(method);
        params.put("owner_id", owner_id);
        params.put("comment_id", cid);
        params.put("message", message);
        params.put("attachments", attachments);
        captcha(params, captcha_key, captcha_sid);
        return success(params);
    }

    /**
     * Forwarded messages stay with the edited message.
     */
    public Integer editMessage(long message_id, String text, long peer_id, ArrayList attachments, String captcha_key, String captcha_sid) {
        Params params = new Params("messages.edit");
        params.put("peer_id", peer_id);
        params.put("message_id", message_id);
        params.put("message", text);
        params.put("attachment", attachments);
        params.put("keep_forward_messages", true);
        captcha(params, captcha_key, captcha_sid);
        return responseInt(params);
    }

    public Boolean editNoteComment(long cid, Long owner_id, String message, String captcha_key, String captcha_sid) {
        return editComment("notes.editComment", cid, owner_id, message, null, captcha_key, captcha_sid);
    }

    /**
     * Photo comments are addressed by owner and comment id alone.
     */
    public Boolean editPhotoComment(long cid, long pid, Long owner_id, String message, ArrayList attachments, String captcha_key, String captcha_sid) {
        return editComment("photos.editComment", cid, owner_id, message, attachments, captcha_key, captcha_sid);
    }

    /**
     * add_answers holds texts, edit_answers StrPair (answer id, new text) and delete_answers ids;
     * each goes as JSON.
     */
    public Boolean editPoll(long poll_id, long owner_id, String question, Long end_date, ArrayList add_answers, ArrayList edit_answers, ArrayList delete_answers) {
        Params params = new Params("polls.edit");
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("question", question);
        params.put("end_date", end_date);
        if (add_answers != null && !add_answers.isEmpty())
            params.put("add_answers", new JSONArray(add_answers).toString());
        if (edit_answers != null && !edit_answers.isEmpty()) {
            JSONObject edited = new JSONObject();
            try {
                for (Object o : edit_answers)
                    edited.put(((StrPair) o).id, ((StrPair) o).name);
            } catch (JSONException e) {
                Api$Rethrow.rethrowUnchecked(e);
            }
            params.put("edit_answers", edited.toString());
        }
        if (delete_answers != null && !delete_answers.isEmpty())
            params.put("delete_answers", new JSONArray(delete_answers).toString());
        return success(params);
    }

    public Boolean editTopic(long group_id, long topic_id, String title) {
        Params params = new Params("board.editTopic");
        params.put("group_id", group_id);
        params.put("topic_id", topic_id);
        params.put("title", title);
        return success(params);
    }

    public Boolean editVideo(long video_id, Long owner_id, String name, String desc, String privacy_view, String privacy_comment, Integer repeat, String captcha_key, String captcha_sid) {
        Params params = new Params("video.edit");
        params.put("owner_id", owner_id);
        params.put("video_id", video_id);
        params.put("name", name);
        params.put("desc", desc);
        params.put("privacy_view", privacy_view);
        params.put("privacy_comment", privacy_comment);
        params.put("repeat", repeat);
        captcha(params, captcha_key, captcha_sid);
        return success(params);
    }

    public Integer editVideoAlbum(long album_id, Long group_id, String title, String privacy) {
        Params params = new Params("video.editAlbum");
        params.put("group_id", group_id);
        params.put("album_id", album_id);
        params.put("title", title);
        params.put("privacy", privacy);
        return responseInt(params);
    }

    public Boolean editVideoComment(long cid, Long owner_id, String message, ArrayList attachments, String captcha_key, String captcha_sid) {
        return editComment("video.editComment", cid, owner_id, message, attachments, captcha_key, captcha_sid);
    }

    public Boolean editWallComment(long cid, Long owner_id, String text, ArrayList attachments, String captcha_key, String captcha_sid) {
        return editComment("wall.editComment", cid, owner_id, text, attachments, captcha_key, captcha_sid);
    }

    /**
     * Returns the post id.
     */
    public Long editWallPost(long owner_id, long post_id, String text, ArrayList attachments, String lat, String lon, long place_id, Long publish_date, boolean signed, String copyright, String captcha_key, String captcha_sid) {
        Params params = new Params("wall.edit");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("message", text);
        params.put("attachments", attachments);
        params.put("lat", lat);
        params.put("long", lon);
        if (place_id != 0)
            params.put("place_id", place_id);
        params.put("publish_date", publish_date);
        params.put("signed", signed);
        params.put("copyright", copyright);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("post_id");
    }

    public Integer faveAddLink(String link) {
        Params params = new Params("fave.addLink");
        params.put("link", link);
        return responseInt(params);
    }

    public Integer faveAddPage(Long user_id, Long group_id) {
        Params params = new Params("fave.addPage");
        params.put("user_id", user_id);
        params.put("group_id", group_id);
        return responseInt(params);
    }

    public Boolean faveAddPost(Long post_id, long wallOwnerId) {
        Params params = new Params("fave.addPost");
        params.put("owner_id", wallOwnerId);
        params.put("id", post_id);
        return success(params);
    }

    public Boolean faveAddVideo(long video_id, long video_owner_id, String access_key) {
        Params params = new Params("fave.addVideo");
        params.put("owner_id", video_owner_id);
        params.put("id", video_id);
        params.put("access_key", access_key);
        return success(params);
    }

    public Integer faveRemoveLink(String link_id) {
        Params params = new Params("fave.removeLink");
        params.put("link_id", link_id);
        return responseInt(params);
    }

    public Integer faveRemovePage(Long user_id, Long group_id) {
        Params params = new Params("fave.removePage");
        params.put("user_id", user_id);
        params.put("group_id", group_id);
        return responseInt(params);
    }

    public Boolean faveRemovePost(Long post_id, long wallOwnerId) {
        Params params = new Params("fave.removePost");
        params.put("owner_id", wallOwnerId);
        params.put("id", post_id);
        return success(params);
    }

    public Boolean faveRemoveVideo(long video_id, long video_owner_id) {
        Params params = new Params("fave.removeVideo");
        params.put("owner_id", video_owner_id);
        params.put("id", video_id);
        return success(params);
    }

    public Boolean fixTopic(long group_id, long topic_id) {
        return boardTopicAction("board.fixTopic", group_id, topic_id);
    }

    public Integer friendsEdit(long user_id, Collection list_ids) {
        Params params = new Params("friends.edit");
        params.put("user_id", user_id);
        params.put("list_ids", list_ids);
        return responseInt(params);
    }

    public ArrayList<FriendsList> friendsLists(Long user_id, boolean return_system) {
        Params params = new Params("friends.getLists");
        params.put("user_id", user_id);
        params.put("return_system", return_system);
        return list(items(params), FriendsList::parse);
    }

    // endregion

    // region get a-f

    /**
     * The comments of all photos of an album, newest first.
     */
    public ArrayList<Comment> getAlbumComments(Long album_id, Long owner_id, Integer offset, Integer count) {
        Params params = new Params("photos.getAllComments");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("need_likes", true);
        long owner = owner_id != null ? owner_id : 0;
        return list(items(params), o -> Comment.parse(o, owner));
    }

    public ArrayList<Album> getAlbums(Long oid, Collection aids, Integer need_system, Integer need_covers, Integer photo_sizes) {
        Params params = new Params("photos.getAlbums");
        params.put("owner_id", oid);
        params.put("album_ids", aids);
        params.put("need_system", need_system);
        params.put("need_covers", need_covers);
        params.put("photo_sizes", photo_sizes);
        return list(items(params), Album::parse);
    }

    /**
     * Returns the ids of target_id's video albums that hold the video.
     */
    public ArrayList<Long> getAlbumsByVideo(long target_id, Long vid, Long oid) {
        Params params = new Params("video.getAlbumsByVideo");
        params.put("target_id", target_id);
        params.put("owner_id", oid);
        params.put("video_id", vid);
        return ids(responseArray(params));
    }

    public ArrayList<Photo> getAllPhotos(Long owner_id, Integer offset, Integer count, boolean extended) {
        Params params = new Params("photos.getAll");
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", extended);
        params.put("photo_sizes", 1);
        return list(items(params), Photo::parse);
    }

    public ArrayList<Article> getArticles(long owner_id, int count, int offset) {
        Params params = new Params("articles.getOwnerPublished");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), Article::parse);
    }

    /**
     * The audios of user uid or group gid, or of playlist album_id of that owner.
     */
    public ArrayList<Audio> getAudio(Long uid, Long gid, Long album_id, ArrayList aids, int count, int offset, String access_key, String captcha_key, String captcha_sid) {
        Params params = new Params("audio.get");
        if (uid != null)
            params.put("owner_id", uid);
        else if (gid != null)
            params.put("owner_id", -gid);
        params.put("album_id", album_id);
        params.put("audio_ids", aids);
        params.put("count", count);
        params.put("offset", offset);
        params.put("access_key", access_key);
        captcha(params, captcha_key, captcha_sid);
        return list(items(params), Audio::parse);
    }

    public ArrayList<AudioAlbum> getAudioAlbums(Long owner_id, Integer offset, Integer count) {
        Params params = new Params("audio.getPlaylists");
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        try {
            return AudioAlbum.parseAlbums(items(params));
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * audios is "owner_id_audio_id[_access_key],...".
     */
    public ArrayList<Audio> getAudioById(String audios, String captcha_key, String captcha_sid) {
        Params params = new Params("audio.getById");
        params.put("audios", audios);
        captcha(params, captcha_key, captcha_sid);
        return list(responseArray(params), Audio::parse);
    }

    public ArrayList<Audio> getAudioPopular(Integer genre_id, int count, int offset) {
        Params params = new Params("audio.getPopular");
        params.put("genre_id", genre_id);
        params.put("count", count);
        params.put("offset", offset);
        return list(responseArray(params), Audio::parse);
    }

    /**
     * Audios like target_audio ("owner_id_audio_id"), or the user's own recommendations when null.
     */
    public ArrayList<Audio> getAudioRecommendations(String target_audio, int count, int offset) {
        Params params = new Params("audio.getRecommendations");
        params.put("target_audio", target_audio);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), Audio::parse);
    }

    public String getAudioUploadServer() {
        return optString(response(new Params("audio.getUploadServer")), "upload_url");
    }

    /**
     * The users and groups hidden from the news feed, as ids.
     */
    public BannArg getBanned(boolean is_extended, String fields) {
        Params params = new Params("newsfeed.getBanned");
        params.put("extended", is_extended);
        params.put("fields", fields);
        JSONObject response = response(params);
        BannArg arg = new BannArg();
        if (response == null)
            return arg;
        if (is_extended) {
            arg.members = new ArrayList<Long>();
            for (User user : list(response.optJSONArray("profiles"), User::parse))
                arg.members.add(user.uid);
            arg.groups = new ArrayList<Long>();
            for (Group group : list(response.optJSONArray("groups"), Group::parse))
                arg.groups.add(group.gid);
        } else {
            arg.members = ids(response.optJSONArray("members"));
            arg.groups = ids(response.optJSONArray("groups"));
        }
        return arg;
    }

    /**
     * The black list: the users banned by the account.
     */
    public ArrayList<User> getBlackList(Long offset, Long count) {
        Params params = new Params("account.getBanned");
        params.put("offset", offset);
        params.put("count", count);
        JSONObject response = response(params);
        return list(response != null ? response.optJSONArray("profiles") : null, User::parse);
    }

    /**
     * The bot keyboard shown in the conversation with peer_id, or null when it has none.
     */
    public BotKeyboard getBotButtons(long peer_id, String captcha_key, String captcha_sid) {
        Params params = new Params("messages.getConversationsById");
        params.put("peer_ids", peer_id);
        captcha(params, captcha_key, captcha_sid);
        JSONArray items = items(params);
        JSONObject conversation = items != null ? items.optJSONObject(0) : null;
        return one(conversation != null ? conversation.optJSONObject("current_keyboard") : null, BotKeyboard::parse);
    }

    public Chat getChat(long chat_id, String fields) {
        Params params = new Params("messages.getChat");
        params.put("chat_id", chat_id);
        params.put("fields", fields);
        return one(response(params), Chat::parse);
    }

    /**
     * Each member comes with its user or, for a bot, its group.
     */
    public ArrayList<ChatMember> getChatUsers(long chat_id, String fields) {
        Params params = new Params("messages.getConversationMembers");
        params.put("peer_id", CHAT_PEER_OFFSET + chat_id);
        params.put("fields", fields);
        JSONObject response = response(params);
        if (response == null)
            return new ArrayList<ChatMember>();
        try {
            return ChatMember.parseMembers(response);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    public ArrayList<City> getCities(ArrayList cids) {
        Params params = new Params("database.getCitiesById");
        params.put("city_ids", cids);
        return list(responseArray(params), City::parse);
    }

    /**
     * The cities of a country whose names start with q; the main ones when q is null.
     */
    public ArrayList<City> getCitiesByCountry(int country, String q) {
        Params params = new Params("database.getCities");
        params.put("country_id", country);
        params.put("q", q);
        params.put("count", 100);
        return list(items(params), City::parse);
    }

    /**
     * The conversation with peer_id as a Message: its bot keyboard and pinned message.
     */
    public ArrayList<Message> getConversationsById(long peer_id, String captcha_key, String captcha_sid) {
        Params params = new Params("messages.getConversationsById");
        params.put("peer_ids", peer_id);
        params.put("extended", true);
        captcha(params, captcha_key, captcha_sid);
        ArrayList<Message> conversations = new ArrayList<Message>();
        JSONArray items = items(params);
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject conversation = items.optJSONObject(i);
                if (conversation == null)
                    continue;
                Message message = one(conversation, o -> Message.parseConversation(o, null));
                message.keyboard = one(conversation.optJSONObject("current_keyboard"), BotKeyboard::parse);
                conversations.add(message);
            }
        return conversations;
    }

    public Counters getCounters(String captcha_key, String captcha_sid) {
        Params params = new Params("account.getCounters");
        captcha(params, captcha_key, captcha_sid);
        Counters counters = one(response(params), Counters::parse);
        // The counters carry no date; the newest notification's tells whether it was seen.
        if (counters != null && counters.notifications > 0 && counters.date == 0) {
            Params notifications = new Params("notifications.get");
            notifications.put("count", 1);
            JSONArray items = items(notifications);
            JSONObject newest = items != null ? items.optJSONObject(0) : null;
            if (newest != null)
                counters.date = newest.optLong("date");
        }
        return counters;
    }

    public ArrayList<Country> getCountries(ArrayList cids) {
        Params params = new Params("database.getCountriesById");
        params.put("country_ids", cids);
        return list(responseArray(params), Country::parse);
    }

    /**
     * need_full 1 lists all countries; code, e.g. "RU,UA", picks them by ISO code.
     */
    public ArrayList<Country> getCountriesByCode(Integer need_full, String code) {
        Params params = new Params("database.getCountries");
        params.put("need_all", need_full);
        params.put("code", code);
        params.put("count", 1000);
        return list(items(params), Country::parse);
    }

    public ArrayList<Document> getDocs(Long owner_id, Long count, Long offset) {
        Params params = new Params("docs.get");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), Document::parse);
    }

    /**
     * docs is "owner_id_doc_id[_access_key],...".
     */
    public ArrayList<Document> getDocsById(String docs) {
        Params params = new Params("docs.getById");
        params.put("docs", docs);
        return list(responseArray(params), Document::parse);
    }

    public ArrayList<Group> getFaveGroups(String fields, Integer count, Integer offset) {
        return favePages("groups", fields, count, offset, "group", Group::parse);
    }

    private <T> ArrayList<T> favePages(String type, String fields, Integer count, Integer offset, String field, Parser<T> parser) {
        Params params = new Params("fave.getPages");
        params.put("type", type);
        params.put("fields", fields);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), field, parser);
    }

    public ArrayList<Link> getFaveLinks(Integer count, Integer offset) {
        return faveItems("link", count, offset, null, "link", Link::parse);
    }

    private <T> ArrayList<T> faveItems(String item_type, Integer count, Integer offset, Integer tag_id, String field, Parser<T> parser) {
        Params params = new Params("fave.get");
        params.put("item_type", item_type);
        params.put("count", count);
        params.put("offset", offset);
        params.put("tag_id", tag_id);
        params.put("extended", true);
        return list(items(params), field, parser);
    }

    // The liked photos, posts and videos page by the next_from cursor. Each returns
    // {list, next_from}, and an empty next_from marks the last page.

    public Object[] getFavePhotos(Integer count, Integer offset, String next_from) {
        Params params = new Params("fave.getPhotos");
        params.put("count", count);
        params.put("offset", offset);
        params.put("start_from", next_from);
        params.put("photo_sizes", 1);
        return likedPage(params, Photo::parse);
    }

    private <T> Object[] likedPage(Params params, Parser<T> parser) {
        JSONObject response = response(params);
        if (response == null)
            return new Object[] { new ArrayList<T>(), null };
        return new Object[] { list(response.optJSONArray("items"), parser), optString(response, "next_from") };
    }

    public Object[] getFavePosts(Integer count, String from) {
        Params params = new Params("fave.getPosts");
        params.put("count", count);
        params.put("start_from", from);
        return likedPage(params, WallMessage::parse);
    }

    /**
     * The bookmarked posts, with tag_id picking one tag; each post carries its bookmark tag ids.
     */
    public ArrayList<WallMessage> getFavePostsNew(Integer count, Integer offset, Integer tag_id) {
        Params params = new Params("fave.get");
        params.put("item_type", "post");
        params.put("count", count);
        params.put("offset", offset);
        params.put("tag_id", tag_id);
        params.put("extended", true);
        try {
            return WallMessage.parseFaveItems(items(params));
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * The bookmark tags as {Integer id, String name}.
     */
    public ArrayList<Object[]> getFaveTags() {
        JSONArray items = items(new Params("fave.getTags"));
        ArrayList<Object[]> tags = new ArrayList<Object[]>();
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject tag = items.optJSONObject(i);
                tags.add(new Object[] { tag.optInt("id"), tag.optString("name") });
            }
        return tags;
    }

    public ArrayList<User> getFaveUsers(String fields, Integer count, Integer offset) {
        return favePages("users", fields, count, offset, "user", User::parse);
    }

    public Object[] getFaveVideos(Integer count, String from) {
        Params params = new Params("fave.getVideos");
        params.put("count", count);
        params.put("start_from", from);
        return likedPage(params, Video::parse);
    }

    public ArrayList<Video> getFaveVideosNew(Integer count, Integer offset) {
        return faveItems("video", count, offset, null, "video", Video::parse);
    }

    public ArrayList<User> getFollowers(Long uid, int offset, int count, String fields, String name_case) {
        Params params = new Params("users.getFollowers");
        params.put("user_id", uid);
        params.put("offset", offset);
        params.put("count", count);
        params.put("fields", fields);
        params.put("name_case", name_case);
        return list(items(params), User::parse);
    }

    /**
     * The friends of user_id, or those in list_id when given.
     */
    public ArrayList<User> getFriends(Long user_id, String fields, Integer list_id, String captcha_key, String captcha_sid) {
        Params params = new Params("friends.get");
        params.put("user_id", user_id);
        params.put("fields", fields);
        params.put("list_id", list_id);
        captcha(params, captcha_key, captcha_sid);
        return list(items(params), User::parse);
    }

    // endregion

    // region get g-p

    public ArrayList<GiftItem> getGifts(Long user_id, Long offset, Long count) {
        Params params = new Params("gifts.get");
        params.put("user_id", user_id);
        params.put("offset", offset);
        params.put("count", count);
        return list(items(params), GiftItem::parse);
    }

    /**
     * The banned users of a group; user_id asks about one user only.
     */
    public ArrayList<GroupBanItem> getGroupBannedUsers(long group_id, Long offset, Long count, Long user_id) {
        Params params = new Params("groups.getBanned");
        params.put("group_id", group_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("owner_id", user_id);
        params.put("fields", "photo_100");
        return list(items(params), GroupBanItem::parse);
    }

    public GroupSettings getGroupSettings(long group_id) {
        Params params = new Params("groups.getSettings");
        params.put("group_id", group_id);
        return one(response(params), GroupSettings::parse);
    }

    // The comment pages below answer {count, items, profiles, groups} and become a CommentList.

    public CommentList getGroupTopicComments(long gid, long tid, int photo_sizes, int extended, int count, int offset, boolean reverse_order, Long start_comment_id) {
        Params params = new Params("board.getComments");
        params.put("group_id", gid);
        params.put("topic_id", tid);
        params.put("photo_sizes", photo_sizes);
        params.put("extended", extended);
        params.put("count", count);
        params.put("offset", offset);
        params.put("sort", reverse_order ? "desc" : "asc");
        params.put("start_comment_id", start_comment_id);
        params.put("need_likes", true);
        // Topic comments belong to the group, whose owner id is negative.
        return one(response(params), o -> CommentList.parse(o, -gid));
    }

    /**
     * order: 1 by update time, 2 by creation time, null the group's own order.
     */
    public ArrayList<GroupTopic> getGroupTopics(long gid, Integer order, int extended, int count, int offset) {
        Params params = new Params("board.getTopics");
        params.put("group_id", gid);
        params.put("order", order);
        params.put("extended", extended);
        params.put("count", count);
        params.put("offset", offset);
        params.put("preview", 1);
        return list(items(params), o -> GroupTopic.parse(o, gid));
    }

    /**
     * Groups by ids (uids) and screen names (domains).
     */
    public ArrayList<Group> getGroups(ArrayList uids, ArrayList domains, String fields) {
        ArrayList<Object> ids = new ArrayList<Object>();
        if (uids != null)
            ids.addAll(uids);
        if (domains != null)
            ids.addAll(domains);
        Params params = new Params("groups.getById");
        params.put("group_ids", ids);
        params.put("fields", fields);
        return list(responseArray(params), Group::parse);
    }

    /**
     * The invitations to groups; each group carries the id of who invited.
     */
    public ArrayList<Group> getGroupsInvites(Long offset, Long count) {
        Params params = new Params("groups.getInvites");
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", true);
        return list(items(params), Group::parse);
    }

    public ArrayList<User> getGroupsMembers(long group_id, Integer count, Integer offset, String sort, String filter, String fields) {
        Params params = new Params("groups.getMembers");
        params.put("group_id", group_id);
        params.put("count", count);
        params.put("offset", offset);
        params.put("sort", sort);
        params.put("filter", filter);
        params.put("fields", fields);
        return list(items(params), User::parse);
    }

    public String getInviteLinkForChat(long peer_id) {
        Params params = new Params("messages.getInviteLink");
        params.put("peer_id", peer_id);
        return optString(response(params), "link");
    }

    /**
     * Returns {ids, reaction ids} in the same order; groups have negative ids and a like without a
     * reaction counts as reaction 0.
     */
    public ArrayList getLikeUsers(String item_type, long item_id, long owner_id, String filter, Integer offset, Integer count) {
        Params params = new Params("likes.getList");
        params.put("type", item_type);
        params.put("item_id", item_id);
        params.put("owner_id", owner_id);
        params.put("filter", filter);
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", true);
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<Long> reactions = new ArrayList<Long>();
        readLikers(items(params), ids, reactions);
        ArrayList result = new ArrayList();
        result.add(ids);
        result.add(reactions);
        return result;
    }

    private static void readLikers(JSONArray items, ArrayList<Long> ids, ArrayList<Long> reactions) {
        if (items == null)
            return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            long id = item.optLong("id");
            ids.add("profile".equals(item.optString("type", "profile")) ? id : -id);
            reactions.add(item.optLong("reaction_id"));
        }
    }

    // The friends who liked an item, then the first page of all who did, in one execute call.
    private static final String LIKERS_CODE =
            "var a={type:Args.type,item_id:Args.item_id,owner_id:Args.owner_id,filter:Args.filter,extended:1,count:100};"
            + "var all=API.likes.getList(a);"
            + "a.friends_only=1;"
            + "var friends=API.likes.getList(a);"
            + "return {friends:friends.items,all:all.items};";

    /**
     * Returns {friend ids, all ids, friend reactions, all reactions}: LikesActivity shows the
     * friends first.
     */
    public ArrayList getLikeUsersWithExecute(String item_type, long item_id, long owner_id, String filter) {
        Params params = new Params("execute");
        params.put("code", LIKERS_CODE);
        params.put("type", item_type);
        params.put("item_id", item_id);
        params.put("owner_id", owner_id);
        params.put("filter", filter);
        JSONObject response = response(params);
        ArrayList<Long> friends = new ArrayList<Long>();
        ArrayList<Long> friends_reactions = new ArrayList<Long>();
        ArrayList<Long> all = new ArrayList<Long>();
        ArrayList<Long> all_reactions = new ArrayList<Long>();
        if (response != null) {
            readLikers(response.optJSONArray("friends"), friends, friends_reactions);
            readLikers(response.optJSONArray("all"), all, all_reactions);
        }
        ArrayList result = new ArrayList();
        result.add(friends);
        result.add(all);
        result.add(friends_reactions);
        result.add(all_reactions);
        return result;
    }

    /**
     * Returns {key, server, ts} of the long poll server.
     */
    public Object[] getLongPollServer(String captcha_key, String captcha_sid) {
        Params params = new Params("messages.getLongPollServer");
        params.put("lp_version", 3);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return new Object[] { null, null, null };
        return new Object[] { optString(response, "key"), optString(response, "server"), response.has("ts") ? response.optLong("ts") : null };
    }

    public String getLyrics(long audio_id, long owner_id) {
        Params params = new Params("audio.getLyrics");
        params.put("audio_id", audio_id);
        params.put("owner_id", owner_id);
        return optString(response(params), "text");
    }

    public ArrayList<MarketAlbum> getMarketAlbums(long owner_id, Integer offset, Integer count) {
        Params params = new Params("market.getAlbums");
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        return list(items(params), MarketAlbum::parse);
    }

    /**
     * The category tree flattened, parents before their children.
     */
    public ArrayList<MarketCategory> getMarketCategories() {
        Params params = new Params("market.getCategories");
        params.put("count", 1000);
        try {
            return MarketCategory.parseItems(items(params));
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    public CommentList getMarketComments(Long owner_id, Long item_id, int offset, int count, Long start_comment_id) {
        Params params = new Params("market.getComments");
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("start_comment_id", start_comment_id);
        params.put("need_likes", true);
        params.put("extended", true);
        return one(response(params), o -> CommentList.parse(o, owner_id != null ? owner_id : 0));
    }

    /**
     * item_ids is "owner_id_item_id,...".
     */
    public ArrayList<MarketItem> getMarketItem(String item_ids) {
        Params params = new Params("market.getById");
        params.put("item_ids", item_ids);
        params.put("extended", true);
        return list(items(params), MarketItem::parse);
    }

    public ArrayList<MarketItem> getMarketItems(long owner_id, Long album_id, Integer offset, Integer count) {
        Params params = new Params("market.get");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", true);
        return list(items(params), MarketItem::parse);
    }

    /**
     * The messages matching filters, e.g. "8" for the important ones.
     */
    public ArrayList<Message> getMessages(long time_offset, int count, String filters, Integer offset) {
        Params params = new Params("messages.get");
        params.put("time_offset", time_offset);
        params.put("count", count);
        params.put("filters", filters);
        params.put("offset", offset);
        return list(items(params), Message::parse);
    }

    public ArrayList<Message> getMessagesById(ArrayList message_ids) {
        Params params = new Params("messages.getById");
        params.put("message_ids", message_ids);
        return list(items(params), Message::parse);
    }

    /**
     * Returns {dialogs, profiles, groups}: each dialog is a conversation with its last message,
     * and the users and groups are those the dialogs name.
     */
    public Object[] getMessagesDialogs(long offset, int count, boolean unread, String captcha_key, String captcha_sid) {
        Params params = new Params("messages.getConversations");
        params.put("offset", offset);
        params.put("count", count);
        if (unread)
            params.put("filter", "unread");
        params.put("extended", true);
        params.put("fields", "photo_100,online,last_seen,sex");
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return new Object[] { new ArrayList<Message>(), new ArrayList<User>(), new ArrayList<Group>() };
        return new Object[] { conversations(response.optJSONArray("items")),
                list(response.optJSONArray("profiles"), User::parse),
                list(response.optJSONArray("groups"), Group::parse) };
    }

    private static ArrayList<Message> conversations(JSONArray items) {
        try {
            return Message.parseConversations(items);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * One page of the conversation with user uid or chat chat_id. A negative offset with
     * start_message_id centres the page on that message; rev 1 goes from the oldest. me, the
     * account's own id, is not sent: the answer marks the outgoing messages itself.
     */
    public ArrayList<Message> getMessagesHistory(long uid, long chat_id, long me, Long offset, int count, Long start_message_id, Integer rev) {
        Params params = new Params("messages.getHistory");
        params.put("peer_id", peerId(uid, chat_id));
        params.put("offset", offset);
        params.put("count", count);
        params.put("start_message_id", start_message_id);
        params.put("rev", rev);
        return list(items(params), Message::parse);
    }

    /**
     * Returns {messages, next_from}: one Message per photo sent in the conversation, holding the
     * photo as its attachment.
     */
    public Object[] getMessagesHistoryAttachments(long peer_id, String start_from) {
        Params params = new Params("messages.getHistoryAttachments");
        params.put("peer_id", peer_id);
        params.put("media_type", "photo");
        params.put("start_from", start_from);
        params.put("count", 100);
        params.put("photo_sizes", 1);
        JSONObject response = response(params);
        ArrayList<Message> messages = new ArrayList<Message>();
        if (response == null)
            return new Object[] { messages, null };
        JSONArray items = response.optJSONArray("items");
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                Message message = new Message();
                message.mid = item.optLong("message_id");
                message.uid = item.optLong("from_id");
                JSONArray attachment = new JSONArray();
                attachment.put(item.optJSONObject("attachment"));
                message.attachments = Attachment.parseAttachments(attachment, message.uid, 0, null);
                messages.add(message);
            }
        return new Object[] { messages, optString(response, "next_from") };
    }

    /**
     * The ids of the common friends of target_uid and source_uid (the account when null).
     */
    public ArrayList<Long> getMutual(Long target_uid, Long source_uid) {
        Params params = new Params("friends.getMutual");
        params.put("target_uid", target_uid);
        params.put("source_uid", source_uid);
        return ids(responseArray(params));
    }

    public ArrayList<Photo> getNewPhotoTags(Integer offset, Integer count) {
        Params params = new Params("photos.getNewTags");
        params.put("offset", offset);
        params.put("count", count);
        return list(items(params), Photo::parse);
    }

    public Newsfeed getNews(Long start_time, long count, Long end_time, String from, String source_ids, String filters, Integer max_photos, String captcha_key, String captcha_sid, String device_info) {
        Params params = new Params("newsfeed.get");
        params.put("start_time", start_time);
        params.put("count", count);
        params.put("end_time", end_time);
        params.put("start_from", from);
        params.put("source_ids", source_ids);
        params.put("filters", filters);
        params.put("max_photos", max_photos);
        params.put("photo_sizes", 1);
        params.put("device_info", device_info);
        captcha(params, captcha_key, captcha_sid);
        return one(response(params), Newsfeed::parse);
    }

    public CommentList getNoteComments(Long nid, Long owner_id, int offset, int count) {
        Params params = new Params("notes.getComments");
        params.put("note_id", nid);
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        return one(response(params), o -> CommentList.parse(o, owner_id != null ? owner_id : 0));
    }

    public ArrayList<Note> getNotes(Long uid, ArrayList nids, String sort, Long count, Long offset) {
        Params params = new Params("notes.get");
        params.put("user_id", uid);
        params.put("note_ids", nids);
        params.put("sort", sort);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), Note::parse);
    }

    public Notifications getNotifications(String filters, Long start_time, Long end_time, Integer count, String start_from) {
        Params params = new Params("notifications.get");
        params.put("filters", filters);
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        params.put("count", count);
        params.put("start_from", start_from);
        return one(response(params), Notifications::parse);
    }

    /**
     * The ids of the online friends.
     */
    public ArrayList<Long> getOnlineFriends(Long uid) {
        Params params = new Params("friends.getOnline");
        params.put("user_id", uid);
        return ids(responseArray(params));
    }

    /**
     * The crop is given as x, y, width and height of the selected part of the image.
     */
    public String getOwnerCoverPhotoUploadServer(int x, int y, int w, int h, Long group_id) {
        Params params = new Params("photos.getOwnerCoverPhotoUploadServer");
        params.put("group_id", group_id);
        params.put("crop_x", x);
        params.put("crop_y", y);
        params.put("crop_x2", x + w);
        params.put("crop_y2", y + h);
        return optString(response(params), "upload_url");
    }

    /**
     * The address of a wiki page of owner_id, by id or by title.
     */
    public String getPageUrl(long owner_id, Long page_id, String title) {
        Params params = new Params("pages.get");
        params.put("owner_id", owner_id);
        params.put("page_id", page_id);
        params.put("title", title);
        return optString(response(params), "view_url");
    }

    public CommentList getPhotoComments(Long pid, Long owner_id, int offset, int count, Long start_comment_id) {
        Params params = new Params("photos.getComments");
        params.put("photo_id", pid);
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("start_comment_id", start_comment_id);
        params.put("need_likes", true);
        params.put("extended", true);
        return one(response(params), o -> CommentList.parse(o, owner_id != null ? owner_id : 0));
    }

    // Likes, comments and tags of several photos, as parallel arrays.
    private static final String PHOTO_COUNTS_CODE =
            "var p=API.photos.getById({photos:Args.photos,extended:1});"
            + "return {pid:p@.id,oid:p@.owner_id,likes:p@.likes,comments:p@.comments,tags:p@.tags};";

    /**
     * photo is "owner_id_photo_id,..."; the photos come back with their counts only.
     */
    public ArrayList<Photo> getPhotoCountsByIdWithExecute(String photo) {
        Params params = new Params("execute");
        params.put("code", PHOTO_COUNTS_CODE);
        params.put("photos", photo);
        JSONObject response = response(params);
        if (response == null)
            return new ArrayList<Photo>();
        try {
            return Photo.parseCounts(response);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * The tags of one photo; each tag is marked with the photo it belongs to.
     */
    public ArrayList<PhotoTag> getPhotoTagsById(Long pid, Long owner_id) {
        Params params = new Params("photos.getTags");
        params.put("owner_id", owner_id);
        params.put("photo_id", pid);
        try {
            return PhotoTag.parseTags(responseArray(params), pid, owner_id);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * The photos of album aid. The system albums have negative ids: -6 profile photos, -7 wall
     * photos, -15 saved photos.
     */
    public ArrayList<Photo> getPhotos(Long uid, Long aid, Integer offset, Integer count, boolean rev) {
        Params params = new Params("photos.get");
        params.put("owner_id", uid);
        params.put("album_id", albumId(aid));
        params.put("offset", offset);
        params.put("count", count);
        params.put("rev", rev);
        params.put("extended", true);
        params.put("photo_sizes", 1);
        return list(items(params), Photo::parse);
    }

    private static Object albumId(Long aid) {
        if (aid == null)
            return null;
        if (aid == -6)
            return "profile";
        if (aid == -7)
            return "wall";
        if (aid == -15)
            return "saved";
        return aid;
    }

    /**
     * photos is "owner_id_photo_id[_access_key],...".
     */
    public ArrayList<Photo> getPhotosById(String photos, Integer extended, Integer photo_sizes) {
        Params params = new Params("photos.getById");
        params.put("photos", photos);
        params.put("extended", extended);
        params.put("photo_sizes", photo_sizes);
        return list(responseArray(params), Photo::parse);
    }

    public AudioAlbum getPlaylistById(long owner_id, long playlist_id) {
        Params params = new Params("audio.getPlaylistById");
        params.put("owner_id", owner_id);
        params.put("playlist_id", playlist_id);
        return one(response(params), AudioAlbum::parse);
    }

    /**
     * The podcast episodes of owner_id, as audios.
     */
    public ArrayList<Audio> getPodcasts(long owner_id, Long count, Long offset) {
        Params params = new Params("podcasts.getEpisodes");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("offset", offset);
        ArrayList<Audio> episodes = list(items(params), Audio::parse);
        for (Audio episode : episodes)
            episode.setPodcast();
        return episodes;
    }

    public VkPoll getPoll(long poll_id, long owner_id, boolean is_board) {
        Params params = new Params("polls.getById");
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("is_board", is_board);
        return one(response(params), VkPoll::parse);
    }

    /**
     * The voters of the first of answer_ids.
     */
    public ArrayList<User> getPollVoters(long poll_id, long owner_id, ArrayList answer_ids, Long count, Long offset, String fields, boolean is_board) {
        Params params = new Params("polls.getVoters");
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("answer_ids", answer_ids);
        params.put("count", count);
        params.put("offset", offset);
        params.put("fields", fields);
        params.put("is_board", is_board);
        JSONArray answers = responseArray(params);
        JSONObject answer = answers != null ? answers.optJSONObject(0) : null;
        JSONObject users = answer != null ? answer.optJSONObject("users") : null;
        return list(users != null ? users.optJSONArray("items") : null, User::parse);
    }

    public PrivacySettings getPrivacySettings() {
        return one(response(new Params("account.getPrivacySettings")), PrivacySettings::parse);
    }

    public ProfileInfo getProfileInfo() {
        return one(response(new Params("account.getProfileInfo")), ProfileInfo::parse);
    }

    /**
     * Users by ids (uids) and screen names (domains); the account itself when both are null.
     */
    public ArrayList<User> getProfiles(ArrayList uids, ArrayList domains, String fields, String name_case, String captcha_key, String captcha_sid) {
        ArrayList<Object> ids = new ArrayList<Object>();
        if (uids != null)
            ids.addAll(uids);
        if (domains != null)
            ids.addAll(domains);
        Params params = new Params("users.get");
        if (!ids.isEmpty())
            params.put("user_ids", ids);
        params.put("fields", fields);
        params.put("name_case", name_case);
        captcha(params, captcha_key, captcha_sid);
        return list(responseArray(params), User::parse);
    }

    // endregion

    // region get r-w

    /**
     * Friend requests as {Long user_id, String message}; out 1 lists the account's own requests.
     * is_suggested lists suggested friends instead.
     */
    public ArrayList<Object[]> getRequestsFriends(Integer out, boolean is_suggested) {
        Params params = new Params("friends.getRequests");
        params.put("out", out);
        params.put("suggested", is_suggested);
        params.put("extended", true);
        params.put("count", 1000);
        JSONArray items = items(params);
        ArrayList<Object[]> requests = new ArrayList<Object[]>();
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                requests.add(new Object[] { item.optLong("user_id"), optString(item, "message") });
            }
        return requests;
    }

    /**
     * The users asking to join a group.
     */
    public ArrayList<User> getRequestsGroups(long group_id, String fields, Integer offset, Integer count) {
        Params params = new Params("groups.getRequests");
        params.put("group_id", group_id);
        params.put("fields", fields);
        params.put("offset", offset);
        params.put("count", count);
        return list(items(params), User::parse);
    }

    /**
     * The server's unix time in seconds.
     */
    public Long getServerTime() {
        return responseLong(new Params("utils.getServerTime"));
    }

    /**
     * The services a group offers, listed like its market items.
     */
    public ArrayList<MarketItem> getServicesItems(long owner_id, Long album_id, Integer offset, Integer count) {
        Params params = new Params("market.getServices");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", true);
        return list(items(params), MarketItem::parse);
    }

    /**
     * Day-by-day statistics of a group or an app between two unix times.
     */
    public ArrayList<PeriodStats> getStats(Long group_id, Long app_id, Long date_from, Long date_to) {
        Params params = new Params("stats.get");
        params.put("group_id", group_id);
        params.put("app_id", app_id);
        params.put("timestamp_from", date_from);
        params.put("timestamp_to", date_to);
        params.put("interval", "day");
        return list(responseArray(params), PeriodStats::parse);
    }

    public VkStatus getStatus(Long uid, Long group_id) {
        Params params = new Params("status.get");
        params.put("user_id", uid);
        params.put("group_id", group_id);
        return one(response(params), VkStatus::parse);
    }

    /**
     * The keyword dictionary limited to the sticker packs the account has turned on, so hints
     * only offer stickers it can send.
     */
    public StickersKeywords getStickersKeywords() {
        Params packs_params = new Params("store.getProducts");
        packs_params.put("type", "stickers");
        packs_params.put("filters", "active");
        Params params = new Params("store.getStickersKeywords");
        params.put("all_products", false);
        try {
            JSONObject packs = response(packs_params);
            HashSet<Integer> pid_set = new HashSet<Integer>();
            if (packs != null)
                for (Object pack : Product.parseProducts(packs))
                    pid_set.add(((Product) pack).id);
            JSONObject response = response(params);
            return response == null ? new StickersKeywords() : StickersKeywords.parse(response, pid_set);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * The packs of a store section, e.g. type "stickers" with filters "active" or "purchased".
     * need_images adds the sticker images, product_ids picks the packs.
     */
    public ArrayList<Product> getStockItems(String section, String type, boolean extended, String filters, boolean need_images, String product_ids, String captcha_key, String captcha_sid) {
        Params params = new Params("store.getStockItems");
        params.put("section", section);
        params.put("type", type);
        params.put("extended", extended);
        params.put("filters", filters);
        params.put("need_images", need_images);
        params.put("product_ids", product_ids);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return new ArrayList<Product>();
        try {
            return Product.parseStockItems(response);
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    /**
     * The stories of owner_id, or of the account's feed when null, as one list.
     */
    public ArrayList<Story> getStories(Long owner_id) {
        Params params = new Params("stories.get");
        params.put("owner_id", owner_id);
        params.put("extended", true);
        JSONArray items = items(params);
        ArrayList<Story> stories = new ArrayList<Story>();
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The feed groups the stories per owner; one owner's list comes flat.
                if (item.has("stories"))
                    stories.addAll(list(item.optJSONArray("stories"), Story::parse));
                else
                    stories.add(one(item, Story::parse));
            }
        return stories;
    }

    /**
     * stories is "owner_id_story_id[_access_key],...".
     */
    public ArrayList<Story> getStoriesById(String stories) {
        Params params = new Params("stories.getById");
        params.put("stories", stories);
        return list(items(params), Story::parse);
    }

    /**
     * The ids of the users and groups user uid follows.
     */
    public InterestingPages getSubscriptions(Long uid, int offset, int count, Integer extended) {
        Params params = new Params("users.getSubscriptions");
        params.put("user_id", uid);
        params.put("offset", offset);
        params.put("count", count);
        params.put("extended", extended);
        return one(response(params), InterestingPages::parse);
    }

    /**
     * filter: "mutual", "contacts" or "mutual_contacts".
     */
    public ArrayList<User> getSuggestions(String filter, String fields) {
        Params params = new Params("friends.getSuggestions");
        params.put("filter", filter);
        params.put("fields", fields);
        params.put("count", 500);
        return list(items(params), User::parse);
    }

    /**
     * The universities of a city, as City items (id and title).
     */
    public ArrayList<City> getUniversities(int city_id) {
        Params params = new Params("database.getUniversities");
        params.put("city_id", city_id);
        params.put("count", 1000);
        return list(items(params), City::parse);
    }

    /**
     * How many conversations have unread messages.
     */
    public Integer getUnreadDialogsCount() {
        Params params = new Params("messages.getConversations");
        params.put("filter", "unread");
        params.put("count", 1);
        return count(response(params));
    }

    // A user with the wall post count and the notes count, in one execute call.
    private static final String USER_EXTENDED_CODE =
            "var u=API.users.get({user_ids:Args.user_id,fields:Args.fields});"
            + "var w=API.wall.get({owner_id:Args.user_id,count:1});"
            + "var n=API.notes.get({user_id:Args.user_id,count:1});"
            + "return {users:u,wall_count:w.count,notes_count:n.count};";

    /**
     * Returns {users, Integer[] {wall count, notes count}}; a count the user hides stays null.
     */
    public Object[] getUserExtended(long id, String fields) {
        Params params = new Params("execute");
        params.put("code", USER_EXTENDED_CODE);
        params.put("user_id", id);
        params.put("fields", fields);
        JSONObject response = response(params);
        if (response == null)
            return new Object[] { new ArrayList<User>(), new Integer[] { null, null } };
        return new Object[] { list(response.optJSONArray("users"), User::parse), wallNotesCounts(response) };
    }

    private static Integer[] wallNotesCounts(JSONObject response) {
        // A call the user's privacy refuses gives false instead of a number.
        Integer wall = response.opt("wall_count") instanceof Number ? response.optInt("wall_count") : null;
        Integer notes = response.opt("notes_count") instanceof Number ? response.optInt("notes_count") : null;
        return new Integer[] { wall, notes };
    }

    public ArrayList<Group> getUserGroups(Long user_id, String fields, Integer count, Integer offset, String filter) {
        Params params = new Params("groups.get");
        params.put("user_id", user_id);
        params.put("extended", true);
        params.put("fields", fields);
        params.put("count", count);
        params.put("offset", offset);
        params.put("filter", filter);
        return list(items(params), Group::parse);
    }

    /**
     * The photos user uid is tagged in; reverse gives the oldest first.
     */
    public ArrayList<Photo> getUserPhotos(Long uid, Integer offset, Integer count, boolean reverse) {
        Params params = new Params("photos.getUserPhotos");
        params.put("user_id", uid);
        params.put("offset", offset);
        params.put("count", count);
        params.put("sort", reverse ? 0 : 1);
        params.put("extended", true);
        return list(items(params), Photo::parse);
    }

    /**
     * Videos by ids ("owner_id_video_id[_access_key],..."), or the videos of an owner's album.
     */
    public ArrayList<Video> getVideo(String videos, Long owner_id, Long album_id, String width, Long count, Long offset, boolean extended) {
        Params params = new Params("video.get");
        params.put("videos", videos);
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("width", width);
        params.put("count", count);
        params.put("offset", offset);
        params.put("extended", extended);
        return list(items(params), Video::parse);
    }

    /**
     * Video albums come as AudioAlbum items, which hold the same id, owner and title.
     */
    public ArrayList<AudioAlbum> getVideoAlbums(long owner_id, Integer offset, Integer count, boolean is_need_system) {
        Params params = new Params("video.getAlbums");
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("need_system", is_need_system);
        params.put("extended", true);
        try {
            return AudioAlbum.parseAlbums(items(params));
        } catch (JSONException e) {
            Api$Rethrow.rethrowUnchecked(e);
            return null;
        }
    }

    public CommentList getVideoComments(long video_id, Long owner_id, int offset, int count, Long start_comment_id) {
        Params params = new Params("video.getComments");
        params.put("video_id", video_id);
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("start_comment_id", start_comment_id);
        params.put("need_likes", true);
        params.put("extended", true);
        return one(response(params), o -> CommentList.parse(o, owner_id != null ? owner_id : 0));
    }

    /**
     * One wall comment with the replies of its thread.
     */
    public Comment getWallComment(long owner_id, long comment_id) {
        Params params = new Params("wall.getComment");
        params.put("owner_id", owner_id);
        params.put("comment_id", comment_id);
        params.put("extended", true);
        JSONArray items = items(params);
        return one(items != null ? items.optJSONObject(0) : null, o -> Comment.parse(o, owner_id));
    }

    /**
     * parent_comment_id, when not 0, pages through the replies to that comment.
     */
    public CommentList getWallComments(Long owner_id, Long post_id, int offset, int count, boolean reverse_order, Long start_comment_id, long parent_comment_id) {
        Params params = new Params("wall.getComments");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("sort", reverse_order ? "desc" : "asc");
        params.put("start_comment_id", start_comment_id);
        if (parent_comment_id != 0)
            params.put("comment_id", parent_comment_id);
        params.put("need_likes", true);
        params.put("extended", true);
        params.put("thread_items_count", 10);
        return one(response(params), o -> CommentList.parse(o, owner_id != null ? owner_id : 0));
    }

    /**
     * The post count of a wall; owner counts only the owner's own posts.
     */
    public Integer getWallCount(long owner_id, boolean owner) {
        Params params = new Params("wall.get");
        params.put("owner_id", owner_id);
        params.put("count", 1);
        params.put("filter", owner ? "owner" : "all");
        return count(response(params));
    }

    /**
     * posts holds "owner_id_post_id" items.
     */
    public ArrayList<WallMessage> getWallMessage(ArrayList posts) {
        Params params = new Params("wall.getById");
        params.put("posts", posts);
        params.put("extended", true);
        JSONObject root = call(params);
        // Without extended the answer is the array itself; with it, an object with items.
        JSONObject response = root.optJSONObject("response");
        return list(response != null ? response.optJSONArray("items") : root.optJSONArray("response"), WallMessage::parse);
    }

    public WallResponse getWallMessages(Long owner_id, int count, int offset, String filter) {
        Params params = new Params("wall.get");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("offset", offset);
        params.put("filter", filter);
        params.put("extended", true);
        JSONObject response = response(params);
        WallResponse wall = new WallResponse();
        wall.total_count = count(response);
        wall.items = list(response != null ? response.optJSONArray("items") : null, WallMessage::parse);
        return wall;
    }

    // The wall post count and the notes count, in one execute call.
    private static final String WALL_NOTES_COUNT_CODE =
            "var w=API.wall.get({owner_id:Args.owner_id,count:1});"
            + "var n=API.notes.get({user_id:Args.owner_id,count:1});"
            + "return {wall_count:w.count,notes_count:n.count};";

    /**
     * Returns {wall count, notes count}; a count the owner hides stays null.
     */
    public Integer[] getWallNotesCount(long owner_id) {
        Params params = new Params("execute");
        params.put("code", WALL_NOTES_COUNT_CODE);
        params.put("owner_id", owner_id);
        JSONObject response = response(params);
        return response == null ? new Integer[] { null, null } : wallNotesCounts(response);
    }

    /**
     * The offset of the first post published at or before date on a wall of count posts, newest
     * first; it is found by bisection, one post per request.
     */
    public Integer getWallOffsetByDate(long owner_id, long date, int count) {
        int low = 0;
        int high = count;
        while (low < high) {
            int middle = (low + high) / 2;
            Params params = new Params("wall.get");
            params.put("owner_id", owner_id);
            params.put("offset", middle);
            params.put("count", 1);
            JSONArray items = items(params);
            JSONObject post = items != null ? items.optJSONObject(0) : null;
            if (post == null)
                high = middle;
            else if (post.optLong("date") > date)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }

    // How many of the newest posts are checked on each subscribed wall.
    private static final int WALL_CHECK_COUNT = 10;

    /**
     * The newest posts of each wall, one request per wall, in the order of owner_ids; filters[i]
     * applies to owner_ids[i]. A wall that cannot be read gives null.
     */
    public ArrayList<ArrayList<WallMessage>> getWalls(ArrayList owner_ids, ArrayList filters) {
        ArrayList<ArrayList<WallMessage>> walls = new ArrayList<ArrayList<WallMessage>>();
        for (int i = 0; i < owner_ids.size(); i++) {
            Params params = new Params("wall.get");
            params.put("owner_id", owner_ids.get(i));
            params.put("count", WALL_CHECK_COUNT);
            params.put("filter", filters != null && i < filters.size() ? filters.get(i) : null);
            JSONObject root = sendRequest(params, false, access_token);
            JSONObject response = root != null ? root.optJSONObject("response") : null;
            walls.add(response != null ? list(response.optJSONArray("items"), WallMessage::parse) : null);
        }
        return walls;
    }

    // endregion

    // region g-p actions

    public Integer groupsApproveRequest(long group_id, long user_id) {
        Params params = new Params("groups.approveRequest");
        params.put("group_id", group_id);
        params.put("user_id", user_id);
        return responseInt(params);
    }

    /**
     * A null role dismisses the manager.
     */
    public Integer groupsEditManager(long group_id, long user_id, String role, Integer is_contact, String contact_position, String contact_phone, String contact_email) {
        Params params = new Params("groups.editManager");
        params.put("group_id", group_id);
        params.put("user_id", user_id);
        params.put("role", role);
        params.put("is_contact", is_contact);
        params.put("contact_position", contact_position);
        params.put("contact_phone", contact_phone);
        params.put("contact_email", contact_email);
        return responseInt(params);
    }

    /**
     * The API invites one user per call; the first refusal stops the rest. Returns how many were
     * invited.
     */
    public Integer groupsInvite(long group_id, ArrayList users, String captcha_key, String captcha_sid) {
        int invited = 0;
        for (Object user_id : users) {
            Params params = new Params("groups.invite");
            params.put("group_id", group_id);
            params.put("user_id", user_id);
            captcha(params, captcha_key, captcha_sid);
            if (success(params))
                invited++;
        }
        return invited;
    }

    public Integer groupsRemoveUser(long group_id, long user_id) {
        Params params = new Params("groups.removeUser");
        params.put("group_id", group_id);
        params.put("user_id", user_id);
        return responseInt(params);
    }

    /**
     * Hides an ad post, or with all_posts every ad of its advertiser.
     */
    public Boolean ignoreAd(String ad_data, boolean all_posts) {
        Params params = new Params("adsint.hideAd");
        params.put("ad_data", ad_data);
        params.put("objects_type", all_posts ? "source" : "ad");
        return success(params);
    }

    /**
     * Hides one item of the news feed, e.g. type "wall" with the post's owner and id.
     */
    public Boolean ignoreItem(String type, long owner_id, long item_id) {
        Params params = new Params("newsfeed.ignoreItem");
        params.put("type", type);
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        return success(params);
    }

    /**
     * 0 not friends, 1 the account sent a request, 2 user_id sent one, 3 friends.
     */
    public Integer isFriend(long user_id, Integer need_sign) {
        Params params = new Params("friends.areFriends");
        params.put("user_ids", user_id);
        params.put("need_sign", need_sign);
        JSONArray response = responseArray(params);
        JSONObject status = response != null ? response.optJSONObject(0) : null;
        return status == null ? null : status.optInt("friend_status");
    }

    /**
     * Answers "1" on success; not_sure 1 answers an event invitation with "maybe".
     */
    public String joinGroup(Long gid, Integer not_sure, String captcha_key, String captcha_sid) {
        Params params = new Params("groups.join");
        params.put("group_id", gid);
        params.put("not_sure", not_sure);
        captcha(params, captcha_key, captcha_sid);
        return responseString(params);
    }

    /**
     * Answers "1" on success.
     */
    public String leaveGroup(Long gid) {
        Params params = new Params("groups.leave");
        params.put("group_id", gid);
        return responseString(params);
    }

    /**
     * Makes one of the account's photos its profile photo.
     */
    public Integer makeMainProfilePhoto(Long photo_id) {
        Params params = new Params("photos.makeProfilePhoto");
        params.put("photo_id", photo_id);
        return responseInt(params);
    }

    public void makePhotoAlbumCover(long photo_id, long owner_id, long album_id) {
        Params params = new Params("photos.makeCover");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        params.put("album_id", album_id);
        call(params);
    }

    /**
     * Marks the conversation with peer_id read up to message mid, or entirely when mid is null.
     */
    public Integer markAsRead(Long mid, Long peer_id) {
        Params params = new Params("messages.markAsRead");
        params.put("peer_id", peer_id);
        params.put("start_message_id", mid);
        return responseInt(params);
    }

    public Integer markNotificationsAsViewed() {
        return responseInt(new Params("notifications.markAsViewed"));
    }

    public String marketAlbumGetPhotoUploadServer(long group_id) {
        Params params = new Params("photos.getMarketAlbumUploadServer");
        params.put("group_id", group_id);
        return optString(response(params), "upload_url");
    }

    public String marketGetPhotoUploadServer(long group_id, Integer main_photo) {
        Params params = new Params("photos.getMarketUploadServer");
        params.put("group_id", group_id);
        params.put("main_photo", main_photo);
        return optString(response(params), "upload_url");
    }

    public void messageMarkAsImportant(Collection message_ids, boolean important) {
        Params params = new Params("messages.markAsImportant");
        params.put("message_ids", message_ids);
        params.put("important", important);
        call(params);
    }

    public void messagesDeleteReaction(long peer_id, int cmid) {
        Params params = new Params("messages.deleteReaction");
        params.put("peer_id", peer_id);
        params.put("cmid", cmid);
        call(params);
    }

    /**
     * What an invitation link leads to: {"preview":{...}, "profiles":[...], "groups":[...]}.
     */
    public JSONObject messagesGetChatPreview(String link) {
        Params params = new Params("messages.getChatPreview");
        params.put("link", link);
        params.put("extended", true);
        return response(params);
    }

    // The screens of the two calls below load the users themselves (getMissingUsers).

    /**
     * Returns the ids of the members who read the message.
     */
    public ArrayList<Long> messagesGetMessageReadPeers(long peer_id, long cmid) {
        Params params = new Params("messages.getMessageReadPeers");
        params.put("peer_id", peer_id);
        params.put("cmid", cmid);
        return ids(items(params));
    }

    /**
     * Returns {user ids, reaction ids}, two lists matched by position.
     */
    public ArrayList messagesGetReactedPeers(long peer_id, int cmid) {
        Params params = new Params("messages.getReactedPeers");
        params.put("peer_id", peer_id);
        params.put("cmid", cmid);
        JSONObject response = response(params);
        JSONArray reactions = response != null ? response.optJSONArray("reactions") : null;
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<Long> reaction_ids = new ArrayList<Long>();
        for (int i = 0; reactions != null && i < reactions.length(); i++) {
            JSONObject reaction = reactions.optJSONObject(i);
            ids.add(reaction.optLong("user_id"));
            reaction_ids.add(reaction.optLong("reaction_id"));
        }
        ArrayList result = new ArrayList();
        result.add(ids);
        result.add(reaction_ids);
        return result;
    }

    /**
     * Returns the id of the chat joined.
     */
    public Long messagesJoinChatByInviteLink(String link) {
        Params params = new Params("messages.joinChatByInviteLink");
        params.put("link", link);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("chat_id");
    }

    /**
     * Returns the pinned message.
     */
    public Message messagesPin(long peer_id, long message_id) {
        Params params = new Params("messages.pin");
        params.put("peer_id", peer_id);
        params.put("message_id", message_id);
        return one(response(params), Message::parse);
    }

    public void messagesSendReaction(long peer_id, int cmid, int reaction_id) {
        Params params = new Params("messages.sendReaction");
        params.put("peer_id", peer_id);
        params.put("cmid", cmid);
        params.put("reaction_id", reaction_id);
        call(params);
    }

    public Integer messagesUnpin(long peer_id) {
        Params params = new Params("messages.unpin");
        params.put("peer_id", peer_id);
        return responseInt(params);
    }

    public Integer movePhoto(Long owner_id, long target_album_id, long photo_id) {
        Params params = new Params("photos.move");
        params.put("owner_id", owner_id);
        params.put("target_album_id", target_album_id);
        params.put("photo_id", photo_id);
        return responseInt(params);
    }

    /**
     * photos holds IdsPair items; returns how many were moved.
     */
    public Integer movePhotos(ArrayList photos, long target_album_id) {
        int moved = 0;
        for (Object o : photos) {
            IdsPair pair = (IdsPair) o;
            if (movePhoto(pair.owner_id, target_album_id, pair.id) == 1)
                moved++;
        }
        return moved;
    }

    /**
     * Adds the audios to playlist album_id of owner_id; returns how many were added.
     */
    public Integer moveToAudioAlbum(ArrayList aids, long album_id, long owner_id) {
        Params params = new Params("audio.addToPlaylist");
        params.put("owner_id", owner_id);
        params.put("playlist_id", album_id);
        params.put("audio_ids", aids);
        JSONArray response = responseArray(params);
        return response == null ? 0 : response.length();
    }

    /**
     * The posts mentioning owner_id ("123" or "-45").
     */
    public Newsfeed newsfeedGetMentions(String owner_id, long count, long offset, String captcha_key, String captcha_sid) {
        Params params = new Params("newsfeed.getMentions");
        params.put("owner_id", owner_id);
        params.put("count", count);
        params.put("offset", offset);
        captcha(params, captcha_key, captcha_sid);
        return one(response(params), Newsfeed::parse);
    }

    public Boolean openTopic(long group_id, long topic_id) {
        return boardTopicAction("board.openTopic", group_id, topic_id);
    }

    /**
     * The photo of a link's preview as "owner_id_photo_id", for a post that attaches the link; null
     * when the link has no picture.
     */
    public String parseAttachedLink(String link) {
        Params params = new Params("wall.parseAttachedLink");
        params.put("links", link);
        JSONObject response = response(params);
        JSONObject photo = response != null ? response.optJSONObject("photo") : null;
        return photo == null ? null : photo.optLong("owner_id") + "_" + photo.optLong("id");
    }

    /**
     * Copies a photo into the account's saved photos; returns the id of the copy.
     */
    public Long photoCopy(long owner_id, long photo_id, String access_key) {
        Params params = new Params("photos.copy");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        params.put("access_key", access_key);
        return responseLong(params);
    }

    public Integer photoEdit(Long owner_id, long pid, String caption, String latitude, String longitude) {
        Params params = new Params("photos.edit");
        params.put("owner_id", owner_id);
        params.put("photo_id", pid);
        params.put("caption", caption);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return responseInt(params);
    }

    // The upload servers: each returns the address the file is posted to.

    public String photosGetChatUploadServer(long chat_id, Integer crop_x, Integer crop_y, Integer crop_width) {
        Params params = new Params("photos.getChatUploadServer");
        params.put("chat_id", chat_id);
        params.put("crop_x", crop_x);
        params.put("crop_y", crop_y);
        params.put("crop_width", crop_width);
        return optString(response(params), "upload_url");
    }

    public String photosGetMessagesUploadServer() {
        return optString(response(new Params("photos.getMessagesUploadServer")), "upload_url");
    }

    public String photosGetOwnerPhotoUploadServer(Long owner_id) {
        Params params = new Params("photos.getOwnerPhotoUploadServer");
        params.put("owner_id", owner_id);
        return optString(response(params), "upload_url");
    }

    public String photosGetUploadServer(long album_id, Long group_id) {
        Params params = new Params("photos.getUploadServer");
        params.put("album_id", album_id);
        params.put("group_id", group_id);
        return optString(response(params), "upload_url");
    }

    /**
     * The wall of the account when group_id is null; user_id only names whose wall it is.
     */
    public String photosGetWallUploadServer(Long user_id, Long group_id) {
        Params params = new Params("photos.getWallUploadServer");
        params.put("group_id", group_id);
        return optString(response(params), "upload_url");
    }

    // The saves below take the server, photo and hash the upload answered and return the photos.

    public ArrayList<Photo> photosSave(String server, String photos_list, Long aid, Long group_id, String hash, String caption) {
        Params params = new Params("photos.save");
        params.put("server", server);
        params.put("photos_list", photos_list);
        params.put("album_id", aid);
        params.put("group_id", group_id);
        params.put("hash", hash);
        params.put("caption", caption);
        return list(responseArray(params), Photo::parse);
    }

    public ArrayList<Photo> photosSearch(String lat, String lon, String text) {
        Params params = new Params("photos.search");
        params.put("lat", lat);
        params.put("long", lon);
        params.put("q", text);
        params.put("count", 100);
        return list(items(params), Photo::parse);
    }

    public Integer pinPost(Long owner_id, long post_id) {
        Params params = new Params("wall.pin");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return responseInt(params);
    }

    /**
     * The tag's corners are fractions of the photo's size; returns the tag id.
     */
    public Long putPhotoTag(PhotoTag ptag, String captcha_key, String captcha_sid) {
        Params params = new Params("photos.putTag");
        params.put("owner_id", ptag.owner_id);
        params.put("photo_id", ptag.pid);
        params.put("user_id", ptag.uid);
        params.put("x", ptag.x);
        params.put("y", ptag.y);
        params.put("x2", ptag.x2);
        params.put("y2", ptag.y2);
        captcha(params, captcha_key, captcha_sid);
        return responseLong(params);
    }

    // endregion

    // region r-w

    /**
     * Asks for the text of a voice message; the whole answer goes back, {"response":1} when the
     * recognition was started.
     */
    public JSONObject recogniseAudioMessage(long peer_id, String audio_message_id, long cmid) {
        Params params = new Params("messages.recogniseAudioMessage");
        params.put("peer_id", peer_id);
        params.put("audio_message_id", audio_message_id);
        params.put("cmid", cmid);
        return call(params);
    }

    /**
     * events is a JSON array of ad impressions and clicks.
     */
    public void registerAdEvents(String json) {
        Params params = new Params("adsint.registerAdEvents");
        params.put("events", json);
        call(params);
    }

    /**
     * Subscribes the device to push messages; settings is the JSON of the kinds turned on. Answers
     * "1" on success.
     */
    public String registerDevice(String token, String device_model, String system_version, Integer device_year, String settings, String device_id) {
        Params params = new Params("account.registerDevice");
        params.put("token", token);
        params.put("device_model", device_model);
        params.put("system_version", system_version);
        params.put("device_year", device_year);
        params.put("settings", settings);
        params.put("device_id", device_id);
        return responseString(params);
    }

    /**
     * aids is "audio_id,..."; answers 1 on success.
     */
    public Integer removeFromAudioAlbum(String aids, long album_id, long owner_id) {
        Params params = new Params("audio.removeFromPlaylist");
        params.put("owner_id", owner_id);
        params.put("playlist_id", album_id);
        params.put("audio_ids", aids);
        return responseInt(params);
    }

    public Integer removeMarketFromAlbum(long owner_id, long item_id, ArrayList album_ids) {
        Params params = new Params("market.removeFromAlbum");
        params.put("owner_id", owner_id);
        params.put("item_id", item_id);
        params.put("album_ids", album_ids);
        return responseInt(params);
    }

    public Integer removePhotoTag(Long owner_id, long photo_id, long tag_id) {
        Params params = new Params("photos.removeTag");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        params.put("tag_id", tag_id);
        return responseInt(params);
    }

    /**
     * Removing the account itself leaves the chat.
     */
    public Integer removeUserFromChat(long chat_id, long member_id) {
        Params params = new Params("messages.removeChatUser");
        params.put("chat_id", chat_id);
        params.put("member_id", member_id);
        return responseInt(params);
    }

    public Boolean removeUserFromGroup(long group_id, long user_id) {
        Params params = new Params("groups.removeUser");
        params.put("group_id", group_id);
        params.put("user_id", user_id);
        return success(params);
    }

    public Integer removeVideoFromAlbum(long target_id, long album_id, Long vid, Long oid) {
        Params params = new Params("video.removeFromAlbum");
        params.put("target_id", target_id);
        params.put("album_id", album_id);
        params.put("owner_id", oid);
        params.put("video_id", vid);
        return responseInt(params);
    }

    public Boolean removeWallPost(Long post_id, long wallOwnerId) {
        Params params = new Params("wall.delete");
        params.put("owner_id", wallOwnerId);
        params.put("post_id", post_id);
        return success(params);
    }

    /**
     * Moves the album between before and after (either may be null).
     */
    public void reorderAlbums(long owner_id, long album_id, Long before, Long after) {
        Params params = new Params("photos.reorderAlbums");
        params.put("owner_id", owner_id);
        params.put("album_id", album_id);
        params.put("before", before);
        params.put("after", after);
        call(params);
    }

    public void reorderPhotos(long owner_id, long pid, Long before, Long after) {
        Params params = new Params("photos.reorderPhotos");
        params.put("owner_id", owner_id);
        params.put("photo_id", pid);
        params.put("before", before);
        params.put("after", after);
        call(params);
    }

    // The complaints below answer 1 when accepted; reason is the API's complaint code.

    public Integer reportAd(String ad_data, String reason) {
        Params params = new Params("adsint.reportAd");
        params.put("ad_data", ad_data);
        params.put("reason", reason);
        return responseInt(params);
    }

    public Integer reportMarketComment(long comment_id, long owner_id, int reason) {
        return reportComment("market.reportComment", comment_id, owner_id, reason);
    }

    private Integer reportComment(String method, long comment_id, long owner_id, int reason) {
        Params params = new Params(method);
        params.put("owner_id", owner_id);
        params.put("comment_id", comment_id);
        params.put("reason", reason);
        return responseInt(params);
    }

    public Integer reportPhoto(long photo_id, long owner_id, int reason) {
        Params params = new Params("photos.report");
        params.put("owner_id", owner_id);
        params.put("photo_id", photo_id);
        params.put("reason", reason);
        return responseInt(params);
    }

    public Integer reportPhotoComment(long comment_id, long owner_id, int reason) {
        return reportComment("photos.reportComment", comment_id, owner_id, reason);
    }

    public Integer reportPost(long post_id, long owner_id, int reason) {
        Params params = new Params("wall.reportPost");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("reason", reason);
        return responseInt(params);
    }

    public Integer reportPostComment(long comment_id, long owner_id, int reason) {
        return reportComment("wall.reportComment", comment_id, owner_id, reason);
    }

    /**
     * type: "porn", "spam", "insult" or "advertisment".
     */
    public Integer reportUser(long user_id, String type, String comment) {
        Params params = new Params("users.report");
        params.put("user_id", user_id);
        params.put("type", type);
        params.put("comment", comment);
        return responseInt(params);
    }

    public Integer reportVideo(long video_id, long owner_id, int reason, String comment, String search_query) {
        Params params = new Params("video.report");
        params.put("owner_id", owner_id);
        params.put("video_id", video_id);
        params.put("reason", reason);
        params.put("comment", comment);
        params.put("search_query", search_query);
        return responseInt(params);
    }

    public Integer reportVideoComment(long comment_id, long owner_id, int reason) {
        return reportComment("video.reportComment", comment_id, owner_id, reason);
    }

    /**
     * Reposts object ("wall-5_12") to the account's wall or to group gid. The answer is returned
     * as a WallMessage holding the new post id and the original's like and repost counts.
     */
    public WallMessage repostWallPost(String object, String message, Long gid, Long publish_date, String captcha_key, String captcha_sid) {
        Params params = new Params("wall.repost");
        params.put("object", object);
        params.put("message", message);
        params.put("group_id", gid);
        params.put("publish_date", publish_date);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return null;
        WallMessage post = new WallMessage();
        post.id = response.optLong("post_id");
        post.like_count = response.optInt("likes_count");
        post.reposts_count = response.optInt("reposts_count");
        return post;
    }

    /**
     * What a screen name ("durov", "club1") names: its type and id.
     */
    public ScreenNameInfo resolveScreenName(String screen_name) {
        Params params = new Params("utils.resolveScreenName");
        params.put("screen_name", screen_name);
        return ScreenNameInfo.parse(response(params));
    }

    /**
     * Brings an archived post of the account's wall back.
     */
    public Boolean revealWallPost(long post_id) {
        Params params = new Params("wall.unarchive");
        params.put("post_id", post_id);
        return success(params);
    }

    public Audio saveAudio(String server, String audio, String hash, String artist, String title) {
        Params params = new Params("audio.save");
        params.put("server", server);
        params.put("audio", audio);
        params.put("hash", hash);
        params.put("artist", artist);
        params.put("title", title);
        return one(response(params), Audio::parse);
    }

    /**
     * file is the upload's answer; returns the saved document, or for a voice message its Audio.
     */
    public Object saveDoc(String file, String captcha_key, String captcha_sid) {
        Params params = new Params("docs.save");
        params.put("file", file);
        captcha(params, captcha_key, captcha_sid);
        JSONObject response = response(params);
        if (response == null)
            return null;
        // The document sits under its type, "doc" for a plain file. A voice message is sent on as
        // the Audio its upload callback takes.
        String type = response.optString("type", "doc");
        JSONObject doc = response.optJSONObject(type);
        if (type.equals("audio_message") && doc != null)
            return one(doc, AudioMessage::parse);
        return one(doc != null ? doc : response.optJSONObject("doc"), Document::parse);
    }

    public ArrayList<Photo> saveMarketAlbumPhoto(long group_id, String photo, String server, String hash) {
        Params params = new Params("photos.saveMarketAlbumPhoto");
        params.put("group_id", group_id);
        params.put("photo", photo);
        params.put("server", server);
        params.put("hash", hash);
        return list(responseArray(params), Photo::parse);
    }

    public ArrayList<Photo> saveMarketPhoto(long group_id, String photo, String server, String hash) {
        Params params = new Params("photos.saveMarketPhoto");
        params.put("group_id", group_id);
        params.put("photo", photo);
        params.put("server", server);
        params.put("hash", hash);
        return list(responseArray(params), Photo::parse);
    }

    public ArrayList<Photo> saveMessagesPhoto(String server, String photo, String hash) {
        Params params = new Params("photos.saveMessagesPhoto");
        params.put("server", server);
        params.put("photo", photo);
        params.put("hash", hash);
        return list(responseArray(params), Photo::parse);
    }

    public void saveOwnerCoverPhoto(String photo, String hash) {
        Params params = new Params("photos.saveOwnerCoverPhoto");
        params.put("photo", photo);
        params.put("hash", hash);
        call(params);
    }

    /**
     * Returns {photo_src, photo_hash} of the new profile photo.
     */
    public String[] saveOwnerPhoto(String server, String photo, String hash) {
        Params params = new Params("photos.saveOwnerPhoto");
        params.put("server", server);
        params.put("photo", photo);
        params.put("hash", hash);
        JSONObject response = response(params);
        return new String[] { optString(response, "photo_src"), optString(response, "photo_hash") };
    }

    /**
     * cancel_request_id cancels a pending name change instead of saving.
     */
    public SaveProdfileInfoResult saveProfileInfo(String first_name, String last_name, String maiden_name, Long cancel_request_id, Integer sex, Integer relation, Long relation_partner_id, String bdate, Integer bdate_visibility, String home_town, Integer country_id, Integer city_id) {
        Params params = new Params("account.saveProfileInfo");
        params.put("first_name", first_name);
        params.put("last_name", last_name);
        params.put("maiden_name", maiden_name);
        params.put("cancel_request_id", cancel_request_id);
        params.put("sex", sex);
        params.put("relation", relation);
        params.put("relation_partner_id", relation_partner_id);
        params.put("bdate", bdate);
        params.put("bdate_visibility", bdate_visibility);
        params.put("home_town", home_town);
        params.put("country_id", country_id);
        params.put("city_id", city_id);
        return one(response(params), SaveProdfileInfoResult::parse);
    }

    /**
     * Creates the video entry, or saves the video at link; returns {upload_url, Long video_id,
     * access_key}.
     */
    public Object[] saveVideo(String name, String description, Long gid, String privacy_view, String privacy_comment, boolean is_private, String link, String target) {
        Params params = new Params("video.save");
        params.put("name", name);
        params.put("description", description);
        params.put("group_id", gid);
        params.put("privacy_view", privacy_view);
        params.put("privacy_comment", privacy_comment);
        params.put("is_private", is_private);
        params.put("link", link);
        params.put("target", target);
        JSONObject response = response(params);
        if (response == null)
            return new Object[] { null, null, null };
        return new Object[] { optString(response, "upload_url"), response.has("video_id") ? response.optLong("video_id") : null, optString(response, "access_key") };
    }

    public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id) {
        Params params = new Params("photos.saveWallPhoto");
        params.put("server", server);
        params.put("photo", photo);
        params.put("hash", hash);
        params.put("user_id", user_id);
        params.put("group_id", group_id);
        return list(responseArray(params), Photo::parse);
    }

    public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, Integer performer_only, Long count, Long offset, String captcha_key, String captcha_sid) {
        Params params = new Params("audio.search");
        params.put("q", q);
        params.put("sort", sort);
        params.put("lyrics", lyrics);
        params.put("performer_only", performer_only);
        params.put("count", count);
        params.put("offset", offset);
        captcha(params, captcha_key, captcha_sid);
        return list(items(params), Audio::parse);
    }

    /**
     * The users, chats and groups whose names match q, as SearchDialogItem.
     */
    public ArrayList<SearchDialogItem> searchDialogs(String q, String fields, Integer limit) {
        Params params = new Params("messages.searchDialogs");
        params.put("q", q);
        params.put("fields", fields);
        params.put("limit", limit);
        JSONArray response = responseArray(params);
        ArrayList<SearchDialogItem> result = new ArrayList<SearchDialogItem>();
        if (response == null)
            return result;
        for (int i = 0; i < response.length(); i++) {
            JSONObject o = response.optJSONObject(i);
            if (o == null)
                continue;
            SearchDialogItem item = new SearchDialogItem();
            String type = o.optString("type");
            if ("profile".equals(type)) {
                item.type = SearchDialogItem.SDIType.USER;
                item.user = one(o, User::parse);
            } else if ("chat".equals(type)) {
                item.type = SearchDialogItem.SDIType.CHAT;
                item.chat = new Message();
                item.chat.chat_id = o.optLong("id");
                item.chat.title = unescape(o.optString("title"));
            } else if ("group".equals(type) || "page".equals(type) || "event".equals(type)) {
                item.type = SearchDialogItem.SDIType.GROUP;
                item.group = one(o, Group::parse);
            } else if ("email".equals(type)) {
                item.type = SearchDialogItem.SDIType.EMAIL;
                item.email = o.optString("email");
            } else
                continue;
            result.add(item);
        }
        return result;
    }

    public ArrayList<Document> searchDocs(String q, Integer count, Integer offset) {
        Params params = new Params("docs.search");
        params.put("q", q);
        params.put("count", count);
        params.put("offset", offset);
        return list(items(params), Document::parse);
    }

    public ArrayList<Group> searchGroup(String q, Long count, Long offset, String fields) {
        Params params = new Params("groups.search");
        params.put("q", q);
        params.put("count", count);
        params.put("offset", offset);
        params.put("fields", fields);
        return list(items(params), Group::parse);
    }

    /**
     * Returns {messages, their authors (users)}: the dialogs list stores both. peer_id limits the
     * search to one conversation and date ("ddMMyyyy") to messages sent before that day.
     */
    public Object[] searchMessages(String q, Long peer_id, int offset, int count, Integer preview_length, String date) {
        Params params = new Params("messages.search");
        params.put("q", q);
        params.put("peer_id", peer_id);
        params.put("offset", offset);
        params.put("count", count);
        params.put("preview_length", preview_length);
        params.put("date", date);
        params.put("extended", true);
        params.put("fields", "photo_100,online,last_seen,sex");
        JSONObject response = response(params);
        return new Object[] { list(response != null ? response.optJSONArray("items") : null, Message::parse),
                list(response != null ? response.optJSONArray("profiles") : null, User::parse) };
    }

    /**
     * Posts matching q; latitude and longitude of 0 mean no place.
     */
    public Newsfeed searchNews(String q, String from, int extended, Long start_time, Long end_time, long count, double latitude, double longitude, String captcha_key, String captcha_sid) {
        Params params = new Params("newsfeed.search");
        params.put("q", q);
        params.put("start_from", from);
        params.put("extended", extended);
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        params.put("count", count);
        if (latitude != 0 || longitude != 0) {
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }
        captcha(params, captcha_key, captcha_sid);
        return one(response(params), Newsfeed::parse);
    }

    private Params userSearchParams(String q, String fields, Long count, Long offset, Integer sort, Integer city, Integer country, String hometown, Integer university_country, Integer university, Integer university_year, Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month, Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city, Integer school, Integer school_year, String religion, String company, String position, long univer, Long gid) {
        Params params = new Params("users.search");
        params.put("q", q);
        params.put("fields", fields);
        params.put("count", count);
        params.put("offset", offset);
        params.put("sort", sort);
        params.put("city", city);
        params.put("country", country);
        params.put("hometown", hometown);
        params.put("university_country", university_country);
        // univer is the university picked from the city's list; it wins over a typed one.
        // (Object) keeps the ternary from unboxing a null university.
        params.put("university", univer != 0 ? (Object) Long.valueOf(univer) : university);
        params.put("university_year", university_year);
        params.put("sex", sex);
        params.put("status", status);
        params.put("age_from", age_from);
        params.put("age_to", age_to);
        params.put("birth_day", birth_day);
        params.put("birth_month", birth_month);
        params.put("birth_year", birth_year);
        params.put("online", online);
        params.put("has_photo", has_photo);
        params.put("school_country", school_country);
        params.put("school_city", school_city);
        params.put("school", school);
        params.put("school_year", school_year);
        params.put("religion", religion);
        params.put("company", company);
        params.put("position", position);
        params.put("group_id", gid);
        return params;
    }

    public ArrayList<User> searchUser(String q, String fields, Long count, Long offset, Integer sort, Integer city, Integer country, String hometown, Integer university_country, Integer university, Integer university_year, Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month, Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city, Integer school, Integer school_year, String religion, String company, String position, long univer, Long gid) {
        return list(items(userSearchParams(q, fields, count, offset, sort, city, country, hometown, university_country, university, university_year, sex, status, age_from, age_to, birth_day, birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year, religion, company, position, univer, gid)), User::parse);
    }

    /**
     * Like searchUser, but returns {users, Integer total count}.
     */
    public Object[] searchUserExtended(String q, String fields, Long count, Long offset, Integer sort, Integer city, Integer country, String hometown, Integer university_country, Integer university, Integer university_year, Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month, Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city, Integer school, Integer school_year, String religion, String company, String position, long univer, Long gid) {
        JSONObject response = response(userSearchParams(q, fields, count, offset, sort, city, country, hometown, university_country, university, university_year, sex, status, age_from, age_to, birth_day, birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year, religion, company, position, univer, gid));
        return new Object[] { list(response != null ? response.optJSONArray("items") : null, User::parse), count(response) };
    }

    public ArrayList<Video> searchVideo(String q, Integer sort, Integer hd, Long count, Long offset, Integer adult, String filters) {
        Params params = new Params("video.search");
        params.put("q", q);
        params.put("sort", sort);
        params.put("hd", hd);
        params.put("count", count);
        params.put("offset", offset);
        params.put("adult", adult);
        params.put("filters", filters);
        return list(items(params), Video::parse);
    }

    /**
     * The wall is named by owner_id or, when that is 0, by its screen name domain.
     */
    public ArrayList<WallMessage> searchWall(long owner_id, String domain, String query, Integer owners_only, int count, int offset, Integer extended) {
        Params params = new Params("wall.search");
        if (owner_id != 0)
            params.put("owner_id", owner_id);
        params.put("domain", domain);
        params.put("query", query);
        params.put("owners_only", owners_only);
        params.put("count", count);
        params.put("offset", offset);
        params.put("extended", extended);
        return list(items(params), WallMessage::parse);
    }

    /**
     * Sends to user uid or chat chat_id (when not 0). Returns {Long message_id, Integer
     * conversation_message_id}.
     */
    public Object[] sendMessage(Long uid, long chat_id, String message, String title, String type, ArrayList attachments, ArrayList forward_messages, String lat, String lon, Integer sticker_id, String payload, String captcha_key, String captcha_sid) {
        Params params = new Params("messages.send");
        // peer_ids makes the answer carry the conversation message id as well.
        params.put("peer_ids", peerId(uid, chat_id));
        params.put("random_id", randomId());
        params.put("message", message);
        params.put("title", title);
        params.put("type", type);
        params.put("attachment", attachments);
        params.put("forward_messages", forward_messages);
        params.put("lat", lat);
        params.put("long", lon);
        params.put("sticker_id", sticker_id);
        params.put("payload", payload);
        captcha(params, captcha_key, captcha_sid);
        JSONArray response = responseArray(params);
        JSONObject sent = response != null ? response.optJSONObject(0) : null;
        if (sent == null)
            return new Object[] { null, null };
        // A refusal for this peer comes inside the answer rather than as an error.
        JSONObject error = sent.optJSONObject("error");
        if (error != null)
            throw new KException(error.optInt("code"), error.optString("description"), params.method_name);
        return new Object[] { sent.optLong("message_id"), sent.optInt("conversation_message_id") };
    }

    /**
     * Presses a callback button of a bot message: message_id is the message carrying the button
     * and event_data its payload.
     */
    public void sendMessageEvent(long message_id, long peer_id, String event_data) {
        Params params = new Params("messages.sendMessageEvent");
        params.put("peer_id", peer_id);
        params.put("message_id", message_id);
        params.put("payload", event_data);
        call(params);
    }

    public Integer setChatMemberRole(long chat_id, long member_id, boolean is_admin) {
        Params params = new Params("messages.setMemberRole");
        params.put("peer_id", CHAT_PEER_OFFSET + chat_id);
        params.put("member_id", member_id);
        params.put("role", is_admin ? "admin" : "member");
        return responseInt(params);
    }

    /**
     * file is the upload's answer; returns the id of the service message about the change.
     */
    public Long setChatPhoto(String file) {
        Params params = new Params("messages.setChatPhoto");
        params.put("file", file);
        JSONObject response = response(params);
        return response == null ? null : response.optLong("message_id");
    }

    public void setFaveTags(String item_type, Integer item_owner_id, Integer item_id, ArrayList tag_ids) {
        Params params = new Params("fave.setTags");
        params.put("item_type", item_type);
        params.put("item_owner_id", item_owner_id);
        params.put("item_id", item_id);
        params.put("tag_ids", tag_ids);
        call(params);
    }

    /**
     * Shows "typing" in the conversation with user uid or chat chat_id for a few seconds.
     */
    public Integer setMessageActivity(Long uid, Long chat_id, boolean typing) {
        Params params = new Params("messages.setActivity");
        params.put("peer_id", peerId(uid, chat_id));
        if (typing)
            params.put("type", "typing");
        return responseInt(params);
    }

    public Integer setOffline() {
        return responseInt(new Params("account.setOffline"));
    }

    public void setOnline(String captcha_key, String captcha_sid) {
        Params params = new Params("account.setOnline");
        captcha(params, captcha_key, captcha_sid);
        call(params);
    }

    /**
     * value is the setting's new value, e.g. "friends" or "only_me".
     */
    public JSONObject setPrivacySettings(String key, String value) {
        Params params = new Params("account.setPrivacy");
        params.put("key", key);
        params.put("value", value);
        return response(params);
    }

    /**
     * Answers "1" on success. The status goes with the status app's token when the account has
     * one.
     */
    public String setStatus(String status_text, Long group_id) {
        Params params = new Params("status.set");
        params.put("text", status_text);
        params.put("group_id", group_id);
        String token = access_token_status != null && access_token_status.length() > 0 ? access_token_status : access_token;
        return optString(sendRequest(params, true, token), "response");
    }

    public String storiesGetPhotoUploadServer(Long group_id) {
        return storiesUploadServer("stories.getPhotoUploadServer", group_id);
    }

    private String storiesUploadServer(String method, Long group_id) {
        Params params = new Params(method);
        params.put("add_to_news", true);
        params.put("group_id", group_id);
        return optString(response(params), "upload_url");
    }

    public String storiesGetVideoUploadServer(Long group_id) {
        return storiesUploadServer("stories.getVideoUploadServer", group_id);
    }

    /**
     * The ids of the users who watched a story.
     */
    public ArrayList<Long> storiesGetViewers(long owner_id, long story_id) {
        Params params = new Params("stories.getViewers");
        params.put("owner_id", owner_id);
        params.put("story_id", story_id);
        JSONArray items = items(params);
        ArrayList<Long> viewers = new ArrayList<Long>();
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                // Plain ids, or viewer objects when the API adds details.
                JSONObject viewer = items.optJSONObject(i);
                viewers.add(viewer != null ? viewer.optLong("user_id") : items.optLong(i));
            }
        return viewers;
    }

    /**
     * upload_result is the upload's answer; returns the stories made.
     */
    public ArrayList<Story> storiesSave(String upload_result) {
        Params params = new Params("stories.save");
        params.put("upload_results", upload_result);
        return list(items(params), Story::parse);
    }

    /**
     * events is a JSON array of usage events.
     */
    public void trackEvents(String events) {
        Params params = new Params("stats.trackEvents");
        params.put("events", events);
        call(params);
    }

    public Boolean unfixTopic(long group_id, long topic_id) {
        return boardTopicAction("board.unfixTopic", group_id, topic_id);
    }

    public Integer unpinPost(Long owner_id, long post_id) {
        Params params = new Params("wall.unpin");
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return responseInt(params);
    }

    public Integer unregisterDevice(String device_id) {
        Params params = new Params("account.unregisterDevice");
        params.put("device_id", device_id);
        return responseInt(params);
    }

    public Integer videoAddToAlbum(Long target_id, long album_id, long owner_id, long video_id, String captcha_key, String captcha_sid) {
        Params params = new Params("video.addToAlbum");
        params.put("target_id", target_id);
        params.put("album_id", album_id);
        params.put("owner_id", owner_id);
        params.put("video_id", video_id);
        captcha(params, captcha_key, captcha_sid);
        return responseInt(params);
    }

    public Boolean wallCloseComments(long owner_id, long post_id) {
        return wallCommentsAction("wall.closeComments", owner_id, post_id);
    }

    private Boolean wallCommentsAction(String method, long owner_id, long post_id) {
        Params params = new Params(method);
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return success(params);
    }

    public Boolean wallOpenComments(long owner_id, long post_id) {
        return wallCommentsAction("wall.openComments", owner_id, post_id);
    }

    // endregion
}
