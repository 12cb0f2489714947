// Stand-in of the social network's server: the messages.* methods (dialogs, chats, long poll server).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialogs are computed from the "messages" table: a conversation is every message of one pair
 * of accounts (or of one chat) that the viewer still sees; its read marks live in the store.
 * Every change also goes to the participants' long polls.
 */
final class Messages {
    private Messages() {
    }

    static void register(Registry r) {
        r.add("messages.getConversations", Messages::getConversations);
        r.add("messages.getConversationsById", Messages::getConversationsById);
        r.add("messages.getHistory", Messages::getHistory);
        r.add("messages.getById", Messages::getById);
        r.add("messages.get", Messages::get);
        r.add("messages.send", Messages::send);
        r.add("messages.delete", Messages::delete);
        r.add("messages.deleteConversation", Messages::deleteConversation);
        r.add("messages.edit", Messages::edit);
        r.add("messages.pin", Messages::pin);
        r.add("messages.unpin", Messages::unpin);
        r.add("messages.markAsRead", Messages::markAsRead);
        r.add("messages.markAsImportant", Messages::markAsImportant);
        r.add("messages.search", Messages::search);
        r.add("messages.searchDialogs", Messages::searchDialogs);
        r.add("messages.getLongPollServer", Messages::getLongPollServer);
        r.add("messages.setActivity", Messages::setActivity);
        r.add("messages.createChat", Messages::createChat);
        r.add("messages.editChat", Messages::editChat);
        r.add("messages.addChatUser", Messages::addChatUser);
        r.add("messages.removeChatUser", Messages::removeChatUser);
        r.add("messages.getChat", Messages::getChat);
        r.add("messages.getConversationMembers", Messages::getConversationMembers);
        r.add("messages.setChatPhoto", Messages::setChatPhoto);
        r.add("messages.deleteChatPhoto", Messages::deleteChatPhoto);
        r.add("messages.getInviteLink", Messages::getInviteLink);
        r.add("messages.getChatPreview", Messages::getChatPreview);
        r.add("messages.joinChatByInviteLink", Messages::joinChatByInviteLink);
        r.add("messages.setMemberRole", Messages::setMemberRole);
        r.add("messages.getHistoryAttachments", Messages::getHistoryAttachments);
        r.add("messages.allowMessagesFromGroup", req -> groupMessages(req, true));
        r.add("messages.denyMessagesFromGroup", req -> groupMessages(req, false));
        r.add("messages.sendReaction", Messages::sendReaction);
        r.add("messages.deleteReaction", Messages::deleteReaction);
        r.add("messages.getReactedPeers", Messages::getReactedPeers);
        r.add("messages.getMessageReadPeers", Messages::getMessageReadPeers);
        r.add("messages.recogniseAudioMessage", Messages::recogniseAudioMessage);
        r.add("messages.sendMessageEvent", Messages::sendMessageEvent);
    }

    static final String PEER_FIELDS = "photo_50,photo_100,online,sex";

    // ------------------------------------------------------------------ conversations

    /** The newest visible message of each of the viewer's conversations, newest first. */
    static List<JSONObject> lastMessages(Request r) {
        long me = r.actorId();
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : r.store.table("messages"))
            if (r.store.visible(me, m)) {
                String k = Store.convKey(m);
                JSONObject old = last.get(k);
                if (old == null || old.optLong("id") < m.optLong("id"))
                    last.put(k, m);
            }
        List<JSONObject> out = new ArrayList<>(last.values());
        out.sort((a, b) -> a.optLong("date") != b.optLong("date") ? Long.compare(b.optLong("date"), a.optLong("date"))
                : Long.compare(b.optLong("id"), a.optLong("id")));
        return out;
    }

    /** The conversation object of the viewer with peer. */
    static JSONObject conversation(Request r, long peer) {
        Store s = r.store;
        long me = r.actorId();
        List<JSONObject> h = s.history(me, peer);
        long lastId = h.isEmpty() ? 0 : h.get(h.size() - 1).optLong("id");
        String type = Store.isChat(peer) ? "chat" : peer < 0 ? "group" : "user";
        JSONObject c = Json.o("peer", Json.o("id", peer, "type", type, "local_id", Store.isChat(peer) ? peer - Store.CHAT_BASE : Math.abs(peer)),
                "last_message_id", lastId, "in_read", s.inRead(me, peer), "out_read", s.outRead(me, peer),
                "can_write", Json.o("allowed", canWrite(r, peer) == 0));
        int unread = s.unread(me, peer);
        if (unread > 0)
            Json.put(c, "unread_count", unread);
        if (Store.isChat(peer)) {
            JSONObject chat = s.chat(peer - Store.CHAT_BASE);
            if (chat != null)
                Json.put(c, "chat_settings", chatSettings(r, chat));
        }
        return c;
    }

    private static JSONObject chatSettings(Request r, JSONObject chat) {
        Store s = r.store;
        long me = r.actorId();
        JSONArray members = chat.optJSONArray("members");
        JSONArray active = new JSONArray();
        for (long id : Store.ids(members))
            if (s.isOnline(id))
                active.put(id);
        String state = Store.contains(members, me) ? "in" : Store.contains(chat.optJSONArray("kicked"), me) ? "kicked" : "left";
        JSONObject st = Json.o("title", chat.optString("title"), "members_count", members == null ? 0 : members.length(),
                "owner_id", chat.optLong("admin_id"), "admin_ids", chat.optJSONArray("admins") == null ? new JSONArray() : chat.optJSONArray("admins"),
                "active_ids", active, "state", state, "photo", chatPhoto(r, chat));
        if (chat.has("pinned")) {
            JSONObject pm = s.get("messages", chat.optLong("pinned"));
            if (pm != null && s.visible(me, pm))
                Json.put(st, "pinned_message", Json.message(r, pm));
        }
        return st;
    }

    private static JSONObject chatPhoto(Request r, JSONObject chat) {
        if (!chat.has("photo_file"))
            return null;
        String url = r.store.blobUrl(chat.optString("photo_file"));
        return Json.o("photo_50", url, "photo_100", url, "photo_200", url);
    }

    /** 0 when the viewer may write to peer, else the API error code that refuses it. */
    static int canWrite(Request r, long peer) {
        Store s = r.store;
        long me = r.actorId();
        if (Store.isChat(peer)) {
            JSONObject c = s.chat(peer - Store.CHAT_BASE);
            return c != null && Store.contains(c.optJSONArray("members"), me) ? 0 : ApiError.NOT_IN_CHAT;
        }
        if (peer < 0) {
            JSONObject g = s.group(-peer);
            return g != null && g.optBoolean("messages", true) ? 0 : ApiError.PRIVACY;
        }
        JSONObject u = s.user(peer);
        if (u == null || u.has("deactivated"))
            return ApiError.PERMISSION;
        if (me > 0 && Json.blacklisted(s, peer, me))
            return ApiError.BLACKLISTED;
        if (me < 0) {
            JSONObject mine = s.user(peer);
            if (mine != null && Store.contains(mine.optJSONArray("denied_groups"), -me))
                return ApiError.PRIVACY;
        }
        return 0;
    }

    private static Object getConversations(Request r) throws ApiError {
        String filter = r.strOr("filter", "all");
        long me = r.actorId();
        List<JSONObject> all = new ArrayList<>();
        int unreadConvs = 0;
        for (JSONObject m : lastMessages(r)) {
            long peer = Store.peerOf(me, m);
            int unread = r.store.unread(me, peer);
            if (unread > 0)
                unreadConvs++;
            if (filter.equals("unread") && unread == 0)
                continue;
            if (filter.equals("important") && !Store.contains(m.optJSONArray("important"), me))
                continue;
            all.add(m);
        }
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (JSONObject m : r.page(all, 20)) {
            long peer = Store.peerOf(me, m);
            items.put(Json.o("conversation", conversation(r, peer), "last_message", Json.message(r, m)));
            owners.add(peer);
            owners.add(m.optLong("from_id"));
        }
        JSONObject resp = Json.o("count", all.size(), "items", items);
        if (unreadConvs > 0)
            Json.put(resp, "unread_count", unreadConvs);
        if (r.bool("extended"))
            Json.owners(r, owners, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    static Set<String> fieldsOr(Request r, String def) {
        Set<String> f = r.fields();
        if (f.isEmpty())
            for (String x : def.split(","))
                f.add(x);
        return f;
    }

    private static Object getConversationsById(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (long peer : r.longs("peer_ids")) {
            if (!Store.isChat(peer) && r.store.owner(peer) == null)
                continue;
            if (Store.isChat(peer) && r.store.chat(peer - Store.CHAT_BASE) == null)
                continue;
            items.put(conversation(r, peer));
            owners.add(peer);
        }
        JSONObject resp = Json.o("count", items.length(), "items", items);
        if (r.bool("extended"))
            Json.owners(r, owners, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    /** The peer of a request: peer_id, else user_id, else chat_id. */
    static long peer(Request r) throws ApiError {
        if (r.has("peer_id"))
            return r.lng("peer_id");
        if (r.has("user_id"))
            return r.lng("user_id");
        if (r.has("chat_id"))
            return Store.CHAT_BASE + r.lng("chat_id");
        throw ApiError.param("peer_id");
    }

    private static Object getHistory(Request r) throws ApiError {
        long me = r.actorId();
        long peer = peer(r);
        List<JSONObject> h = r.store.history(me, peer);
        boolean rev = r.intOr("rev", 0) == 1;
        if (!rev)
            java.util.Collections.reverse(h);
        int base = 0;
        if (r.has("start_message_id") && r.lng("start_message_id") > 0) {
            long start = r.lng("start_message_id");
            base = h.size();
            for (int i = 0; i < h.size(); i++) {
                long id = h.get(i).optLong("id");
                if (rev ? id >= start : id <= start) {
                    base = i;
                    break;
                }
            }
        }
        int count = Math.max(0, Math.min(200, r.intOr("count", 20)));
        int from = base + r.intOr("offset", 0);
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (int i = Math.max(0, from); i < Math.min(h.size(), from + count); i++) {
            items.put(Json.message(r, h.get(i)));
            owners.add(h.get(i).optLong("from_id"));
        }
        JSONObject resp = Json.o("count", h.size(), "items", items);
        if (r.bool("extended")) {
            owners.add(peer);
            Json.owners(r, owners, fieldsOr(r, PEER_FIELDS), resp);
            Json.put(resp, "conversations", new JSONArray().put(conversation(r, peer)));
        }
        return resp;
    }

    /** The message with this id that the viewer sees; else error 100. */
    static JSONObject visibleMessage(Request r, long id) throws ApiError {
        JSONObject m = r.store.get("messages", id);
        if (m == null || !r.store.visible(r.actorId(), m))
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: message " + id + " not found");
        return m;
    }

    private static Object getById(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        for (long id : r.longs("message_ids")) {
            JSONObject m = r.store.get("messages", id);
            if (m != null && r.store.visible(r.actorId(), m))
                items.put(Json.message(r, m));
        }
        return Json.list(items.length(), items);
    }

    private static Object get(Request r) throws ApiError {
        long me = r.actorId();
        long since = r.has("time_offset") && r.lng("time_offset") > 0 ? r.store.now() - r.lng("time_offset") : 0;
        int filters = r.intOr("filters", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : r.store.table("messages")) {
            if (!r.store.visible(me, m) || m.optLong("from_id") == me || m.optLong("date") < since)
                continue;
            long peer = Store.peerOf(me, m);
            if ((filters & 1) != 0 && m.optLong("id") <= r.store.inRead(me, peer))
                continue;
            if ((filters & 8) != 0 && !Store.contains(m.optJSONArray("important"), me))
                continue;
            list.add(m);
        }
        list.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray items = new JSONArray();
        for (JSONObject m : r.page(list, 20))
            items.put(Json.message(r, m));
        return Json.list(list.size(), items);
    }

    // ------------------------------------------------------------------ sending and changing

    private static Object send(Request r) throws ApiError {
        long me = r.actorId();
        List<Long> peers = new ArrayList<>();
        boolean many = r.has("peer_ids");
        if (many)
            peers.addAll(r.longs("peer_ids"));
        else
            peers.add(peer(r));
        String text = r.strOr("message", "");
        List<String> att = r.strs("attachment");
        List<Long> fwd = r.longs("forward_messages");
        for (long id : fwd)
            visibleMessage(r, id);
        Long replyTo = r.longOrNull("reply_to");
        if (replyTo != null)
            visibleMessage(r, replyTo);
        if (text.trim().isEmpty() && att.isEmpty() && fwd.isEmpty() && !r.has("sticker_id") && !r.has("lat"))
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: message is empty or invalid");
        for (String a : att) {
            String[] p = Store.splitAttachment(a);
            if (p == null || Json.attachment(r, p[0], Long.parseLong(p[1]), Long.parseLong(p[2])) == null)
                throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: attachment " + a);
        }
        JSONArray answer = new JSONArray();
        long lastId = 0;
        for (long peer : peers) {
            int refusal = canWrite(r, peer);
            if (refusal != 0) {
                if (!many)
                    throw new ApiError(refusal, refusal == ApiError.NOT_IN_CHAT ? "You are not in this chat"
                            : "Can't send messages for users without permission");
                answer.put(Json.o("peer_id", peer, "error", Json.o("code", refusal, "description", "Can't send messages to this peer")));
                continue;
            }
            JSONObject m = null;
            long random = r.longOr("random_id", 0);
            if (random != 0)
                for (JSONObject o : r.store.history(me, peer))
                    if (o.optLong("from_id") == me && o.optLong("random_id") == random)
                        m = o;
            if (m == null) {
                JSONObject extra = Json.o("random_id", random != 0 ? random : null,
                        "sticker_id", r.has("sticker_id") ? r.lng("sticker_id") : null, "payload", r.str("payload"),
                        "lat", r.str("lat"), "long", r.str("long"));
                m = r.store.addMessage(me, peer, text, att, fwd, replyTo, extra);
            }
            lastId = m.optLong("id");
            answer.put(Json.o("peer_id", peer, "message_id", lastId, "conversation_message_id", m.optInt("conversation_message_id")));
        }
        return many ? answer : (Object) lastId;
    }

    private static Object delete(Request r) throws ApiError {
        long me = r.actorId();
        boolean forAll = r.bool("delete_for_all");
        JSONObject resp = new JSONObject();
        for (long id : r.longs("message_ids")) {
            JSONObject m = r.store.get("messages", id);
            if (m == null || !r.store.visible(me, m)) {
                Json.put(resp, Long.toString(id), 0);
                continue;
            }
            if (forAll) {
                if (m.optLong("from_id") != me || r.store.now() - m.optLong("date") > 86400)
                    throw new ApiError(924, "Can't delete this message for everybody");
                Json.put(m, "deleted", true);
                for (long p : r.store.participants(m))
                    r.store.event(p, 2, id, 128, Store.peerOf(p, m));
            } else {
                Store.addTo(m, "deleted_for", me);
                r.store.event(me, 2, id, 128, Store.peerOf(me, m));
            }
            if (r.bool("spam") && m.optLong("from_id") != me)
                r.store.insert("reports", Json.o("type", "spam", "message_id", id, "from_id", me, "date", r.store.now()));
            Json.put(resp, Long.toString(id), 1);
        }
        return resp;
    }

    private static Object deleteConversation(Request r) throws ApiError {
        long me = r.actorId();
        long last = 0;
        for (JSONObject m : r.store.history(me, peer(r))) {
            Store.addTo(m, "deleted_for", me);
            last = Math.max(last, m.optLong("id"));
        }
        return Json.o("last_deleted_id", last);
    }

    private static Object edit(Request r) throws ApiError {
        long me = r.actorId();
        JSONObject m = visibleMessage(r, r.lng("message_id"));
        if (m.optLong("from_id") != me)
            throw new ApiError(909, "Can't edit this message, because it's not yours");
        if (r.has("peer_id") && Store.peerOf(me, m) != r.lng("peer_id"))
            throw ApiError.param("peer_id");
        List<String> att = r.strs("attachment");
        String text = r.strOr("message", "");
        if (text.trim().isEmpty() && att.isEmpty() && m.optJSONArray("fwd").length() == 0 && !m.has("sticker_id"))
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: message is empty");
        Json.put(m, "text", text);
        Json.put(m, "attachments", Json.arr(att));
        if (!r.bool("keep_forward_messages"))
            Json.put(m, "fwd", new JSONArray());
        Json.put(m, "update_time", r.store.now());
        for (long p : r.store.participants(m))
            try {
                r.store.event(p, r.store.longPollMessage(5, p, m).toArray());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        return 1;
    }

    private static Object pin(Request r) throws ApiError {
        long me = r.actorId();
        long peer = r.lng("peer_id");
        JSONObject m = visibleMessage(r, r.lng("message_id"));
        if (Store.peerOf(me, m) != peer)
            throw ApiError.param("message_id");
        if (Store.isChat(peer)) {
            JSONObject chat = r.store.chat(peer - Store.CHAT_BASE);
            Json.put(chat, "pinned", m.optLong("id"));
            r.store.addMessage(me, peer, "", null, null, null,
                    Json.o("action", Json.o("type", "chat_pin_message", "member_id", me, "message", m.optString("text"),
                            "conversation_message_id", m.optInt("conversation_message_id"))));
        } else {
            JSONObject pin = pinRow(r, peer);
            if (pin == null)
                r.store.insert("pins", Json.o("conv", Store.convKey(me, peer), "message_id", m.optLong("id")));
            else
                Json.put(pin, "message_id", m.optLong("id"));
        }
        JSONObject msg = Json.message(r, m);
        return msg;
    }

    private static JSONObject pinRow(Request r, long peer) {
        String key = Store.convKey(r.actorId(), peer);
        for (JSONObject p : r.store.table("pins"))
            if (key.equals(p.optString("conv")))
                return p;
        return null;
    }

    private static Object unpin(Request r) throws ApiError {
        long peer = r.lng("peer_id");
        if (Store.isChat(peer)) {
            JSONObject chat = r.store.chat(peer - Store.CHAT_BASE);
            if (chat == null || chat.remove("pinned") == null)
                return 0;
            r.store.addMessage(r.actorId(), peer, "", null, null, null,
                    Json.o("action", Json.o("type", "chat_unpin_message", "member_id", r.actorId())));
            return 1;
        }
        JSONObject pin = pinRow(r, peer);
        return pin != null && r.store.remove("pins", pin) ? 1 : 0;
    }

    private static Object markAsRead(Request r) throws ApiError {
        long me = r.actorId();
        long peer = peer(r);
        List<JSONObject> h = r.store.history(me, peer);
        if (h.isEmpty())
            return 1;
        JSONObject upTo = h.get(h.size() - 1);
        if (r.has("start_message_id"))
            for (JSONObject m : h)
                if (m.optLong("id") <= r.lng("start_message_id"))
                    upTo = m;
        r.store.markRead(me, upTo, true);
        return 1;
    }

    private static Object markAsImportant(Request r) throws ApiError {
        boolean important = r.bool("important");
        JSONArray changed = new JSONArray();
        for (long id : r.longs("message_ids")) {
            JSONObject m = r.store.get("messages", id);
            if (m == null || !r.store.visible(r.actorId(), m))
                continue;
            boolean was = Store.contains(m.optJSONArray("important"), r.actorId());
            if (important)
                Store.addTo(m, "important", r.actorId());
            else
                Store.removeFrom(m, "important", r.actorId());
            if (was != important)
                changed.put(id);
        }
        return changed;
    }

    private static Object search(Request r) throws ApiError {
        long me = r.actorId();
        String q = r.strOr("q", "").toLowerCase();
        Long peer = r.longOrNull("peer_id");
        long before = Long.MAX_VALUE;
        if (r.has("date")) {
            String d = r.need("date");
            if (d.length() != 8)
                throw ApiError.param("date");
            java.time.LocalDate day = java.time.LocalDate.of(Integer.parseInt(d.substring(4)), Integer.parseInt(d.substring(2, 4)),
                    Integer.parseInt(d.substring(0, 2)));
            before = day.plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : r.store.table("messages")) {
            if (!r.store.visible(me, m) || m.optLong("date") >= before)
                continue;
            if (peer != null && Store.peerOf(me, m) != peer)
                continue;
            // "*" matches every message (the client's offline refresh lists its newest ones so)
            if (!q.isEmpty() && !q.equals("*") && !m.optString("text").toLowerCase().contains(q))
                continue;
            found.add(m);
        }
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray items = new JSONArray();
        int preview = r.intOr("preview_length", 0);
        Set<Long> owners = new LinkedHashSet<>();
        for (JSONObject m : r.page(found, 20)) {
            JSONObject o = Json.message(r, m);
            if (preview > 0 && o.optString("text").length() > preview)
                Json.put(o, "text", o.optString("text").substring(0, preview));
            items.put(o);
            owners.add(m.optLong("from_id"));
        }
        JSONObject resp = Json.list(found.size(), items);
        if (r.bool("extended"))
            Json.owners(r, owners, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    private static boolean matches(String q, String... names) {
        String all = String.join(" ", names).toLowerCase();
        for (String w : q.toLowerCase().split("\\s+"))
            if (!w.isEmpty() && !all.contains(w))
                return false;
        return true;
    }

    private static Object searchDialogs(Request r) throws ApiError {
        long me = r.actorId();
        String q = r.strOr("q", "");
        int limit = r.intOr("limit", 20);
        Set<String> fields = fieldsOr(r, PEER_FIELDS);
        JSONArray out = new JSONArray();
        Set<Long> seen = new LinkedHashSet<>();
        List<Long> candidates = new ArrayList<>();
        for (JSONObject m : lastMessages(r))
            candidates.add(Store.peerOf(me, m));
        if (me > 0)
            candidates.addAll(r.store.friendIds(me));
        for (long peer : candidates) {
            if (out.length() >= limit || !seen.add(peer))
                continue;
            if (Store.isChat(peer)) {
                JSONObject c = r.store.chat(peer - Store.CHAT_BASE);
                if (c != null && matches(q, c.optString("title")))
                    out.put(Json.o("type", "chat", "id", c.optLong("id"), "title", c.optString("title"),
                            "users", c.optJSONArray("members")));
            } else if (peer < 0) {
                JSONObject g = r.store.group(-peer);
                if (g != null && matches(q, g.optString("name"), g.optString("screen_name"))) {
                    JSONObject o = Json.group(r, g, fields);
                    Json.put(o, "type", g.optString("type", "group"));
                    out.put(o);
                }
            } else {
                JSONObject u = r.store.user(peer);
                if (u != null && matches(q, u.optString("first_name"), u.optString("last_name"), u.optString("screen_name"))) {
                    JSONObject o = Json.user(r, u, fields);
                    Json.put(o, "type", "profile");
                    out.put(o);
                }
            }
        }
        return out;
    }

    private static Object getLongPollServer(Request r) throws ApiError {
        if (r.has("group_id") && r.actorId() != -r.lng("group_id"))
            throw ApiError.denied("group long poll needs the group's token");
        return Json.o("key", r.store.pollKey(r.actorId()), "server", r.server.longPollServer(), "ts", r.store.ts(),
                "pts", r.store.ts());
    }

    private static Object setActivity(Request r) throws ApiError {
        long me = r.actorId();
        long peer = peer(r);
        String type = r.strOr("type", "typing");
        int code = type.equals("audiomessage") ? 64 : 63;
        for (long p : r.store.participantsOf(me, peer))
            if (p != me)
                r.store.event(p, code, Store.isChat(peer) ? peer : me, new JSONArray().put(me), 1, r.store.now());
        return 1;
    }

    // ------------------------------------------------------------------ chats

    /** The chat the request names by chat_id (or a chat peer_id), with the viewer in it. */
    static JSONObject memberChat(Request r) throws ApiError {
        long id = r.has("chat_id") ? r.lng("chat_id") : r.lng("peer_id") - Store.CHAT_BASE;
        JSONObject c = r.store.chat(id);
        if (c == null || !Store.contains(c.optJSONArray("members"), r.actorId()))
            throw new ApiError(ApiError.NOT_IN_CHAT, "You don't have access to this chat");
        return c;
    }

    private static boolean chatAdmin(JSONObject chat, long uid) {
        return chat.optLong("admin_id") == uid || Store.contains(chat.optJSONArray("admins"), uid);
    }

    /** A service message (action) from the viewer in the chat. */
    static JSONObject action(Request r, JSONObject chat, JSONObject action) {
        return r.store.addMessage(r.actorId(), Store.CHAT_BASE + chat.optLong("id"), "", null, null, null, Json.o("action", action));
    }

    private static Object createChat(Request r) throws ApiError {
        long me = r.userId();
        List<Long> ids = r.longs("user_ids");
        String title = r.strOr("title", "");
        JSONArray members = new JSONArray().put(me);
        for (long id : ids) {
            if (r.store.user(id) == null)
                throw ApiError.param("user_ids");
            if (id != me && !r.store.areFriends(me, id))
                throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you can only add friends to a chat");
            if (!Store.contains(members, id))
                members.put(id);
        }
        if (title.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (long id : Store.ids(members))
                names.add(r.store.user(id).optString("first_name"));
            title = String.join(", ", names);
        }
        JSONObject chat = r.store.insert("chats", Json.o("title", title, "admin_id", me, "members", members,
                "admins", new JSONArray().put(me), "left", new JSONArray()));
        action(r, chat, Json.o("type", "chat_create", "text", title));
        return chat.optLong("id");
    }

    private static Object editChat(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        String title = r.need("title");
        Json.put(chat, "title", title);
        action(r, chat, Json.o("type", "chat_title_update", "text", title));
        return 1;
    }

    private static Object addChatUser(Request r) throws ApiError {
        long uid = r.lng("user_id");
        // One who left a chat (not kicked) comes back by adding oneself.
        JSONObject left = r.store.chat(r.lng("chat_id"));
        JSONObject chat = uid == r.actorId() && left != null && Store.contains(left.optJSONArray("left"), uid)
                ? left : memberChat(r);
        if (r.store.user(uid) == null)
            throw ApiError.param("user_id");
        if (Store.contains(chat.optJSONArray("members"), uid))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: user already in this chat");
        if (uid != r.actorId() && !r.store.areFriends(r.actorId(), uid))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you can only add friends to a chat");
        Store.addTo(chat, "members", uid);
        Store.removeFrom(chat, "left", uid);
        Store.removeFrom(chat, "kicked", uid);
        JSONObject inv = chat.optJSONObject("invited_by");
        if (inv == null)
            Json.put(chat, "invited_by", inv = new JSONObject());
        Json.put(inv, Long.toString(uid), r.actorId());
        action(r, chat, Json.o("type", "chat_invite_user", "member_id", uid));
        return 1;
    }

    private static Object removeChatUser(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        long uid = r.has("member_id") ? r.lng("member_id") : r.lng("user_id");
        if (!Store.contains(chat.optJSONArray("members"), uid))
            throw new ApiError(935, "User not found in chat");
        if (uid != r.actorId() && !chatAdmin(chat, r.actorId()))
            throw new ApiError(925, "You are not admin of this chat");
        action(r, chat, Json.o("type", "chat_kick_user", "member_id", uid));
        Store.removeFrom(chat, "members", uid);
        Store.removeFrom(chat, "admins", uid);
        Store.addTo(chat, uid == r.actorId() ? "left" : "kicked", uid);
        return 1;
    }

    static JSONObject chatJson(Request r, JSONObject chat, Set<String> fields) {
        JSONArray members = chat.optJSONArray("members");
        long me = r.actorId();
        JSONObject photo = chatPhoto(r, chat);
        JSONObject c = Json.o("id", chat.optLong("id"), "type", "chat", "title", chat.optString("title"),
                "admin_id", chat.optLong("admin_id"), "members_count", members == null ? 0 : members.length(),
                "users", fields.isEmpty() ? members : Json.users(r, Store.ids(members), fields));
        if (photo != null) {
            Json.put(c, "photo_50", photo.optString("photo_50"));
            Json.put(c, "photo_100", photo.optString("photo_100"));
            Json.put(c, "photo_200", photo.optString("photo_200"));
        }
        if (Store.contains(chat.optJSONArray("left"), me))
            Json.put(c, "left", 1);
        if (Store.contains(chat.optJSONArray("kicked"), me))
            Json.put(c, "kicked", 1);
        return c;
    }

    private static Object getChat(Request r) throws ApiError {
        JSONObject c = r.store.chat(r.lng("chat_id"));
        long me = r.actorId();
        if (c == null || !(Store.contains(c.optJSONArray("members"), me) || Store.contains(c.optJSONArray("left"), me)
                || Store.contains(c.optJSONArray("kicked"), me)))
            throw new ApiError(ApiError.NOT_IN_CHAT, "You don't have access to this chat");
        return chatJson(r, c, r.fields());
    }

    private static Object getConversationMembers(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        JSONArray items = new JSONArray();
        JSONObject inv = chat.optJSONObject("invited_by");
        List<Long> ids = Store.ids(chat.optJSONArray("members"));
        for (long id : ids) {
            long by = inv != null && inv.has(Long.toString(id)) ? inv.optLong(Long.toString(id)) : chat.optLong("admin_id");
            items.put(Json.o("member_id", id, "invited_by", by, "join_date", r.store.started,
                    "is_admin", chatAdmin(chat, id), "is_owner", chat.optLong("admin_id") == id,
                    "can_kick", chatAdmin(chat, r.actorId()) && id != r.actorId()));
        }
        JSONObject resp = Json.o("count", ids.size(), "items", items);
        Json.owners(r, ids, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    private static Object setChatPhoto(Request r) throws ApiError {
        JSONObject rec = Uploads.take(r, r.need("file"), null, "chat_photo");
        JSONObject chat = r.store.chat(rec.optLong("chat_id"));
        if (chat == null || !Store.contains(chat.optJSONArray("members"), r.actorId()))
            throw new ApiError(ApiError.NOT_IN_CHAT, "You don't have access to this chat");
        Json.put(chat, "photo_file", rec.optString("blob"));
        JSONObject m = action(r, chat, Json.o("type", "chat_photo_update"));
        return Json.o("message_id", m.optLong("id"), "chat", chatJson(r, chat, new java.util.HashSet<>()));
    }

    private static Object deleteChatPhoto(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        if (chat.remove("photo_file") == null)
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: chat has no photo");
        JSONObject m = action(r, chat, Json.o("type", "chat_photo_remove"));
        return Json.o("message_id", m.optLong("id"), "chat", chatJson(r, chat, new java.util.HashSet<>()));
    }

    private static Object getInviteLink(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        if (!chat.has("invite_link") || r.bool("reset"))
            Json.put(chat, "invite_link", r.baseUrl() + "/join/" + Long.toString(r.store.unique() * 104729 + chat.optLong("id"), 36)
                    + Long.toHexString(Double.doubleToLongBits(Math.random()) & 0xffffff));
        return Json.o("link", chat.optString("invite_link"));
    }

    private static JSONObject chatByLink(Request r) throws ApiError {
        String link = r.need("link");
        for (JSONObject c : r.store.table("chats"))
            if (link.equals(c.optString("invite_link")))
                return c;
        throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: link is invalid");
    }

    private static Object getChatPreview(Request r) throws ApiError {
        JSONObject chat = chatByLink(r);
        JSONArray members = chat.optJSONArray("members");
        JSONObject preview = Json.o("admin_id", chat.optLong("admin_id"), "title", chat.optString("title"),
                "members_count", members.length(), "members", members, "photo", chatPhoto(r, chat),
                "joined", Store.contains(members, r.actorId()), "local_id", chat.optLong("id"));
        JSONObject resp = Json.o("preview", preview);
        Json.owners(r, Store.ids(members), fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    private static Object joinChatByInviteLink(Request r) throws ApiError {
        JSONObject chat = chatByLink(r);
        long me = r.userId();
        if (!Store.contains(chat.optJSONArray("members"), me)) {
            Store.addTo(chat, "members", me);
            Store.removeFrom(chat, "left", me);
            action(r, chat, Json.o("type", "chat_invite_user_by_link", "member_id", me));
        }
        return Json.o("chat_id", chat.optLong("id"));
    }

    private static Object setMemberRole(Request r) throws ApiError {
        JSONObject chat = memberChat(r);
        long uid = r.lng("member_id");
        if (!chatAdmin(chat, r.actorId()))
            throw new ApiError(925, "You are not admin of this chat");
        if (!Store.contains(chat.optJSONArray("members"), uid))
            throw new ApiError(935, "User not found in chat");
        if ("admin".equals(r.need("role")))
            Store.addTo(chat, "admins", uid);
        else
            Store.removeFrom(chat, "admins", uid);
        return 1;
    }

    private static Object getHistoryAttachments(Request r) throws ApiError {
        long me = r.actorId();
        String type = r.strOr("media_type", "photo");
        List<JSONObject> h = r.store.history(me, peer(r));
        java.util.Collections.reverse(h);
        long start = r.has("start_from") ? Long.parseLong(r.need("start_from").replaceAll("\\D.*", "")) : Long.MAX_VALUE;
        int count = r.intOr("count", 30);
        JSONArray items = new JSONArray();
        String next = null;
        for (JSONObject m : h) {
            if (m.optLong("id") > start)
                continue;
            if (items.length() >= count) {
                next = Long.toString(m.optLong("id"));
                break;
            }
            JSONArray att = Json.attachments(r, m.optJSONArray("attachments"));
            for (int i = 0; i < att.length(); i++)
                if (type.equals(att.optJSONObject(i).optString("type")))
                    items.put(Json.o("message_id", m.optLong("id"), "from_id", m.optLong("from_id"), "attachment", att.optJSONObject(i)));
        }
        return Json.o("items", items, "next_from", next);
    }

    private static Object groupMessages(Request r, boolean allow) throws ApiError {
        JSONObject me = r.store.user(r.userId());
        long gid = r.lng("group_id");
        if (r.store.group(gid) == null)
            throw ApiError.param("group_id");
        if (allow)
            Store.removeFrom(me, "denied_groups", gid);
        else
            Store.addTo(me, "denied_groups", gid);
        return 1;
    }

    // ------------------------------------------------------------------ reactions and extras

    private static JSONObject byCmid(Request r) throws ApiError {
        long peer = r.lng("peer_id");
        int cmid = r.intOr("cmid", 0);
        for (JSONObject m : r.store.history(r.actorId(), peer))
            if (m.optInt("conversation_message_id") == cmid)
                return m;
        throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: cmid");
    }

    private static Object sendReaction(Request r) throws ApiError {
        JSONObject m = byCmid(r);
        removeReaction(m, r.actorId());
        JSONArray a = m.optJSONArray("reactions");
        if (a == null)
            Json.put(m, "reactions", a = new JSONArray());
        a.put(Json.o("user_id", r.actorId(), "reaction_id", r.intOr("reaction_id", 1)));
        return 1;
    }

    private static boolean removeReaction(JSONObject m, long uid) {
        JSONArray a = m.optJSONArray("reactions");
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optLong("user_id") == uid) {
                a.remove(i);
                return true;
            }
        return false;
    }

    private static Object deleteReaction(Request r) throws ApiError {
        return removeReaction(byCmid(r), r.actorId()) ? 1 : 0;
    }

    private static Object getReactedPeers(Request r) throws ApiError {
        JSONObject m = byCmid(r);
        JSONArray a = m.optJSONArray("reactions");
        JSONArray reactions = new JSONArray();
        Map<Integer, Integer> counts = new java.util.TreeMap<>();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            reactions.put(Json.o("user_id", x.optLong("user_id"), "reaction_id", x.optInt("reaction_id")));
            counts.merge(x.optInt("reaction_id"), 1, Integer::sum);
            ids.add(x.optLong("user_id"));
        }
        JSONArray counters = new JSONArray();
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            counters.put(Json.o("reaction_id", e.getKey(), "count", e.getValue()));
        JSONObject resp = Json.o("count", ids.size(), "counters", counters, "reactions", reactions);
        if (r.bool("extended"))
            Json.owners(r, ids, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    private static Object getMessageReadPeers(Request r) throws ApiError {
        JSONObject m = byCmid(r);
        long peer = r.lng("peer_id");
        List<Long> readers = new ArrayList<>();
        for (long p : r.store.participants(m))
            if (p != m.optLong("from_id") && r.store.inRead(p, Store.peerOf(p, m)) >= m.optLong("id"))
                readers.add(p);
        JSONObject resp = Json.o("count", readers.size(), "items", Json.arr(readers));
        if (r.bool("extended"))
            Json.owners(r, readers, fieldsOr(r, PEER_FIELDS), resp);
        return resp;
    }

    private static Object recogniseAudioMessage(Request r) throws ApiError {
        byCmid(r);
        String[] id = r.need("audio_message_id").split("_");
        if (id.length != 2)
            throw ApiError.param("audio_message_id");
        JSONObject doc = r.store.get("docs", Long.parseLong(id[0]), Math.abs(Long.parseLong(id[1])));
        if (doc == null || !doc.optBoolean("audio_message"))
            throw ApiError.param("audio_message_id");
        // The seed may name what a voice message says; an upload has no words the stand-in can hear.
        Json.put(doc, "transcript", doc.optString("spoken_text", ""));
        Json.put(doc, "transcript_state", "done");
        return 1;
    }

    private static Object sendMessageEvent(Request r) throws ApiError {
        JSONObject m = visibleMessage(r, r.lng("message_id"));
        JSONObject e = r.store.insert("message_events", Json.o("user_id", r.actorId(), "peer_id", r.lng("peer_id"),
                "message_id", m.optLong("id"), "payload", r.str("payload"), "date", r.store.now()));
        return Long.toHexString(e.optLong("id") * 2654435761L);
    }

}
