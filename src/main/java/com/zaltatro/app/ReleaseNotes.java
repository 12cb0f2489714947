/*
 * Decides whether to show the release-notes dialog by comparing the value stored under
 * release_notes_version with 288. It then stores 288, so the dialog appears at most once until
 * that number changes.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class ReleaseNotes {
  public static void display(Activity activity, boolean showNotes) {
    if (!showNotes) {
      savePreviousVersion(activity);
      return;
    } 
    int previousVersion = PreferenceManager.getDefaultSharedPreferences(activity).getInt("release_notes_version", -1);
    // -1 means no value was ever stored, so a first run records 288 without showing the notes.
    if (previousVersion == -1) {
      savePreviousVersion(activity);
      return;
    } 
    if (288 == previousVersion)
      return; 
    showDialog(activity);
    savePreviousVersion(activity);
  }
  
  public static void savePreviousVersion(Context context) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putInt("release_notes_version", 288);
    // apply writes the preference asynchronously.
    editor.apply();
  }
  
  public static void showDialog(Activity activity) {
    (new AlertDialog.Builder(activity)).setTitle(R.string.release_notes_title).setMessage(R.string.release_notes).setPositiveButton(R.string.ok, null).create().show();
  }
}
