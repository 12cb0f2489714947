package com.zaltatro.app;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.LocalLinkMovementMethod;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Builds and fills the rows of a message list. Rows are built in code and carry, as tags, what
 * MessageThreadFragment's item click and long click read back: the sender uid as the plain tag,
 * the name, the message id as a string, read state, direction, body, the Message and its position.
 */
public class MessageAdapterCore {
    public BaseActivity activity;
    /**
     * With two item types (chats, forwarded lists) outgoing rows sit on the right without avatar;
     * otherwise every row shows the sender's avatar and name.
     */
    public final boolean useTwoItems;
    /**
     * Ids of the messages picked for forwarding or deletion, as Long.
     */
    public ArrayList selectedMessages;
    /**
     * Send state of queued messages, keyed by the Message objects shown.
     */
    public HashMap states = new HashMap();
    public AttachmentsHelper attachmentsHelper;
    /**
     * The group whose messages are shown; its outgoing messages are signed with the group.
     */
    public Group group1;
    public WeakReference fragment;

    private final WeakHashMap holders = new WeakHashMap();
    private final GroupCache groupCache = new GroupCache();

    // The shared helper is abstract; each list keeps its own concrete one.
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {
        public AttachmentsHelper(BaseActivity activity, boolean big_photos, int left_pane_offset, boolean hasSidePanel, int side_panel_offset, int main_margin, int source) {
            super(activity, big_photos, left_pane_offset, hasSidePanel, side_panel_offset, main_margin, source);
        }
    }

    private static class Holder {
        LinearLayout row;
        ImageView avatar;
        LinearLayout bubble;
        TextView header;
        TextView body;
        LinearLayout messagesLt;
        AbsoluteLayout imageLt;
        LinearLayout linksLt;
        LinearLayout audioLt;
        LinearLayout giftLt;
        LinearLayout buttonsLt;
    }

    public MessageAdapterCore(BaseActivity activity, boolean use2ViewTypes) {
        this.activity = activity;
        this.useTwoItems = use2ViewTypes;
        // Photos get the width beside the avatar column. Messages have no audio source code of
        // their own, so playback is counted under the player's default 0.
        attachmentsHelper = new AttachmentsHelper(activity, true, 0, true, 0, 16, 0);
    }

    public void setMessageThreadFragment(MessageThreadFragment fragment) {
        this.fragment = new WeakReference(fragment);
    }

    public void destroy() {
        attachmentsHelper.destroy();
        attachmentsHelper = null;
        activity = null;
        fragment = null;
    }

    /**
     * true gives the highlight of an unread or active item, false the plain item background.
     */
    public static int getBgByTheme(boolean highlighted) {
        if (highlighted)
            return DialogsAdapter.getSelectedBgByTheme();
        return android.R.drawable.list_selector_background;
    }

    /**
     * Text of a service message. name is the author's name, uid the author and action_mid the
     * member acted on. The codes are those of Message.parseAction. Returns null for an ordinary
     * message.
     */
    public static String getActionMessage(Integer action, String name, Long action_mid, UserCache userCache, long uid, String action_text) {
        if (action == null || action == 0)
            return null;
        if (name == null)
            name = "";
        User author = userCache.get(uid);
        // sex 1 is female; the verb takes the feminine ending then.
        boolean female = author != null && author.sex != null && author.sex == 1;
        String target = "";
        if (action_mid != null) {
            User member = userCache.get(action_mid);
            if (member != null)
                target = member.first_name + " " + member.last_name;
        }
        boolean self = action_mid != null && action_mid == uid;
        String quoted = TextUtils.isEmpty(action_text) ? "" : " «" + action_text + "»";
        switch (action) {
            case 1:
                return name + (female ? " обновила" : " обновил") + " фотографию беседы";
            case 2:
                return name + (female ? " удалила" : " удалил") + " фотографию беседы";
            case 3:
                return name + (female ? " создала" : " создал") + " беседу" + quoted;
            case 4:
                return name + (female ? " изменила" : " изменил") + " название беседы на" + quoted;
            case 5:
                if (self)
                    return name + (female ? " вернулась" : " вернулся") + " в беседу";
                return name + (female ? " пригласила " : " пригласил ") + target;
            case 6:
                if (self)
                    return name + (female ? " вышла" : " вышел") + " из беседы";
                return name + (female ? " исключила " : " исключил ") + target;
            case 7:
                return name + (female ? " закрепила" : " закрепил") + " сообщение" + quoted;
            case 8:
                return name + (female ? " открепила" : " открепил") + " сообщение";
            case 9:
                return name + (female ? " присоединилась" : " присоединился") + " к беседе по ссылке";
        }
        return null;
    }

    /**
     * Rows of both directions have the same parts; is_out only decides the side they sit on when
     * two item types are used.
     */
    public View createNewView(ViewGroup parent, boolean is_out) {
        int pad = Helper.getDIP(6);
        Holder h = new Holder();
        h.row = new LinearLayout(activity);
        h.row.setOrientation(LinearLayout.HORIZONTAL);
        h.row.setPadding(pad, pad, pad, pad);
        h.row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keeps the list's item click working over clickable children such as links.
        h.row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        h.avatar = new ImageView(activity);
        h.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        h.avatar.setOnClickListener(avatarClick);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Helper.getDIP(40), Helper.getDIP(40));
        ap.rightMargin = pad;
        h.row.addView(h.avatar, ap);

        h.bubble = new LinearLayout(activity);
        h.bubble.setOrientation(LinearLayout.VERTICAL);
        h.bubble.setPadding(pad, pad / 2, pad, pad / 2);
        h.header = new TextView(activity);
        h.header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        h.header.setAlpha(0.7f);
        h.header.setSingleLine(true);
        h.header.setEllipsize(TextUtils.TruncateAt.END);
        h.bubble.addView(h.header);
        h.body = new TextView(activity);
        h.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        h.body.setMovementMethod(LocalLinkMovementMethod.getInstance());
        h.bubble.addView(h.body);
        h.messagesLt = vertical();
        h.bubble.addView(h.messagesLt);
        h.imageLt = new AbsoluteLayout(activity);
        h.bubble.addView(h.imageLt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        h.linksLt = vertical();
        h.bubble.addView(h.linksLt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        h.audioLt = vertical();
        h.bubble.addView(h.audioLt);
        h.giftLt = new LinearLayout(activity);
        h.giftLt.setOrientation(LinearLayout.HORIZONTAL);
        h.bubble.addView(h.giftLt);
        h.buttonsLt = vertical();
        h.bubble.addView(h.buttonsLt);

        boolean right = useTwoItems && is_out;
        if (right) {
            h.row.setGravity(Gravity.END);
            h.avatar.setVisibility(View.GONE);
            h.bubble.setGravity(Gravity.END);
            h.row.addView(h.bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            h.row.addView(h.bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        holders.put(h.row, h);
        return h.row;
    }

    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * user is the sender when known (null for groups and unknown users), me the account's own
     * user; messages is the list the row belongs to, for its position and for expanding forwarded
     * messages.
     */
    public void displayMessage(User user, Message msg, User me, View view, UserCache userCache, ArrayList messages) {
        Holder h = (Holder) holders.get(view);
        if (h == null)
            return;

        // Who the row is from: the group itself for a group's outgoing messages, the account for
        // other outgoing ones, else the sender (a group for virtual ids).
        long sender = msg.uid;
        String name = null;
        String photo = null;
        if (msg.is_out && group1 != null) {
            sender = User.groupIdToVirtualUserId(group1.gid);
            name = group1.name;
            photo = group1.photo_medium;
        } else if (msg.is_out && me != null) {
            sender = me.uid;
            name = me.first_name + " " + me.last_name;
            photo = me.photo_medium_rec;
        } else if (User.isVirtualUser(msg.uid)) {
            Group group = groupCache.get(msg.uid);
            if (group != null) {
                name = group.name;
                photo = group.photo_medium;
            }
        } else if (user != null) {
            name = user.first_name + " " + user.last_name;
            photo = user.photo_medium_rec;
        }

        boolean right = useTwoItems && msg.is_out;
        if (!right) {
            h.avatar.setVisibility(View.VISIBLE);
            KApplication.getImageLoader().DisplayImage(photo, h.avatar, true, 90, Helper.getAvaStubId(), true);
            h.avatar.setTag(R.id.img_posts_news_user_photo, sender);
        }

        // Header: name (left out on own messages in a chat), time, then marks for edited,
        // important and the send state of queued messages.
        StringBuilder header = new StringBuilder();
        if (!right && !TextUtils.isEmpty(name))
            header.append(name).append(" · ");
        header.append(Helper.getAgo(activity, msg.date));
        if (msg.update_time != 0)
            header.append(" ✎");
        if (Boolean.TRUE.equals(msg.important))
            header.append(" ★");
        Object state = states != null ? states.get(msg) : null;
        if (state == MessageSendQueue.MessageData.State.ERROR)
            header.append(" ⚠");
        else if (state != null)
            header.append(" ⏳");
        h.header.setText(header);

        String action = getActionMessage(msg.action, name, msg.action_mid, userCache, msg.uid, msg.action_text);
        String body = msg.body;
        if (action != null) {
            h.body.setText(action);
            h.body.setTypeface(null, Typeface.ITALIC);
            h.body.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(body)) {
            SpannableStringBuilder text = new SpannableStringBuilder(body);
            Linkify.addWebLinks(text);
            NewsCursorAdapter.spannableLink(text, activity, false);
            h.body.setText(SmileHelper.getSmiledText(activity, text));
            h.body.setTypeface(null, Typeface.NORMAL);
            h.body.setVisibility(View.VISIBLE);
        } else {
            h.body.setText("");
            h.body.setVisibility(View.GONE);
        }

        attachmentsHelper.displayAttachments(null, null, null, null, null, msg.attachments, activity,
                h.imageLt, h.linksLt, h.audioLt, h.giftLt, h.messagesLt, null, null, null, null, messages);
        displayInlineButtons(h, msg);

        // Picked messages light up the whole row, unread ones their bubble.
        boolean selected = selectedMessages != null && selectedMessages.contains(msg.mid);
        view.setBackgroundResource(getBgByTheme(selected));
        if (!msg.read_state)
            h.bubble.setBackgroundResource(getBgByTheme(true));
        else
            h.bubble.setBackground(null);

        view.setTag(Long.valueOf(msg.uid));
        view.setTag(R.id.tv_message_name, name);
        view.setTag(R.id.tv_message_body, String.valueOf(msg.mid));
        view.setTag(R.id.fl_button_compose, msg.read_state);
        view.setTag(R.id.action_faves, msg.is_out);
        view.setTag(R.id.audio, body);
        view.setTag(R.id.iv_ph_tag_border, msg);
        view.setTag(R.id.tv_ph_tag_name, messages != null ? messages.indexOf(msg) : -1);
    }

    /**
     * Inline keyboards of bots are shown under the message; a press goes to the thread screen,
     * which reads the BotButton from the tag. Without a thread screen there is nothing to send to.
     */
    private void displayInlineButtons(Holder h, Message msg) {
        h.buttonsLt.removeAllViews();
        MessageThreadFragment f = fragment != null ? (MessageThreadFragment) fragment.get() : null;
        if (f == null || msg.keyboard == null || !msg.keyboard.inline) {
            h.buttonsLt.setVisibility(View.GONE);
            return;
        }
        h.buttonsLt.setVisibility(View.VISIBLE);
        for (ArrayList<BotButton> line : msg.keyboard.buttons) {
            LinearLayout l = new LinearLayout(activity);
            l.setOrientation(LinearLayout.HORIZONTAL);
            for (BotButton button : line) {
                Button b = new Button(activity);
                b.setText(button.action_label);
                b.setAllCaps(false);
                b.setTag(button);
                b.setOnClickListener(f.botButtonClickListener);
                l.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            h.buttonsLt.addView(l);
        }
    }

    private final View.OnClickListener avatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long uid = (Long) v.getTag(R.id.img_posts_news_user_photo);
            if (uid == null || activity == null)
                return;
            // A negative uid stands for a group.
            if (User.isVirtualUser(uid)) {
                Helper.showGroup(User.virtualUserIdToGroupId(uid), activity);
                return;
            }
            NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
        }
    };
}
