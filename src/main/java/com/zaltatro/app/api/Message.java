package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private message. In a chat chat_id is set and uid is the sender; in a dialog chat_id is null
 * and uid is the other side (a community under its negative id). Forwarded messages and the
 * replied message are attachments of type "message". title, photo_100, unread_count,
 * chat_members and pinned_message describe the conversation and are set only for conversation
 * lists.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    public long mid;
    public int cmid;
    public long uid;
    // The sender, also in dialogs (where uid is the other side).
    public long from_id;
    public Long chat_id;
    public long date;
    public long update_time;
    public String body;
    public boolean is_out;
    public boolean read_state;
    public Boolean important;
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    // Service messages: see parseAction for the codes. action_mid is the user acted on,
    // action_text the new title or the pinned text.
    public Integer action;
    public Long action_mid;
    public String action_text;
    public BotKeyboard keyboard;
    public Reactions reactions;
    // The account's own reaction: reaction_id, 0 when none, and reaction, its index from 0, -1
    // when none.
    public int reaction_id;
    public int reaction = -1;
    public String title;
    public String photo_100;
    public int unread_count;
    public ArrayList<Long> chat_members;
    public Message pinned_message;

    /**
     * A reaction of a message with the ids of the users who left it.
     */
    public static class Reaction extends com.zaltatro.app.api.Reaction {
        private static final long serialVersionUID = 1L;
        public ArrayList<Long> users = new ArrayList<Long>();

        public Reaction(int id, int count, Long user_id) {
            this.id = id;
            this.count = count;
            if (user_id != null) users.add(user_id);
        }
    }

    /**
     * The reactions of a message. items is the list itself, for readers that walk it as plain
     * reactions.
     */
    public static class Reactions extends ArrayList<Reaction> {
        private static final long serialVersionUID = 1L;
        public final ArrayList<Reaction> items = this;
    }

    // Chats are peers from 2000000000 up.
    private static final long CHAT_PEER_BASE = 2000000000L;

    /**
     * Reads a message of the message lists. read_state is "read_state" when given, else true;
     * conversation lists compute it from the read marks (see parseConversation).
     */
    public static Message parse(JSONObject o) throws JSONException {
        Message m = new Message();
        m.mid = o.optLong("id");
        m.cmid = o.optInt("conversation_message_id");
        m.date = o.optLong("date");
        m.update_time = o.optLong("update_time");
        m.body = Api.unescape(o.optString("text"));
        m.is_out = o.optInt("out") == 1;
        m.read_state = o.optInt("read_state", 1) == 1;
        m.important = o.optBoolean("important");
        m.from_id = o.optLong("from_id");
        long peer_id = o.optLong("peer_id");
        // Forwarded and replied messages have no peer.
        if (peer_id > CHAT_PEER_BASE) {
            m.chat_id = peer_id - CHAT_PEER_BASE;
            m.uid = m.from_id;
        } else if (peer_id != 0) {
            m.uid = peer_id;
        } else {
            m.uid = m.from_id;
        }
        m.attachments = Attachment.parseAttachments(o.optJSONArray("attachments"), m.uid, 0, null);
        JSONArray fwd = o.optJSONArray("fwd_messages");
        for (int i = 0; fwd != null && i < fwd.length(); i++) {
            Attachment att = new Attachment();
            att.type = "message";
            att.message = parse(fwd.getJSONObject(i));
            m.attachments.add(att);
        }
        JSONObject reply = o.optJSONObject("reply_message");
        if (reply != null) {
            Attachment att = new Attachment();
            att.type = "message";
            att.message = parse(reply);
            m.attachments.add(att);
        }
        JSONObject geo = o.optJSONObject("geo");
        if (geo != null) {
            Attachment att = new Attachment();
            att.type = "geo";
            att.geo = Geo.parse(geo);
            m.attachments.add(att);
        }
        JSONObject action = o.optJSONObject("action");
        if (action != null) {
            m.action = parseAction(action.optString("type"));
            if (action.has("member_id")) m.action_mid = action.optLong("member_id");
            if (action.has("text")) m.action_text = Api.unescape(action.optString("text"));
            else if (action.has("message")) m.action_text = Api.unescape(action.optString("message"));
        }
        m.keyboard = BotKeyboard.parse(o.optJSONObject("keyboard"));
        m.reaction_id = o.optInt("reaction_id");
        m.reaction = m.reaction_id - 1;
        JSONArray reactions = o.optJSONArray("reactions");
        if (reactions != null) {
            m.reactions = new Reactions();
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject r = reactions.getJSONObject(i);
                Reaction reaction = new Reaction(r.optInt("reaction_id"), r.optInt("count"), null);
                JSONArray user_ids = r.optJSONArray("user_ids");
                for (int j = 0; user_ids != null && j < user_ids.length(); j++) {
                    reaction.users.add(user_ids.optLong(j));
                }
                reaction.self = reaction.id == m.reaction_id;
                m.reactions.add(reaction);
            }
        }
        return m;
    }

    /**
     * Reads a conversation ({peer, in_read, out_read, unread_count, important, chat_settings})
     * with its last message, which may be null; then the message only has the conversation's
     * ids. A message is read when its id is not above the read mark of its direction.
     */
    public static Message parseConversation(JSONObject conversation, JSONObject last_message) throws JSONException {
        Message m;
        if (last_message != null) {
            m = parse(last_message);
        } else {
            m = new Message();
            m.mid = conversation.optLong("last_message_id");
            long peer_id = conversation.getJSONObject("peer").optLong("id");
            if (peer_id > CHAT_PEER_BASE) m.chat_id = peer_id - CHAT_PEER_BASE;
            else m.uid = peer_id;
        }
        long read_mark = m.is_out ? conversation.optLong("out_read") : conversation.optLong("in_read");
        m.read_state = m.mid <= read_mark;
        m.unread_count = conversation.optInt("unread_count");
        if (conversation.has("important")) m.important = conversation.optBoolean("important");
        JSONObject chat_settings = conversation.optJSONObject("chat_settings");
        if (chat_settings != null) {
            m.title = Api.unescape(chat_settings.optString("title"));
            JSONObject photo = chat_settings.optJSONObject("photo");
            if (photo != null) m.photo_100 = photo.optString("photo_100", null);
            JSONArray active_ids = chat_settings.optJSONArray("active_ids");
            if (active_ids != null) {
                m.chat_members = new ArrayList<Long>();
                for (int i = 0; i < active_ids.length(); i++) {
                    m.chat_members.add(active_ids.optLong(i));
                }
            }
            JSONObject pinned = chat_settings.optJSONObject("pinned_message");
            if (pinned != null) m.pinned_message = parse(pinned);
        }
        return m;
    }

    /**
     * Reads an item of a conversation list: a {conversation, last_message} pair, or a bare
     * conversation as the lists by id give them.
     */
    public static Message parseConversation(JSONObject item) throws JSONException {
        JSONObject conversation = item.optJSONObject("conversation");
        if (conversation == null) conversation = item;
        return parseConversation(conversation, item.optJSONObject("last_message"));
    }

    public static ArrayList<Message> parseConversations(JSONArray items) throws JSONException {
        ArrayList<Message> messages = new ArrayList<Message>();
        for (int i = 0; items != null && i < items.length(); i++) {
            messages.add(parseConversation(items.getJSONObject(i)));
        }
        return messages;
    }

    /**
     * Service message codes: 1 chat_photo_update, 2 chat_photo_remove, 3 chat_create,
     * 4 chat_title_update, 5 chat_invite_user, 6 chat_kick_user, 7 chat_pin_message,
     * 8 chat_unpin_message, 9 chat_invite_user_by_link; any other type gives 0.
     */
    static int parseAction(String type) {
        switch (type) {
            case "chat_photo_update": return 1;
            case "chat_photo_remove": return 2;
            case "chat_create": return 3;
            case "chat_title_update": return 4;
            case "chat_invite_user": return 5;
            case "chat_kick_user": return 6;
            case "chat_pin_message": return 7;
            case "chat_unpin_message": return 8;
            case "chat_invite_user_by_link": return 9;
        }
        return 0;
    }

    /**
     * Reads a "new message" or "message edited" event of the long poll:
     * [code, message_id, flags, peer_id, timestamp, text, {title, from, source_act, source_mid,
     * source_text, keyboard}, {attachments}, random_id, conversation_message_id, edit_time].
     * Flag 1 marks an unread message, flag 2 an outgoing one. The attachments are read apart, by
     * parseLongpollAttachments.
     */
    public static Message parse(JSONArray a) throws JSONException {
        Message m = new Message();
        m.mid = a.getLong(1);
        int flags = a.optInt(2);
        long peer_id = a.optLong(3);
        m.date = a.optLong(4);
        m.body = Api.unescape(a.optString(5));
        m.is_out = (flags & 2) != 0;
        m.read_state = (flags & 1) == 0;
        JSONObject extra = a.optJSONObject(6);
        if (peer_id > CHAT_PEER_BASE) {
            m.chat_id = peer_id - CHAT_PEER_BASE;
            if (extra != null) m.uid = extra.optLong("from");
            m.from_id = m.uid;
        } else {
            m.uid = peer_id;
            // The sender of an outgoing message is the account, which the event does not name.
            if (!m.is_out) m.from_id = peer_id;
        }
        if (extra != null) {
            if (extra.has("title")) m.title = Api.unescape(extra.optString("title"));
            if (extra.has("source_act")) {
                m.action = parseAction(extra.optString("source_act"));
                if (extra.has("source_mid")) m.action_mid = extra.optLong("source_mid");
                if (extra.has("source_text")) m.action_text = Api.unescape(extra.optString("source_text"));
            }
            Object keyboard = extra.opt("keyboard");
            if (keyboard instanceof JSONObject) {
                m.keyboard = BotKeyboard.parse((JSONObject) keyboard);
            } else if (keyboard instanceof String && !((String) keyboard).isEmpty()) {
                m.keyboard = BotKeyboard.parse(new JSONObject((String) keyboard));
            }
        }
        m.cmid = a.optInt(9);
        m.update_time = a.optLong(10);
        return m;
    }

    /**
     * Builds attachments from the long poll's attachment map: "attachN_type" and "attachN"
     * ("owner_item" ids) for each N, "fwd" for forwarded messages and "geo". Only the type and
     * the ids are known, which is enough to describe the message in a notification. Voice
     * messages ("attachN_kind" audiomsg) become audio without an id.
     */
    public static ArrayList<Attachment> parseLongpollAttachments(JSONArray a) {
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        JSONObject map = a.optJSONObject(7);
        if (map == null) return attachments;
        for (int i = 1; map.has("attach" + i + "_type"); i++) {
            String type = map.optString("attach" + i + "_type");
            String[] ids = map.optString("attach" + i).split("_");
            long owner_id = 0;
            long id = 0;
            try {
                if (ids.length >= 2) {
                    owner_id = Long.parseLong(ids[0]);
                    id = Long.parseLong(ids[1]);
                } else if (ids.length == 1 && !ids[0].isEmpty()) {
                    id = Long.parseLong(ids[0]);
                }
            } catch (NumberFormatException e) {
                // Ids that are not numbers leave 0; the type alone still describes the item.
            }
            Attachment att = new Attachment();
            att.type = type;
            if (type.equals("photo")) {
                att.photo = new Photo();
                att.photo.pid = id;
                att.photo.owner_id = Long.toString(owner_id);
            } else if (type.equals("video")) {
                att.video = new Video();
                att.video.vid = id;
                att.video.owner_id = owner_id;
            } else if (type.equals("audio")) {
                att.audio = new Audio();
                att.audio.aid = id;
                att.audio.owner_id = owner_id;
            } else if (type.equals("doc")) {
                if ("audiomsg".equals(map.optString("attach" + i + "_kind"))) {
                    att.type = "audio";
                    att.audio = new Audio();
                    att.audio.owner_id = owner_id;
                } else {
                    att.document = new Document();
                    att.document.id = id;
                    att.document.owner_id = owner_id;
                }
            } else if (type.equals("wall")) {
                att.wallMessage = new WallMessage();
                att.wallMessage.id = id;
                att.wallMessage.to_id = owner_id;
            } else if (type.equals("sticker")) {
                att.sticker = new Sticker();
                att.sticker.id = id;
            } else if (type.equals("gift")) {
                att.gift = new Gift();
                att.gift.id = id;
            } else if (type.equals("poll")) {
                att.poll = new VkPoll();
                att.poll.id = id;
                att.poll.owner_id = owner_id;
            } else if (type.equals("link")) {
                att.link = new Link();
                att.link.url = map.optString("attach" + i + "_url");
                att.link.title = Api.unescape(map.optString("attach" + i + "_title"));
            }
            attachments.add(att);
        }
        if (map.has("fwd")) {
            Attachment att = new Attachment();
            att.type = "message";
            att.message = new Message();
            attachments.add(att);
        }
        if (map.has("geo")) {
            Attachment att = new Attachment();
            att.type = "geo";
            att.geo = new Geo();
            attachments.add(att);
        }
        return attachments;
    }
}
