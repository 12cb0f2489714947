/*
 * Shows one message thread and the header above it. onCreate takes the chat or user id from the
 * intent, or from the latest stored dialog when both are zero, and adds a MessageThreadFragment
 * under a fixed tag if none is attached yet. The activity owns the header (title, online icon,
 * chat edit button) and the smile keyboard, and passes menu, back key, refresh and keyboard events
 * on to the fragment. In two-pane mode a dialogs list on the left is shown or collapsed by a
 * stored preference. dialogSelected switches threads in place, and the online component is stopped
 * on finish only if onCreate started it.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;

public class MessageThreadActivity extends BaseActivity{
	public MessageThreadFragment fragment;
	public long chat_id;
	public long message_uid;
	public long group_id;
	/**
	 * Set only when onCreate found long polling not running and started the online component
	 * itself. onPause stops it on finish only in that case, so a poll started elsewhere keeps
	 * running.
	 */
	public boolean i_started_longpoll = false;
	public TextView header_text;
	public View iv_header_online;
	public FrameLayout fl_edit_button;
	/**
	 * Defaults to true, so the left pane is shown until the user hides it from the menu.
	 */
	public static boolean getShowLeftPane()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return pref.getBoolean("messages_show_left_pane", true);
	}
	public static void setShowLeftPane(boolean show)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		pref.edit().putBoolean("messages_show_left_pane", show).apply();
	}
	/**
	 * A positive chat_id selects a group chat and zeroes message_uid. Otherwise message_uid
	 * selects a one-to-one thread and chat_id becomes 0; for example, (42, 0) opens the thread
	 * with user 42. The draft is saved and read state is flushed while the fragment still shows
	 * the old thread, before displayThread switches it.
	 */
	public void dialogSelected(long message_uid, long chat_id)
	{
		if (chat_id > 0) {
			this.message_uid = 0;
			this.chat_id = chat_id;
		}
		else {
			this.message_uid = message_uid;
			this.chat_id = 0;
		}

		User user = KApplication.db.fetchUserFull(this.message_uid);
		fragment.saveDraft();
		fragment.markAllAsRead();
		fragment.displayThread(this.message_uid, this.chat_id);
		prepareHeader(user);
	}

	public void displayOnlineState(User u)
	{
		// The view reference is cleared in onDestroy.
		if (iv_header_online == null) return;
		if (u == null) iv_header_online.setVisibility(View.GONE);
		else
		{
			iv_header_online.setVisibility(u.online ? View.VISIBLE : View.GONE);
			// online_mobile is a nullable Boolean, so the mobile icon is chosen only when it is
			// non-null and true.
			if (u.online)
				((ImageView)iv_header_online).setImageResource(u.online_mobile != null && u.online_mobile ? R.drawable.mobile_online2 : R.drawable.green2);
		}
	}
	@Override
	public boolean fillMenuItems(Menu menu) {
		if (fragment != null)
			fragment.fillMenuItems(menu);
		// Only one of ids 0 and 1 is added, chosen by the current preference.
		// onOptionsItemSelected handles both ids.
		if (KApplication.isTwoPaneMessages())
		{
			if (getShowLeftPane())
				menu.add(Menu.NONE, 0, 500, R.string.hide_left_pane);
			else
				menu.add(Menu.NONE, 1, 500, R.string.show_left_pane);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 refreshes the smile keyboard pages. The returned "index" extra is the
		// section to open, or -1 when no data came back.
		if (requestCode == 0) {
			int opened_section = -1;
			if (data != null)
				opened_section = data.getIntExtra("index", -1);
			smileKeyboard.updatePages(opened_section);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_thread_activity);
		setupMenuButton();
		setupRefreshButton();
		
		chat_id = getIntent().getLongExtra("com.zaltatro.app.chat_id", 0);
		message_uid = getIntent().getLongExtra("com.zaltatro.app.message_uid", 0);
		int unread_count = getIntent().getIntExtra("unread_count", 0);
		group_id = getIntent().getLongExtra("group_id", 0);
		
		Session session = KApplication.session;
		// This must come before parsing getMid below, because there is no session to read it from.
		if (session == null)
		{
			finish();
			return;
		}
		long my_user_id = Long.parseLong(session.getMid());
		
		// With no thread given, the latest dialog id is split by ThreadIdHelper into its chat part
		// and its user part.
		if (chat_id == 0 && message_uid == 0)
		{
			long dialog_id;
			long ts = System.nanoTime();
			dialog_id = KApplication.db.fetchLatestDialog(my_user_id, group_id);
			Helper.reportDbReadDuration(ts, "mta_fetchLatestDialog", null);
			chat_id = ThreadIdHelper.getChatId(dialog_id);
			message_uid = ThreadIdHelper.getUserId(dialog_id);
		}

		FragmentManager fm = getSupportFragmentManager();
        fragment = (MessageThreadFragment)getSupportFragmentManager().findFragmentByTag("MessageThreadFragment");
        // Создаем фрагмент только в том случае, если фрагмент с кадром отсутствует
        if (fragment == null) {
        	FragmentTransaction ft = fm.beginTransaction();
            fragment = new MessageThreadFragment();
            Bundle args = new Bundle();
            args.putLong("com.zaltatro.app.chat_id", chat_id);
            args.putLong("com.zaltatro.app.message_uid", message_uid);
            args.putLong("group_id", group_id);
            args.putInt("unread_count", unread_count);
            fragment.setArguments(args);
        	ft.add(R.id.container, fragment, "MessageThreadFragment");
            // Allowing state loss lets the commit run even after the state has been saved, but the
            // added fragment may then be missing after a restore.
            ft.commitAllowingStateLoss();
        }
        header_text = (TextView) findViewById(R.id.header_text);
        fl_edit_button = (FrameLayout) findViewById(R.id.fl_edit_button);
        iv_header_online = findViewById(R.id.iv_header_online);
        
        findViewById(R.id.fl_read_button).setOnClickListener((v)->{
        	fragment.setAsRead(Long.toString(Long.MAX_VALUE));
        	showReadHint();
        	Helper.reportItemClick(this.getClass().getSimpleName(), "header_read_"+MessageThreadFragment.closeUnreadEnabled());
        });
        
        // When the layout contains a dialogs list, it is marked as the left pane and highlights
        // the current thread by its combined id.
        MessagesFragment dialogs_fragment = (MessagesFragment) fm.findFragmentById(R.id.dialogs);
        if (dialogs_fragment != null)
        {
        	dialogs_fragment.is_left_pane = true;
        	dialogs_fragment.selectDialog(ThreadIdHelper.makeThreadId(chat_id, message_uid));
        }
        if (KApplication.isTwoPaneMessages())
        	showHideLeftPane();
        smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, null, listener, true);
		if (!KApplication.longPoll.isStarted())
		{
			KApplication.online.start();
			i_started_longpoll = true;
		}
	}

	@Override
	public void onDestroy() {
		// Clearing these references makes callbacks that check for null do nothing once the
		// activity is gone.
		fragment = null;
		header_text = null;
		fl_edit_button = null;
		iv_header_online = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// Back goes to the fragment first and is consumed when the fragment returns true.
	    	if (fragment != null && fragment.onKeyDown())
	    		return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment's result is ignored, so ids 0 and 1 also toggle the pane here.
		if (fragment != null)
			fragment.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case 0:
				setShowLeftPane(false);
				showHideLeftPane();
				return true;
			case 1:
				setShowLeftPane(true);
				showHideLeftPane();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (fragment != null)
			fragment.saveDraft();
		super.onPause();
		if (isFinishing())
		{
			if (i_started_longpoll)
				KApplication.online.stop(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	    // The menu is rebuilt each time because the pane item's label depends on the current
	    // preference.
	    menu.clear();
	    fillMenuItems(menu);
	    return true;
	}
	
	@Override
	public void onRefreshButton() {
		if (fragment != null)
			fragment.onRefreshButton();
	}

	public void onSmileButton() 
	{
		smileKeyboard.smileButtonClick();
	}

	/**
	 * For a user thread, the name comes from the user; a virtual user id maps to a group whose
	 * name replaces it, and the online icon is hidden. For a chat, the name comes from the
	 * database and the edit button is shown. A null name leaves the header unchanged. With
	 * message_uid 0 and chat_id not positive, nothing changes.
	 */
	public void prepareHeader(User u)
	{
		String thread_name = null;
		if (message_uid != 0)
		{
			if (u != null)
			{
				thread_name = u.first_name+" "+u.last_name;
				displayOnlineState(u);
			}
			if (User.isVirtualUser(message_uid))
			{
				long virtual_group_id = User.virtualUserIdToGroupId(message_uid);
				Group g = KApplication.db.fetchGroup(virtual_group_id);
				if (g != null)
					thread_name = g.name;
				displayOnlineState(null);
			}
			fl_edit_button.setVisibility(View.GONE);
		} else if (chat_id > 0) {
			long my_user_id = Long.parseLong(KApplication.session.getMid());
			thread_name = KApplication.db.fetchChatName(chat_id, my_user_id);
			fl_edit_button.setVisibility(View.VISIBLE);
			iv_header_online.setVisibility(View.GONE);
			// Setting the listener again on each chat selection replaces the previous one.
			findViewById(R.id.fl_edit_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.editChat();
					Helper.reportItemClick(MessageThreadActivity.this.getClass().getSimpleName(), "header_chatsettings");
				}
			});
		}
		if (thread_name != null)
		{
			header_text.setText(thread_name);
			setTitle(thread_name);
		}
	}
	
	public void registerEditText(EditText edit_text) {
		smileKeyboard.registerEditText(edit_text);
	}
	public final void showHideLeftPane() 
	{
		View v = findViewById(R.id.dialogs_container);
		if (v == null)
			return;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		// A nonzero group_id always collapses the pane. Width 0 hides the pane without removing
		// it, and requestLayout applies the change.
		if (getShowLeftPane() && group_id == 0)
			params.width = Helper.getDIP(300);
		else
			params.width = 0;
		v.requestLayout();
	}
	public final void showReadHint() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The "rms" flag is written before the dialog is shown, so the hint appears only once.
		if (pref.getBoolean("rms", false))
			return;
		pref.edit().putBoolean("rms", true).apply();
		new AlertDialog.Builder(this).setMessage("Эта кнопка отмечает прочитанными все сообщения в диалоге. Если в нём есть непрочитанные.").create().show();
	}
	/**
	 * Forwards keyboard events to the fragment and ignores them once the fragment reference has
	 * been cleared.
	 */
	public final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
		
		@Override
		public void selected(String text) {
			if (fragment != null)
				fragment.addSmile(text);
		}
		@Override
		public void editTouch() {
			if (fragment != null)
				fragment.hideBotKeyboard();
		}
		@Override
		public void stickersConfigure() {
			if (fragment != null)
				fragment.showMyStickersActivity();
		}
		@Override
		public void stickerSelected(Integer id) {
			if (fragment != null)
				fragment.sendSticker(id);
		}
		@Override
		public void backspace() {
			if (fragment != null)
				fragment.onBackspace();
		}
	};
}
