/*
 * Stores lyrics text as UTF-8 files named by id in a lyrics folder under the audio cache
 * directory, taken from the audio_cache_dir preference or a default on external storage.
 * downloadLyricsText fetches text through the session API and passes it to saveLyricsTextToFile;
 * the other public methods look up, read or delete the same files, all resolving the id through
 * getCacheFile.
 */
package com.zaltatro.app.audio_cache;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class LyricsCache {
	private static File getCacheDir(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		String dir = prefs.getString("audio_cache_dir", null);
		// A missing or empty preference falls back to the default path, and the lyrics subfolder
		// is created on any call where it is absent.
		if(TextUtils.isEmpty(dir)) dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZaltaTro/Music";
		File file = new File(dir+"/lyrics");
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}

	private static File getCacheFile(long lyrics_id) {
		File fdir = getCacheDir();
		// Id 42 maps to 42.txt in that folder.
		String fname = lyrics_id + ".txt";
		return new File(fdir, fname);
	}

	public static String getCacheFileIfExists(long lyrics_id) {
		String state= Environment.getExternalStorageState();
		// Returns null when external storage is not mounted, even if the file exists.
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File file= getCacheFile(lyrics_id);
		if(file.exists()) return file.getAbsolutePath();
		else return null;
	}

	public static String getLyricsTextFromFile(long lyrics_id){
		StringBuilder sb=new StringBuilder();
		try (BufferedReader r=new BufferedReader(new FileReader(getCacheFile(lyrics_id)))) {
			String line;
			while((line=r.readLine())!=null){
				// Every line, the last included, ends with a newline; a missing or unreadable file
				// yields whatever was read so far, an empty string if nothing.
				sb.append(line);
				sb.append('\n');
			}
			r.close();
		} catch (Throwable e){
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static void removeFile(long lyrics_id){
		File file= getCacheFile(lyrics_id);
		if(file.exists()) file.delete();
	}

	public static void downloadLyricsText(long lyrics_id,long owner_id){
		Log.i("Kate.LyricsCache","downloading lyrics text "+lyrics_id);
		String text=null;
		try{
			// API errors are logged and swallowed, so no file is written and the caller goes on.
			text=KApplication.session.api.getLyrics(lyrics_id,owner_id);
		}catch (Throwable t){
			t.printStackTrace();
		}
		if(text!=null) saveLyricsTextToFile(lyrics_id,text);
	}

	private static void saveLyricsTextToFile(long lyrics_id,String text){
		OutputStreamWriter out=null;
		try{
			File file=getCacheFile(lyrics_id);
			// An existing file for the same id is overwritten.
			out=new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
			out.write(text);
		} catch(Throwable e){
			e.printStackTrace();
		} finally {
			Helper.closeStream(out);
		}
	}
}
