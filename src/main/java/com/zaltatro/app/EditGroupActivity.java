/*
 * Loads a group's settings on a background thread, fills a form of text fields and spinners from
 * them, and on save builds a fresh GroupSettings from the form and sends it back on another
 * background thread. onCreate reads the group id and type from the intent, starts the load and
 * shapes the form for the type. The load callback stores the result in gs and hands display over
 * to the UI thread, and the save button stays disabled until that display succeeds. Spinner
 * positions are sent as the numeric flag values, while subject, category and subcategory go
 * through id-to-name caches so that a selected name can be mapped back to its id. The publication
 * date is kept both as a Date and as a dotted string, and it is only shown and sent when
 * group_type is 1.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatro.app.api.ExStrPair;
import com.zaltatro.app.api.GroupSettings;
import com.zaltatro.app.api.StrPair;
import com.zaltatro.app.session.Callback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen state lives in public fields shared by the listeners, callbacks and helper methods below;
 * gs is replaced both by the load result and by each save.
 */
public class EditGroupActivity extends BaseActivity{
	
	public Spinner sp_subcategory;
	public TextView tv_subcategory;
	public FrameLayout fl_button_bg;
	
    public EditText ed_title;
    public EditText ed_description;
    public EditText ed_page_address;
    /**
     * Fallback page address, "club" plus the group id; it is shown as the field hint and is used
     * when the address field is left empty, so for group id 42 it is "club42".
     */
    public String default_address;
    /**
     * Address as loaded from the server; saving compares against it so that an unchanged address
     * is not sent again.
     */
    public String address;
    public EditText ed_page_web_site;
    public Spinner sp_communities_access;
    public Spinner sp_events_access;
    
    public Spinner sp_community_subject;
    public TextView tv_community_subject;
    public Spinner sp_category;
    public TextView tv_category;
    public TextView tv_wall_flag;
    public Spinner sp_wall_flag;
    public Spinner sp_photos_flag;
    public Spinner sp_videos_flag;
    public Spinner sp_audios_flag;
    public Spinner sp_docs_flag;
    public Spinner sp_topics_flag;
    public Spinner sp_materials_flag;
    public Spinner sp_links_flag;
    public Spinner sp_events_flag;
    public Spinner sp_places_flag;
    public Spinner sp_contacts_flag;
    
    public TextView tv_links_flag;
    public TextView tv_events_flag;
    public TextView tv_places_flag;
    public TextView tv_contacts_flag;

    public TextView tv_public_date;
    public TextView tv_docs_flag;
    public TextView tv_materials_flag;
    public Button btn_save;
    
    public long group_id;
    /**
     * Group type from the intent, defaulting to 0; 0 and 2 pick which access spinner is used, and
     * 1 enables the category, links, events, places, contacts and publication date fields.
     */
    public int group_type;
    
    /**
     * Last loaded settings, null until a load succeeds; saveSettingsGroup overwrites it with the
     * object being sent.
     */
    public GroupSettings gs = null;
	public Button btn_public_date;
	/**
	 * Publication date in the dotted form exchanged with the server, either day.month.year or
	 * day.month; it is kept in step with public_date.
	 */
	public String public_date_str;
	public Date public_date;

	
	/**
	 * Subject id to display name; it is cleared and refilled on each display and read back by name
	 * when saving.
	 */
	public final HashMap<String, String> subject_list_cache = new HashMap<String, String>();
	public final HashMap<String, String> category_list_cache = new HashMap<String, String>();
	/**
	 * Category id to its list of subcategory pairs, used by category_listener to rebuild the
	 * subcategory spinner.
	 */
	public final HashMap<String, ArrayList<StrPair>> ex_category_list_cache = new HashMap<String, ArrayList<StrPair>>();
	/**
	 * Subcategory id to name for the currently selected category only; it is cleared each time a
	 * category with subcategories is chosen.
	 */
	public final HashMap<String, String> subcategory_list_cache = new HashMap<String, String>();
	
	/**
	 * Runs whenever the category selection changes, including the programmatic setSelection in
	 * displaySettings, so the subcategory spinner is built from the category on screen.
	 */
	public final AdapterView.OnItemSelectedListener category_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
        	
        	String current_category = (String) sp_category.getSelectedItem();
        	String current_category_key = "0";
        	
        	// The key stays "0" when nothing is selected or the name is not cached. The reverse
        	// lookup goes by display name, so if two categories share a name, whichever the
        	// HashMap iterates first wins.
        	if (category_list_cache.containsValue(current_category) && sp_category.getSelectedItemPosition() > -1) {
				for (Map.Entry<String, String> entry : category_list_cache.entrySet()) {
					if (current_category.equals(entry.getValue())) {
						
						current_category_key = entry.getKey();
						break;
					}
				}
			}
        	// A category with no cache entry leaves the subcategory spinner as it was, while one
        	// cached with a null or empty list hides it.
        	if(!ex_category_list_cache.isEmpty() && ex_category_list_cache.containsKey(current_category_key)){
        		ArrayList<StrPair> subcategory_list =  ex_category_list_cache.get(current_category_key);
        		
        		if(subcategory_list != null && !subcategory_list.isEmpty()){
        			// Unlike the subject spinner, the subcategory list has no placeholder entry,
        			// so positions map one to one onto the pairs.
        			final String[] items_list = new String[subcategory_list.size()];
        			int i = 0;
        			subcategory_list_cache.clear();
					for(StrPair si : subcategory_list){
        				subcategory_list_cache.put(si.id, si.name);
        				items_list[i] = si.name;
        				i++;
        			}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditGroupActivity.this, android.R.layout.simple_spinner_item, items_list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					
					
					tv_subcategory.setVisibility(View.VISIBLE);
					sp_subcategory.setVisibility(View.VISIBLE);
					sp_subcategory.setAdapter(adapter);
					
					
					// The stored subcategory is preselected only while the shown category is the
					// one loaded from the server; otherwise the new adapter keeps its default
					// selection.
					if(Helper.isNotEmpty(gs.public_subcategory) && current_category_key.equals(gs.public_category)){
						String itemtext = null;
						if(subcategory_list_cache.containsKey(gs.public_subcategory)){
							itemtext = subcategory_list_cache.get(gs.public_subcategory);
						}
						// getPosition returns -1 when itemtext is null or not in the adapter.
						int pos_in_adapter = adapter.getPosition(itemtext);
						sp_subcategory.setSelection(pos_in_adapter);
					}
        		} else {
        			tv_subcategory.setVisibility(View.GONE);
					sp_subcategory.setVisibility(View.GONE);
					sp_subcategory.setAdapter(null);
        		}
        		
        	}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
    };
    
    /**
     * Both outcomes end in displaySettingsInUiThread; on error gs keeps its previous value, which
     * is null on the first load, so displaySettings falls through to onError.
     */
    public final Callback get_settings_callback = new Callback(this) {		

		public void ready(Object result) {
			showProgressBar(false);
			gs = (GroupSettings) result;
			displaySettingsInUiThread();
		}


		public void error(Throwable e) {
			showProgressBar(false);
			displaySettingsInUiThread();
		}
		
	};
	
	/**
	 * Skips the work once the activity is finishing, then moves to the UI thread because
	 * displaySettings touches views, whichever thread the callback runs on.
	 */
	public final void displaySettingsInUiThread() {
		if(isFinishing()){
			return;
		}

		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				displaySettings();
			}
		});		
	}


	/**
	 * Copies gs into the form; any exception thrown while filling is reported and treated like a
	 * failed load, which leaves save disabled.
	 */
	public final void displaySettings() {
		try {
			if(gs != null){
				ed_title.setText(gs.title);
				ed_description.setText(gs.description);
				ed_page_address.setText(gs.address);
				address = gs.address;
				ed_page_web_site.setText(gs.website);
				// gs.access is used directly as a spinner position, so server values must follow
				// the order of that spinner's entries.
				if(gs.access != null){
					if(group_type == 0){
						sp_communities_access.setSelection(gs.access);
					}
					if(group_type == 2){
						sp_events_access.setSelection(gs.access);
					}
				}
				
				
				subject_list_cache.clear();
				// Rebuilt only when the group has a subject and the server sent choices; index 0
				// holds the not-selected label, so three subjects give a four-entry array and the
				// subject at list index k sits at position k+1.
				if(Helper.isNotEmpty(gs.subject)
						&& gs.subject_list != null	&& !gs.subject_list.isEmpty()){
					int i=1;
					String[] subject_list = new String[gs.subject_list.size() + 1];
					subject_list[0] = getString(R.string.label_no_selected);
					for(StrPair sp : gs.subject_list){
						subject_list_cache.put(sp.id, sp.name);
						subject_list[i] = sp.name;
						i++;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subject_list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					sp_community_subject.setAdapter(adapter);
					String itemtext = null;
					if(subject_list_cache.containsKey(gs.subject)){
						itemtext = subject_list_cache.get(gs.subject);
					}
					int pos_in_adapter = adapter.getPosition(itemtext);
					sp_community_subject.setSelection(pos_in_adapter);
				}
				// Selecting the stored category here fires category_listener, which reads gs and
				// the ex_category_list_cache filled by this loop to build and preselect the
				// subcategory spinner.
				if(Helper.isNotEmpty(gs.public_category)
						&& gs.public_category_list != null	&& !gs.public_category_list.isEmpty()){
					int i=0;
					String[] cat_list = new String[gs.public_category_list.size()];
					for(ExStrPair sp : gs.public_category_list){
						category_list_cache.put(sp.id, sp.name);
						ex_category_list_cache.put(sp.id, sp.sublist);
						cat_list[i] = sp.name;
						i++;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cat_list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					
					sp_category.setAdapter(adapter);
					String itemtext = null;
					if(category_list_cache.containsKey(gs.public_category)){
						itemtext = category_list_cache.get(gs.public_category);
					}
					int pos_in_adapter = adapter.getPosition(itemtext);
					sp_category.setSelection(pos_in_adapter);
					
				}
				// The flags are applied as spinner positions; a null flag leaves its spinner where
				// it was.
				if(gs.wall != null){
					sp_wall_flag.setSelection(gs.wall);
				}
				if(gs.photos != null){
					sp_photos_flag.setSelection(gs.photos);
				}
				if(gs.video != null){
					sp_videos_flag.setSelection(gs.video);
				}
				if(gs.audio != null){
					sp_audios_flag.setSelection(gs.audio);
				}
				// docs and wiki are skipped for type 1, where prepareFieldsByType hides those
				// spinners.
				if(group_type != 1){
					if(gs.docs != null){
						sp_docs_flag.setSelection(gs.docs);
					}
				}
				if(gs.topics != null){
					sp_topics_flag.setSelection(gs.topics);
				}
				
				if(group_type != 1){
					if(gs.wiki != null){
						sp_materials_flag.setSelection(gs.wiki);
					}
				}
				if(group_type == 1){
					if(gs.links != null){
						sp_links_flag.setSelection(gs.links);
					}
					if(gs.events != null){
						sp_events_flag.setSelection(gs.events);
					}
					if(gs.places != null){
						sp_places_flag.setSelection(gs.places);
					}
					if(gs.contacts != null){
						sp_contacts_flag.setSelection(gs.contacts);
					}
					// The string is parsed first because the button label is built from
					// public_date, not from the string.
					if(gs.public_date != null){
						public_date_str = gs.public_date;
						parsePublicDate();
						updateButtonLabel();
					}
				}
				
				// Enabled only after a successful fill, so save cannot run on a form that was
				// never filled.
				btn_save.setEnabled(true);
			} else {
				onError();
			}
		} catch (Throwable e) {
			onError();
			Helper.reportError(e);
			e.printStackTrace();
		}		
	}
    
    
    
    
    /**
     * Starts the load on a new thread so that the session call does not block the UI; the result
     * arrives through get_settings_callback.
     */
    public final void getGroupSettingsInThread(){   	
    	showProgressBar(true);
    	Thread t = new Thread() {
    		public void run() {
    			KApplication.session.getGroupSettings(group_id, get_settings_callback, EditGroupActivity.this);
    		};
    	};
    	t.start();
    }
    
    
    
    public final View.OnClickListener save_ClickListener = new View.OnClickListener() {		
		public void onClick(View v) {
			saveSettingsGroup();
		}
	};
	
	public final View.OnClickListener cancel_ClickListener = new View.OnClickListener() {		
		public void onClick(View v) {
			finish();
		}
	};
	

	

	/**
	 * Opens a date picker at the stored publication date, or at today when none is set.
	 */
	public final View.OnClickListener public_date_clickListener = new View.OnClickListener() {		
		public void onClick(View v) {

			Calendar cal = Calendar.getInstance();
            if(public_date != null){
            	cal.setTime(public_date);
            }
            int init_year = cal.get(Calendar.YEAR);
            int init_month = cal.get(Calendar.MONTH);
            int init_date = cal.get(Calendar.DAY_OF_MONTH);
            
			DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker datePicker, int year, int month,
						int day) {

					if(public_date == null){
						public_date = new Date();
					}
					// The day is set to 1 first so that changing the year or month cannot roll
					// over: with a stored 31 January and a picked 10 February, setting the month
					// while the day is still 31 would move the date into March before the day is
					// fixed.
					public_date.setDate(1);
					// Date counts years from 1900 and months from 0, which matches the month the
					// picker passes, so only the year needs an offset.
					public_date.setYear(year - 1900);
					public_date.setMonth(month);
					public_date.setDate(day);

					// A picked date always carries a year, so a date loaded without a year gains
					// one here.
					DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
					public_date_str = df.format(public_date);
					
					updateButtonLabel();
				}
			};
			
			DatePickerDialog datepickDlg = new DatePickerDialog(EditGroupActivity.this, datePickListener, init_year, init_month, init_date);
            
            datepickDlg.show(); 
		}
	};
	
	/**
	 * The server reports success as the integer 1; anything else, including null, is shown as a
	 * save error and keeps the screen open.
	 */
	public final Callback edit_callback = new Callback(this) {
		
		public void ready(Object result) {
			showProgressBar(false);
			Integer result_int = (Integer) result;
			if(result_int != null && result_int == 1){
				setResult(Activity.RESULT_OK);
				finish();
				displayToast(R.string.toast_community_settings_saved);
			} else {
				displayToast(R.string.toast_community_settings_save_error);
			}
			
		}

		public void error(Throwable e) {
			showProgressBar(false);
			// The error text is matched on two phrasings to tell a taken page address apart from
			// other failures.
			if(e.getMessage() != null && (e.getMessage().contains("address is taken") || e.getMessage().contains("address taken"))){
				displayToast(R.string.toast_address_is_taken);
			} else {
				displayToast(R.string.toast_community_settings_save_error);
			}
		}		
	};
    
    
    /**
     * Validates the title, then builds a new GroupSettings holding only the fields that apply to
     * this group type and sends it on a background thread; fields not set here keep the defaults
     * of the new object.
     */
    public final void saveSettingsGroup(){
    	String title = ed_title.getText().toString();

		if(Helper.empty(title)){
			displayToast(R.string.toast_empty_title);
			return;
		}
    	
    	gs = new GroupSettings();
    	gs.title = title;
    	gs.description = ed_description.getText().toString();
    	
    	String cur_address = ed_page_address.getText().toString();
    	
    	// An empty field means the default address, and the address is only included when it
    	// differs from the loaded one, so with group id 42, a loaded club42 and an empty field, no
    	// address is sent.
    	if(cur_address.isEmpty()){
    		cur_address = default_address;
    	}
    	if(!cur_address.equals(address)){
    		gs.address = cur_address;
    	}
    	gs.website = ed_page_web_site.getText().toString();
    	if(group_type == 0){
    		int selected_idx = sp_communities_access.getSelectedItemPosition();
			gs.access = selected_idx;
    	} else if(group_type == 2){
    		int selected_idx = sp_events_access.getSelectedItemPosition();
			gs.access = selected_idx;
    	}
    	// Position 0 is the placeholder, so it, or a name missing from the cache, saves subject
    	// "0"; any other choice finds its id by reverse lookup on the display name.
    	if(sp_community_subject.getSelectedItemPosition() > -1 && !subject_list_cache.isEmpty()){
			String current_item = (String) sp_community_subject.getSelectedItem();
			if(subject_list_cache.containsValue(current_item) && sp_community_subject.getSelectedItemPosition() > 0){
				for(Map.Entry<String, String> entry : subject_list_cache.entrySet()){
		            if(current_item.equals(entry.getValue())){
		            	gs.subject = entry.getKey();
		                break;
		            }
				}
			} else {
				gs.subject = "0";
			}
		}
		
		// Each flag is sent as the selected position; -1, meaning no selection, leaves the field
		// unset.
		if(sp_wall_flag.getSelectedItemPosition() > -1){
			gs.wall = sp_wall_flag.getSelectedItemPosition();
		}
		if(sp_photos_flag.getSelectedItemPosition() > -1){
			gs.photos = sp_photos_flag.getSelectedItemPosition();
		}
		if(sp_videos_flag.getSelectedItemPosition() > -1){
			gs.video = sp_videos_flag.getSelectedItemPosition();
		}
		if(sp_audios_flag.getSelectedItemPosition() > -1){
			gs.audio = sp_audios_flag.getSelectedItemPosition();
		}
		
		if(group_type != 1){
			if(sp_docs_flag.getSelectedItemPosition() > -1){
				gs.docs = sp_docs_flag.getSelectedItemPosition();
			}
		}
		if(sp_topics_flag.getSelectedItemPosition() > -1){
			gs.topics = sp_topics_flag.getSelectedItemPosition();
		}
		if(group_type != 1){
			if(sp_materials_flag.getSelectedItemPosition() > -1){
				gs.wiki = sp_materials_flag.getSelectedItemPosition();
			}
		}
		
		if(group_type == 1){
			// Category and subcategory ids come from the same name lookup as the subject but with
			// no placeholder, so only a name absent from the cache sends "0".
			if(sp_category.getSelectedItemPosition() > -1 && !category_list_cache.isEmpty()){
				String current_item = (String) sp_category.getSelectedItem();
				if(category_list_cache.containsValue(current_item) && sp_category.getSelectedItemPosition() > -1){
					for(Map.Entry<String, String> entry : category_list_cache.entrySet()){
			            if(current_item.equals(entry.getValue())){
			            	gs.public_category = entry.getKey();
			                break;
			            }
					}
				} else {
					gs.public_category = "0";
				}
			}
			
			if(sp_subcategory.getSelectedItemPosition() > -1 && !subcategory_list_cache.isEmpty()){
				String current_item = (String) sp_subcategory.getSelectedItem();
				if(subcategory_list_cache.containsValue(current_item) && sp_subcategory.getSelectedItemPosition() > -1){
					for(Map.Entry<String, String> entry : subcategory_list_cache.entrySet()){
			            if(current_item.equals(entry.getValue())){
			            	gs.public_subcategory = entry.getKey();
			                break;
			            }
					}
				} else {
					gs.public_subcategory = "0";
				}
			}
			
			if(sp_links_flag.getSelectedItemPosition() > -1){
				gs.links = sp_links_flag.getSelectedItemPosition();
			}
			if(sp_events_flag.getSelectedItemPosition() > -1){
				gs.events = sp_events_flag.getSelectedItemPosition();
			}
			if(sp_places_flag.getSelectedItemPosition() > -1){
				gs.places = sp_places_flag.getSelectedItemPosition();
			}
			if(sp_contacts_flag.getSelectedItemPosition() > -1){
				gs.contacts = sp_contacts_flag.getSelectedItemPosition();
			}
			// The date is sent in its dotted string form, and only once a date has been parsed or
			// picked.
			if(public_date != null && public_date_str != null){
				gs.public_date = public_date_str;
			}
		}
		showProgressBar(true);
		
		// The save also runs off the UI thread, and edit_callback reports the outcome while the
		// progress bar is shown.
		Thread t = new Thread() {
    		public void run() {
    			KApplication.session.editGroupSettings(group_id, gs, edit_callback, EditGroupActivity.this);
    		};
    	};
    	t.start();
    }
    
	
	/**
	 * Binds the views, reads group id and type from the intent and starts the load; save stays
	 * disabled until displaySettings enables it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group);
		setHeaderTitle(R.string.title_community_settings);
		setButtonsBg();
		
		ed_title = (EditText) findViewById(R.id.ed_title);
		ed_description = (EditText) findViewById(R.id.ed_description);
		ed_page_address = (EditText) findViewById(R.id.ed_page_address);
		ed_page_web_site = (EditText) findViewById(R.id.ed_page_web_site);
		sp_communities_access = (Spinner) findViewById(R.id.sp_communities_access);
		sp_events_access = (Spinner) findViewById(R.id.sp_events_access);
		sp_community_subject = (Spinner) findViewById(R.id.sp_community_subject);
		tv_community_subject = (TextView) findViewById(R.id.tv_community_subject);
		sp_category = (Spinner) findViewById(R.id.sp_category);
		sp_category.setOnItemSelectedListener(category_listener);
		tv_category = (TextView) findViewById(R.id.tv_category);
		sp_subcategory = (Spinner) findViewById(R.id.sp_subcategory);
		tv_subcategory = (TextView) findViewById(R.id.tv_subcategory);
		tv_wall_flag = (TextView) findViewById(R.id.tv_wall_flag);
		sp_wall_flag = (Spinner) findViewById(R.id.sp_wall_flag);
		sp_photos_flag = (Spinner) findViewById(R.id.sp_photos_flag);
		sp_videos_flag = (Spinner) findViewById(R.id.sp_videos_flag);
		sp_audios_flag = (Spinner) findViewById(R.id.sp_audios_flag);
		sp_docs_flag = (Spinner) findViewById(R.id.sp_docs_flag);
		sp_topics_flag = (Spinner) findViewById(R.id.sp_topics_flag);
		sp_materials_flag = (Spinner) findViewById(R.id.sp_materials_flag);
		sp_links_flag = (Spinner) findViewById(R.id.sp_links_flag);
		sp_events_flag = (Spinner) findViewById(R.id.sp_events_flag);
		sp_places_flag = (Spinner) findViewById(R.id.sp_places_flag);
		sp_contacts_flag = (Spinner) findViewById(R.id.sp_contacts_flag);
		
		tv_links_flag = (TextView) findViewById(R.id.tv_links_flag);
		tv_events_flag = (TextView) findViewById(R.id.tv_events_flag);
		tv_places_flag = (TextView) findViewById(R.id.tv_places_flag);
		tv_contacts_flag = (TextView) findViewById(R.id.tv_contacts_flag);
		
		tv_public_date = (TextView) findViewById(R.id.tv_public_date);
		
		fl_button_bg = (FrameLayout) findViewById(R.id.fl_button_bg);
		
		btn_public_date = (Button) findViewById(R.id.btn_public_date); 
		btn_public_date.setOnClickListener(public_date_clickListener);
		
		btn_save = (Button) findViewById(R.id.btn_done);
		btn_save.setOnClickListener(save_ClickListener);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_ClickListener);
		
		
		tv_docs_flag = (TextView) findViewById(R.id.tv_docs_flag);
		tv_materials_flag = (TextView) findViewById(R.id.tv_materials_flag);
		
		ed_title.requestFocus();
		
		Intent intent = getIntent();
		group_id = intent.getLongExtra("com.zaltatro.app.group_id", 0L);
		group_type = intent.getIntExtra("com.zaltatro.app.group_type", 0);
		
		btn_save.setEnabled(false);
		
		default_address = "club"+group_id;
		ed_page_address.setHint(default_address);
		getGroupSettingsInThread();
		// Shapes the form for the group type; for type 1 this swaps in the adapters whose
		// positions the loaded flags are applied to.
		prepareFieldsByType();
	}

	/**
	 * Shared by the load failure paths; it disables save so that a form that was not filled cannot
	 * be submitted.
	 */
	public final void onError() {
		displayToast(R.string.toast_community_settings_get_error);
		btn_save.setEnabled(false);
	}
	
	/**
	 * Splits on literal dots and picks a parser by the number of parts: "5.3.2010" goes to the
	 * full parser and becomes "05.03.2010", "5.3" goes to the day-month parser and becomes
	 * "05.03", and a leading "0" part leaves the date unset. Any other count tries the full form,
	 * which falls back to day-month.
	 */
	public final void parsePublicDate() {
		if (public_date_str != null) {
			String[] date_portions = public_date_str.split("\\.");
			if("0".equals(date_portions[0])){
				return;
			}
			if (date_portions.length == 3) {
				tryParsePublicDate();
			} else if (date_portions.length == 2) {
				tryParsePublicDateWithoutYear();
			} else {
				tryParsePublicDate();
			}
		}
	}
	
	/**
	 * Reformats the string after parsing so it matches the form the date picker writes; a parse
	 * failure falls back to the day-month form.
	 */
	public final void tryParsePublicDate() {
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("dd.MM.yyyy");
			public_date = sdf.parse(public_date_str);
			public_date_str = sdf.format(public_date);
			
		} catch (Exception e) {
			e.printStackTrace();
			tryParsePublicDateWithoutYear();
		}
	}
	
	/**
	 * A failure here leaves public_date and public_date_str as they were and is reported.
	 */
	public final void tryParsePublicDateWithoutYear() {
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("dd.MM");
			public_date = sdf.parse(public_date_str);
			public_date_str = sdf.format(public_date);
			
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Month names follow the default locale; without a date the button shows the not-selected
	 * label.
	 */
	public final void updateButtonLabel() {
		if(public_date != null){
			SimpleDateFormat sdf;
			// year 1970 means the date was parsed without a year
			if(public_date.getYear() == 70){
				sdf = new SimpleDateFormat("d MMMM");
			} else {
				sdf = new SimpleDateFormat("d MMMM yyyy");
			}
			btn_public_date.setText(sdf.format(public_date));
		} else {
			btn_public_date.setText(R.string.label_no_selected);
		}
	}

	/**
	 * Types 0 and 2 only choose which access spinner is visible; any other type hides subject,
	 * docs and materials, shows the category and extra flag rows, and replaces the wall and media
	 * adapters with that type's own value lists.
	 */
	public final void prepareFieldsByType() {
		if(group_type == 0){
			sp_communities_access.setVisibility(View.VISIBLE);
			sp_events_access.setVisibility(View.GONE);
			
		} else if(group_type == 2) {
			sp_communities_access.setVisibility(View.GONE);
			sp_events_access.setVisibility(View.VISIBLE);

		} else {
			sp_communities_access.setVisibility(View.GONE);
			sp_events_access.setVisibility(View.GONE);
			
			tv_community_subject.setVisibility(View.GONE);
			sp_community_subject.setVisibility(View.GONE);
			tv_docs_flag.setVisibility(View.GONE);
			sp_docs_flag.setVisibility(View.GONE);
			tv_materials_flag.setVisibility(View.GONE);
			sp_materials_flag.setVisibility(View.GONE);
			
			sp_category.setVisibility(View.VISIBLE);
			tv_category.setVisibility(View.VISIBLE);
			sp_links_flag.setVisibility(View.VISIBLE);
			sp_events_flag.setVisibility(View.VISIBLE);
			sp_places_flag.setVisibility(View.VISIBLE);
			sp_contacts_flag.setVisibility(View.VISIBLE);
			
			tv_links_flag.setVisibility(View.VISIBLE);
			tv_events_flag.setVisibility(View.VISIBLE);
			tv_places_flag.setVisibility(View.VISIBLE);
			tv_contacts_flag.setVisibility(View.VISIBLE);
			
			tv_wall_flag.setText(R.string.label_menu_comments);
			
			String[] items_values1 = getResources().getStringArray(R.array.items_values1);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_values1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			sp_wall_flag.setAdapter(adapter);
			
			String[] items_values2 = getResources().getStringArray(R.array.items_values2);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_values2);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			sp_photos_flag.setAdapter(adapter);
			// One adapter instance backs all four spinners, so they offer the same choices and
			// their positions mean the same values.
			sp_videos_flag.setAdapter(adapter);
			sp_audios_flag.setAdapter(adapter);
			sp_topics_flag.setAdapter(adapter);
			
			tv_public_date.setVisibility(View.VISIBLE);
			
			fl_button_bg.setVisibility(View.VISIBLE);
		}
	}
    

}
