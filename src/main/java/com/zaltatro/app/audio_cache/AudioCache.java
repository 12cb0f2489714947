/*
 * Keeps downloaded audio files in one directory, named so that the owner id and audio id can be
 * read back from the file name, and keeps database download records in step with those files.
 * Callers add or retry an audio by updating its database record and then starting
 * AudioCacheService. Lookups and deletions list the directory from getCacheDir and match on the
 * "owner_aid.mp3" ending. fixCacheIfRequired runs fixCache on a background thread: it scans
 * existing files, records any that the database does not yet mark as cached, and asks the session
 * to fetch details for audios the database does not know, which callback then stores.
 */
package com.zaltatro.app.audio_cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.session.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioCache {
	/**
	 * Receives the result of the getAudioById lookup from fixCache; null or empty results are
	 * ignored, otherwise the returned audios are written to the database.
	 */
	static Callback callback = new Callback(null) {
		@Override
		public void ready(Object data){
			ArrayList<Audio> audios = (ArrayList<Audio>) data;
			if(audios == null || audios.isEmpty())
				return;
			KApplication.db.createOrUpdateAudios(audios);

		}
	};
	/**
	 * Returns a path only when the database says the download finished and a matching file is
	 * found on disk, so a finished record whose file was deleted still gives null.
	 */
	public static String tryFromCache(Audio a){
		int status = KApplication.db.getDownloadStatus(a.aid, a.owner_id);
		// 2 = download finished
		if(status != 2)
			return null;
		String result = getCacheFileIfExists(a.owner_id, a.aid);
		return result;
	}

	public static void startService(Context ctx){
		ctx.startService(new Intent(ctx, AudioCacheService.class));
	}

	public static void add(long aid, long owner_id){
		KApplication.db.addAudioToCache(aid, owner_id, null);
		startService(KApplication.current);
	}
	/**
	 * The database record is removed before the file; lyrics are only deleted when the audio has a
	 * positive lyrics id.
	 */
	public static void remove(long aid, long owner_id, Long lyrics_id){
		KApplication.db.removeAudioFromCache(aid, owner_id);
		AudioCacheService.currentDownloadId = null;
		AudioCache.removeFile(aid, owner_id);
		if(lyrics_id != null && lyrics_id > 0)
			LyricsCache.removeFile(aid);
	}

	public static void retry(long aid, long owner_id){
		// 1 = pending download
		KApplication.db.setAudioInCacheStatus(aid, owner_id, 1);
		startService(KApplication.current);
	}

	public static void removeFile(long aid, long owner_id){
		File f = findFile(owner_id, aid);
		if (f != null)
			f.delete();
	}

	/**
	 * Captures owner id (which may be negative) and audio id from the end of a cache file name,
	 * e.g. "Artist_Title_-5_77.mp3" gives owner -5 and audio 77.
	 */
	public static String pattern_string = "(-?\\d+)_(\\d+)\\.mp3";

	/**
	 * Takes bare file names from the cache directory. Names that do not match the pattern are
	 * skipped; a failure on one file is reported and the loop moves on to the next file. The
	 * logged times are, in ms, the scan, the batch insert and the lookup request.
	 */
	private static void fixCache(String[] files) {
		long t1 = System.nanoTime();
		Pattern r = Pattern.compile(pattern_string);
		ArrayList<Long[]> audios_add = new ArrayList<Long[]>();
		ArrayList<Long[]> audios_lookup = new ArrayList<Long[]>();
		for (String file : files) {
			try {
				Matcher m = r.matcher(file);
				// find() searches rather than matching the whole name, so the artist and title
				// prefix before the ids is allowed.
				if (m.find()) {
					long owner_id = Long.parseLong(m.group(1));
					long aid = Long.parseLong(m.group(2));
					Long[] item = new Long[]{owner_id, aid};
					if(!KApplication.db.isAudioCached(aid, owner_id)) {
						audios_add.add(item);
					}

					if(!KApplication.db.audioExists(aid, owner_id)){
						audios_lookup.add(item);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
		long t2 = System.nanoTime();

		KApplication.db.addAudiosToCache(audios_add);
		long t3 = System.nanoTime();

		// Without a session the unknown audios are still added to the cache table; they are just
		// not looked up.
		if(KApplication.session != null && !audios_lookup.isEmpty()) {
			KApplication.session.getAudioById(audioIdsToString(audios_lookup), callback, null);
		}
		long t4 = System.nanoTime();
		Log.i("Kate.AudioCache", "Took " + (t2 - t1) / 1000000L + "+" + (t3 - t2) / 1000000L + "+" + (t4 - t3) / 1000000L + " ms");
	}

	/**
	 * The flag is saved before the thread starts, so a scan that fails is not run again on later
	 * calls unless unconditional is true.
	 */
	public static void fixCacheIfRequired(boolean unconditional){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		if(!unconditional && p.getBoolean("cache_fixed", false))
			return;

		p.edit().putBoolean("cache_fixed", true).apply();
		Thread thread = new Thread("AudioCacheFixer") {
			public void run() {
				try {
					File f = getCacheDir();
					String[] files = f.list();
					if (files != null && files.length > 0) {
						fixCache(files);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		};
		// 4 is one below Thread.NORM_PRIORITY, so the scan yields to normal work.
		thread.setPriority(4);
		thread.start();
	}

	/**
	 * A null or empty "audio_cache_dir" preference falls back to the default path; the directory
	 * is created when missing, and each call reads the preference again.
	 */
	public static File getCacheDir(){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		String path = p.getString("audio_cache_dir", null);
		if(TextUtils.isEmpty(path)) {
			path = getDefaultPath();
		}
		File musicFolder = new File(path);
		if(!musicFolder.exists())
			musicFolder.mkdirs();
		return musicFolder;
	}

	public static String getDefaultPath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/ZaltaTro/Music";
	}

	/**
	 * Joins owner/audio pairs as "owner_aid" separated by commas, e.g. [-5,77] and [3,9] give
	 * "-5_77,3_9"; an empty list gives "".
	 */
	private static String audioIdsToString(ArrayList<Long[]> audios){
		String result = "";
		for (Long[] a : audios) {
			if(!result.isEmpty())
				result+=",";
			result += a[0]+"_"+a[1];
		}
		return result;
	}

	/**
	 * Underscores in artist and title become '-', so in the final name underscores only separate
	 * the fields. The name is cut to (255 - suffix length) / 2 characters: for owner 5 and audio
	 * 77 the suffix "_5_77.mp3" has 9 characters, so the name keeps at most 123.
	 */
	public static File getCacheFile(long owner_id, long aid, String artist, String title){
		artist = artist.replace('_', '-');
		title = title.replace('_', '-');
		String name = artist+"_"+title;
		String suffix = "_"+owner_id+"_"+aid+".mp3";
		name = name.replace('%', '-').replace('#', '-').replace('?', '-').replace(':', '-').replace('/', '-');
		name = name.replace('\\', '-').replace('|', '-').replace('\"', '-').replace('*', '-').replace('>', '-').replace('<', '-');
		int max_len = (255 - suffix.length()) / 2;
		if(name.length() > max_len) {
			name = name.substring(0, max_len);
		}
		name+=suffix;
		File file = new File(getCacheDir(), name);
		return file;
	}

	/**
	 * Lists the whole directory on each call and returns the first match, or null when the
	 * directory cannot be listed.
	 */
	private static File findFile(long owner_id, long aid){
		long t1 = System.nanoTime();
		File cacheDir = getCacheDir();
		File result = null;
		String[] files = cacheDir.list();
		if(files == null)
			return null;
		String suffix = owner_id+"_"+aid+".mp3";
		for(String file: files){
			// the owner id must start right after a separator, otherwise e.g. owner 12 matches owner 112
			if(file.equals(suffix) || file.endsWith("_"+suffix)){
				result = new File(cacheDir, file);
				break;
			}
		}
		long t2 = System.nanoTime();
		Log.i("Kate.AudioCache", "findFile took " + (t2 - t1) / 1000L + " mks");
		return result;
	}

	/**
	 * When external storage is not mounted it returns null without touching the directory.
	 */
	public static String getCacheFileIfExists(long owner_id, long aid){
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)){
			return null;
		}
		File file = AudioCache.findFile(owner_id, aid);
		return file != null ? file.getAbsolutePath() : null;
	}

	/**
	 * The downloads are read before the table is cleared, because removeFile and the lyrics check
	 * need each audio's ids and lyrics id.
	 */
	public static void clearInThread(){
		AudioCacheService.currentDownloadId = null;

		Thread thread = new Thread() {
			public void run() {
				try {
					ArrayList<Audio> audios = KApplication.db.getDownloads();
					KApplication.db.clearAudioCache();
					for(Audio a : audios) {
						removeFile(a.aid, a.owner_id);
						if (a.lyrics_id != null && a.lyrics_id > 0)
							LyricsCache.removeFile(a.aid);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		};
		thread.start();
	}
}
