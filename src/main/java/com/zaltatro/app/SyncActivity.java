/*
 * Settings screen that turns device contact sync on or off for the signed-in user and chooses what
 * it includes. onCreate loads saved options from default SharedPreferences into the static
 * syncSettings, ties the dependent controls to the sync checkbox, and asks for contact read and
 * write permissions, closing the screen if they are refused. On OK, a checked box saves the
 * settings and makes sure the sync account exists. An unchecked box with an existing account asks
 * for confirmation, then deletes its raw contacts and removes the account.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.app.sync.SyncLogic;

import java.util.ArrayList;

public class SyncActivity extends BaseActivity {

    /**
     * Class-wide, so it outlives any single instance of the screen; onCreate replaces it with the
     * stored values.
     */
    public static SyncSettings syncSettings = new SyncSettings();
    public Button start_button;
    public CheckBox checkbox;
    public String user_id;
    public Button select_button;
    public CheckBox with_phones_only;
    public Button photo_button;
    public int selected;
    public final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String user_name = KApplication.session.getAccount().user_name;

            // Saving comes before ensureAccountExists, so the account is set up only after the
            // chosen options are persisted.
            if (checkbox.isChecked()) {
                saveSettings();

                SyncLogic.ensureAccountExists(user_id, SyncActivity.this, user_name);
                finish();
            }
            else if (SyncLogic.accountExists(user_id, SyncActivity.this)) {
                displayRemoveConfirmation();
            }
            else {
                finish();
            }
        }
    };
    public final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    public final View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SyncActivity.this, SyncSelectionActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Runs after removal is confirmed; the account's raw contacts are deleted first, then the
     * account itself.
     */
    public final DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SyncLogic.deleteRawContacts(user_id, SyncActivity.this);
            SyncLogic.removeAccount(user_id, SyncActivity.this);
            finish();
        }
    };
    public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableScreen();
        }
    };
    public final View.OnClickListener photoSizeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reset each time the dialog opens, so pressing OK without tapping a choice keeps the
            // current size.
            selected = -1;
            CharSequence[] choices = { getText(R.string.sync_photo_size_1), getText(R.string.sync_photo_size_2), getText(R.string.sync_photo_size_3) };
            // The stored photo size is used as the index of the preselected choice, from 0 to 2
            // for the three options.
            int defaultValue = SyncLogic.getPhotoSize();
            AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);

            builder.setTitle(R.string.sync_photo_size);
            builder.setSingleChoiceItems(choices, defaultValue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selected = which;
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (selected != -1) {
                        SyncLogic.setPhotoSize(selected);
                    }
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            builder.create().show();
        }
    };

    public final void displayRemoveConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sync_remome_confirmation).setPositiveButton(R.string.ok, positiveClick).setNegativeButton(R.string.label_cancel, null).show();
    }

    /**
     * Group selection, photo size and the phones-only option are editable only while sync is
     * checked.
     */
    public final void enableScreen() {
        boolean isChecked = checkbox.isChecked();

        select_button.setEnabled(isChecked);
        photo_button.setEnabled(isChecked);
        with_phones_only.setEnabled(isChecked);
    }

    public boolean isInstalledOnSdCard() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // Tests the external-storage bit in the application flags; if the package cannot be
            // found, false is returned.
            return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync);
        setHeaderTitle(R.string.sync_contacts);

        setButtonsBg();

        // Loads the stored settings before the controls below are initialised from them.
        syncSettings = SyncActivity.readSettings(this);

        select_button = (Button) findViewById(R.id.select_button);

        start_button = (Button) findViewById(R.id.btn_done);
        start_button.setText(R.string.ok);
        start_button.setOnClickListener(listener);

        checkbox = (CheckBox) findViewById(R.id.check_sync);
        checkbox.setOnCheckedChangeListener(checkListener);

        View cancel_button = findViewById(R.id.btn_cancel);
        cancel_button.setOnClickListener(cancelListener);

        photo_button = (Button) findViewById(R.id.photo_button);
        photo_button.setOnClickListener(photoSizeListener);

        with_phones_only = (CheckBox) findViewById(R.id.with_phones_only);
        with_phones_only.setChecked(syncSettings.with_phones_only);

        if (isInstalledOnSdCard()) {
            findViewById(R.id.sd_warning).setVisibility(View.VISIBLE);
        }

        user_id = KApplication.session.getMid();

        // Calling setChecked(true) fires checkListener, which is already attached, so enableScreen
        // runs then as well.
        if (SyncLogic.accountExists(user_id, this)) {
            checkbox.setChecked(true);
        }

        // Also runs when the box stays unchecked, because then no change event fires to disable
        // the dependent controls.
        enableScreen();

        select_button.setOnClickListener(selectListener);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            String[] perm_list = new String[]{
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.READ_CONTACTS,
            };

            // Request code 1 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, perm_list, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 1)
            return;

        // The grants come back in the order of perm_list; a cancelled request returns fewer than
        // two results and also closes the screen.
        if (grantResults.length < 2 ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED ||
            grantResults[1] != PackageManager.PERMISSION_GRANTED) {

            finish();
            return;
        }
    }

    public static SyncSettings readSettings(Context context) {
        SyncSettings res = new SyncSettings();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        res.sync_type = sp.getInt("sync_type", 0);
        // Checked group ids are stored as a comma-separated string; "3,7" gives [3, 7]. A missing
        // key yields "", which splits into one empty item that is skipped. A non-numeric item
        // throws NumberFormatException.
        String checked = sp.getString("lists", "");
        String[] checked_lists = checked.split(",");
        res.checkedGroups = new ArrayList <> ();
        for (String item: checked_lists) {
            if (!item.isEmpty()) {
                int id = Integer.parseInt(item);
                res.checkedGroups.add(id);
            }
        }

        // These defaults match the ones set by the SyncSettings constructor.
        res.with_phones_only = sp.getBoolean("sync_with_phones_only", true);

        return res;
    }

    public final void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt("sync_type", syncSettings.sync_type);

        // Writes ids joined with commas and no trailing separator, for example [3, 7] becomes
        // "3,7", which readSettings parses back.
        String checked = "";
        for (int id: syncSettings.checkedGroups) {
            if (!checked.isEmpty()) {
                checked += ",";
            }
            checked += id;
        }
        editor.putString("lists", checked);

        // The phones-only flag is taken from the checkbox, not from syncSettings, so unsaved
        // changes on screen are what get stored.
        boolean only_with_phones = with_phones_only.isChecked();
        editor.putBoolean("sync_with_phones_only", only_with_phones);

        editor.apply();
    }

    /**
     * Holds the sync options; a new instance has sync type 0, no checked groups and phones-only
     * enabled.
     */
    public static class SyncSettings {

        public int sync_type;
        public ArrayList <Integer> checkedGroups;
        public boolean with_phones_only;

        public SyncSettings() {
            sync_type = 0;
            checkedGroups = new ArrayList<>();
            with_phones_only = true;
        }
    }
}
