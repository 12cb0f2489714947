/*
 * Classifies message text as spam and reports matches. checkRules returns a rule id: -1 for not
 * spam, -2 for a keyword match, otherwise the id of a built-in or server-supplied rule. isSpam
 * turns that id into a boolean and reports non-keyword matches at a low sampling rate. Server
 * rules are semicolon-separated id/prefix pairs kept in a private file and loaded into two
 * parallel lists. Keywords and the hide-spam flag are read lazily from default preferences and
 * cached in static fields.
 */
package com.zaltatro.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SpamHelper {
	/**
	 * Finds a bracketed [word|text] link whose text holds one of the listed phrases; several
	 * character classes also accept look-alike Latin letters, and DOTALL lets .* span line breaks.
	 */
	public static final Pattern readMorePattern = Pattern.compile("\\[\\w*\\|[^\\]\\[]*" +
					"(?:п[рp]од[оo]лжени[еe]|[пπ][оo]лн[оo][сc]тью|ПОДПИШИ|" +
					"П[оo]дпис|в и[сc]точнике|" +
					"(Узнать|Смотреть) (ответ|(все )?ФОТО)" +
					").*\\]",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Parallel to serverIds: the prefix at index i maps to the rule id at index i.
	 */
	public static volatile ArrayList<String> serverStrings;
	public static volatile ArrayList<Integer> serverIds;
	public static String[] keywords;
	public static Boolean hide_spam = null;

	/**
	 * Read once, defaulting to true; setHideSpamEnabled changes only the cached value, not the
	 * preference.
	 */
	public static boolean isHideSpamEnabled() {
		if (hide_spam == null) {
			hide_spam = PreferenceManager.getDefaultSharedPreferences(KApplication.current)
					.getBoolean("key_hide_news_spam", true);
		}
		return hide_spam;
	}

	public static void setHideSpamEnabled(boolean enable) {
		hide_spam = enable;
	}

	public static void resetWordsCache() {
		keywords = null;
	}

	public static boolean isSpam(String spam_msg) {
		int ruleId = checkRules(spam_msg);
		if (ruleId == -1) return false;
		if (ruleId != -2)
			reportMatch(ruleId);
		return true;
	}

	public static void reportMatch(int ruleId) {
		final int invRate = 100000;
		// Sampled: only remainders of 99993 or more get through, about 7 in 100000 calls.
		if (System.nanoTime() % invRate < invRate - 7) return;
		StatsException e = new StatsException("spam match");
		// A single fixed frame replaces the real stack trace, and the rule id goes along as the
		// report's extra text.
		e.setStackTrace(new StackTraceElement[]{
				new StackTraceElement("FakeClass", "spamMatch", "FakeClass.java", 1)
		});

		Helper.reportError(e, Integer.toString(ruleId), true);
	}

	public static int checkRules(String spam_msg) {
		System.nanoTime();

		if (spam_msg == null || spam_msg.isEmpty())
			return -1;

		if (spam_msg.startsWith("Премиальный подарок мужчине!"))
			return 1245;

		// The load runs on a new thread, so this call and later ones skip server rules until the
		// lists are published; every call that still sees null starts another load.
		if (serverStrings == null) {
			initServerRules();
		}
		// Server prefixes are checked before the length limit, so they also apply to long texts.
		for (int i = 0; serverStrings != null && i < serverStrings.size(); i++) {
			if (spam_msg.startsWith(serverStrings.get(i))) return serverIds.get(i);
		}

		// Texts over 3300 characters skip all content rules and keywords.
		if (spam_msg.length() > 3300)
			return -1;

		try {
			// Rule 11 needs one phrase from the first group and one from the second.
			if (
					(spam_msg.contains("розыгрыш") ||
							spam_msg.contains("Разыгрываем") ||
							spam_msg.contains("достанется") ||
							spam_msg.contains("достанутся") ||
							spam_msg.contains("дарит") ||
							spam_msg.contains("Выиграй") ||
							spam_msg.contains("дарим") ||
							spam_msg.contains("ДАРИМ") ||
							spam_msg.contains("приз") ||
							spam_msg.contains("онкурс")) &&
							(spam_msg.contains("Вступи в группу") ||
									spam_msg.contains("делать репост ")
									|| spam_msg.contains("Делай репост") ||
									spam_msg.contains("епост этой зап") ||
									spam_msg.contains(" за репост") ||
									spam_msg.contains("Поделиться этой записью") ||
									spam_msg.contains("случайному подписчику") ||
									spam_msg.contains("случайным подписчикам") ||
									spam_msg.contains("случайному участнику") ||
									spam_msg.contains("подписчиком")
							)
							) {
				return 11;
			} else if (spam_msg.startsWith("Узнай своих пок")) {
				return 306;
			} else if ((spam_msg.contains("vk.cc")
					&& spam_msg.contains("50%"))) {
				return 488;
			} else if (spam_msg.length() < 590 && match(spam_msg, readMorePattern)) {
				return 141;
			}

			if (keywords == null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
				String k = sp.getString("new_spam_words", "");
				// An empty preference must become an empty array: "".split(",") yields one empty
				// string, and contains("") is true for every text.
				if (!k.isEmpty())
					keywords = k.split(",");
				else
					keywords = new String[]{};
			}
			for (String keyword : keywords) {
				if (spam_msg.contains(keyword)) return -2; // спам
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// After an error the text is treated as not spam.
			Helper.reportError(e, spam_msg);
		}
		return -1; // не спам
	}

	public static boolean match(String text, Pattern pattern) {
		final Matcher m = pattern.matcher(text);
		return m.find();
	}

	/**
	 * Reads the stored rule string on a background thread. A missing file gives an empty string,
	 * which still publishes empty, non-null lists, so checkRules stops reloading.
	 */
	public static void initServerRules() {
		new Thread(() -> {
			String str = "";
			try {
				File file = new File(KApplication.current.getFilesDir(), "sr");
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					str = dis.readUTF();
				} catch (Throwable initial) {
					try {
						dis.close();
					} catch (Throwable future) {
						initial.addSuppressed(future);
					}
					throw initial;
				}
				dis.close();
			} catch (FileNotFoundException ignore) {
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
			initServerRules(str);
		}).start();
	}

	/**
	 * Saves on the caller's thread, then applies the rules even if saving failed; writeUTF rejects
	 * strings longer than 65535 encoded bytes.
	 */
	public static void setServerRules(String rules) {
		try {
			File file = new File(KApplication.current.getFilesDir(), "sr");
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				dos.writeUTF(rules);
			} catch (Throwable initial) {
				try {
					dos.close();
				} catch (Throwable future) {
					initial.addSuppressed(future);
				}
				throw initial;
			}
			dos.close();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		initServerRules(rules);
	}

	/**
	 * "12;foo;15;bar" gives ids [12, 15] and strings ["foo", "bar"], and a trailing unpaired
	 * element is ignored. If a number fails to parse, the pairs before it are kept; a string is
	 * added only after its id parses, so the lists stay aligned.
	 */
	public static void initServerRules(String rules) {
		ArrayList<String> strings = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		try {
			String[] split = rules.split(";");
			strings.ensureCapacity(split.length / 2);
			ids.ensureCapacity(split.length / 2);
			for (int i = 0; i < split.length - 1; i += 2) {
				ids.add(Integer.parseInt(split[i]));
				strings.add(split[i + 1]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Helper.reportError(t);
		}
		// Ids are published before strings: checkRules tests serverStrings and then indexes
		// serverIds, so once the new strings are visible, the new ids are too.
		serverIds = ids;
		serverStrings = strings;
	}
}
