/*
 * Shows a dialog's attachments or messages screen. onCreate reads the chat, user, message,
 * important, thread-start and date extras, picks the header title from them, and passes the same
 * values to a DialogAttachmentsFragment as arguments. The fragment is added under
 * "MessageThreadFragment" only when none is found by that tag, so a recreated activity reuses the
 * restored one.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogAttachmentsActivity extends BaseActivity {

    public long chat_id;
    public long message_uid;
    public long message_id;
    public DialogAttachmentsFragment fragment;

    /**
     * The checks run in a fixed priority and the first match wins: with message_id 5 and important
     * true, the title is still label_menu_messages. A date counts only when it is non-null and
     * non-empty. With nothing set, the generic attachments title is returned.
     */
    public final int getTitleText(boolean important, boolean thread_start, String date){
        if(message_id!=0)
            return R.string.label_menu_messages;
        if(important)
            return R.string.important_messages;
        if(thread_start)
            return R.string.thread_start;
        if(!TextUtils.isEmpty(date))
            return R.string.label_menu_messages;
        return R.string.dialog_attachments;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_attachments_activity);

        chat_id = getIntent().getLongExtra("chat_id", 0);
        // The "user_id" extra is kept as message_uid and handed on under the message_uid key.
        message_uid = getIntent().getLongExtra("user_id", 0);
        message_id = getIntent().getLongExtra("message_id", 0);
        boolean important = getIntent().getBooleanExtra("important", false);
        boolean thread_start = getIntent().getBooleanExtra("thread_start", false);
        String date = getIntent().getStringExtra("date");

        setHeaderTitle(getTitleText(important, thread_start, date));

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment = (DialogAttachmentsFragment) getSupportFragmentManager().findFragmentByTag("MessageThreadFragment");
        if(fragment==null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new DialogAttachmentsFragment();
            Bundle args = new Bundle();
            // Chat and user ids use package-prefixed keys while the other values use bare keys,
            // and the fragment reads them by these exact names.
            args.putLong("com.zaltatro.app.chat_id", chat_id);
            args.putLong("com.zaltatro.app.message_uid", message_uid);
            args.putBoolean("important", important);
            args.putBoolean("thread_start", thread_start);
            args.putString("date", date);
            args.putLong("message_id", message_id);
            fragment.setArguments(args);
            fragmentTransaction.add(R.id.container, fragment, "MessageThreadFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    @Override
    public void onDestroy() {
        fragment = null;
        super.onDestroy();
    }
}
