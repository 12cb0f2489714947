package com.zaltatro.app;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.HiddenPinnedMessages;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.MessageThreadBgHelper;
import com.zaltatro.utils.TimerTextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class MessageThreadFragment extends BaseFragment {
	public long message_uid, thread_id, group_id, chat_id;
	public ListView lv_message_thread;
	public MessageAdapter thread_list_adapter;
	public final ArrayList<Integer> selectedMessages=new ArrayList<>();
	public EditText et_new_message;
	public View sendButton;
	public long account_id;
	public long lastCall;
	public ArrayList<Object> attachments;
	public BotKeyboard botKeyboard;
	public ImageView botKeyboardButton;
	public LinearLayout view_bot_buttons;
	public ArrayList<Long> forward_messages;
	public ArrayList<Object> attachments_objects;
	public ArrayList<Message> messages;
	public VoiceRecorder rec;
	public User user;
	public ImageView voiceButton;
	public boolean speakerphone_disabled;
	public MentionsAdapter mentionHintsAdapter;
	public PopupWindow mentionHintsWindow;
	public View pinned_container;
	public final View.OnClickListener botButtonClickListener;

	public void setAsRead(String peer){
		// peer must be a decimal number; anything else throws NumberFormatException.
		long mid=Long.parseLong(peer);

		ArrayList<Long> ids=getUnreadIncomingMessages(mid);
		if (ids.isEmpty()) return;
		setAsRead(ids);
	}
	/**
	 * The local database and the UI are marked read before the server request, so the message
	 * shows as read even when the throttle skips the request. Collections.max throws on an empty
	 * list, so ids must hold at least one id; the String overload returns early when the list is
	 * empty.
	 */
	public final void setAsRead(final ArrayList<Long> ids){
		KApplication.db.setMessageReadState(ids, true, account_id, group_id);
		displayAsRead(ids);
		Thread marker=new Thread(){
			@Override
			public void run() {
				if (KApplication.session == null) return;
				// send at most one mark-as-read request per 0.5 s
				long t = System.nanoTime();
				if (t - lastCall < 500000000) return;
				lastCall = t;
				KApplication.getSession(group_id).markAsRead(Collections.max(ids), getPeerId(), null, getActivity());
			}
		};
		marker.start();
		KApplication.newMessageCounter.decrease(1);

		// Resets the unread count of the thread identified by chat_id and message_uid.
		long thread1=ThreadIdHelper.makeThreadId(chat_id, message_uid);
		KApplication.db.setUnreadCountInChat(thread1, account_id, 0, group_id);

	}

	/**
	 * The bot button shows only when the input is empty, there are no attachments and the keyboard
	 * has buttons. attachments must be non-null.
	 */
	public final void setBotButtonsVisibility() {
		boolean show=et_new_message!=null && et_new_message.getText().length()>0 ? false : true;
		if (attachments.isEmpty()==false) show=false;
		if (botKeyboard==null || botKeyboard.buttons.isEmpty()) show=false;
		if (botKeyboardButton!=null) botKeyboardButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public final void setCutomBackground(Uri uri) {
		// The background is keyed by message_uid, or by chat_id when message_uid is 0. The cache
		// entry under that same key is removed so that the new image is loaded instead of the
		// cached one.
		long thread_id=message_uid;
		if (thread_id==0) thread_id=chat_id;
		MessageThreadBgHelper.put(thread_id, MessageThreadBackground.makeLocalCopy(uri,thread_id).toString());

		KApplication.getImageLoader().memoryCache.remove("[message_thread_background]"+thread_id);
		checkChatBackground();

	}

	/**
	 * Turning the speakerphone on is ignored unless it was turned off here before. Turning it off
	 * always applies and records that state.
	 */
	public final void setSpeakerphoneEnabled(boolean value){
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		if (!speakerphone_disabled) {
			if (value) return;
		}
		audioManager.setSpeakerphoneOn(value);
		speakerphone_disabled=!value;
	}

	public void setVoiceButtonVisibility(){
		if (!isVoiceButtonEnabled()) return;
		if (et_new_message==null) return;
		boolean showVoice=et_new_message.getText().length()==0;
		// a forwarded dialog (negative id) counts as one attachment
		boolean hideSendFwd=forward_messages!=null && !forward_messages.isEmpty() && forward_messages.get(0)<0;
		// With a forwarded dialog, one attachment still leaves the voice button visible. For
		// example, 1 attachment plus forward id -5 means voice is shown.
		if (attachments.size()>(hideSendFwd ? 1 : 0)) showVoice=false;
		// The voice and send buttons are mutually exclusive.
		voiceButton.setVisibility(showVoice ? View.VISIBLE : View.GONE);
		sendButton.setVisibility(showVoice ? View.GONE : View.VISIBLE);
	}

	public final void showAttachments() {
		Intent intent=new Intent();
		intent.setClass(getActivity(), AttachmentsActivity.class);
		intent.putExtra("com.zaltatro.app.is_thread_attachments",true);
		intent.putExtra("attachments",attachments);
		intent.putExtra("attachments_objects",attachments_objects);
		intent.putExtra("forward_messages",forward_messages);
		startActivityForResult(intent, 14);
	}
	public final void showBackgroundDialog(){

		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		CharSequence[] items={
				getString(R.string.label_select_another),
				getString(R.string.delete)
		};
		builder.setTitle(R.string.title_chat_background).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					showGallery();
				}else
					MessageThreadFragment._$$Nest$mclearBackground(MessageThreadFragment.this);

			}
		});

		builder.create().show();

	}

	public final void showBotKeyboard(boolean update){
		if (view_bot_buttons==null) return;
		// Inline keyboards are never shown in this panel.
		if (botKeyboard==null || botKeyboard.buttons.isEmpty() || botKeyboard.inline ) return;
		Helper.hideKeyboard(getActivity());
		((MessageThreadActivity)getActivity()).smileKeyboard.onKeyDown();
		// update rebuilds the buttons and reveals the panel only when there is no draft text or
		// attachment. Otherwise the existing panel is revealed after 200 ms without rebuilding.
		if (update) {
			view_bot_buttons.removeAllViews();
			BotKeyboardHelper.fillKeyboard(this.botKeyboard,view_bot_buttons,getContext(),this.botButtonClickListener,0L);
			if (et_new_message.getText().length()==0 && attachments.isEmpty()) {
				visibleBotKeyboard();
			}
		}else view_bot_buttons.postDelayed(new Runnable() {
			@Override
			public void run() {
				visibleBotKeyboard();
			}
		}, 200);
	}

	public final void showBotKeyboardInUiThread(){
		// Can be called from any thread. It returns when the fragment is no longer attached.
		if (getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showBotKeyboard(true);
				setBotButtonsVisibility();
			}
		});

	}

	public final void showConfirmDeleteMessagesDialog() {
		final boolean can_delete_for_all=canDeleteForAll();
		final boolean can_report_spam=canReportSpam();
		View customView= LayoutInflater.from(getActivity()).inflate(R.layout.delete_for_all_checkbox,null);
		final CheckBox cb_delete_for_all= (CheckBox) customView.findViewById(R.id.cb_delete_for_all);
		final CheckBox cb_report_spam= (CheckBox) customView.findViewById(R.id.report_spam);
		
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A checkbox value counts only when that option is allowed; hidden boxes are
				// ignored.
				boolean delete_for_all=can_delete_for_all ? cb_delete_for_all.isChecked() : false;
				boolean report_spam=can_report_spam ? cb_report_spam.isChecked() : false;
				MessageThreadFragment._$$Nest$mdeleteSelectedMessages(MessageThreadFragment.this, delete_for_all, report_spam);
			}
		};
		DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearSelectedMessages();
			}
		};
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity()).setMessage(R.string.label_confirm_delete);
		// The checkbox view is attached only if at least one option applies.
		if (can_delete_for_all || can_report_spam) {
			builder.setView(customView);
			if (can_delete_for_all==false) cb_delete_for_all.setVisibility(View.GONE);
			if (can_report_spam==false) cb_report_spam.setVisibility(View.GONE);
		}
		builder.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, cancelListener)
				.create().show();
	}
	public final void showGallery(){
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, 2004);
		}catch (Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public final void showHiddenPinned() {
		HiddenPinnedMessages.show(thread_id);
		pinned_container.setVisibility(View.VISIBLE);
	}

	public void showKeyboard(){
		et_new_message.requestFocus();
		et_new_message.postDelayed(() -> {

			// The 200 ms delay may outlast the fragment, so the activity is checked again.
			if (getActivity()==null) return;
			InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(et_new_message, 0);
		},200);

	}

	public final void showMentionHints(ArrayList<User> members){


		// The popup needs the input field to be attached to a window.
		if (et_new_message.getWindowToken()==null) return;

		if (mentionHintsWindow==null) createMentionHintsPopup();
		// The list height is capped at 4 rows of 42 dp. For example, 3 members give 126 dp, and 6
		// members give 168 dp.
		final int listHeight=members.size()>4 ? 168 : members.size()*42;
		// show the popup above the input field
		int offset=-(et_new_message.getHeight()+Helper.getDIP(listHeight+1));

		if (!mentionHintsWindow.isShowing()) {
			if (KApplication.isTabletUi) mentionHintsWindow.setWidth(et_new_message.getWidth());
			mentionHintsWindow.showAsDropDown(et_new_message,0,offset);
		}else {
			if (KApplication.isTabletUi)
				mentionHintsWindow.update(et_new_message,0,offset,et_new_message.getWidth(),-2);
			else mentionHintsWindow.update(et_new_message, 0, offset, -1, -2);
		}
		// members must be non-null; its size is read above.
		mentionHintsAdapter.members=members;
		mentionHintsAdapter.notifyDataSetChanged();
	}
	public final void showMessageDatePicker(){
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Context ctx=getActivity();

		if (isBrokenSamsungDevice()) {
			ctx = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		}
		final DatePickerDialog mDatePicker=new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The callback is ignored when the picker view is no longer shown.
				if (!view.isShown()) return;
				Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
				intent.putExtra("chat_id",chat_id);
				intent.putExtra("user_id",message_uid);
				// The format is day and month, each padded to two digits, followed by the unpadded
				// year. Month is 0-based here, so day 5 with monthOfYear 2 gives "0503" followed
				// by the year.
				String str=String.format("%02d%02d%d",dayOfMonth,monthOfYear+1,year);

				intent.putExtra("date",str);
				startActivity(intent);
			}
		},year,month,day);
		mDatePicker.setCanceledOnTouchOutside(true);
		mDatePicker.show();
	}
	public void showMessages(){
		try {

			User fromUser = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
			thread_list_adapter = new MessageAdapter(messages, (BaseActivity) getActivity(), fromUser,chat_id>0);
			thread_list_adapter.core.setMessageThreadFragment(this);
			// Group data is loaded only for group threads (group_id != 0).
			if (group_id!=0) thread_list_adapter.core.group1= KApplication.db.fetchGroup(group_id);
			thread_list_adapter.setSelectedMessages(selectedMessages);
			lv_message_thread.setAdapter(thread_list_adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(KApplication.current,e.getMessage(),Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	public void showMyStickersActivity() {
		Intent intent=new Intent();
		intent.setClass(getActivity(),MyStickersActivity.class);
		getActivity().startActivityForResult(intent, 0);
	}
	public final void showNewMessagesAcivity(boolean for_forward){
		Intent intent=new Intent();
		intent.setClass(getActivity(), NewMessageActivity.class);
		// The user id is sent as a string and the chat id as a long. Draft text is added only when
		// it is non-empty.
		intent.putExtra("com.zaltatro.app.user_id", Long.toString(message_uid));
		intent.putExtra("com.zaltatro.app.chat_id", chat_id);
		if (et_new_message!=null && et_new_message.getText().length()>0)
			intent.putExtra("com.zaltatro.app.message_text", et_new_message.getText().toString());
		startActivityForResult(intent, 2);
		// The selection is cleared once the new screen has been started.
		clearSelectedMessages();
	}
	public final void showReactionsMenu(final Message m){
		CharSequence[] items={
		getText(R.string.who_likes),
				"❤ Нравится",//0
				"\uD83D\uDD25 Огонь",//1
				"\ud83d\ude02 Смеюсь до слёз",//2
				"\ud83d\udc4d Класс",//3
				"\ud83d\udca9 Какашка",//4
				"❓ Что?",//5
				"\ud83d\ude2d Реву",//6
				"\ud83d\ude21 Злой",//7
				"\ud83d\udc4e Палец вниз",//8
				"\ud83d\udc4c Окей",//9
				"\uD83D\uDE04 Смеюсь",//10
				"\uD83E\uDD14 Думаю",//11
				"\uD83D\uDE4F Сложенные ладони",//12
				"\uD83D\uDE18 Воздушный поцелуй",//13
				"\uD83D\uDE0D Влюблён",//14
				"\uD83C\uDF89 Хлопушка",//15
				"\uD83E\uDD21 Клоун",//16
				"\uD83E\uDD1D Рукопожатие",//17
				"\uD83D\uDE31 Испуг",//18
				"\uD83E\uDD2C Злой",//19
				"\uD83D\uDE10 Нейтральный",//20
				"\uD83D\uDDFF Каменное лицо",//21
				"\uD83D\uDE08 Чёртик",//22
				Build.VERSION.SDK_INT >=Build.VERSION_CODES.S ? "\uD83E\uDEE1  Респект" : "\uD83D\uDC4D  Респект", //23
				"\uD83D\uDE44 Вращаю глазами",//24
				"\uD83D\uDC94 Разбитое сердце",//25
				"\uD83D\uDE0E Крутой",//26
				"\u26A1 Молния",//27
				"\uD83D\uDC4F Хлопаю",//28
				"\ud83e\udd22 Тошнит",//29
				"\ud83d\ude22 Плачу",//30
				"\ud83d\ude32 Удивление",//31
				"\uD83D\uDC40 Глаза",//32
				"\uD83C\uDF1A Луна",//33
				"\uD83D\uDCAF 100",//34
				"\uD83D\uDC85 Маникюр",//35
				"\uD83E\uDD2F Взрыв мозга",//36
				"\uD83D\uDE34 Сон",//37
				"\u2705 Галочка",//38
				"\uD83C\uDFC6 Кубок",//39
				getText(R.string.delete)//40
		};
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

		// codes[k] is the reaction code for items[k+1], because items[0] is the "who likes" entry.
		// The values are not in ascending order, so a new entry must go in the same position in
		// both arrays.
		final  int[] codes={
				0b000001,
				0b000010,
				0b0000011,
				0b0000100,
				0b0000101,
				0b0000110,
				0b0000111,
				0b0001000,
				0b0001001,
				0b0001010,
				0b0001011,
				0b0001100,
				0b0001101,
				0b0001110,
				0b0001111,
				0b0010000,
				0b0010001,
				0b0010010,
				0b0011110,
				0b0011111,
				0b0010100,
				0b0010101,
				0b0100111,
				0b101000,
				0b0010110,
				0b0010111,
				0b0011000,
				0b1000000,
				0b11010,
				0b101010,
				0b11011,
				0b010011,
				0b100000,
				0b100010,
				0b100011,
				0b100100,
				0b100101,
				0b100110,
				0b11100,
				0b11101
		};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// Reaction requests run on a separate thread so that the click handler returns
				// immediately.
				final Thread reactionPerformer=new Thread(){
					@Override
					public void run() {
						// last item removes the reaction, first item shows who reacted
						if (which==41) {
							removeReaction(m);
							return;
						}
						if (which==0){
							showReactors(m);
							return;
						}
						// Index shift: tapping items[3] sends codes[2].
						addReaction(codes[which-1],m);

					}

				};
				reactionPerformer.start();
				// Logs the position in codes, not in items, so "who likes" is logged as -1.
				Helper.reportItemClick(getActivity().getClass().getSimpleName(),"reactionsmenu_"+(which-1));

			}
		}).create().show();
	}
	public final void showReactors(Message message){
		showProgressBar(true);
		KApplication.getSession(group_id).messagesGetReactedPeers(getPeerId(), message.cmid, new ReactedPeersResponse(getActivity()) {
			@Override
			public void onSuccess(ReactedPeersResponse response) {
				Intent intent = new Intent(getActivity(), UserListActivity.class);
				intent.putExtra(UserListActivity.ARG_EXTENDED_USERS, true);
				intent.putExtra(UserListActivity.ARG_ITEMS, response.parse());
				intent.putExtra(BaseActivity.ARG_TITLE, getString(R.string.who_likes));
				startActivity(intent);
			}
		}, getActivity());
		showProgressBar(false);
	}
	public final void showReaders(final Message message){
		showProgressBar(true);
		// The readers request runs off the UI thread.
		Thread readersGetter=new Thread(){
			@Override
			public void run() {
				KApplication.session.messagesGetMessageReadPeers(getPeerId(), message.cmid, new ReadersResponse(getActivity()){
					@Override
					public void onSuccess(ReadersResponse response) {
						Intent intent=new Intent(getActivity(), UserListActivity.class);
						intent.putExtra(UserListActivity.ARG_EXTENDED_USERS,true);
						intent.putExtra(UserListActivity.ARG_ITEMS, response.parse());
						startActivity(intent);

					}
				}, getActivity());
				showProgressBar(false);
			}
		};
		readersGetter.start();

	}
	public final void showRecordActivity(){
		rec=new VoiceRecorder();
		LeakDetector.getInstance().monitorObject(rec);
		// Recording UI is shown only after both init and start succeed. Otherwise the method
		// returns silently.
		if (!rec.init((TimerTextView) getView().findViewById(R.id.current_time))) return;
		if (!rec.start(getActivity())) return;
		showVoiceRecorder(true);
		View send=getView().findViewById(R.id.voice_send);
		if (BaseActivity.IsCustomTheme) send.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
		final MessageThreadFragment fragment=this;
		send.setOnClickListener(view -> sendVoice());
		getView().findViewById(R.id.cancel_action).setOnClickListener(view -> cancelVoice());
		getView().findViewById(R.id.listenButton).setOnClickListener(view -> {
			// rec is checked because it may be replaced or cleared after the listener is set.
			if (rec!=null) rec.play(fragment.getActivity());
		});
	}
}
