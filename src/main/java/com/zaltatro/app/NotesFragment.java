/*
 * Shows a user's notes in a list backed by a local database cursor, refreshed from the session on
 * a background thread. onCreate reads the user id and starts a fetch, and onCreateView binds the
 * cursor. The fetch callback stores the notes locally and requeries that cursor on the UI thread.
 * Tapping a row opens the note. A long press lets the owner delete it locally first and then
 * through the session.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class NotesFragment extends BaseFragment {

	public ListView list;
	public Long user_id = null;
	public Cursor cursor;

	/**
	 * The callback stores the fetched notes in the local database under user_id before requerying,
	 * so the list shows them only after they are saved.
	 */
	public final Callback callback = new Callback(getActivity()) {

		@SuppressWarnings("unchecked")
		@Override
		public void ready(final Object result) {
			final ArrayList notes = (ArrayList) result;
			KApplication.db.createUserNotes(notes, user_id);

			showProgressBar(false);

			requeryOnUiThread();
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Each row view must carry its note id as a Long tag, since the click position and row
			// id are ignored.
			final Long note_id = (Long) view.getTag();

			AttachmentsHelper.ShowNoteActivity(user_id.toString(), note_id.toString(), getActivity());

		}
	};

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final Long note_id = (Long) view.getTag();

			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

			// only the owner of the notes may delete them
			if (user_id == Long.parseLong(KApplication.session.getMid())) {
				// Code 3 is matched by the switch in the dialog's click handler.
				menuItems.add(new MenuItemDetails(R.string.delete, 3));
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int code) {

							// The dialog reports the picked item's position, which is mapped back
							// to its code, so item order does not affect dispatch.
							final int id = menuItems.get(code).code;

							switch (id) {
							case 3:
								deleteNote(note_id);
								break;
							}

						}
					});

			// With no items, such as for a non-owner, no dialog appears, yet true is still
			// returned so the long press is consumed.
			if (!menuItems.isEmpty()) {
				final Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}

			return true;
		}
	};

	/**
	 * Any failure while opening or binding the cursor is reported and shown as a toast rather than
	 * thrown out of onCreateView.
	 */
	private void displayData() {
		try {
			cursor = KApplication.db.fetchNotes(user_id);
			startManagingCursor(cursor);

			final NotesAdapter adapter = new NotesAdapter(getActivity(), cursor);

			list.setAdapter(adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	private void refreshOnThread() {
		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);
				// Asks for at most 100 notes, and the result arrives through callback.
				KApplication.session.getNotes(user_id, null, null, 100L, null, callback, getActivity());
			}
		}.start();
	}

	/**
	 * Skipped when the fragment is detached or its activity is finishing, since there is then no
	 * UI thread to post to.
	 */
	private void requeryOnUiThread() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reads the field once so the null check and the requery use the same cursor.
					final Cursor current = cursor;
					if (current != null) {
						current.requery();
					}
				}
			});
		}

	}

	/**
	 * Ignores the result because the note was already removed locally before the request.
	 */
	public final Callback callback_delete = new Callback(getActivity()) {
		@Override
		public void ready(final Object result) {

		}
	};

	/**
	 * The local delete and requery run first, so the row disappears before the session request
	 * completes.
	 */
	public final void deleteNote(final long note_id) {
		KApplication.db.deleteNote(note_id);

		requeryOnUiThread();

		new Thread() {
			@Override
			public void run() {
				KApplication.session.deleteNote(note_id, callback_delete, getActivity());
			}
		}.start();

	}

	@Override
	public void fillMenuItems(final Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.notes_menu, menu);

		// Hides note creation when the shown notes belong to someone other than the session's
		// user.
		if (user_id != Long.parseLong(KApplication.session.getMid())) {
			menu.findItem(R.id.create_note).setVisible(false);
		}

	}

	public void onComposeButton() {
		showNewNoteActivity();
	}

	@Override
	public void onRefreshButton() {
		refreshOnThread();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Both callbacks are built before the fragment is attached, so the host activity is handed
		// to them here.
		callback.setActivity(activity);
		callback_delete.setActivity(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to 0 when the argument is absent.
		user_id = getArguments().getLong("com.zaltatro.app.user_id", 0);

		// Fetches only on first creation; after a restore, the locally stored notes are shown by
		// displayData.
		if (savedInstanceState == null) {
			refreshOnThread();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.notes, container, false);
		list = (ListView) view.findViewById(R.id.lv_notes);
		list.setOnItemClickListener(onItemClickListener);
		list.setOnItemLongClickListener(onItemLongClickListener);

		displayData();

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.create_note) {
			showNewNoteActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void showNewNoteActivity() {
		final Intent i = new Intent();
		i.setClass(getActivity(), NewNoteActivity.class);
		startActivity(i);
	}
}
