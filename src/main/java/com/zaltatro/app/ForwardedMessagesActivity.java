/*
 * Shows the messages passed in through the intent in a list and offers a per-message menu for
 * replies, links and copying text. onCreate builds the adapter from the intent's list, then a
 * background thread requests unknown senders and posts a refresh to the UI thread. Tapping a row
 * reads the id, the text and the Message from the row's tags and builds a menu whose choices are
 * dispatched by code. The replies choice fetches the message again and opens it through callback
 * and showMessages.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @brief Экран пересланных сообщений
 */
public class ForwardedMessagesActivity extends BaseActivity {
    /**
     * Replaced by the intent's list in onCreate.
     */
    public ArrayList<Message> messages = new ArrayList<>();
    public MessageAdapter adapter;
    public ListView list;
    /**
     * The default of true matches the preference default read in onCreate.
     */
    public boolean showBubbles = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.forwarded_messages);
            setHeaderTitle(R.string.label_menu_messages);
            // Comes from the "messages" extra as a serialized list and is the adapter's data for
            // the whole screen.
            messages = (ArrayList<Message>) getIntent().getSerializableExtra("messages");
            list = (ListView) findViewById(R.id.lv_wall_message_list);
            showBubbles = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_messages_in_bubbles_2", true);
            if (showBubbles) {
                // In bubble mode the list uses a theme-based background and shows no dividers.
                findViewById(R.id.root_message_thread).setBackgroundResource(MessageThreadFragment.getBgByTheme());
                list.setDividerHeight(0);
            }
            // The session's own id is stored as a string, so it is parsed to load the current user
            // for the adapter.
            User my_user = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
            adapter = new MessageAdapter(messages, this, my_user, true);
            list.setAdapter(adapter);
            list.setOnItemClickListener(listener);
            // Starts after the adapter is set, so the later notifyDataSetChanged has an adapter to
            // refresh.
            getMissingUsersInThread();

        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public final Callback callback = new Callback(this) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object obj) {
            // Only the first fetched message is used to open the attachments screen.
            ArrayList<Message> messages = (ArrayList<Message>) obj;
            showMessages(messages.get(0));
        }
    };
    /**
     * Слушатель для нажатий на сообщения
     */
    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {
            // Rows carry three tags: the text used for link extraction and copying, the message id
            // as a string, and the Message itself.
            String video_link = (String) view.getTag(R.id.audio);
            String message_id = (String) view.getTag(R.id.tv_message_body);
            final Message message = (Message) view.getTag(R.id.iv_ph_tag_border);
            // Rows without an id get no menu.
            if (TextUtils.isEmpty(message_id))
                return;
            final long mid = Long.parseLong(message_id);
            createContextMenu(video_link, mid, message);
        }
    };

    public final void createContextMenu(final String video_link, final long mid, final Message message) {
        try {
            final ArrayList<MenuItemDetails> list = new ArrayList<>();
            final ArrayList<String> links = Helper.extractUrl(video_link, true);
            // Entries are added conditionally, so a message with id 0 and no links gets a
            // one-entry menu whose position 0 has code 6.
            if (mid != 0) {
                list.add(new MenuItemDetails(R.string.label_replies, 7));
            }
            if (!links.isEmpty())
                list.add(new MenuItemDetails(R.string.links, 5));

            list.add(new MenuItemDetails(R.string.copy_text, 6));
            
            Dialog dialog = new AlertDialog.Builder(this)
                    .setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (list.get(item).code) {
                                case 5:
                                    Helper.displayLinksMenu(links, ForwardedMessagesActivity.this);
                                    break;
                                case 6:
                                    Helper.copyText(MessageThreadFragment.getTextToCopy(video_link, message), ForwardedMessagesActivity.this);
                                    break;
                                case 7:
                                    // Uses the id held in the Message, not the mid argument; the
                                    // list holds that single id.
                                    final ArrayList<Long> messages_ids = new ArrayList<>(Arrays.asList(message.mid));
                                    new Thread(() -> {
                                        // The progress bar stays up for the length of the request
                                        // call on this thread.
                                        showProgressBar(true);
                                        KApplication.session.getMessagesById(messages_ids, callback, ForwardedMessagesActivity.this);
                                        showProgressBar(false);
                                    }).start();
                                    break;
                            }
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }


    /**
     * Collects one sender id per message, duplicates included.
     */
    private void getMissingUsers(final ArrayList<Message> messages) {
        ArrayList<Long> users = new ArrayList<>();
        for (final Message message : messages) {
            users.add(message.uid);
        }
        KApplication.getMissingUsers(users);
    }


    public final void getMissingUsersInThread() {
        new Thread(){
            @Override
            public void run() {
                getMissingUsers(messages);
                // Runs after the lookup on the same thread, so the newly fetched senders are
                // shown; the refresh itself is posted to the UI thread.
                redisplayData();
            }
        }.start();
    }
    
    public final void redisplayData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if onCreate failed before building it.
        if (adapter != null)
            adapter.destroy();
    }
    
    /**
     * Reads one serialized Message from the stream. On any failure it reports the error and
     * returns a placeholder Message whose body is an error text, so no exception reaches the
     * caller.
     */
    public static Message deserialize(DataInputStream dis) {
        try {
            ObjectInputStream objectinputstream = new ObjectInputStream(dis);
            return (Message) objectinputstream.readObject();
        }
        catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        } 
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

        Message message = new Message();
        message.body = "[Ошибка десериализации]";
        return message;
    }

    /**
     * Opens the attachments screen for the message's chat, sender and message id.
     */
    public final void showMessages(final Message mesasge) {
        final Intent newintent = new Intent(this, DialogAttachmentsActivity.class);
        newintent.putExtra("chat_id", mesasge.chat_id);
        newintent.putExtra("user_id", mesasge.uid);
        newintent.putExtra("message_id", mesasge.mid);
        startActivity(newintent);
    }
}
