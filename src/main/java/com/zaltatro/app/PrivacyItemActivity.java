/*
 * Edits one privacy setting passed in as a serialized PrivacyItem and returns or submits the new
 * value. The item's value list holds the chosen type as its first element, followed by user ids
 * and "list"-prefixed list ids, with a "-" prefix marking denied entries. The spinner, the friend
 * pickers and the delete icons all change that list in place, and each change redraws through
 * updateUiPrivacyValue. On Done, getValueForSave joins the list into a comma string, which is
 * either handed back to the caller or sent through the session on a background thread, with the
 * callback finishing the activity or re-enabling the controls.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatro.app.api.PrivacyItem;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;
import com.zaltatro.utils.PrivacyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PrivacyItemActivity extends BaseActivity
{

	/**
	 * The setting being edited; its value list is changed in place by the spinner, by adding from
	 * the picker and by the delete icons.
	 */
	public PrivacyItem		privacyItem;
	/**
	 * When false, Done hands the value back as the activity result instead of sending it to the
	 * server; defaults to true if the extra is absent.
	 */
	public boolean			save	= true;
	
	
	public Spinner			sp_privacy_value;
	
	public Button			btn_pick_friends_lists;
	public Button			btn_pick_friends_lists2;
	public Button			btn_done;
	public Button			btn_cancel;
	
	public TextView		tv_denied_to;
	
	public LinearLayout	friends_container;
	public LinearLayout	friends_container2;
	
	public View			fl_button_bg;
	public View			fl_button_bg2;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.privacy_item );
		
		setHeaderTitle( R.string.privacy_settings );
		
		setButtonsBg();
		
		privacyItem = (PrivacyItem)getIntent().getSerializableExtra( "privacy_item" );
		save = getIntent().getBooleanExtra( "save", true );
		
		// With no item there is nothing to edit, so the activity closes before any view lookup or
		// listener setup.
		if( privacyItem == null )
		{
			finish();
			
			return;
		}
		
		( (TextView)findViewById( R.id.tv_title ) ).setText( privacyItem.title );
		
		sp_privacy_value = (Spinner)findViewById( R.id.sp_privacy_value );
		
		// The adapter has to be in place before setSelection, and its positions match
		// supported_values one to one.
		fillSpinnerByValue();
		
		// getIndexByPrivacyValue can return -1 when neither the current type nor "some" is among
		// the supported values.
		sp_privacy_value.setSelection( getIndexByPrivacyValue() );
		
		sp_privacy_value.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				valueChangeBySpinner( position );
			}
			
			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{}
		} );
		
		// These views are used by updateUiPrivacyValue, so they must be found before the first
		// redraw below.
		fl_button_bg = findViewById( R.id.fl_button_bg );
		
		tv_denied_to = (TextView)findViewById( R.id.tv_denied_to );
		
		fl_button_bg2 = findViewById( R.id.fl_button_bg2 );
		
		friends_container = (LinearLayout)findViewById( R.id.friends_container );
		friends_container2 = (LinearLayout)findViewById( R.id.friends_container2 );
		
		btn_pick_friends_lists = (Button)findViewById( R.id.btn_pick_friends_lists );
		btn_pick_friends_lists.setOnClickListener( friendsClickListener );
		
		btn_pick_friends_lists2 = (Button)findViewById( R.id.btn_pick_friends_lists2 );
		btn_pick_friends_lists2.setOnClickListener( friendsClickListener2 );
		
		btn_done = (Button)findViewById( R.id.btn_done );
		btn_done.setOnClickListener( doneClickListener );
		
		btn_cancel = (Button)findViewById( R.id.btn_cancel );
		btn_cancel.setOnClickListener( cancelClickListener );
		
		// Initial render of both friend sections from the value as received.
		updateUiPrivacyValue();
	}
	
	/**
	 * Replaces the type at the head of the value with the one at the spinner position, keeps the
	 * picked users and lists, then redraws.
	 */
	public final void valueChangeBySpinner( int position )
	{
		privacyItem.value = getValueByPosition( position );
		
		updateUiPrivacyValue();
	}
	
	/**
	 * Builds a new list with the selected type first, except that "some" adds no type entry. It
	 * then copies every current entry that isType rejects, so the old type is dropped and picks
	 * are kept in order. For example, ["friends","123","-list4"] with "all" selected becomes
	 * ["all","123","-list4"], and with "some" selected it becomes ["123","-list4"].
	 */
	public final ArrayList getValueByPosition( int position )
	{
		ArrayList value = new ArrayList();
		
		String value_str = privacyItem.supported_values.get( position );
		
		if( !value_str.equals( "some" ) )
		{
			value.add( value_str );
		}
		Iterator iter = privacyItem.value.iterator();
		while( iter.hasNext() )
		{
			String i = (String)iter.next();
			boolean is_type = PrivacyHelper.isType( i );
			if( !is_type )
			{
				value.add( i );
			}
		}
		return value;
	}
	
	/**
	 * Looks up the first value element in supported_values and falls back to the position of
	 * "some" when the value is empty or its head is not supported. The result stays -1 if
	 * supported_values is empty.
	 */
	public final int getIndexByPrivacyValue()
	{
		int index = -1;
		
		if( !privacyItem.value.isEmpty() )
		{
			String value = privacyItem.value.get( 0 );
			
			int _index = privacyItem.supported_values.indexOf( value );
			
			if( _index != -1 )
			{
				index = _index;
			}
			
		}
		
		if( ( index == -1 ) && !privacyItem.supported_values.isEmpty() )
		{
			index = privacyItem.supported_values.indexOf( "some" );
		}
		
		return index;
	}
	
	/**
	 * Labels are built in supported_values order so that a spinner position can be used directly
	 * as an index in getValueByPosition.
	 */
	public final void fillSpinnerByValue()
	{
		String array[] = new String[ privacyItem.supported_values.size() ];
		
		for( int i = 0; i < privacyItem.supported_values.size(); i++ )
		{
			array[ i ] = getStringByType( privacyItem.supported_values.get( i ) );
		}
		
		ArrayAdapter adapter = new ArrayAdapter( this, android.R.layout.simple_spinner_item, array );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		
		sp_privacy_value.setAdapter( adapter );
	}
	
	/**
	 * The first value element decides which sections show: the allowed section when
	 * showAllowedFriends accepts it, and the denied section when showDeniedFriends accepts it. The
	 * denied section is also turned off for the friends_requests and bdate_visibility keys. An
	 * empty value is passed to the helpers as null.
	 */
	public final void updateUiPrivacyValue()
	{
		
		String value = privacyItem.value.isEmpty() ? null : privacyItem.value.get( 0 );
		
		boolean allow_friends = PrivacyHelper.showAllowedFriends( value );
		
		fl_button_bg.setVisibility( allow_friends ? View.VISIBLE : View.GONE );
		
		friends_container.setVisibility( allow_friends ? View.VISIBLE : View.GONE );
		
		if( allow_friends )
		{
			fillFriendsContainer();
		}
		
		boolean denied_friends = PrivacyHelper.showDeniedFriends( value );
		
		if( denied_friends && !"friends_requests".equals( privacyItem.key ) && !"bdate_visibility".equals( privacyItem.key ) )
		{
			denied_friends = true;
		}
		else
		{
			denied_friends = false;
		}
		
		tv_denied_to.setVisibility( denied_friends ? View.VISIBLE : View.GONE );
		
		// The label text is changed only for this key; otherwise the layout's text is kept.
		if( "hidden_friends_list".equals( privacyItem.key ) )
		{
			tv_denied_to.setText( R.string.label_hide );
		}
		
		fl_button_bg2.setVisibility( denied_friends ? View.VISIBLE : View.GONE );
		
		friends_container2.setVisibility( denied_friends ? View.VISIBLE : View.GONE );
		
		if( denied_friends )
		{
			fillFriendsContainer2();
		}
		
	}
	
	/**
	 * Rebuilds the allowed rows from scratch. It skips type entries, entries isExcept accepts and
	 * entries isBinary accepts, then renders lists through getListView and users through
	 * getUserView. Entries whose row cannot be built are dropped silently.
	 */
	public final void fillFriendsContainer()
	{
		
		friends_container.removeAllViews();
		
		Iterator iter = privacyItem.value.iterator();
		while( iter.hasNext() )
		{
			String i = (String)iter.next();
			
			boolean is_type = PrivacyHelper.isType( i );
			if( is_type )
			{
				continue;
			}
			
			boolean is_denied = PrivacyHelper.isExcept( i );
			if( is_denied )
			{
				continue;
			}
			
			boolean is_binary = PrivacyHelper.isBinary( i );
			if( is_binary )
			{
				continue;
			}
			
			long id = PrivacyHelper.getId0( i );
			
			// The list check comes before the id check, so list entries are not filtered by the
			// positive-id rule below.
			if( PrivacyHelper.isList( i ) )
			{
				
				View view = getListView( id, false );
				
				if( view == null )
				{
					continue;
				}
				
				friends_container.addView( view, getUserLayoutParams() );
				
				continue;
			}
			
			// User ids of zero or below get no row.
			if( id <= 0 )
			{
				continue;
			}
			
			View view = getUserView( id, false );
			
			if( view == null )
			{
				continue;
			}
			
			friends_container.addView( view, getUserLayoutParams() );
		}
	}
	
	/**
	 * Mirror of fillFriendsContainer that keeps only entries isExcept accepts and builds rows with
	 * the denied flag, so their delete tags carry the ":denied_to" suffix.
	 */
	public final void fillFriendsContainer2()
	{
		
		friends_container2.removeAllViews();
		
		Iterator iter = privacyItem.value.iterator();
		while( iter.hasNext() )
		{
			String i = (String)iter.next();
			
			boolean is_type = PrivacyHelper.isType( i );
			if( is_type )
			{
				continue;
			}
			
			boolean is_denied = PrivacyHelper.isExcept( i );
			if( !is_denied )
			{
				continue;
			}
			
			long id = PrivacyHelper.getId0( i );
			
			if( PrivacyHelper.isList( i ) )
			{
				
				View view = getListView( id, true );
				
				if( view == null )
				{
					continue;
				}
				
				friends_container2.addView( view, getUserLayoutParams() );
				
				continue;
			}
			
			if( id <= 0 )
			{
				continue;
			}
			
			View view = getUserView( id, true );
			
			if( view == null )
			{
				continue;
			}
			
			friends_container2.addView( view, getUserLayoutParams() );
		}
	}
	
	/**
	 * A new params object for each row: full width, content height, no margins.
	 */
	public final android.widget.LinearLayout.LayoutParams getUserLayoutParams()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		lp.setMargins( 0, 0, 0, 0 );
		return lp;
	}
	
	/**
	 * Inflates a row for a friends list, using its name and a group icon, and tags the delete icon
	 * so deleteUserClickListener can tell what to remove. Returns null when FriendsListsHelper
	 * knows no name for the id. The id is narrowed to int for that lookup.
	 */
	public final View getListView( long id, boolean is_denied )
	{
		String list_name = FriendsListsHelper.getFriendsListName( (int)id );
		
		View view = LayoutInflater.from( PrivacyItemActivity.this ).inflate( R.layout.user_privacy_item, null, false );
		
		if( view != null && list_name != null )
		{
			
			TextView tv_user_name = (TextView)view.findViewById( R.id.tv_user_name );
			ImageView img_user_photo = (ImageView)view.findViewById( R.id.img_user_photo );
			View iv_delete_member = view.findViewById( R.id.iv_delete_member );
			
			tv_user_name.setText( list_name );
			
			img_user_photo.setImageResource( R.drawable.ic_chat_multi );
			
			iv_delete_member.setOnClickListener( deleteUserClickListener );
			
			// tag format: "list_id:<id>[:denied_to]"
			String tag = "list_id:" + id;
			
			if( is_denied )
			{
				tag = tag + ":denied_to";
			}
			
			iv_delete_member.setTag( tag );
		}
		else
		{
			return null;
		}
		
		return view;
	}
	
	/**
	 * Inflates a row for a user fetched from the local database. Returns null when the user is not
	 * stored there, so the entry stays in the value but gets no row.
	 */
	public final View getUserView( long user_id, boolean is_denied )
	{
		User user = KApplication.db.fetchUser( user_id );
		
		View view = LayoutInflater.from( PrivacyItemActivity.this ).inflate( R.layout.user_privacy_item, null, false );
		
		if( user != null && view != null )
		{
			
			TextView tv_user_name = (TextView)view.findViewById( R.id.tv_user_name );
			ImageView img_user_photo = (ImageView)view.findViewById( R.id.img_user_photo );
			View iv_delete_member = view.findViewById( R.id.iv_delete_member );
			
			tv_user_name.setText( user.first_name + " " + user.last_name );
			
			KApplication.getImageLoader().DisplayImage( user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true );
			
			iv_delete_member.setOnClickListener( deleteUserClickListener );
			
			// tag format: "user_id:<id>[:denied_to]"
			String tag = "user_id:" + user_id;
			
			if( is_denied )
			{
				tag = tag + ":denied_to";
			}
			
			iv_delete_member.setTag( tag );
		}
		else
		{
			return null;
		}
		
		return view;
	}
	
	/**
	 * Rebuilds the stored entry from a delete-tag id: a denied user becomes "-" plus the id, a
	 * denied list "-list" plus the id, an allowed user the bare id, and an allowed list "list"
	 * plus the id. For example, the tag "list_id:7:denied_to" removes "-list7". A missing entry is
	 * ignored, and the sections are redrawn either way.
	 */
	public final void removeUserOrList( String id, boolean user, boolean is_denied )
	{
		
		if( is_denied )
		{
			if( user )
			{
				String value = "-" + id;
				if( privacyItem.value != null && privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
			else
			{
				String value = "-list" + id;
				if( privacyItem.value != null && privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
		}
		else
		{
			if( user )
			{
				String value = id;
				if( privacyItem.value != null && privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
			else
			{
				String value = "list" + id;
				if( privacyItem.value != null && privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
		}
		
		updateUiPrivacyValue();
	}
	
	/**
	 * Removes both the allowed and the denied form of the picked user or list before appending the
	 * requested form. This keeps one entry from being allowed and denied at once and stops
	 * duplicates. For example, a denied user "42" removes "42" and "-42", then adds "-42".
	 */
	public final void addUserOrList( String id, boolean user, boolean is_denied )
	{
		
		String value;
		
		if( is_denied )
		{
			if( user )
			{
				value = "-" + id;
				if( privacyItem.value.contains( id ) )
				{
					privacyItem.value.remove( id );
				}
				if( privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
			else
			{
				value = "list" + id;
				if( privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
				// Turns "list7" into "-list7", so the denied form is both the second entry removed
				// and the one appended.
				value = "-" + value;
				if( privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
			}
		}
		else
		{
			if( user )
			{
				value = id;
				if( privacyItem.value.contains( id ) )
				{
					privacyItem.value.remove( id );
				}
				if( privacyItem.value.contains( "-" + id ) )
				{
					privacyItem.value.remove( "-" + id );
				}
			}
			else
			{
				value = "list" + id;
				if( privacyItem.value.contains( value ) )
				{
					privacyItem.value.remove( value );
				}
				if( privacyItem.value.contains( "-" + value ) )
				{
					privacyItem.value.remove( "-" + value );
				}
			}
		}
		
		// The new entry goes at the end, behind the existing head element.
		privacyItem.value.add( value );
		
		updateUiPrivacyValue();
	}
	
	public final View.OnClickListener	doneClickListener			= new View.OnClickListener()
														{
															
															@Override
															public void onClick( View v )
															{
																
																save();
															}
														};
	
	/**
	 * Closes without setResult, so the caller receives RESULT_CANCELED and nothing is saved.
	 */
	public final View.OnClickListener	cancelClickListener			= new View.OnClickListener()
														{
															
															@Override
															public void onClick( View v )
															{
																finish();
															}
														};
	
	/**
	 * Parses the tag set in getListView or getUserView. Splitting on ":" gives two parts for an
	 * allowed row and three for a denied one, and a first part of "user_id" selects a user,
	 * anything else a list. For example, "user_id:42:denied_to" leads to removeUserOrList("42",
	 * true, true).
	 */
	public final View.OnClickListener	deleteUserClickListener		= new View.OnClickListener()
														{
															
															@Override
															public void onClick( View v )
															{
																
																String info = (String)v.getTag();
																
																if( !TextUtils.isEmpty( info ) )
																{
																	
																	String info_array[] = info.split( ":" );
																	
																	if( info_array.length > 1 )
																	{
																		
																		String item = info_array[ 1 ];
																		boolean user = "user_id".equals( info_array[ 0 ] );
																		boolean denied = info_array.length == 3 ? true : false;
																		
																		removeUserOrList( item, user, denied );
																	}
																}
																
															}
														};
	
	/**
	 * The two pick buttons use different request codes so that onActivityResult knows whether the
	 * pick is allowed or denied.
	 */
	public final View.OnClickListener	friendsClickListener		= new View.OnClickListener()
														{
															
															@Override
															public void onClick( View v )
															{
																showFriendsAndLists( REQUEST_FRIENDS );
															}
														};
	
	public final View.OnClickListener	friendsClickListener2		= new View.OnClickListener()
														{
															
															@Override
															public void onClick( View v )
															{
																showFriendsAndLists( REQUEST_FRIENDS_2 );
															}
														};
	
	private static final int	REQUEST_FRIENDS				= 1;
	private static final int	REQUEST_FRIENDS_2			= 2;
	
	public final void showFriendsAndLists( int request )
	{
		Intent intent = new Intent( PrivacyItemActivity.this, FriendsListsActivity.class );
		
		startActivityForResult( intent, request );
	}
	
	/**
	 * A positive member id means a user was picked; otherwise the list id is used, which defaults
	 * to 0 when absent. For example, member_id 0 with list_id 5 adds "list5" to the allowed side.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		
		super.onActivityResult( requestCode, resultCode, data );
		
		if( requestCode == REQUEST_FRIENDS && resultCode == RESULT_OK )
		{
			
			long member_id = data.getLongExtra( "com.zaltatro.app.member_id", 0 );
			
			int list_id = data.getIntExtra( "com.zaltatro.app.list_id", 0 );
			
			boolean user = member_id > 0;
			
			addUserOrList( user ? String.valueOf( member_id ) : String.valueOf( list_id ), user, false );
			
		}
		
		if( requestCode == REQUEST_FRIENDS_2 && resultCode == RESULT_OK )
		{
			
			long member_id = data.getLongExtra( "com.zaltatro.app.member_id", 0 );
			
			int list_id = data.getIntExtra( "com.zaltatro.app.list_id", 0 );
			
			boolean user = member_id > 0;
			
			addUserOrList( user ? String.valueOf( member_id ) : String.valueOf( list_id ), user, true );
			
		}
	}
	
	/**
	 * True as soon as any entry is a type or an entry isExcept rejects. It is false for an empty
	 * value or one holding only denied entries, which save refuses.
	 */
	public boolean checkForSome()
	{
		Iterator iter = privacyItem.value.iterator();
		while( iter.hasNext() )
		{
			String i = (String)iter.next();
			
			boolean is_type = PrivacyHelper.isType( i );
			
			if( is_type )
			{
				return true;
			}
			
			boolean is_denied = PrivacyHelper.isExcept( i );
			
			if( !is_denied )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Refuses to continue when checkForSome fails or the joined string is empty, and shows a toast
	 * instead.
	 */
	public void save()
	{
		
		final String str_value = getValueForSave();
		
		if( !checkForSome() || TextUtils.isEmpty( str_value ) )
		{
			displayToast( R.string.toast_donot_selected_friends_or_lists );
			
			return;
		}
		
		// Caller-side mode: the joined string is split back into a list under "value" and returned
		// with RESULT_OK, without any server call.
		if( !save )
		{
			Intent intent = new Intent();
			
			intent.putExtra( "value", new ArrayList( Arrays.asList( str_value.split( "," ) ) ) );
			
			setResult( RESULT_OK, intent );
			
			finish();
			
			return;
		}
		
		// Controls stay disabled until the callback reports an error or the activity finishes,
		// which blocks a second submit while the request is running.
		disableUi( true );
		
		showProgressBar( true );
		
		new Thread()
		{
			
			@Override
			public void run()
			{
				showProgressBar( true );
				
				KApplication.session.setPrivacySettings( privacyItem.key, str_value, callback, PrivacyItemActivity.this );
			}
		}.start();
		
	}
	
	public final void disableUi( boolean disable )
	{
		
		sp_privacy_value.setEnabled( !disable );
		
		btn_pick_friends_lists.setEnabled( !disable );
		btn_pick_friends_lists2.setEnabled( !disable );
		
		btn_done.setEnabled( !disable );
		btn_cancel.setEnabled( !disable );
	}
	
	/**
	 * On success it hides progress and finishes with RESULT_OK. On error it runs the base
	 * handling, reports the error, hides progress and re-enables the controls so the user can
	 * retry.
	 */
	public final Callback	callback	= new Callback( this )
										{
											
											@Override
											public void ready( Object data )
											{
												
												showProgressBar( false );
												
												successInUiThread();
												
											}
											
											@Override
											public void error( Throwable e )
											{
												
												super.error( e );
												
												Helper.reportError( e );
												
												showProgressBar( false );
												
												enableUiInUiThread();
											}
										};
	
	/**
	 * Does nothing if the activity is already closing; otherwise it re-enables the controls on the
	 * UI thread, since the callback may arrive on another thread.
	 */
	public final void enableUiInUiThread()
	{
		
		if( isFinishing() )
		{
			return;
		}
		
		runOnUiThread( new Runnable()
		{
			
			@Override
			public void run()
			{
				
				disableUi( false );
				
			}
		} );
	}
	
	/**
	 * The toast is shown before the finishing check; setResult and finish run on the UI thread.
	 */
	private void successInUiThread()
	{
		
		displayToast( R.string.toast_changes_saved );
		
		if( isFinishing() )
		{
			return;
		}
		
		runOnUiThread( new Runnable()
		{
			
			@Override
			public void run()
			{
				
				setResult( RESULT_OK );
				
				finish();
			}
		} );
	}
	
	// Builds the comma-separated value: the type (or allowed users/lists), followed by denied entries
	public final String getValueForSave()
	{
		String value = "";
		
		// The head element decides the format, as it does in updateUiPrivacyValue.
		String fvalue = privacyItem.value.isEmpty() ? null : privacyItem.value.get( 0 );
		
		boolean allow_friends = PrivacyHelper.showAllowedFriends( fvalue );
		
		// With the allowed section shown, the type itself is left out and only the allowed users
		// and lists are joined.
		if( allow_friends )
		{
			Iterator iter = privacyItem.value.iterator();
			while( iter.hasNext() )
			{
				String i = (String)iter.next();
				
				boolean is_type = PrivacyHelper.isType( i );
				
				if( is_type )
				{
					continue;
				}
				
				boolean is_denied = PrivacyHelper.isExcept( i );
				if( is_denied )
				{
					continue;
				}
				if( !value.isEmpty() )
				{
					value = value + ",";
				}
				
				value = value + i;
			}
		}
		else
		{
			// Without the allowed section the string starts with just the type, which is null when
			// the value list is empty.
			value = fvalue;
		}
		
		boolean denied_friends = PrivacyHelper.showDeniedFriends( fvalue );
		
		// The friends_requests key never carries denied entries; other keys append them after the
		// allowed part. For example, with the denied section shown and no allowed section,
		// ["friends","-42"] gives "friends,-42" if isExcept accepts "-42".
		if( !denied_friends || "friends_requests".equals( privacyItem.key ) )
		{
			return value;
		}
		
		Iterator iter = privacyItem.value.iterator();
		while( iter.hasNext() )
		{
			String i = (String)iter.next();
			
			boolean is_type = PrivacyHelper.isType( i );
			
			if( is_type )
			{
				continue;
			}
			
			boolean is_denied = PrivacyHelper.isExcept( i );
			if( !is_denied )
			{
				continue;
			}
			
			if( !value.isEmpty() )
			{
				value = value + ",";
			}
			
			value = value + i;
		}
		
		return value;
	}
	
	/**
	 * Maps a supported type to its spinner label; "some" and any unmatched type fall back to
	 * privacy_some. "friends_of_friends" and "friends_of_friends_only" share one label.
	 */
	public final String getStringByType( String value_type )
	{
		
		int res_id = R.string.privacy_some;
		
		if( "all".equals( value_type ) )
		{
			res_id = R.string.label_all_users_privacy;
		}
		else if( "friends".equals( value_type ) )
		{
			res_id = R.string.privacy_friends;
		}
		else if( "friends_of_friends".equals( value_type ) )
		{
			res_id = R.string.privacy_friends_of_friends;
		}
		else if( "hidden_friends_only".equals( value_type ) )
		{
			res_id = R.string.label_best_friends;
		}
		else if( "friends_and_contacts".equals( value_type ) )
		{
			res_id = R.string.label_menu_friends;
		}
		else if( "friends_of_friends_only".equals( value_type ) )
		{
			res_id = R.string.privacy_friends_of_friends;
		}
		else if( "only_me".equals( value_type ) )
		{
			res_id = R.string.privacy_only_me;
		}
		else if( "nobody".equals( value_type ) )
		{
			res_id = R.string.privacy_nobody;
		}
		else if( "bday_visibility_day_month".equals( value_type ) )
		{
			res_id = R.string.bdate_visibility_item_2;
		}
		else if( "see_all_friends".equals( value_type ) )
		{
			res_id = R.string.label_all_friends;
		}
		else if( "true".equals( value_type ) )
		{
			res_id = R.string.item_on;
		}
		else if( "false".equals( value_type ) )
		{
			res_id = R.string.item_off;
		}
		
		return getString( res_id );
	}
}
