/*
 * Finds repeated texts by remembering which ids posted each text prefix of up to 50 characters,
 * and persists that map to a private file. The first add call only starts a background read of the
 * cache; until that read publishes a map, spam stays null and both add and check do nothing.
 * saveCache writes the map on its own thread under the same class lock that add and check take,
 * and the changed flag skips writes when nothing new was added.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SpamFinder2 {

	/**
	 * ключ - текст, значение - множество id
	 */
	public static volatile Map<String, HashSet<Long>> spam;
	public static byte enabled = -1;
	public static boolean cache_read;
	public static volatile boolean changed;

	public static synchronized void add(String text, long id) {
		try {
			if (enabled < 0)
				enabled = (byte) PrefsCache.getPrefs().getInt("spdf", 1);
			if (enabled < 1)
				return;

			// The text passed with this first call is not recorded; the call only starts the
			// background read.
			if (!cache_read) {
				cache_read = true;
				readCache();
				return;
			}
			if (spam == null) // кэш ещё не создан
				return;

			String key = strip(text);
			HashSet<Long> ids = spam.get(key);
			if (ids == null) {
				ids = new HashSet<>();
				spam.put(key, ids);
				changed = true;
			}
			// changed stays set until saveCache starts writing the file. A new key or a new id both
			// mark it.
			changed |= ids.add(id);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * A text counts as spam only when its prefix was seen with at least two distinct ids; such a
	 * match is reported as rule -3.
	 */
	public static synchronized boolean check(String text) {
		if (spam == null)
			return false;
		if (TextUtils.isEmpty(text))
			return false;

		HashSet<Long> ids = spam.get(strip(text));
		boolean spam = ids != null && ids.size() > 1;
		if (spam)
			SpamHelper.reportMatch(-3);
		return spam;
	}

	public static void readCache() {
		new Thread(() -> {
			Map<String, HashSet<Long>> map = new SpamCache(100, 0.75f, true);
			try {
				// Format: repeated records of a UTF key, a short count and that many longs, with
				// no terminator.
				DataInputStream dis = new DataInputStream(new BufferedInputStream(KApplication.current.openFileInput("spf3.bin")));
				try {
					// читается до конца файла (EOFException)
					while (true) {
						String key = dis.readUTF();
						int size = dis.readShort();
						HashSet<Long> ids = new HashSet<>(size);
						for (int i = 0; i < size; i++) {
							ids.add(dis.readLong());
						}
						map.put(key, ids);
					}
				} catch (Throwable initial) {
					try {
						dis.close();
					} catch (Throwable future) {
						initial.addSuppressed(future);
					}
					throw initial;
				}
			} catch (FileNotFoundException e) {
				// With no new-format file, the empty map is published at once and the old
				// object-stream file is tried; if that loads, it replaces this map.
				e.printStackTrace();
				spam = map;
				readCacheOld();
			} catch (EOFException ignore) {
				spam = map;
			} catch (Throwable e) {
				// Other failures keep whatever records were read before the error.
				spam = map;
				e.printStackTrace();
				Helper.reportError(e);
			}
		}).start();
	}

	public static void readCacheOld() {
		new Thread(() -> {
			try {
				BufferedInputStream in = new BufferedInputStream(KApplication.current.openFileInput("spf2.bin"));
				try {
					//noinspection unchecked
					spam = (LinkedHashMap<String, HashSet<Long>>) new ObjectInputStream(in).readObject();
				} catch (Throwable initial) {
					try {
						in.close();
					} catch (Throwable future) {
						initial.addSuppressed(future);
					}
					throw initial;
				}
				in.close();
			} catch (Throwable t) {
				// Any failure, a missing file included, leaves an empty capped map so add can
				// start collecting.
				spam = new SpamCacheOld(10, 0.75f, true);
				if (!(t instanceof FileNotFoundException)) {
					t.printStackTrace();
					Helper.reportError(t);
				}
			}
		}).start();
	}

	public static void saveCache() {
		if (!changed || spam == null)
			return;

		new Thread(() -> {
			// Cleared before writing, so an add during the write sets it again and the next
			// saveCache writes once more.
			changed = false;
			try {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
						KApplication.current.openFileOutput("spf3.bin", Context.MODE_PRIVATE), 60 * 1000));
				try {
					// This is the lock held by the static synchronized add and check, so the map
					// cannot change during iteration.
					synchronized (SpamFinder2.class) {
						for (Map.Entry<String, HashSet<Long>> posts : spam.entrySet()) {
							dos.writeUTF(posts.getKey());
							dos.writeShort(posts.getValue().size());
							for (Long id : posts.getValue()) {
								dos.writeLong(id);
							}
						}
					}
				} catch (Throwable initial) {
					try {
						dos.close();
					} catch (Throwable future) {
						initial.addSuppressed(future);
					}
					throw initial;
				}
				dos.close();
			} catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}).start();
	}

	/**
	 * Only the first 50 characters form the key, so long texts that differ later share one entry.
	 */
	public static String strip(String text) {
		if (text.length() > 50)
			text = text.substring(0, 50);
		return text;
	}
}
