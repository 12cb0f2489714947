/*
 * Records, per process, which ids posted the same text (keyed by its first 50 characters) and
 * reports texts seen with two or more ids. Collection is switched on at random for a small share
 * of processes, and add and report share the static map without locking.
 */
package com.zaltatro.utils;

import com.zaltatro.app.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public abstract class SpamFinder {

	/**
	 * ключ - текст, значение - множество id
	 */
	public static final HashMap<String, HashSet<Long>> spam = new HashMap<>();
	public static byte enabled = -1;

	public static void add(String text, long id) {
		try {
			if (enabled < 0) {
				// Decided once per process: only nanoTime remainders of 9997 to 9999 enable it,
				// about 3 in 10000; a negative nanoTime always disables it.
				enabled = (byte) (System.nanoTime() % 10000 < 9997 ? 0 : 1);
			}
			if (enabled < 1) return;

			if (text.length() > 50)
				text = text.substring(0, 50);

			if (!spam.containsKey(text))
				spam.put(text, new HashSet<Long>());

			spam.get(text).add(id);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public static void report() {
		try {
			if (enabled < 1) return;

			Iterator<Map.Entry<String, HashSet<Long>>> it = spam.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<String, HashSet<Long>> pair = it.next();
				if (pair.getValue().size() < 2)
					continue;

				String value = String.valueOf(pair.getValue().size());
				// Each reported entry is removed afterwards, so it is sent once; entries with a
				// single id stay and keep collecting.
				Helper.reportStats(value, "spamReportNew", pair.getKey());

				it.remove();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
}
