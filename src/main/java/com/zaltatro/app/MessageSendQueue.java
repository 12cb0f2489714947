/*
 * Queues outgoing messages for one conversation and sends them one at a time through
 * MessageSender. add builds a local Message with display attachments via fillAttachments, appends
 * a MessageData entry and starts sending when idle. send hands the entry at current_message to a
 * new MessageSender, whose results come back through senderCallback. On success nextStep drops
 * that entry and sends the one that moves into the same index; on failure the entry is marked
 * ERROR and kept, and the queue either stops (IOException) or moves past it. is_sending,
 * current_message and the messages list are shared by all these paths.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Geo;
import com.zaltatro.app.api.Link;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Sticker;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.TimeFix;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class MessageSendQueue {
    /**
     * Pending entries in send order; the entry at current_message is the one in flight, and
     * entries before it are ones left in ERROR after a non-IO failure.
     */
    public final ArrayList<MessageData> messages = new ArrayList<>();
    /**
     * True from send() until the queue runs out or stops on an IOException; add() only calls
     * start() while it is false.
     */
    public boolean is_sending = false;
    public Session session;

    /**
     * Held weakly so a queued message does not keep a closed screen alive; send() passes null to
     * MessageSender when it is unset or cleared.
     */
    public WeakReference activity;

    /**
     * Index into messages of the entry being sent; start() resets it to 0, so a restart resends
     * from the first entry, ERROR ones included.
     */
    public int current_message = 0;

    public MessageSendQueue(Session session) {
        this.session = session;
    }

    /**
     * Same as the full overload with no forwarded messages and no payload.
     */
    public void add(String text, long uid, long chat_id, ArrayList<String> attachments, ArrayList<Object> attachments_objects, Integer sticker_id, long group_id) {
        add(text, uid, chat_id, attachments, attachments_objects, sticker_id, group_id, null, null);
    }

    public void add(String text, long uid, long chat_id, ArrayList<String> attachments, ArrayList<Object> attachments_objects, Integer sticker_id, long group_id, ArrayList<Long> forward_messages, String payload) {
        // Rejects a message whose text is blank after trimming, that has no sticker, and that has
        // either no attachment strings or just one alongside a reply. Forwarded ids alone do not
        // make it non-empty here.
        if (text.trim().isEmpty() && (attachments == null || attachments.isEmpty() || onlyReplyInAttachments(attachments, forward_messages)) && sticker_id == null) {
            // A Toast needs the main Looper, so it is shown only there; on any other thread the
            // message is dropped without notice.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(KApplication.current, R.string.message_empty, Toast.LENGTH_LONG).show();
            }
            return;
        }
        MessageData md = new MessageData();
        Message m = new Message();
        m.body = text;
        m.is_out = true;
        m.uid = uid;
        // In a group chat the sender is the current account, so uid is replaced with the session's
        // own id.
        if (chat_id != 0) {
            m.uid = Long.parseLong(KApplication.session.getMid());
        }
        m.chat_id = chat_id;

        m.date = TimeFix.unfix(System.currentTimeMillis() / 1000);
        m.important = false;
        md.message = m;

        // Builds the local attachment list on m; the raw strings and objects are also kept on the
        // entry because MessageSender needs them for the request.
        fillAttachments(attachments, attachments_objects, m, sticker_id, forward_messages, group_id);

        md.attachments = attachments;
        md.attachments_objects = attachments_objects;
        md.sticker_id = sticker_id;
        md.group_id = group_id;
        md.forward_messages = forward_messages;
        md.payload = payload;

        messages.add(md);
        // Only starts the chain when idle; otherwise the running chain reaches this entry through
        // nextStep or the error callback.
        if (!is_sending) {
            start();
        }
    }

    /**
     * Turns attachment strings into Attachment objects on msg, then adds the sticker and forwarded
     * messages. Most strings are a type prefix followed by owner_id_item_id, e.g. "video12_345"
     * gives owner 12, id 345. attachments_objects must run parallel to attachments, since index i
     * is used for the photo fallback and for audio messages. Any exception, caught at the bottom,
     * ends the whole fill, leaving msg with whatever was added so far.
     */
    public static void fillAttachments(ArrayList<String> attachments, ArrayList<Object> attachments_objects, Message msg, Integer sticker_id, ArrayList<Long> forward_messages, long group_id) {
        try {
            if (attachments != null) {
                for (int i = 0; i < attachments.size(); ++i) {
                    String attachment = attachments.get(i);
                    if (attachment.startsWith("photo")) {
                        attachment = attachment.substring("photo".length());
                        String[] spl = attachment.split("_");
                        long owner_id = Long.parseLong(spl[0]);
                        long photo_id = Long.parseLong(spl[1]);
                        Photo photo = KApplication.db.fetchPhotoFull(photo_id, owner_id);
                        // With no database record the photo falls back to the object at the same
                        // index; if that is not a Photo the cast fails, the error is reported and
                        // the photo is skipped.
                        if (photo == null) {
                            try {
                                photo = (Photo) attachments_objects.get(i);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Helper.reportError(e, attachments_objects.get(i).toString() + "|" + attachment);
                            }
                        }

                        if (photo != null) {
                           Attachment att = new Attachment();
                           att.type = "photo";
                           att.photo = photo;
                           msg.attachments.add(att);
                        }
                    } else if (attachment.startsWith("audio_playlist")) {
                        attachment = attachment.substring("audio_playlist".length());
                        String[] spl = attachment.split("_");
                        long owner_id = Long.parseLong(spl[0]);
                        long album_id = Long.parseLong(spl[1]);
                        Link linkobj = new Link();
                        AudioAlbum album = KApplication.db.fetchAudioAlbum(owner_id, album_id);
                        if (album != null) {
                            linkobj.title = album.title;
                        }
                        // The link is built even when the album is not in the database; only the
                        // title is then left unset.
                        linkobj.url = AudioAlbum.getLink(album_id, owner_id, null);

                        Attachment att = new Attachment();
                        att.type = "link";
                        att.link = linkobj;
                        msg.attachments.add(att);
                    } else if (attachment.startsWith("audio_message")) {
                        Attachment att = new Attachment();
                        att.type = "audio";
                        // Voice messages take the object at the same index as is, with no database
                        // lookup.
                        att.audio = (Audio) attachments_objects.get(i);
                        msg.attachments.add(att);
                    } else if (attachment.startsWith("audio")) {
                        attachment = attachment.substring("audio".length());
                        String[] spl = attachment.split("_");
                        long owner_id = Long.parseLong(spl[0]);
                        long audio_id = Long.parseLong(spl[1]);
                        Audio audio = KApplication.db.fetchAudio(audio_id, owner_id);
                        Attachment att = new Attachment();
                        att.type = "audio";
                        att.audio = audio;
                        msg.attachments.add(att);
                    } else if (attachment.startsWith("video")) {
                        attachment = attachment.substring("video".length());
                        String[] spl = attachment.split("_");
                        long owner_id = Long.parseLong(spl[0]);
                        long video_id = Long.parseLong(spl[1]);
                        Video video = KApplication.db.fetchVideo(video_id, owner_id);
                        // Unlike photos and docs, a missing video is reported and the attachment
                        // is still added, with a null video.
                        if (video == null) {
                            Helper.reportError(new Exception("Failed to fetch video"), "video_id=" + video_id + " owner_id=" + owner_id);
                        }
                        Attachment att = new Attachment();
                        att.type = "video";
                        att.video = video;
                        msg.attachments.add(att);
                    } else if (attachment.startsWith("doc")) {
                        attachment = attachment.substring("doc".length());
                        String[] spl = attachment.split("_");
                        long owner_id = Long.parseLong(spl[0]);
                        long doc_id = Long.parseLong(spl[1]);
                        Document doc = KApplication.db.fetchDocFull(doc_id, owner_id);
                        if (doc != null) {
                            Attachment att = new Attachment();
                            att.type = "doc";
                            att.document = doc;
                            msg.attachments.add(att);
                        }
                    } else if (attachment.startsWith("location:")) {
                        // Location strings go through Helper; the first two returned values become
                        // latitude and longitude.
                        String[] coord = Helper.parseLocationString(attachment);
                        Attachment att = new Attachment();
                        att.type = "geo";
                        att.geo = new Geo();
                        att.geo.lat = coord[0];
                        att.geo.lon = coord[1];
                        msg.attachments.add(att);
                    } else if (attachment.startsWith("wall")) {
                        // Wall posts are added as a bare typed attachment with no content.
                        Attachment att = new Attachment();
                        att.type = "wall";
                        msg.attachments.add(att);
                    } else if(attachment.startsWith("poll")) {
                        // Every occurrence of "poll" is removed and the part after the first
                        // underscore is the poll id, e.g. "poll7_88" gives id 88; the owner passed
                        // to the lookup is the current account.
                        attachment = attachment.replace("poll", "");
                        long poll_id = Long.parseLong(attachment.split("_")[1]);
                        VkPoll poll = KApplication.db.fetchPoll(poll_id, Long.parseLong(KApplication.session.getMid()));
                        if (poll != null) {
                            Attachment att = new Attachment();
                            att.type = "poll";
                            att.poll = poll;
                            msg.attachments.add(att);
                        }
                    } else if (attachment.startsWith("story")) {
                        Attachment att = new Attachment();
                        att.type = "link";
                        att.link = new Link();
                        att.link.title = KApplication.current.getString(R.string.stories);
                        // Stories become a plain link with the raw attachment string appended to
                        // the base address.
                        att.link.url = "https://messenger.example/" + attachment;
                        msg.attachments.add(att);
                    }
                }
            }

            if (sticker_id != null) {
                Attachment att = new Attachment();
                att.type = "sticker";
                att.sticker = new Sticker();
                att.sticker.id = sticker_id;
                // Three sizes of sticker image address are built from the API server; a non-null
                // Vmoji value replaces all three.
                att.sticker.photo_64 = com.zaltatro.app.api.Api.server("https://messenger.example") + "/sticker/1-"+ sticker_id + "-64";
                att.sticker.photo_128 = com.zaltatro.app.api.Api.server("https://messenger.example") + "/sticker/1-"+ sticker_id + "-128";
                att.sticker.photo_256 = com.zaltatro.app.api.Api.server("https://messenger.example") + "/sticker/1-"+ sticker_id + "-256";
                String vmoji = Vmoji.get(sticker_id);
                if (vmoji != null) {
                    att.sticker.photo_64 = vmoji;
                    att.sticker.photo_128 = vmoji;
                    att.sticker.photo_256 = vmoji;
                }
                msg.attachments.add(att);
            }

            // Parsed once here; a session id that is not a number throws and ends the fill before
            // any forwards are added.
            long mid = Long.parseLong(KApplication.session.getMid());

            if (forward_messages != null) {
                // Sorts the caller's list in place, which is the same list later stored in
                // md.forward_messages; negative reply ids end up ahead of positive forward ids.
                Collections.sort(forward_messages);
                for (Long forward_message_id : forward_messages) {
                    Message forward_message;
                    // Negative ids are replies, stored as -cmid
                    if (forward_message_id > 0) {
                        forward_message = KApplication.db.fetchMessage(mid, forward_message_id, group_id);
                    } else {
                        // A reply id -n is looked up by conversation-local cmid n in this
                        // message's peer, e.g. -42 fetches cmid 42.
                        forward_message = KApplication.db.fetchMessageByCmid(msg.uid, msg.chat_id, mid, group_id,
                                (int) -forward_message_id);
                    }

                    // An unknown message still gets an entry, with a placeholder body asking to
                    // refresh the list.
                    if (forward_message == null) {
                        forward_message = new Message();
                        forward_message.body = "[Обновите список сообщний]";
                    }

                    // For replies, nested forwarded messages are stripped; --i keeps the index on
                    // the element that shifted into the removed slot.
                    if (forward_message_id < 0) {
                        for (int i = 0; i < forward_message.attachments.size(); ++i) {
                            if (forward_message.attachments.get(i).type.equals("message")) {
                                forward_message.attachments.remove(i);
                                --i;
                            }
                        }
                    }

                    Attachment att = new Attachment();
                    att.type = "message";
                    att.message = forward_message;
                    msg.attachments.add(att);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Called after a successful send: removing the entry in flight moves the next one into the
     * same index, which is then sent, or the queue is marked idle. Exceptions are reported, not
     * rethrown.
     */
    public final void nextStep() {
        try {
            if (current_message < messages.size()) {
                messages.remove(current_message);
            }

            if (current_message < messages.size()) {
                send();
            } else {
                is_sending = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * True when the first forwarded id is negative (a reply) and there is exactly one attachment
     * string, e.g. one attachment with forwards [-5]; add treats that as no content.
     */
    public final boolean onlyReplyInAttachments(ArrayList<String> attachments, ArrayList<Long> forward_messages) {
        boolean has_reply = forward_messages != null && !forward_messages.isEmpty() && forward_messages.get(0) < 0;
        boolean has_only1_attachments = attachments != null && attachments.size() == 1;
        return (has_reply && has_only1_attachments);
    }

    /**
     * Removes a queued entry by index; indexes at or past the end are ignored.
     */
    public void remove(int idx) {
        if (idx >= messages.size()) {
            return;
        }
        // The entry in flight stays until its request completes.
        if (is_sending && idx == current_message) {
            return;
        }
        // Removing an earlier, failed entry shifts the in-flight one down, so current_message
        // follows it.
        if (is_sending && idx < current_message) {
            --current_message;
        }
        messages.remove(idx);
    }

    /**
     * One queued message: the local Message plus the raw inputs MessageSender needs to send it.
     * The list fields start empty, but add overwrites them with the caller's values, which may be
     * null.
     */
    public static class MessageData {
        public enum State {
            QUEUE,
            SENDING,
            ERROR
        }
        public Message message;
        public ArrayList<String> attachments = new ArrayList<>();
        public ArrayList<Object> attachments_objects = new ArrayList<>();
        public Integer sticker_id;
        public long group_id;
        /**
         * QUEUE until send() picks the entry, then SENDING; ERROR after a failed send.
         */
        public State state = State.QUEUE;
        public ArrayList<Long> forward_messages;
        public String payload;
    }

    /**
     * Receives MessageSender results; only refreshed and error move the queue on.
     */
    public final MessageSender.MessageSenderCallback senderCallback = new MessageSender.MessageSenderCallback() {
        @Override
        public void start() {
        }

        @Override
        public void ready() {
        }

        @Override
        public void refreshed() {
            // refreshed comes after the sent message is stored, so the entry can now leave the
            // queue.
            nextStep();
        }

        @Override
        public void error(Throwable e, String text, ArrayList<String> attachments, ArrayList<Object> attachments_objects) {
            // Marks the failed entry, then sends the new-messages broadcast.
            if (current_message < messages.size()) {
                messages.get(current_message).state = MessageData.State.ERROR;
            }
            MessageSender.sendMessagesBroadcast();

            // On an IOException the queue stops with current_message still on the failed entry;
            // the next add restarts from index 0.
            if (e instanceof IOException) {
                is_sending = false;
                return;
            }

            // Other errors leave the failed entry in the list and move on to the next index.
            if (++current_message < messages.size()) {
                send();
            } else {
                is_sending = false;
            }
        }
    };

    /**
     * Sends the entry at current_message, so callers must make sure that index exists. The request
     * runs on MessageSender's own thread and reports back through senderCallback.
     */
    public final void send() {
        is_sending = true;

        MessageData md = messages.get(current_message);
        md.state = MessageData.State.SENDING;

        Message m = md.message;
        Activity act = null;
        if (activity != null) {
            act = (Activity) activity.get();
        }

        // The message type is passed as null.
        MessageSender sender = new MessageSender(act, m.body, m.uid, m.chat_id, null, senderCallback, md.attachments, md.attachments_objects, md.forward_messages, md.sticker_id, md.group_id, md.payload);
        sender.sendMessage(session);
    }

    /**
     * Starts from the first entry; an empty queue leaves is_sending unchanged.
     */
    public void start() {
        current_message = 0;
        if (messages.isEmpty()) {
            return;
        }
        send();
    }
}
