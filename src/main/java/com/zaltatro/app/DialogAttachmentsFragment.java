/*
 * Shows the messages of one conversation, picked by message_uid or by chat_id, in one GridView,
 * either as a grid of photos or as a one-column list. The arguments choose a mode: important, from
 * search (a nonzero message_id), thread start, a date, or the default attachment browser, whose
 * spinner switches between the photo grid and lists filtered by attachment type. Scrolling near
 * the end calls loadMoreIfRequired, which starts loadMore on a background thread. The callbacks
 * merge each page into messages or messages_photos on the UI thread and set the paging state that
 * allows the next request. Tapping a row opens a context menu, or toggles the row for forwarding
 * while any message is selected.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class DialogAttachmentsFragment extends BaseFragment {
   
	
	/**
	 * Serves both layouts: one column for message rows, AUTO_FIT columns for the photo grid.
	 */
	GridView lv_message_thread;
	MessageAdapter thread_list_adapter;
	PhotoListAdapter photo_list_adapter;
	public long chat_id;
	public long message_uid;
	private String date;
    private boolean important = false;
    /**
     * Default page size; onCreateView lowers it for the important, thread-start and date modes.
     */
    public int page_size = 200;
    ScrollPauser pauser = new ScrollPauser();
    private boolean showBubbles = true;
    /**
     * The attachment type the list is filtered by; it is set from the spinner position through
     * posToType.
     */
    private String attachment_type = "photo";
    /**
     * True when a nonzero message_id came in the arguments; such a view loads one page and then
     * stops paging.
     */
    private boolean is_from_search = false;
    /**
     * True shows the photo grid fed by messages_photos; false shows message rows built from
     * messages.
     */
    private boolean isGrid;
    private long message_id;
    protected boolean thread_start = false;
    /**
     * Ids of the messages picked for forwarding, boxed as Long; the list is shared with
     * thread_list_adapter so it can mark them.
     */
    private final ArrayList selectedMessages = new ArrayList();
    protected boolean selected_mode = false;

    long account_id;

    /**
     * Paging states for the list and for the grid: 0 idle, 1 loading, 2 failed, 3 no more pages.
     * Only 0 lets loadMoreIfRequired start a request, so a failure or an empty page stops any
     * further paging for that layout.
     */
    int state = 0, state_photos = 0;
    /**
     * Loaded messages in display order; they are changed on the UI thread by the callbacks,
     * requeryOnUiThread and deleteMessage.
     */
    private ArrayList messages = new ArrayList();
    /**
     * Pages from the attachment history, used only by the photo grid; they are kept apart from
     * messages so each layout pages on its own.
     */
    public final ArrayList messages_photos = new ArrayList();
    
    /**
     * Collects the distinct sender uids of a page (the HashSet drops repeats) and hands them to
     * KApplication.getMissingUsers.
     */
    private static void getMissingUsers(ArrayList messages){
		HashSet uids=new HashSet();
		for(Object m : messages){
			uids.add(((Message) m).uid);
		}
		KApplication.getMissingUsers(new ArrayList(uids));
	}


    /**
     * Every scroll state change both informs the pauser and rechecks whether the end of the data
     * is near.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			pauser.scrollStateChanged(scrollState);
			
			loadMoreIfRequired();
			
	        
		}   	
	    
	};
    /**
     * Handles one page for the list modes and, through state, lets the next page start.
     */
    private final Callback callback_load_more = new Callback(getActivity()) {
		
		public void error(Throwable e) {
			super.error(e);
			// A failed page leaves state at 2, which blocks any further list paging.
			state = 2;
			showProgressBar(false);
		};
		
		@Override
		public void ready(Object result) {
            final ArrayList messages_tmp;

			// The session returns either a bare list or an array whose first element is the list.
			if(result instanceof ArrayList){
				messages_tmp = (ArrayList) result;
			} else {
				messages_tmp = (ArrayList) ((Object[]) result)[0];
			}

            // A chat that is hidden right now gets an empty page, which also ends paging below
            // with state 3.
            if(HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(chat_id, message_uid)))
                messages_tmp.clear();

			DialogAttachmentsFragment.getMissingUsers(messages_tmp);
			// An empty page marks the end (3); a non-empty one re-arms paging (0).
			if(!messages_tmp.isEmpty()) {
				state = 0;
			} else {
				state = 3;
			}
    			    			
			if(is_from_search || !TextUtils.isEmpty(date)) {
				Collections.reverse(messages_tmp);
			}
									
            // thread_list_adapter is null after onDestroy, so a page that lands after the view is
            // gone is not merged.
            if(getActivity() != null && !getActivity().isFinishing() && thread_list_adapter != null) {
			getActivity().runOnUiThread(new Runnable(){
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    // Date mode pages from the top of the list (see loadMoreIfRequired), so its
                    // pages are inserted at the front; the other modes append.
                    if (TextUtils.isEmpty(date))
                        messages.addAll(messages_tmp);
                    else
                        messages.addAll(0, messages_tmp);
                    // Only the default browser filters by attachment type; the other modes show
                    // every loaded message.
                    ArrayList toDisplay = important || is_from_search || thread_start || !TextUtils.isEmpty(date) ? messages : filterMessages();
                    if (isGrid) {
                        // The grid is rebuilt from messages_photos, so a list page that arrives
                        // here leaves it unchanged.
                        photo_list_adapter.photos = filterPhotos();
                        photo_list_adapter.notifyDataSetChanged();
                    } else {
                        thread_list_adapter.displayNewData(toDisplay);
                    }
                    if (is_from_search) {
                        scrollToMessage();
                    }
                    if (!TextUtils.isEmpty(date)) {
                        // Selecting index messages_tmp.size() keeps the row that was first before
                        // the insert at the top: after 30 rows are prepended, the old first row
                        // sits at index 30.
                        lv_message_thread.setSelection(messages_tmp.size());
                    }

                }
			});
            }
			showProgressBar(false);
			// In the default browser each page schedules another check, so pages keep loading
			// while the end of the list stays in view.
			if(!important && !is_from_search && !thread_start && TextUtils.isEmpty(date)) {
				loadMoreDelayed();				
			}
		}
	}; 

    /**
     * Cursor for the next attachment-history page of the grid. It starts null, and
     * PhotoLoadCallback stores the cursor that each page returns.
     */
    String next_from = null;

    private final Callback callback_load_more_photo = new PhotoLoadCallback(this, getActivity());

    /**
     * Position 0 shows the photo grid, and any other position shows message rows filtered by
     * posToType. The delayed check then loads more if the new layout leaves the end in view.
     */
    private final AdapterView.OnItemSelectedListener spinnerChange = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if(pos != 0) {
                attachment_type = posToType(pos);
                ArrayList toDisplay = filterMessages();
                thread_list_adapter.displayNewData(toDisplay);
                lv_message_thread.setAdapter(thread_list_adapter);
                isGrid = false;
                lv_message_thread.setNumColumns(1);
            } else {
                photo_list_adapter.photos = filterPhotos();
                lv_message_thread.setAdapter(photo_list_adapter);
                isGrid = true;
                lv_message_thread.setNumColumns(GridView.AUTO_FIT);
            }
            loadMoreDelayed();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    
    
    // Group chats are addressed by chat id offset by 2000000000
    long getPeerId() {
        // Example: with message_uid 0 and chat_id 5, the peer id is 2000000005.
        return message_uid != 0 ? message_uid : chat_id + 2000000000;
    }
    
    /**
     * Runs the request on a new thread and passes the count of messages already held as the
     * offset. The branch order decides the mode: date first, then thread start, then search, then
     * the default browser (grid or list), and the important view last.
     */
    private void loadMore(){
    	
    	
		new Thread(){
			@Override
			public void run() {
				long db_offset = messages.size();
	    		if(!TextUtils.isEmpty(date)){
	    			
	    			KApplication.session.searchMessages(null, getPeerId(), (int) db_offset, page_size, null, date, callback_load_more, getActivity());
	    		} else if(thread_start){
	    			
	    			KApplication.session.getMessagesHistory(message_uid, chat_id, db_offset, page_size, null, 1, callback_load_more, getActivity());
	    		} else if(is_from_search){
	    			// Search mode passes message_id with a negative offset of half a page, which
	    			// is -100 when page_size is 200.
	    			KApplication.session.getMessagesHistory(message_uid, chat_id, -page_size / 2L, page_size, message_id, null, callback_load_more, getActivity());
	    		}  else if(!important){
	    			if(isGrid){
	    				// The grid pages by the next_from cursor rather than by offset, and its
	    				// results go to PhotoLoadCallback.
	    				KApplication.session.getMessagesHistoryAttachments(getPeerId(), next_from, callback_load_more_photo, getActivity());
	    			} else {
	    				KApplication.session.getMessagesHistory(message_uid, chat_id, db_offset, page_size, null, null, callback_load_more, getActivity());
	    			}

	    		} else {
	    			KApplication.session.getMessages(0L, page_size, "8", (int) db_offset, callback_load_more, getActivity());
	    		}
	    		showProgressBar(false);
			}}.start();
		
    }
    
    
    /**
     * Replaces messages with what the local database holds for this conversation and redraws the
     * current layout. It is called once, at view creation, in the default browser.
     */
    private void requeryOnUiThread(){
    	if(getActivity() == null) 
    		return;
    	
    	getActivity().runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				try{
					// Skips the refresh once onDestroy has cleared the adapter.
					if(thread_list_adapter == null) {
						return;
					}
					
					messages =  MessageThreadFragment.getMessagesFromDb(message_uid, chat_id, account_id, false, 0);

                    if(HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(chat_id, message_uid)))
                        messages.clear();

					if(!isGrid){
						ArrayList toDisplay = filterMessages();
						thread_list_adapter.displayNewData(toDisplay);
					} else {
						photo_list_adapter.photos = filterPhotos();
						photo_list_adapter.notifyDataSetChanged();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Helper.reportError(e);
				}

			}
		});
    }
    @Override
	public void onDestroy() {
		// The adapters are released and nulled, so callbacks that arrive later see
		// thread_list_adapter as null and skip their UI work.
		if(thread_list_adapter != null){
			thread_list_adapter.destroy();
		}
		thread_list_adapter = null;
		
		if(photo_list_adapter != null){
			photo_list_adapter.Destroy();
		}
		photo_list_adapter = null;
		
		lv_message_thread.setAdapter(null);
		lv_message_thread = null;
		pauser = null;
		
		super.onDestroy();
	}
    
    /**
     * Starts the next page when the last rows are in view. For example, in list mode with 50 rows,
     * first visible 40 and last visible 47, there are 8 visible rows; 40 + 8 >= 50 - 2, so a page
     * is loaded. The grid uses a margin of 4 instead of 2.
     */
    private void loadMoreIfRequired(){
    	// A search view stops after its first non-empty page; a null view means the fragment has
    	// been destroyed.
    	if(lv_message_thread == null || (is_from_search && !messages.isEmpty()))
    		return;
    	
    	final int count = lv_message_thread.getCount();
    	final int first = lv_message_thread.getFirstVisiblePosition();
    	
    	final int visibleCount = lv_message_thread.getLastVisiblePosition() - lv_message_thread.getFirstVisiblePosition() + 1;
    	boolean end_reached = first + visibleCount >= count - (isGrid ? 4 : 2);
    	// Date mode grows upward, so only reaching the top row counts as the end.
    	if(!TextUtils.isEmpty(date)) end_reached = first == 0;

        // The local copy shadows the field, so one check serves whichever layout is showing.
        int state = isGrid ? state_photos : this.state;

    	if(end_reached && state == 0){
    		Log.i("Kate.DialogAttachmentsF", "Loading more");
    		// Marking the state as loading first keeps further scroll events from starting a
    		// second request before the callback resets it.
    		if(isGrid) state_photos = 1; else this.state = 1;
        	loadMore();
    		showProgressBar(true);
        }
    }
    
	/**
	 * Rechecks through the fragment's view 500 ms later; nothing is scheduled when the activity is
	 * gone or finishing.
	 */
	private void loadMoreDelayed(){

		if(getActivity() == null || getActivity().isFinishing()) 
			return;
		
    	View main = getView();
		main.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				loadMoreIfRequired();
				
			}
		}, 500);
		
	}
    
	
	/**
	 * Builds and shows a menu for one message row. Codes 0 and 5 both toggle importance, 1 lists
	 * the links found in attType, 2 copies text, 3 selects the message for forwarding, 4 asks
	 * before deleting, 6 opens the replies view and 7 downloads voice. Any failure, such as a
	 * button_body that is not a number, is reported, and no menu is shown.
	 */
	private void CreateContextMenu(final long message_uid, String text, String button_body, Boolean isCompose, Boolean isFaves, String attType, final int position, final Message message){
		try{
			final ArrayList menuItems = new ArrayList();
			
			if(message != null && message.important != null && message.important){
				menuItems.add(new MenuItemDetails(R.string.make_not_important, 0));
			}else {
				menuItems.add(new MenuItemDetails(R.string.make_important, 5));
			}

			// button_body carries the message id as text; mid is the id that every menu action
			// uses.
			final long mid = Long.parseLong(button_body);
			final ArrayList urls = Helper.extractUrl(attType, true);
			if(!urls.isEmpty()){
				menuItems.add(new MenuItemDetails(R.string.links, 1));
			}

            menuItems.add(new MenuItemDetails(R.string.copy_text, 2));
            menuItems.add(new MenuItemDetails(R.string.label_forward, 3));

            // Delete is offered only in the modes that show every loaded message, where the
            // unfiltered redraw in deleteMessage matches what is displayed.
            if(important || is_from_search || thread_start || !TextUtils.isEmpty(date))
                menuItems.add(new MenuItemDetails(R.string.delete, 4));

			menuItems.add(new MenuItemDetails(R.string.label_replies, 6));

			if(!MessageThreadFragment.getVoice(message).isEmpty())
				menuItems.add(new MenuItemDetails(getText(R.string.label_download) + " " + getString(R.string.record_audio).toLowerCase(), 7));

			
			if(menuItems.isEmpty())
				return;

			AlertDialog d = new AlertDialog.Builder(getActivity())
			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int code = ((MenuItemDetails)menuItems.get(which)).code;
					
					switch (code) {
					case 0:
					case 5:
						// Passes the current flag; markAsImportant sends its inverse.
						markAsImportant(mid, Boolean.TRUE.equals(message.important), position);
						break;
						
					case 1:
						Helper.displayLinksMenu(urls, getActivity());
						break;
					case 2:
						Helper.copyText(MessageThreadFragment.getTextToCopy(attType, message), getActivity());
						break;
                        case 3:
                            selectMessage(mid);
                            break;
					case 7:
						MessageThreadFragment.downloadVoice(message, getActivity());
						break;
					case 4:
                        showConfirmDeleteDialog(mid);
						break;
					case 6:
						Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
						intent.putExtra("chat_id", message.chat_id);
						intent.putExtra("user_id", message.uid);
						intent.putExtra("message_id", message.mid);
						DialogAttachmentsFragment.this.startActivity(intent);
						break;
					default:
						break;
					}
					
				}
			}).create();
	    	
			d.setCanceledOnTouchOutside(true);
			d.show();
		} catch (Throwable e){
			Helper.reportError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Grid taps open the photo viewer; row taps read the message data that the row view carries as
	 * tags.
	 */
	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){


		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if(isGrid) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PhotoViewerActrivity.class);
                // Passes at most 100 photos on each side of the tap. Example: a tap at 250 of 300
                // photos gives bpos 150 and apos 300, so 150 photos are sent, the viewer starts at
                // 100, and the offset 150 maps back to the full list.
                final int before = position - 100, after = position + 100;
                final int bpos = before < 0 ? 0 : before;
                final int apos = after > photo_list_adapter.photos.size() ? photo_list_adapter.photos.size() : after;
                intent.putExtra("com.zaltatro.app.photos", new ArrayList(photo_list_adapter.photos.subList(bpos, apos)));
                intent.putExtra("com.zaltatro.app.position", position - bpos);
                intent.putExtra("com.zaltatro.app.info_position_offset", bpos);
                intent.putExtra("com.zaltatro.app.info_total_count", photo_list_adapter.photos.size());
                startActivity(intent);
                return;
            }

			final Long msg_uid =  (Long) v.getTag();
			// Rows without a Long tag carry no message and are ignored.
			if(msg_uid == null) return;
			String author_name = (String) v.getTag(R.id.tv_message_name);
			String button_body = (String) v.getTag(R.id.tv_message_body);
			Boolean isCompose = (Boolean)v.getTag(R.id.fl_button_compose);
			Boolean isFaves = (Boolean)v.getTag(R.id.action_faves);
			String attType = (String)v.getTag(R.id.audio);
			Message message = (Message) v.getTag(R.id.iv_ph_tag_border);

            // While any message is selected, a tap toggles the selection instead of opening the
            // menu.
            if(selected_mode && button_body != null) {
                selectMessage(Long.parseLong(button_body));
                return;
            }
			CreateContextMenu(msg_uid, author_name, button_body, isCompose, isFaves, attType, position, message);
		}};
		
	/**
	 * Sends the inverted importance flag from a background thread. On success, the in-memory copy
	 * is updated on the UI thread if it is still loaded, and the local database is updated from
	 * the callback.
	 */
	private void markAsImportant(final long mid, final boolean isImportant, int position){
		new Thread(){
			public void run(){
		
		ArrayList ids = new ArrayList();
		ids.add(mid);
		final boolean important = !isImportant;
		final Callback callback = new Callback(getActivity()) {
			@Override
			public void ready(Object result) {
                if(getActivity() == null || getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The message may have been removed meanwhile; -1 means there is
                            // nothing to update.
                            int index = getMessageIndex(mid);
                            if (index == -1)
                                return;
                            ((Message) messages.get(index)).important = important;
                            thread_list_adapter.notifyDataSetChanged();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Helper.reportError(e);
                        }
                    }
                });
                KApplication.db.setMessageImportant(mid, important, account_id, 0);
			}
		};
		KApplication.session.messageMarkAsImportant(ids, important, callback, getActivity());
			};
			
		}.start();
		
		
	}
	
	/**
	 * Returns the index of the last message whose mid equals the message_id field, or 0 when none
	 * matches, so a miss looks the same as the first row.
	 */
	int getMessageIndex(){
		int index = 0;
		for(int i = 0; i < messages.size(); i++){
			if(((Message) messages.get(i)).mid == message_id)
				index = i;
		}
		return index;
	}
	
	/**
	 * Returns the first index whose mid equals the given id, or -1 when none does.
	 */
	int getMessageIndex(long message_id){
		int index = 0;
		for(int i = 0; i < messages.size(); i++){
			if(((Message) messages.get(i)).mid == message_id){
				index = i;
				return index;
			}
		}
		return -1;
	}
	
	
    @Override  
    public void onAttach(Activity activity) {  
    	super.onAttach(activity);
    	// The load callback was built before the fragment was attached, so it gets the activity
    	// here.
    	callback_load_more.setActivity(activity);
    }  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        chat_id = getArguments().getLong("com.zaltatro.app.chat_id", 0);
        message_uid = getArguments().getLong("com.zaltatro.app.message_uid", 0);
        
        message_id = getArguments().getLong("message_id", 0);
        thread_start = getArguments().getBoolean("thread_start", false);
        date = getArguments().getString("date");
        // A nonzero message_id alone switches the fragment into search mode.
        is_from_search = message_id != 0;
        important = getArguments().getBoolean("important", false);
     
        // The session's mid text is parsed as the current account id; parseLong throws if it is
        // not numeric.
        account_id = Long.parseLong(KApplication.session.getMid());
     
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        View v =  inflater.inflate(R.layout.dialog_attachments_fragment, container, false);
        
        try {
            lv_message_thread = (GridView) v.findViewById(R.id.lv_message_thread);


            // Bubble mode, on unless the preference turns it off, puts the theme background behind
            // the list.
            showBubbles = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_messages_in_bubbles_2", true);
            if(showBubbles){
                v.findViewById(R.id.root_message_thread).setBackgroundResource(MessageThreadFragment.getBgByTheme());
            }
            lv_message_thread.setOnScrollListener(scrollListener);
            lv_message_thread.setOnItemClickListener(listener);
            lv_message_thread.setColumnWidth(PhotosActivity.getPhotoSize());

            // Only the default browser (no mode flag and no date) starts on the photo grid and
            // uses the type spinner; every other mode hides the spinner and lists all messages.
            isGrid = !important && !is_from_search && !thread_start && TextUtils.isEmpty(date);
            Spinner spinner = (Spinner) v.findViewById(R.id.attachment_type);

            if(!important && !is_from_search && !thread_start && TextUtils.isEmpty(date)) {
                spinner.setOnItemSelectedListener(spinnerChange);
            } if(important || is_from_search || thread_start || !TextUtils.isEmpty(date)) {
                spinner.setVisibility(View.GONE);
            }

            // When several modes are set, the later checks win: date gives 100, then search 200,
            // thread start 50 and important 30. The default browser keeps 200.
            if(important){
                page_size = 30;
            }
            if(thread_start){
                page_size = 50;
            }
            if(is_from_search){
                page_size = 200;
            }
            if(!TextUtils.isEmpty(date)){
                page_size = 100;
            }
            // This must run first, because it creates and attaches the adapters that
            // requeryOnUiThread and the load check rely on.
            showMessages();

            if(!important && !is_from_search && !thread_start && TextUtils.isEmpty(date))
                requeryOnUiThread();
            
            loadMoreIfRequired();
            v.findViewById(R.id.btn_frwrd_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clearSelectedMessages();
                }
            });
            v.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(selected_mode)
                        forwardSelectedMessages();
                }
            });
            
            setButtonsBg(v);
            
        } catch (Throwable e) {
        	Helper.reportError(e);
            e.printStackTrace();
            // On running out of memory, the image cache is cleared and the screen is closed.
            if(e instanceof OutOfMemoryError){

                KApplication.getImageLoader().clearMemoryCache();
                getActivity().finish();
            }
        }
        
        	
        return v;
    }



    /**
     * Keeps, in order, each message whose attachments match attachment_type; see filter.
     */
    private ArrayList filterMessages(){
        ArrayList toDisplay = new ArrayList(messages.size());
        for(Object msg : messages){
            filter((Message) msg, toDisplay);
        }
        return toDisplay;
    }

    /**
     * Adds msg once, on its first matching attachment. Forwarded messages are searched
     * recursively, and a match there adds the inner message, except when filtering by message,
     * where the outer one matches directly. Audio with a negative aid counts as voice: it is
     * skipped for audio and matched for voice.
     */
    private void filter(Message msg, ArrayList toDisplay){
        if(msg.attachments != null)
            for(Attachment att : msg.attachments){
                if(att.type.equals("message") && !attachment_type.equals("message")) {
                    filter(att.message, toDisplay);
                }
                if(att.type.equals(attachment_type)){
                    if(attachment_type.equals("audio") && att.audio != null && att.audio.aid < 0)
                        continue;

                    toDisplay.add(msg);
                    break;
                } else if(attachment_type.equals("voice") && att.type.equals("audio") && att.audio != null && att.audio.aid < 0){
                    toDisplay.add(msg);
                    break;
                }
            }

    }

    /**
     * Flattens every photo attachment of messages_photos into one list of photo objects, in page
     * order; messages without attachments add nothing.
     */
    public final ArrayList filterPhotos(){
        ArrayList toDisplay = new ArrayList(messages.size());

        for(Object item : messages_photos){
            Message msg = (Message) item;
            if(msg.attachments != null)
                for(Attachment att : msg.attachments){
                    if(att.type.equals("photo"))
                        toDisplay.add(att.photo);
                }
        }
        return toDisplay;
    }


    /**
     * Index 0 is skipped, which covers both the first row and a message_id that was not found.
     */
    protected void scrollToMessage() {
        int scrollTo = getMessageIndex();
        if(scrollTo == 0) return;

        lv_message_thread.setSelection(scrollTo);
    }



    public void showMessages() {

        try {
            User author = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));

            // The adapter gets the current account's user, fetched from the database, as the
            // author.
            thread_list_adapter = new MessageAdapter(messages, (BaseActivity)getActivity(), author , chat_id > 0 || important);
            thread_list_adapter.setSelectedMessages(selectedMessages);

            // The photo adapter starts empty; PhotoLoadCallback and the spinner fill it from
            // messages_photos.
            photo_list_adapter = new PhotoListAdapter(new ArrayList(), getActivity(), 0,  null);
            if(!isGrid) {
                lv_message_thread.setAdapter(thread_list_adapter);
                lv_message_thread.setNumColumns(1);
            } else {
                lv_message_thread.setAdapter(photo_list_adapter);
                lv_message_thread.setNumColumns(GridView.AUTO_FIT);
            }
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * mid is boxed to Long, so remove matches by value and not by index. Each toggle also redraws
     * the rows and updates the forward bar.
     */
    private void selectMessage(long mid){
        boolean contains = selectedMessages.contains(mid);

        if(contains){
            selectedMessages.remove(mid);
        } else {
            selectedMessages.add(mid);
        }
        thread_list_adapter.notifyDataSetChanged();
        checkForwardMessages();

    }

    /**
     * Selection mode is on exactly while some message is selected. It shows the forward bar and
     * adds a count to the button label, for example (3) after the label for three messages.
     */
    private void checkForwardMessages(){
        if(getView() == null) return;
        this.selected_mode = !selectedMessages.isEmpty();
        getView().findViewById(R.id.divider_forward_region).setVisibility(selected_mode ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.ll_forward_region).setVisibility(selected_mode ? View.VISIBLE : View.GONE);

        ((TextView)getView().findViewById(R.id.btn_forward))
                .setText(selected_mode ? getText(R.string.label_forward) + "(" + selectedMessages.size() + ")" : getText(R.string.label_forward));

    }
    /**
     * Unboxes the selected ids into a long array for the member picker, then clears the selection,
     * which hides the bar.
     */
    protected void forwardSelectedMessages() {
        long[] ids = new long[selectedMessages.size()];
        for(int i = 0; i < selectedMessages.size(); i++)
            ids[i] = (Long) selectedMessages.get(i);
        Intent intent = new Intent();
        intent.setClass(getActivity(), MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.forward_messages", ids);
        getActivity().startActivity(intent);
        clearSelectedMessages();
    }
    protected void clearSelectedMessages() {
        selectedMessages.clear();
        checkForwardMessages();
    }

    @Override
    public void onStop() {
        // Reports the chosen attachment type before stopping; see reportType.
        reportType();
        super.onStop();
    }

    /**
     * Positions 0 and 1 both give photo: spinnerChange handles 0 as the grid, while 1 lists
     * messages with photo attachments. Unknown positions also give photo.
     */
    private String posToType(int pos){
        switch (pos){
            case 0: return "photo";
            case 1: return "photo";
            case 2: return "video";
            case 3: return "audio";
            case 4: return "doc";
            case 5: return "link";
            case 6: return "wall";
            case 7: return "message";
            case 8: return "voice";
            default: return "photo";
        }
    }
    /**
     * Reports only when the activity is finishing, nanoTime % 10000 is 9999 and the spinner is
     * visible, so most stops report nothing. Failures are reported and swallowed.
     */
    private void reportType(){
        try{
            if(getActivity().isFinishing() && (System.nanoTime() % 10000) >= 9999){
                Spinner spinner = (Spinner) getView().findViewById(R.id.attachment_type);
                if(spinner.getVisibility() == View.VISIBLE)
                    Helper.reportStats(spinner.getSelectedItemPosition() + "", "dialAttsType", null);
            }

        } catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * The message is deleted only after the positive button; the negative button and taps outside
     * just dismiss the dialog.
     */
    private void showConfirmDeleteDialog(final long mid){
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final Dialog d = b.setMessage(R.string.label_confirm_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                deleteMessage(mid);
            }
        }).setNegativeButton(R.string.no, null).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Removes the first message with this mid locally and redraws the unfiltered list before the
     * server call, which runs on a new thread with no callback.
     */
    private void deleteMessage(final long mid) {
        ArrayList comments = messages;
        for(Object comm : comments){
            Message old = (Message) comm;
            if(old.mid == mid){
                messages.remove(old);
                break;
            }
        }
        thread_list_adapter.displayNewData(messages);

        new Thread() {
            @Override
            public void run() {
                ArrayList ids = new ArrayList(1);
                ids.add(mid);
                KApplication.session.deleteMessage(ids, null, false, null, getActivity());
            }
        }.start();
    }
}
