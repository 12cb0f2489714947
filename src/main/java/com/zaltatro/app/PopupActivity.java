/*
 * Shows a small reply window for an incoming message, on top of the lock screen, and closes itself
 * after 15 seconds unless the user starts typing. startPopupActivity decides from settings and
 * notification state whether to launch it, passing the text, sender id and chat id as extras.
 * onCreate and onNewIntent read those extras through getValues. Typed text or a chosen sticker
 * goes into the send queue for the conversation, then the window closes and the conversation's
 * notification is cancelled. Once typing starts, isTyping keeps the window on its conversation:
 * later intents only update text from that same conversation and flag any other.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.ChatNotificationsHelper;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PopupActivity extends FragmentActivity {
	private TextView tv_title;
	private TextView tv_account_name;
	private TextView tv_message_body;
	private EditText et_new_message;
	private SmileKeyboard smileKeyboard;

	private String text;
	private long user_id, chat_id;
	private Handler handler;
	private MessageSendQueue queue;
	/**
	 * Set when the input gains focus or the smile button is pressed, and never cleared here. It
	 * stops the auto-close timer and keeps user_id and chat_id from being changed by new intents.
	 */
	private boolean isTyping = false;
	/**
	 * True when a message from another conversation arrived while typing, in which case
	 * finishAfterSend leaves the notification in place.
	 */
	private boolean hasAnotherMessage = false;

	private final View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus){
				setIsTyping();
			}
		}
	};

	/**
	 * Posted by setTimer with a 15 second delay. onDestroy sets it to null along with handler.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	private final View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMessage();
		}
	};

	private final View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMessageThread();
		}
	};

	private final View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with it.
		BaseActivity.GetTheme(this);
		setTheme(BaseActivity.Theme);
		LeakDetector.getInstance().monitorObject(this);
		ForceLocale.changeLocale(this);
		setContentView(R.layout.popup_reply_dialog);

		getValues(getIntent());

		// With no text, or with neither a sender id nor a chat id, there is nothing to show or
		// reply to, so the window closes before any view is set up.
		if (TextUtils.isEmpty(text) || (user_id == 0 && chat_id == 0)) {
			finish();
			return;
		}

		tv_title = findViewById(R.id.tv_title);
		tv_title.setOnClickListener(openClickListener);
		tv_message_body = findViewById(R.id.tv_message_body);
		tv_message_body.setOnClickListener(openClickListener);
		tv_account_name = findViewById(R.id.tv_account_name);
		et_new_message = findViewById(R.id.et_new_message);
		et_new_message.setOnFocusChangeListener(focusChangedListener);
		ImageButton btn_new_message_send = findViewById(R.id.btn_new_message_send);
		if(Build.VERSION.SDK_INT < 21){
			updateEditTextBg();
		}
		ImageButton btn_close_popup = findViewById(R.id.btn_close_popup);
		btn_new_message_send.setOnClickListener(sendClickListener);
		btn_close_popup.setOnClickListener(closeClickListener);

		// Order matters: the header and text need the views found above, and initQueue needs the
		// ids read by getValues.
		checkAccounts();
		updateHeader();
		updateTextField();
		initQueue();
		setTimer();
		setTop();
		initSmileKeyboard();
	}

	private void checkAccounts() {
		// The account name is shown only when more than one session exists and the current one has
		// an account.
		if(KApplication.sessions == null || KApplication.sessions.size() <= 1 || KApplication.session.account == null){
			tv_account_name.setVisibility(View.GONE);
			return;
		}
		tv_account_name.setVisibility(View.VISIBLE);
		tv_account_name.setText(KApplication.session.account.user_name);
	}

	private void getUserInThread(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList ids = new ArrayList();
				ids.add(user_id);
				// Fetches the missing sender, then redraws the header on the UI thread, which
				// reads the user from the database again.
				KApplication.getMissingUsers(ids);
				updateHeaderInUiThread();
			}
		}).start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		getValues(intent);
		// While typing, the timer and header are left alone, so the window neither closes nor
		// changes name. The text still follows getValues' rules.
		if(!isTyping) {
            setTimer();
            updateHeader();
        }
		updateTextField();
	}

	private void addSmile(String smileCode){
		SpannableStringBuilder text = new SpannableStringBuilder(smileCode);
		SmileHelper.insertSmiles(this, smileCode, text, false);
		et_new_message.getText().insert(et_new_message.getSelectionEnd(), text);
	}

	@Override
	public void onDestroy(){
		handler = null;
		finishRunnable = null;
		if(smileKeyboard != null){
			smileKeyboard.destroy();
		}
		smileKeyboard = null;
		super.onDestroy();
	}

	public static boolean showAlways() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_show_popup_always", true);
	}

	public static boolean screenLightUp() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_screen_light_up", true);
	}

	private void getValues(Intent intent){
		String _text = intent.getStringExtra("text");
		long _user_id = intent.getLongExtra("from_id", 0);
		long _chat_id = intent.getLongExtra("chat_id", 0);
		// Example: when replying to user 5 in a private chat (chat_id 0), a message from user 7
		// sets the flag, while one from user 5 just replaces the text.
		if(isTyping) {
			// While the user is typing, only a message from the same conversation replaces the text
			if((chat_id == 0 && user_id != _user_id) || chat_id != _chat_id) {
				hasAnotherMessage = true;
				return;
			}
			text = _text;
			hasAnotherMessage = false;
			return;
		}
		text = _text;
		user_id = _user_id;
		chat_id = _chat_id;
	}

	private void setTimer() {
		if (handler == null) {
			handler = new Handler();
		} else {
			dismissTimer();
		}
		// The window finishes 15 seconds after the last call, unless setIsTyping or a later
		// setTimer removes the pending runnable first.
		handler.postDelayed(finishRunnable, 15 * 1000);
	}

	private void updateTextField(){
		if(tv_message_body != null){
			tv_message_body.setText(SmileHelper.getSmiledText(this, text));
		}
	}

	private void setTop() {
		Window window = getWindow();

		// These flags let the window appear over the keyguard. The screen is also turned on when
		// key_screen_light_up is set, which it is by default.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if(screenLightUp()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	private void sendMessage(){
		String body = et_new_message.getText().toString();
		// Blank or whitespace-only text is refused with a toast, and the window stays open.
		if(body.trim().isEmpty()){
			BaseActivity.displayToast(getText(R.string.message_empty), this);
			return;
		}

		queue.add(body, user_id, chat_id, null, null, null, 0L);

		finishAfterSend();
	}

	private void sendSticker(Integer sticker_id) {
		// A sticker is queued with an empty body and the sticker id.
		queue.add("", user_id, chat_id, null, null, sticker_id, 0L);

		finishAfterSend();
	}

	private void finishAfterSend() {
		if(!hasAnotherMessage) {
			MessagesNotification.cancel(PopupActivity.this, ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(user_id)));
		}
		finish();
	}

	private void dismissTimer(){
		if(handler != null) {
			handler.removeCallbacks(finishRunnable);
		}
	}

	private void setIsTyping(){
		isTyping = true;
		// Cancels this conversation's notification and stops the auto-close timer, so the window
		// stays until the user sends or closes it.
		MessagesNotification.cancel(PopupActivity.this, ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(user_id)));
		dismissTimer();
	}

	private void updateEditTextBg(){
		int color = 0x8a000000;
		et_new_message.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateHeader(){
		if(tv_title == null){
			return;
		}
		// A positive chat_id takes its title from the stored chat name. Otherwise the sender's
		// name is used, and an unknown sender shows a placeholder while getUserInThread loads
		// them.
		if(chat_id > 0){
			String chat_title = KApplication.db.fetchChatName(chat_id, Long.parseLong(KApplication.session.getMid()));
			if(!TextUtils.isEmpty(chat_title)) {
				tv_title.setText(chat_title);
			} else {
				tv_title.setText(R.string.message);
			}
		}else{
			User user = KApplication.db.fetchUser(user_id);
			if(user != null) {
				tv_title.setText(user.first_name + " " + user.last_name);
			} else {
				tv_title.setText(R.string.message);
				getUserInThread();
			}
		}
	}

	private void updateHeaderInUiThread(){
		if(isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateHeader();
			}
		});
	}

	public static void startPopupActivity(Context context, String text, Long from_id, Long chat_id) {
        //Compatibility code for Android 10+
        if(Build.VERSION.SDK_INT >= 29){
            return;
        }

		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		// Each check below returns without showing anything: the popup setting (off by default), a
		// disabled chat, a thread whose message should not be shown, or, unless show-always is on,
		// any visible activity of the app.
		if (!mSettings.getBoolean("key_popup_reply1", false)){
			return;
		}

		if(ChatNotificationsHelper.isDisabledChat(KApplication.current, from_id, chat_id)){
			return;
		}

		long thread_id = ThreadIdHelper.makeThreadId(chat_id, from_id);

		if(!MessagesNotification.getShowMessage(KApplication.current, thread_id)) {
			return;
		}

		if(!PopupActivity.showAlways() && ActivityCounter.getVisibleCount() > 0) {
			return;
		}

		Intent intent = new Intent();
		intent.setClass(context, PopupActivity.class);
		// NEW_TASK lets the start work from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("text", text);
		intent.putExtra("from_id", from_id);
		intent.putExtra("chat_id", chat_id);
		context.startActivity(intent);
	}

	private void initQueue(){
		// The queue is keyed by the user id, or by the chat id when there is no user id, with 0 as
		// the second key.
		long _user_id = (user_id == 0 ? chat_id : user_id);
		queue = MessageSendQueueManager.getQueue(_user_id, 0L);
		// Held through a WeakReference so the queue does not keep the finished popup in memory.
		queue.activity = new WeakReference<>(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the smile keyboard's onKeyDown returns true, the activity's own key handling is
		// skipped and false is returned.
		if(smileKeyboard != null && smileKeyboard.onKeyDown()){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initSmileKeyboard(){
		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, findViewById(R.id.add_smile), listener, true);
		smileKeyboard.show_stickers_configure = false;
		smileKeyboard.registerEditText(et_new_message);
	}

	private void showMessageThread(){
		// Opens the full conversation, by chat id when it is positive and by user id otherwise,
		// then closes the popup.
		Intent intent = new Intent(this, MessageThreadActivity.class);
		if (chat_id > 0) {
			intent.putExtra("com.zaltatro.app.chat_id", chat_id);
		} else {
			intent.putExtra("com.zaltatro.app.message_uid", user_id);
		}
		startActivity(intent);
		finish();
	}

	private final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(et_new_message);
		}

		@Override
		public void selected(String smile) {
			addSmile(smile);
		}

		@Override
		public void stickerSelected(Integer sticker_id) {
			// Picking a sticker sends it at once and closes the window.
			sendSticker(sticker_id);
		}

		@Override
		public void smileButtonClick() {
			setIsTyping();
		}
	};
}
