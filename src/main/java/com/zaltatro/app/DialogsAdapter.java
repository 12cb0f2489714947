package com.zaltatro.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

public class DialogsAdapter extends CursorAdapter{
	public final HashMap attachments_cache = new HashMap();
	public final UserCache userCache = new UserCache();
	public final GroupCache groupCache = new GroupCache();
	public final WeakHashMap map;
	public final HashMap chatAvaCache = new HashMap();
	public User me;
	public Group myGroup;
	public final String hint;
	public BaseActivity activity;
	
	public boolean show_checks;
	public final ArrayList typing_users;
	
	public static class ViewHolderDialogs {
        public TextView messageBody;
        public TextView attachmentsText;
        public TextView name;
        public TextView ago;
        public ImageView photoMe;
        public LinearLayout layoutTextMe;
        public TextView unreadCount;
        public ImageView photo;
        public View bullet;
    }
	
	public static int getSelectedBgByTheme() {
		
		if (BaseActivity.Theme == R.style.KateDark) {
			return R.drawable.tablet_main_menu_list_bg_active_dark;
		}
		
		if (BaseActivity.Theme == R.style.KatePink) {
			return R.drawable.tablet_main_menu_list_bg_active_pink;
		}
		
		if (BaseActivity.Theme == R.style.KateGreen) {
			return R.drawable.tablet_main_menu_list_bg_active_green;
		}
		
		if (BaseActivity.Theme == R.style.KateLightGreen) {
			return R.drawable.tablet_main_menu_list_bg_active_light_green;
		}
		
		if (BaseActivity.Theme == R.style.KateOrange) {
			return R.drawable.tablet_main_menu_list_bg_active_orange;
		}
		
		if (BaseActivity.Theme == R.style.KateMetal) {
        	return R.drawable.bg_metal_active_tab;
		}
		
		if (BaseActivity.Theme == R.style.KateCoffee) {
        	return R.drawable.bg_coffee_active_tab;
		}
		
		if (BaseActivity.Theme == R.style.KateHolo) {
			return R.drawable.tablet_main_menu_list_bg_active_holo;
		}
		
		if (BaseActivity.Theme == R.style.KateMaterialDark) {
			return R.color.material_dark_focused;
		}
		
		if (BaseActivity.Theme == R.style.KateOldLight) {
			return R.drawable.tablet_main_menu_list_background_active_old;
		}
		
		if (BaseActivity.Theme == R.style.KateTransparent) {
			return R.drawable.tablet_main_menu_list_bg_active_transparent;
		}
		
		return R.drawable.tablet_main_menu_list_background_active;
	}
	
    public long selected_thread_id = 0;
	
	public DialogsAdapter(BaseActivity activity, Cursor c, User me, ArrayList typing_users, HashSet cb){
        super(activity, c, false);
        LeakDetector.getInstance().monitorObject(this);
		map = new WeakHashMap();
		this.activity = activity;
		this.me = me;
		this.hint = KApplication.current.getString(R.string.label_menu_profile) + " ";
		this.typing_users = typing_users;
		show_checks = false;
		selectedDialogs = cb;
	}
	
	public void Destroy(){
		activity = null;
		super.changeCursor(null);
		map.clear();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			ViewHolderDialogs h = (ViewHolderDialogs) map.get(view);
			boolean out = (cursor.getLong(cursor.getColumnIndex("is_out")) == 1 );
			boolean read = ( cursor.getLong(cursor.getColumnIndex("read_state")) == 1 );
			
			final long thread_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
			long chat_id = ThreadIdHelper.getChatId(thread_id);
			
			if (selected_thread_id == thread_id ){
				view.setBackgroundResource(getSelectedBgByTheme());
			} else {
				if (!read && !out){
					view.setBackgroundResource(MessageAdapterCore.getBgByTheme( true ));
				} else {
					view.setBackgroundResource(MessageAdapterCore.getBgByTheme( false ));
				}
			}
			
			view.setTag(R.id.fl_button_compose, Boolean.valueOf(read));
			view.setTag(R.id.btn_add, thread_id);
			
			long uid = cursor.getLong(cursor.getColumnIndex("uid"));
			
			Group group = null;
			if ( chat_id == 0 ){
				if ( User.isVirtualUser(uid) ){
					group = groupCache.get(uid);
					if ( group != null ){
						KApplication.getImageLoader().DisplayImage(group.photo_medium, h.photo, true, 80, Helper.getAvaStubId(), true);
					}
				} else {					
					String photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
					KApplication.getImageLoader().DisplayImage(photo_medium_rec, h.photo, true, 80, Helper.getAvaStubId(), true);
				}
			} else {
				String chat_photo_100 = cursor.getString(cursor.getColumnIndex("chat_photo_100"));
				if( !TextUtils.isEmpty(chat_photo_100) ){
					KApplication.getImageLoader().DisplayImage(chat_photo_100, h.photo, true, 80, Helper.getAvaStubId(), true);
				} else {
					ArrayList chatAva = (ArrayList) chatAvaCache.get(chat_id);
					if (chatAva == null){
						chatAva = KApplication.db.fetchChatAvatars(chat_id);
						chatAvaCache.put(chat_id, chatAva);
					}
					KApplication.getImageLoader().DisplayMultiImage(chatAva, h.photo, 80, 80, Helper.getSquareStubId());
				}
			}
			if (out && (me != null || myGroup != null)) {
				h.photoMe.setVisibility(View.VISIBLE);
				String url = (myGroup != null ? myGroup.photo_medium : me.photo_medium_rec);
				KApplication.getImageLoader().DisplayImage(url, h.photoMe, true, 80, Helper.getAvaStubId(), true);
				h.messageBody.setGravity(Gravity.CENTER_VERTICAL);
			} else {
			    h.photoMe.setVisibility(View.GONE);
				h.messageBody.setGravity(Gravity.TOP);
			}
			if (out && !read){
				h.messageBody.setBackgroundResource(MessageAdapterCore.getBgByTheme( true ));
			} else {
				h.messageBody.setBackground(null);
			}
			final String name = prjFavTitle(cursor, getDisplayName(cursor, group));
			String title = name;
			if ( chat_id == 0 ){
				h.name.setText(name);
				h.photo.setContentDescription(hint + name);
			} else {
				title = cursor.getString(cursor.getColumnIndex("chat_title"));
				h.name.setText(title);
				h.photo.setContentDescription(context.getText(R.string.label_photo));
			}
			
			int fixedindex = cursor.getColumnIndex("fixed");
			boolean isFixed = fixedindex != -1 && cursor.getLong(fixedindex) != 0;
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			String ago = Helper.getAgo(activity, date, false);
			if ( isFixed ){
				ago = ago + " \u2605";
			}
			h.ago.setText(ago);
			h.ago.setContentDescription(ago + ( read ? "" : ", не прочитано"));
			String body = cursor.getString(cursor.getColumnIndex("body"));
			int i = cursor.getColumnIndex("action");
			Integer action = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i));
			i = cursor.getColumnIndex("action_mid");
			Long action_mid = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i));
			i = cursor.getColumnIndex("action_text");
			String action_text = cursor.isNull(i) ? null : cursor.getString(i);
			String messageAction = MessageAdapterCore.getActionMessage(action, name, action_mid, userCache, uid, action_text);
			if (!TextUtils.isEmpty(messageAction) && TextUtils.isEmpty(body))
				body = messageAction;
			
			SpannableStringBuilder bodyText = new SpannableStringBuilder(body);
			NewsCursorAdapter.spannableLink(bodyText, activity, false);
            SpannableStringBuilder smiledText = SmileHelper.getSmiledText(context, bodyText);
			
			view.setTag(R.id.audio, body);
			view.setTag(Long.valueOf(uid));
			view.setTag(R.id.tv_message_name, name);
			h.photo.setOnClickListener(user_photo_OnClickListener);
			h.photo.setTag(R.id.img_posts_news_user_photo, Long.valueOf(uid));
			
			String id = cursor.getString(cursor.getColumnIndex("message_id"));
			view.setTag(R.id.tv_message_body, id);
			if ( chat_id == 0 ) {
				boolean online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
				boolean online_mobile = cursor.getLong(cursor.getColumnIndex("online_mobile")) == 1;
				if (User.isVirtualUser(uid)){
					online = false;
				}
				h.bullet.setVisibility((online) ? View.VISIBLE : View.GONE);
				((ImageView) h.bullet).setImageResource((online_mobile) ? R.drawable.green_mobile : R.drawable.green);
			} else {
				h.bullet.setVisibility(View.GONE);
			}
			// формируем кэш вложений
			long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			ArrayList attachments = (ArrayList) attachments_cache.get(rowId);
			if (attachments == null) {
				attachments = new ArrayList();
				boolean have_attachments = (cursor.getLong(cursor.getColumnIndex("have_attachments"))==1);
				if (have_attachments && KApplication.session != null){
					byte[] data = cursor.getBlob(cursor.getColumnIndex("attachments"));
					long me_id = Long.parseLong(KApplication.session.getMid());
                    attachments = DataHelper.deserializeAttachments(data, me_id);
				}
				attachments_cache.put(rowId, attachments);
			}
			
			String attachmnetsText = getAttachmnetsText(activity, attachments);
			final boolean isAttachments = !attachmnetsText.isEmpty();
			if (smiledText.length() > 0 && isAttachments) {
			    smiledText.append(" ");
            }
            if (isAttachments) {
                smiledText.append("(");
                smiledText.append(attachmnetsText);
                smiledText.append(")");
            }
			h.messageBody.setText(smiledText);
			View typing_view = view.findViewById(R.id.typing_image);
			if (isTyping(chat_id, uid)){
				if (typing_view.getBackground() == null){
					typing_view.setBackgroundResource(R.drawable.typing);
				}
				typing_view.setVisibility(View.VISIBLE);			
				((AnimationDrawable) typing_view.getBackground()).start();
			} else {
				typing_view.setVisibility(View.GONE);
			}
			int unread_count = cursor.getInt(cursor.getColumnIndex("unread_count"));
			if (unread_count > 0){
				h.unreadCount.setText(Integer.toString(unread_count));
				h.unreadCount.setVisibility(View.VISIBLE);
			} else {
				h.unreadCount.setVisibility(View.GONE);
			}
			if (!show_checks){
				boolean selected = selectedDialogs.contains(Long.valueOf(thread_id));
				view.findViewById(R.id.fl_select).setVisibility(
						selected ? View.VISIBLE : View.GONE);
				
			}
			if (show_checks){
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
				cb.setVisibility(View.VISIBLE);
				
				boolean checked = selectedDialogs.contains(thread_id);
				cb.setChecked(checked);
				cb.setTag(Long.valueOf(thread_id));
				cb.setClickable(true);
				cb.setOnClickListener(checkboxClickListener);
				cb.setContentDescription(title);
			}
		} catch (OutOfMemoryError ex) {
			KApplication.getImageLoader().memoryCache.clear();
			ex.printStackTrace();
			Helper.reportError(ex);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public final boolean isTyping(long chat_id, Long uid){
		for (Object o : typing_users){
			MessagesFragment.TypingInfo info = (MessagesFragment.TypingInfo) o;
			if (chat_id != 0 && info.chat_id != -1){
				if (chat_id == info.chat_id){
					return true;
				}
			}
			if (chat_id == 0 && info.chat_id == -1){
				if (uid == info.user_id){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int layout = R.layout.dialog_item;
		View view = inflater.inflate(layout, parent, false);
		ViewHolderDialogs holder = new ViewHolderDialogs();
		
		map.put(view, holder);
		holder.messageBody = (TextView) view.findViewById(R.id.tv_message_body);
		
		holder.photo = (ImageView) view.findViewById(R.id.img_message_photo);
		holder.photoMe = (ImageView) view.findViewById(R.id.me_photo);
		holder.name = (TextView) view.findViewById(R.id.tv_message_name);
		holder.ago = (TextView) view.findViewById(R.id.tv_message_ago);
		holder.bullet = view.findViewById(R.id.bullet);
		holder.unreadCount = (TextView) view.findViewById(R.id.unread_count);
		holder.unreadCount.setBackground(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, KApplication.isTablet));
		
		if (show_checks){
			CheckBox cb = (CheckBox) ((ViewStub) view.findViewById(R.id.stub)).inflate();
			if (android.os.Build.VERSION.SDK_INT < 21 && !ThemeColorsHelper.isLightTheme()){
				for (Drawable drawable : cb.getCompoundDrawables()) {
			        if (drawable != null) {
			        	drawable.setColorFilter( new PorterDuffColorFilter(0xffababab, PorterDuff.Mode.SRC_IN));
			        }	
				}
			}
		}
		return view;
	}
	
	public static String getDisplayName(Cursor cursor, Group group) {
		if (group != null){
			return group.name;
		} else {
			StringBuilder sb = new StringBuilder();
			String fname = cursor.getString(cursor.getColumnIndex("first_name"));
			if (fname != null){
				sb.append(fname);
			}
			String lname = cursor.getString(cursor.getColumnIndex("last_name"));
			if (lname != null){
				if (sb.length() != 0){
					sb.append(" ");
				}
				sb.append(lname);
			}
			return sb.toString();
		}
	}

	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Long user_id = (Long) v.getTag(R.id.img_posts_news_user_photo);
			if (!User.isVirtualUser(user_id)){
				NewsCursorAdapter.ShowProfile(Long.toString(user_id), DialogsAdapter.this.activity);
 			} else {
 				long gid = User.virtualUserIdToGroupId(user_id);
 				Helper.showGroup(gid, DialogsAdapter.this.activity);
 			}
		}
	};
	
	public HashSet selectedDialogs;
	
	public final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v ;
			Long user_id = (Long) v.getTag();
			if (cb.isChecked()){
				if (((MembersActivity)activity).selected()){
					selectedDialogs.add(user_id);
				}
			} else {
				selectedDialogs.remove(user_id);
			}
			notifyDataSetChanged();	
		}
	};	
	
	// chat_id -1 marks the favourites dialog
	private static String prjFavTitle(Cursor cursor, String title) {
		long uid = cursor.getLong(cursor.getColumnIndex("chat_id"));
		if (uid == -1L)
			title = "Избранное";
		return title;
	}
	
	@Override
	public void notifyDataSetChanged() {
		attachments_cache.clear();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return super.getView(position, convertView, parent);
        } catch (Throwable e) {
            Helper.reportError(e);
            throw new RuntimeException(e);
        }
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	public static String getAttachmnetsText(Context context, ArrayList attachments) {
	    String attachments_text = "";
	    if ((attachments != null) && (!attachments.isEmpty())) {
			int photos_count = 0;
			int videos_count = 0;
			int audio_count = 0;
			int private_count=0;
			int geo_count=0;
			int unknownAudio = 0;
			int wall_count=0;
			int document_count = 0;
			int gift_count = 0;
			int stickers_count = 0;
			int links_count = 0;
			int wall_reply_count = 0;
			int poll_count = 0;
			for (Object o : attachments) {
				Attachment a = (Attachment) o;
				if (a.type.equals("photo")) {
					++photos_count;
				}
				if (a.type.equals("video")) {
					++videos_count;
				}
				if (a.type.equals("audio")) {
				    if (a.audio != null && a.audio.aid <= 0) {
				        ++unknownAudio;
                    } else {
                        ++audio_count;
                    }
				}
				if (a.type.equals("message")) {
					++private_count;
				}
				if (a.type.equals("geo")) {
					++geo_count;
				}
				if (a.type.equals("wall")) {
					++wall_count;
				}
				if (a.type.equals("doc")) {
					++document_count;
				}
				if (a.type.equals("gift")) {
					++gift_count;
				}
				if (a.type.equals("sticker")) {
					++stickers_count;
				}
				if (a.type.equals("link")) {
					++links_count;
				}
				if (a.type.equals("wall_reply")) {
					++wall_reply_count;
				}
                if (a.type.equals("poll")) {
                    ++poll_count;
                }
			}
            if (unknownAudio > 0) {
                attachments_text += context.getText(R.string.record_audio);
            }
			if (photos_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				if (photos_count > 1) {
					attachments_text = attachments_text + photos_count
							+ " ";
					if (photos_count < 5) {
						attachments_text = attachments_text
								+ context.getText(R.string.str_photo1);
					} else {
						attachments_text = attachments_text
								+ context.getText(R.string.str_photo2);
					}
				} else {
					attachments_text = attachments_text + (attachments_text.isEmpty() ? context.getText(R.string.str_photo) :
                            context.getText(R.string.str_photo0));
				}
			}
			if (videos_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				if (videos_count > 1) {
					attachments_text = attachments_text + videos_count;
					if (videos_count < 5) {
						attachments_text = attachments_text
								+ " "
								+ context.getText(R.string.str_video1);
					} else {
						attachments_text = attachments_text
								+ " "
								+ context.getText(R.string.str_video2);
					}
				} else {
					attachments_text = attachments_text + (attachments_text.isEmpty() ? context.getText(R.string.title_videos_info) :
                            context.getText(R.string.str_video0));
				}
			}
			if (audio_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				if (audio_count > 1) {
					attachments_text = attachments_text + audio_count + " ";
					if (audio_count < 5) {
						attachments_text = attachments_text
								+ context.getText(R.string.str_audio1);
					} else {
						attachments_text = attachments_text
								+ context.getText(R.string.str_audio2);
					}
				} else {
					attachments_text = attachments_text + (attachments_text.isEmpty() ? context.getText(R.string.str_audio) :
                            context.getText(R.string.str_audio0));
				}
			}
			if (document_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				if (document_count > 1) {
					attachments_text = attachments_text + document_count + " ";
					if (document_count < 5) {
						attachments_text = attachments_text
								+ context.getText(R.string.str_document1);
					} else {
						attachments_text = attachments_text
								+ context.getText(R.string.str_document2);
					}
				} else {
					attachments_text = attachments_text + (attachments_text.isEmpty() ? context.getText(R.string.str_document) :
                            context.getText(R.string.str_document0));
				}
			}
			
			if (private_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				if (private_count > 1) {
					attachments_text = attachments_text + private_count + " ";
					if (private_count < 5) {
						attachments_text = attachments_text + context.getText(R.string.str_forw_message1);
					} else {
						attachments_text = attachments_text + context.getText(R.string.str_forw_message2);
					}
				} else {
					attachments_text = attachments_text + (attachments_text.isEmpty() ? context.getText(R.string.str_forw_message) :
                            context.getText(R.string.str_forw_message0));
				}
			}
			if (geo_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				String place = context.getString(R.string.place);
				attachments_text = attachments_text + (attachments_text.isEmpty() ? place : place.toLowerCase());
			}
			if (wall_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				attachments_text = attachments_text +  context.getString(R.string.wall_post).toLowerCase();
			}
			if (gift_count > 0) {
				attachments_text = attachments_text +  context.getString(R.string.label_gift);
			}
			if (stickers_count > 0) {
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text + ", ";
				}
				attachments_text = attachments_text +  context.getString(R.string.sticker);
			}
			if (links_count > 0) {
				String t = context.getString(R.string.link);
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text +  ", " + t.toLowerCase();
				} else {
				    attachments_text = t;
                }
			}
			if (wall_reply_count > 0) {
				String t = context.getString(R.string.text_comment);
				if (!attachments_text.isEmpty()) {
					attachments_text = attachments_text +  ", " + t.toLowerCase();
				} else {
					attachments_text = t;
				}
			}
            if (poll_count > 0) {
                String t = context.getString(R.string.poll);
                if (!attachments_text.isEmpty()) {
                    attachments_text = attachments_text +  ", " + t.toLowerCase();
                } else {
                    attachments_text = t;
                }
            }
		}
		return attachments_text;
	}
}
