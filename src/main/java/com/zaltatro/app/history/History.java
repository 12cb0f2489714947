/*
 * Keeps a recent-visits list of groups and users in a static insertion-ordered map, shared by all
 * callers and guarded by the History.class lock. addGroup and addUser build an item and hand it to
 * put, which updates the map on a background thread, moves a repeated key to the newest end and
 * trims the map to 100 entries. The map is loaded lazily from history2.bin by read, which falls
 * back to readOld, and is written back only when save is called.
 */
package com.zaltatro.app.history;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public abstract class History {

	/**
	 * Keys are Long ids, negative for groups and positive for users, iterated oldest to newest.
	 * The map is null until read or readOld runs.
	 */
	public static LinkedHashMap mItems;

	public static void clearHistory() {
		mItems.clear();
	}

	public static boolean enabled() {
		// Counts as enabled when the save_history preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("save_history", true);
	}

	public static void addGroup(Group group) {
		if (group == null)
			return;
		HistoryItem item = new HistoryItem();
		item.title = group.name;
		item.content_id = group.gid;
		item.image_url = group.photo_medium;
		item.type = 0;
		// groups are keyed by negative id so they don't collide with users
		put(group.gid * -1L, item);
	}

	public static void addUser(User user) {
		if (user == null)
			return;
		HistoryItem item = new HistoryItem();
		// The title is first and last name joined by one space, e.g. "A" and "B" give "A B".
		item.title = new StringBuilder().append(user.first_name).append(" ").append(user.last_name).toString();
		item.content_id = user.uid;
		item.image_url = user.photo_medium_rec;
		item.type = 100;
		put(item.content_id, item);
	}

	/**
	 * Uses the same lock as put and save, so the copy is consistent. Inserting each item at index
	 * 0 reverses map order, so the newest visit comes first.
	 */
	public static synchronized ArrayList getHistory() {
		if (mItems == null)
			read();
		ArrayList list = new ArrayList();

		Set keys = mItems.keySet();
		for (Object key0 : keys) {
			Long key = (Long) key0;
			HistoryItem item = (HistoryItem) mItems.get(key);
			list.add(0, item);
		}
		return list;
	}

	public static void put(final Long first, final HistoryItem second) {
		if (!enabled())
			return;
		// Runs on its own thread so the caller never waits for a first read from disk. Nothing is
		// written to the file here.
		new Thread(new Runnable() {
			public void run() {
				try {
					synchronized (History.class) {
						if (mItems == null)
							History.read();
						// Removing the key first moves an existing entry to the newest end,
						// because LinkedHashMap.put alone keeps the old position.
						mItems.remove(first);
						mItems.put(first, second);
						trim();
					}
				} catch (Throwable th) {
					th.printStackTrace();
					Helper.reportError(th);
				}
			}
		}).start();
	}

	public static void read() {
		mItems = new LinkedHashMap();

		DataInputStream is = null;
		try {
			is = new DataInputStream(new BufferedInputStream(KApplication.current.openFileInput("history2.bin")));
			// reads records until the end of the file
			while (true) {
				HistoryItem item = new HistoryItem();
				item.type = is.readInt();
				item.content_id = is.readLong();
				item.title = is.readUTF();
				item.image_url = is.readUTF();
				// Rebuilds the key the same way addGroup and addUser do, e.g. a group with id 5
				// and type 0 goes back under -5.
				mItems.put(item.content_id * (item.type == 0 ? -1 : 1), item);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			readOld();
		} catch (EOFException e) {
		} catch (Throwable th) {
			th.printStackTrace();
			Helper.reportError(th);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Throwable th) {
				}
			}
	}

	@SuppressWarnings("unchecked")
	public static void readOld() {
		try {
			BufferedInputStream stream = new BufferedInputStream(KApplication.current.openFileInput("history.bin"));
			try {
				// Replaces mItems with the deserialized map. Any failure, including a missing
				// file, leaves an empty map instead.
				mItems = ((LinkedHashMap) new ObjectInputStream(stream).readObject());
			} finally {
				stream.close();
			}
		} catch (Throwable th) {
			if (!(th instanceof FileNotFoundException)) {
				th.printStackTrace();
				Helper.reportError(th);
			}
			mItems = new LinkedHashMap();
		}
	}

	public static void save() {
		if (mItems == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				OutputStream o = null;
				DataOutputStream oos = null;
				try {
					// MODE_PRIVATE replaces the file. Record layout must match read():
					// int type, long id, UTF title, UTF url.
					o = KApplication.current.openFileOutput("history2.bin", Context.MODE_PRIVATE);
					oos = new DataOutputStream(new BufferedOutputStream(o, 30000));
					try {
						synchronized (History.class) {
							for (Object oo : mItems.entrySet()) {
								oos.writeInt(((HistoryItem) ((Map.Entry) oo).getValue()).type);
								oos.writeLong(((HistoryItem) ((Map.Entry) oo).getValue()).content_id);
								oos.writeUTF(((HistoryItem) ((Map.Entry) oo).getValue()).title);
								String url = ((HistoryItem) ((Map.Entry) oo).getValue()).image_url;
								// writeUTF cannot take null, so a missing URL is stored as an
								// empty string and read back as empty.
								oos.writeUTF(url != null ? ((HistoryItem) ((Map.Entry) oo).getValue()).image_url : "");
							}
						}
					} finally {
						oos.close();
					}
				} catch (Throwable th) {
					th.printStackTrace();
					Helper.reportError(th);
				}
			}
		}).start();
	}

	public static void trim() {
		// Drops the oldest key and recurses until at most 100 remain, e.g. 101 entries lose one
		// and the next call stops. put calls this while holding the lock.
		if (mItems.size() > 100) {
			Iterator it = mItems.keySet().iterator();
			if (it.hasNext()) {
				Long first = (Long) it.next();
				mItems.remove(first);
			}
			trim();
		}
	}
}
