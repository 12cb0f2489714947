package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zaltatro.utils.MessageRefreshDates;

import stubserver.Store;

/** Jobs 4, 5, 6 and 40: dialogs list, message thread, group chats, voice messages. */
// A tall screen, so that the lists show all their rows
@Config(qualifiers = "h1000dp")
public class MessagesJobTest extends AppTest {
    /** A new process has loaded no thread yet; the test's process keeps this between tests. */
    @Before
    public void forgetLoadedThreads() {
        MessageRefreshDates.reset();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** start() that closes the screen after the test, so that none of its windows lays out in the next one. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        screens.add(c);
        return c.setup().get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens)
            c.pause().stop().destroy();
    }

    /** Job 4: the list shows the stand-in's conversations; open one, mark one read, delete one. */
    @Test
    public void dialogsListOpensMarksReadAndDeletes() {
        signIn(1);
        DialogsActivity a = open(DialogsActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.lv_message_list);
        waitFor("dialogs", a, () -> shows(a, "Weekend trip") && shows(a, "Clara Smirnova"));
        // Dmitry's two unread messages are counted on his row; the unread filter keeps his alone.
        assertTrue(texts(row(lv, "Dmitry Sokolov")).contains("2"));
        a.onOptionsItemSelected(new RoboMenuItem(64));
        waitFor("unread only", a, () -> !shows(a, "Clara Smirnova") && shows(a, "Dmitry Sokolov"));
        a.onOptionsItemSelected(new RoboMenuItem(64));
        waitFor("all again", a, () -> shows(a, "Clara Smirnova"));

        click(lv, "Clara Smirnova");
        Intent open = nextStarted(a);
        assertEquals(MessageThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getLongExtra("com.zaltatro.app.message_uid", 0));

        longClick(lv, "Dmitry Sokolov", a.getString(R.string.mark_as_read));
        waitFor("read on the stand-in", () -> server.store().unread(1, 4) == 0);
        waitFor("counter gone", () -> !texts(row(lv, "Dmitry Sokolov")).contains("2"));

        longClick(lv, "Clara Smirnova", a.getString(R.string.delete_thread));
        a.findViewById(R.id.btn_delete).performClick();
        waitFor("deleted on the stand-in", () -> server.store().history(1, 3).isEmpty());
        waitFor("row gone", a, () -> !shows(a, "Clara Smirnova"));
        assertTrue(shows(a, "Weekend trip"));
    }

    /** Job 4: searching dialogs by name and messages by text shows what the stand-in finds. */
    @Test
    public void searchDialogsAndMessages() {
        signIn(1);
        SearchActivity s = open(SearchActivity.class, new Intent().putExtra("search_dialogs", true));
        ((EditText) s.findViewById(R.id.tb_search)).setText("Bor");
        waitFor("dialog found", s, () -> shows(s, "Boris Ivanov"));
        assertFalse(shows(s, "Clara"));

        SearchActivity m = open(SearchActivity.class, new Intent().putExtra("com.zaltatro.app.search_messages", true));
        EditText q = m.findViewById(R.id.tb_search);
        q.setText("lake");
        q.onEditorAction(0);
        waitFor("messages found", m, () -> shows(m, "I vote for the lake") && shows(m, "Lake it is"));
        assertFalse(shows(m, "tripod"));
    }

    /** Job 5: the thread shows the stand-in's history; a typed message is sent and shown. */
    @Test
    public void threadShowsHistoryAndSendsText() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("history", t, () -> shows(t, "I'll bring the tripod.") && shows(t, "here is the meeting point"));

        ((EditText) t.findViewById(R.id.et_new_message)).setText("See you at nine");
        t.findViewById(R.id.btn_new_message).performClick();
        waitFor("sent to the stand-in", () -> server.store().history(1, 2).stream()
                .anyMatch(m -> m.optString("text").equals("See you at nine") && m.optLong("from_id") == 1));
        waitFor("shown", t, () -> shows(t, "See you at nine"));
        assertEquals("", ((EditText) t.findViewById(R.id.et_new_message)).getText().toString());

        // A word with stickers offers them above the text; a tap sends the sticker.
        waitFor("the stand-in's sticker words", () -> StickerHints.get("love", 1) != null);
        ((EditText) t.findViewById(R.id.et_new_message)).setText("love");
        GridView hints = t.fragment.stickerHintsView.findViewById(R.id.emoticons_grid);
        waitFor("sticker offered", () -> hints.getAdapter().getCount() == 1 && hints.getChildCount() == 1);
        hints.getChildAt(0).performClick();
        waitFor("sticker on the stand-in", () -> server.store().history(1, 2).stream()
                .anyMatch(m -> m.optLong("sticker_id") == 3 && m.optLong("from_id") == 1));
    }

    /** Job 5: two documents are attached, one is taken off the attachments list, the other is sent. */
    @Test
    public void attachDocumentsAndSend() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("history", t, () -> shows(t, "here is the meeting point"));
        attachDocument(t, "packing-list.txt");
        attachDocument(t, "waves.gif");
        waitFor("two attachments", () -> texts(t.findViewById(R.id.tv_attachments_count)).contains("2"));

        t.findViewById(R.id.btn_add_attachment).performClick();
        chooseItem(t.getString(R.string.attachments_list));
        ShadowActivity.IntentForResult showList = shadowOf(t).getNextStartedActivityForResult();
        AttachmentsActivity list = open(AttachmentsActivity.class, showList.intent);
        waitFor("attachments listed", list, () -> shows(list, "packing-list.txt") && shows(list, "waves.gif"));
        menuItem(list.findViewById(R.id.lv_attachments_list), "waves.gif", list.getString(R.string.delete));
        list.finish();
        shadowOf(t).receiveResult(showList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor("one attachment", () -> texts(t.findViewById(R.id.tv_attachments_count)).contains("1"));

        t.findViewById(R.id.btn_new_message).performClick();
        waitFor("sent with the document", () -> server.store().history(1, 2).stream()
                .anyMatch(m -> m.optLong("from_id") == 1 && String.valueOf(m.optJSONArray("attachments")).contains("doc1_1")));
        assertFalse(server.store().history(1, 2).toString().contains("doc1_2"));
        waitFor("document in the thread", t, () -> shows(t, "packing-list.txt"));
    }

    /** Job 5: taking a document off the attachments list keeps the message picked to forward. */
    @Test
    public void removedAttachmentKeepsForwardedMessage() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("history", t, () -> shows(t, "here is the meeting point"));
        menuItem(lv, "here is the meeting point", t.getString(R.string.forward_here));
        t.findViewById(R.id.btn_forward).performClick();
        attachDocument(t, "packing-list.txt");
        waitFor("two attachments", () -> texts(t.findViewById(R.id.tv_attachments_count)).contains("2"));

        t.findViewById(R.id.btn_add_attachment).performClick();
        chooseItem(t.getString(R.string.attachments_list));
        ShadowActivity.IntentForResult showList = shadowOf(t).getNextStartedActivityForResult();
        AttachmentsActivity list = open(AttachmentsActivity.class, showList.intent);
        waitFor("attachments listed", list, () -> shows(list, "packing-list.txt"));
        menuItem(list.findViewById(R.id.lv_attachments_list), "packing-list.txt", list.getString(R.string.delete));
        list.finish();
        shadowOf(t).receiveResult(showList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor("one attachment", () -> texts(t.findViewById(R.id.tv_attachments_count)).contains("1"));

        ((EditText) t.findViewById(R.id.et_new_message)).setText("Look where we meet");
        t.findViewById(R.id.btn_new_message).performClick();
        waitFor("sent with the forwarded message", () -> server.store().history(1, 2).stream()
                .anyMatch(m -> m.optString("text").equals("Look where we meet") && Store.contains(m.optJSONArray("fwd"), 3L)));
    }

    /**
     * Job 5: in a chat a message gets a reaction and its reactors are listed; the readers of one's
     * own message are listed, and it is edited and deleted.
     */
    @Test
    public void chatMessageReactEditDelete() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class, new Intent().putExtra("com.zaltatro.app.chat_id", 1L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("history", t, () -> shows(t, "I vote for the lake") && shows(t, "Let's plan the route here"));

        menuItem(lv, "I vote for the lake", "❤ Нравится");
        waitFor("reaction on the stand-in", () -> server.store().get("messages", 8).optJSONArray("reactions") != null
                && server.store().get("messages", 8).optJSONArray("reactions").toString().contains("\"user_id\":1"));
        menuItem(lv, "I vote for the lake", t.getString(R.string.reactions));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("reactors", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Anna Petrova"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Who has read one's own message.
        menuItem(lv, "Let's plan the route here", t.getString(R.string.label_views));
        waitFor("readers", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).containsAll(
                        Arrays.asList("Boris Ivanov", "Clara Smirnova")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        menuItem(lv, "Let's plan the route here", t.getString(R.string.label_edit));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.et_message)).setText("Let's plan the route to the lake");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("edited on the stand-in", () -> server.store().get("messages", 7).optString("text").equals("Let's plan the route to the lake"));
        waitFor("edit shown", t, () -> shows(t, "Let's plan the route to the lake"));

        menuItem(lv, "Let's plan the route to the lake", t.getString(R.string.delete));
        t.findViewById(R.id.btn_forward).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted on the stand-in", () -> Store.contains(server.store().get("messages", 7).optJSONArray("deleted_for"), 1L));
        waitFor("gone", t, () -> !shows(t, "route to the lake"));
    }

    /** Job 5: a chat message is pinned, then the chat's history is saved to a text file. */
    @Test
    public void pinMessageAndSaveHistoryToFile() throws Exception {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class, new Intent().putExtra("com.zaltatro.app.chat_id", 1L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("history", t, () -> shows(t, "I vote for the lake"));
        menuItem(lv, "I vote for the lake", t.getString(R.string.more) + "...");
        chooseItem(t.getString(R.string.pin_message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("pinned on the stand-in", () -> server.store().chat(1).optLong("pinned") == 8);
        waitFor("pinned shown", () -> t.findViewById(R.id.pinned_container).getVisibility() == View.VISIBLE
                && texts(t.findViewById(R.id.pinned_container)).toString().contains("I vote for the lake"));

        t.onOptionsItemSelected(new RoboMenuItem(R.id.more));
        chooseItem(t.getString(R.string.label_save));
        MessageSaveActivity save = open(MessageSaveActivity.class, nextStarted(t));
        File dir = new File(save.getCacheDir(), "saved");
        ((EditText) save.findViewById(R.id.path)).setText(dir.getPath());
        ((EditText) save.findViewById(R.id.filename)).setText("chat.txt");
        save.findViewById(R.id.start).performClick();
        waitFor("saved", () -> save.findViewById(R.id.view3).getVisibility() == View.VISIBLE);
        String text = Files.readString(new File(dir, "chat.txt").toPath());
        assertTrue(text, text.contains("I vote for the lake") && text.contains("Let's plan the route here")
                && text.contains("Clara Smirnova"));
    }

    /** Job 5: a message picked in one thread is forwarded with a comment to another dialog. */
    @Test
    public void forwardMessageToAnotherDialog() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("history", t, () -> shows(t, "here is the meeting point"));
        menuItem(lv, "here is the meeting point", t.getString(R.string.label_forward));
        t.findViewById(R.id.btn_forward).performClick();

        MembersActivity pick = open(MembersActivity.class, nextStarted(t));
        // Clara is among the friends of the other tab too: wait for the dialogs' list itself.
        waitFor("dialogs to pick from", pick, () -> pick.findViewById(R.id.lv_message_list) != null
                && texts(pick.findViewById(R.id.lv_message_list)).contains("Clara Smirnova"));
        click(pick.findViewById(R.id.lv_message_list), "Clara Smirnova");
        NewMessageActivity compose = open(NewMessageActivity.class, nextStarted(pick));
        ((EditText) compose.findViewById(R.id.tb_new_message_text)).setText("Look where we meet");
        compose.findViewById(R.id.btn_new_message_send).performClick();
        waitFor("forwarded on the stand-in", () -> server.store().history(1, 3).stream()
                .anyMatch(m -> m.optString("text").equals("Look where we meet") && Store.contains(m.optJSONArray("fwd"), 3L)));
        waitFor("compose closed", compose::isFinishing);

        // In the other thread the forwarded message opens on its own screen.
        MessageThreadActivity clara = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 3L));
        waitFor("forward shown", clara, () -> shows(clara, "Look where we meet") && shows(clara, "here is the meeting point"));
        clickable(clara.findViewById(R.id.lv_message_thread), "Great, here is the meeting point").performClick();
        ForwardedMessagesActivity fwd = open(ForwardedMessagesActivity.class, nextStarted(clara));
        waitFor("forwarded message", fwd, () -> shows(fwd, "Great, here is the meeting point") && shows(fwd, "Boris Ivanov"));
    }

    /** Job 5: a message marked important in the thread is listed among the important ones. */
    @Test
    public void importantMessageListed() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("history", t, () -> shows(t, "Hi Anna! Are you coming on Saturday?"));
        menuItem(lv, "Hi Anna! Are you coming on Saturday?", t.getString(R.string.more) + "...");
        chooseItem(t.getString(R.string.make_important));
        waitFor("important on the stand-in", () -> Store.contains(server.store().get("messages", 1).optJSONArray("important"), 1L));

        DialogsActivity d = open(DialogsActivity.class, new Intent());
        d.onOptionsItemSelected(new RoboMenuItem(63));
        DialogAttachmentsActivity important = open(DialogAttachmentsActivity.class, nextStarted(d));
        waitFor("important listed", important, () -> shows(important, "Hi Anna! Are you coming on Saturday?"));
        assertFalse(shows(important, "tripod"));
    }

    /** Job 6: a chat made of two friends with a typed title is created and opened. */
    @Test
    public void createChat() {
        signIn(1);
        // Nobody picked: the screen says so and makes no chat.
        CreateChatActivity none = open(CreateChatActivity.class, new Intent());
        none.findViewById(R.id.btn_save).performClick();
        assertEquals(none.getString(R.string.toast_donot_selected_chat_members), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store().table("chats").size());

        CreateChatActivity c = open(CreateChatActivity.class, new Intent()
                .putExtra("com.zaltatro.app.chat_members", new ArrayList<>(Arrays.asList("2", "4"))));
        ((EditText) c.findViewById(R.id.et_chat_name)).setText("Parcel club");
        c.findViewById(R.id.btn_save).performClick();
        // where() reads the table under the store's lock, while the stand-in may be writing it.
        waitFor("chat on the stand-in", () -> !server.store().where("chats", ch -> ch.optString("title").equals("Parcel club")).isEmpty());
        JSONObject chat = server.store().where("chats", ch -> ch.optString("title").equals("Parcel club")).get(0);
        assertEquals(Arrays.asList(1L, 2L, 4L), ids(chat.optJSONArray("members")));
        waitFor("thread opened", c::isFinishing);
        Intent open = nextStarted(c);
        assertEquals(chat.optLong("id"), open.getLongExtra("com.zaltatro.app.chat_id", 0));
        MessageThreadActivity t = open(MessageThreadActivity.class, open);
        waitFor("chat title", t, () -> shows(t, "Parcel club"));
    }

    /** Job 6: the chat's members come from the stand-in; the title is edited and a friend invited. */
    @Test
    public void editChatTitleAndInvite() {
        signIn(1);
        EditChatActivity e = open(EditChatActivity.class, new Intent().putExtra("com.zaltatro.app.chat_id", 1L));
        waitFor("members", e, () -> shows(e, "Boris Ivanov") && shows(e, "Clara Smirnova"));

        e.findViewById(R.id.btn_chat_edit).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_chat_name)).setText("Lake weekend");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("title on the stand-in", () -> server.store().chat(1).optString("title").equals("Lake weekend"));
        assertTrue(shows(e, "Lake weekend"));

        e.findViewById(R.id.btn_add_member).performClick();
        MembersActivity m = open(MembersActivity.class, nextStarted(e));
        waitFor("friends", m, () -> shows(m, "Dmitry Sokolov"));
        click(m.findViewById(R.id.lv_user_list), "Dmitry Sokolov");
        assertTrue(m.isFinishing());
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        waitFor("member on the stand-in", () -> Store.contains(server.store().chat(1).optJSONArray("members"), 4L));
        waitFor("member shown", e, () -> shows(e, "Dmitry Sokolov"));
    }

    /** Job 40: a voice message is recorded in the thread, uploaded and sent. */
    @Test
    public void recordAndSendVoiceMessage() throws Exception {
        signIn(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("history", t, () -> shows(t, "here is the meeting point"));

        t.findViewById(R.id.voice).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.voice_recorder).getVisibility());
        // What the microphone gave: the recorder's stand-in writes no file.
        File recording = new File(t.getFilesDir(), "audiocomments/audiocomment.3gp");
        Files.write(recording.toPath(), new byte[] { 35, 33, 65, 77, 82, 10, 4, 0, 0, 0 });
        t.findViewById(R.id.voice_send).performClick();
        assertEquals(View.GONE, t.findViewById(R.id.voice_recorder).getVisibility());

        waitFor("voice message on the stand-in", () -> server.store().history(1, 2).stream()
                .anyMatch(m -> m.optLong("from_id") == 1 && m.optJSONArray("attachments") != null
                        && m.optJSONArray("attachments").toString().contains("audio_message")));
        JSONObject doc = server.store().table("docs").stream()
                .filter(d -> d.optBoolean("audio_message") && d.optLong("owner_id") == 1).findFirst().get();
        assertTrue(doc.has("file"));
        waitFor("shown in the thread", t, () -> shows(t, t.getString(R.string.record_audio)));
    }

    /** Job 5: a message the stand-in refuses shows the error and stays to be sent again. */
    @Test
    public void refusedMessageShowsErrorAndCanBeRetried() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 8L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        ((EditText) t.findViewById(R.id.et_new_message)).setText("Are you still there?");
        t.findViewById(R.id.btn_new_message).performClick();
        waitFor("error shown", () -> t.getString(R.string.access_denied).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store().history(1, 8).isEmpty());
        waitFor("kept in the thread", t, () -> shows(t, "Are you still there?"));
        click(lv, "Are you still there?");
        List<String> items = Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(String::valueOf).toList();
        assertTrue(items.toString(), items.contains(t.getString(R.string.retry_send)));
    }

    /** Job 5: scrolling to the top of a long thread loads the older page after the first one. */
    @Test
    public void olderHistoryLoadsOnScroll() {
        signIn(1);
        for (int i = 1; i <= 30; i++)
            server.store().incomingMessage(5, 1, String.format("Note %02d", i));
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 5L));
        ListView lv = t.findViewById(R.id.lv_message_thread);
        waitFor("first page", () -> lv.getCount() == 20);
        lv.setSelection(0);
        waitFor("at the top", () -> lv.getFirstVisiblePosition() == 0);
        t.fragment.scrollListener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("older page", () -> lv.getCount() == 30);
        lv.setSelection(0);
        waitFor("oldest shown", t, () -> shows(t, "Note 01"));
    }

    /** Job 6: after leaving a chat its screen offers to return, and returning rejoins it. */
    @Test
    public void leaveChatAndReturn() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class, new Intent().putExtra("com.zaltatro.app.chat_id", 1L));
        waitFor("history", t, () -> shows(t, "I vote for the lake"));
        t.onOptionsItemSelected(new RoboMenuItem(R.id.leave_conversation));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("left on the stand-in", () -> Store.contains(server.store().chat(1).optJSONArray("left"), 1L));

        t.onOptionsItemSelected(new RoboMenuItem(R.id.edit_chat));
        EditChatActivity e = open(EditChatActivity.class, nextStarted(t));
        waitFor("left shown", e, () -> shows(e, e.getString(R.string.toast_you_left_conversation)));
        assertEquals(View.VISIBLE, e.findViewById(R.id.ll_buttons2).getVisibility());
        e.findViewById(R.id.btn_return_to_conversation).performClick();
        waitFor("back on the stand-in", () -> Store.contains(server.store().chat(1).optJSONArray("members"), 1L));
        waitFor("members again", e, () -> e.findViewById(R.id.lv_members_list).getVisibility() == View.VISIBLE
                && shows(e, "Boris Ivanov"));
    }

    /** Job 40: without the microphone permission the app asks for it and records once it is given. */
    @Test
    public void voiceAsksForMicrophone() {
        signIn(1);
        MessageThreadActivity t = open(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("history", t, () -> shows(t, "here is the meeting point"));
        t.findViewById(R.id.voice).performClick();
        assertEquals(View.GONE, t.findViewById(R.id.voice_recorder).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(t).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        t.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(View.VISIBLE, t.findViewById(R.id.voice_recorder).getVisibility());
        t.findViewById(R.id.cancel_action).performClick();
        assertEquals(View.GONE, t.findViewById(R.id.voice_recorder).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** waitFor that tells what the screen showed when it timed out. */
    private static void waitFor(String what, Activity a, BooleanSupplier cond) {
        try {
            waitFor(what, cond);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + texts(a.getWindow().getDecorView()), e);
        }
    }

    private static List<Long> ids(JSONArray a) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.optLong(i));
        out.sort(null);
        return out;
    }

    private static View row(View list, String text) {
        AbsListView lv = (AbsListView) list;
        for (int i = 0; i < lv.getChildCount(); i++)
            for (String t : texts(lv.getChildAt(i)))
                if (t.contains(text))
                    return lv.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(lv));
    }

    /** Attaches one of the user's documents as the thread's attach menu picks it. */
    private void attachDocument(MessageThreadActivity t, String title) {
        t.findViewById(R.id.btn_add_attachment).performClick();
        chooseItem(t.getString(R.string.str_document));
        ShadowActivity.IntentForResult pick = shadowOf(t).getNextStartedActivityForResult();
        DocsActivity2 docs = open(DocsActivity2.class, pick.intent);
        waitFor("documents", docs, () -> shows(docs, title));
        click(docs.findViewById(R.id.docs), title);
        shadowOf(t).receiveResult(pick.intent, shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());
    }

    /** The innermost view with a click listener around the text in a row of the list. */
    private static View clickable(View list, String text) {
        View v = find(row(list, text), text);
        while (v != null && !v.hasOnClickListeners())
            v = (View) v.getParent();
        assertNotNull("something to tap at " + text, v);
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** A tap as AbsListView makes it: the adapter's id of the row is asked first. */
    private static void click(View list, String text) {
        AbsListView lv = (AbsListView) list;
        View row = row(lv, text);
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
    }

    /** A tap on a row, then the item of the menu it opens. */
    private static void menuItem(View list, String text, String item) {
        click(list, text);
        chooseItem(item);
    }

    private static void chooseItem(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = Arrays.stream(shadowOf(d).getItems()).map(String::valueOf).toList();
        int index = items.indexOf(item);
        assertTrue(item + " in the menu " + items, index >= 0);
        shadowOf(d).clickOnItem(index);
    }

    /** A long press on a row, then the item of the menu it opens. */
    private static void longClick(AbsListView lv, String text, String item) {
        View row = row(lv, text);
        int pos = lv.getPositionForView(row);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, lv.getAdapter().getItemId(pos));
        chooseItem(item);
    }
}
