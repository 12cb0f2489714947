/*
 * Settings screen built on the framework PreferenceActivity. onCreate inflates the preference tree
 * from XML, looks up each preference by key and attaches one of the listener fields declared on
 * the class. Those listeners validate new values, refresh summaries, start or cancel services,
 * clear caches, or show dialogs and toasts. Pickers launched with startActivityForResult return
 * through onActivityResult, where the integer request code chosen at launch selects the branch.
 * Permission requests return through onRequestPermissionsResult, which re-enters the matching
 * click handler. Several preferences are removed or disabled depending on the API level, tablet
 * mode or fingerprint hardware. A few fields hold preferences or dialog inputs that later
 * callbacks read back.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.color_picker.widget.ColorPickerPreference;
import com.zaltatro.app.notifications.RunningNotification;
import com.zaltatro.app.notifications.Utils;
import com.zaltatro.app.push.Push;
import com.zaltatro.app.push.PushService;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.app.theme.ThemeSettingsHelper;
import com.zaltatro.app.video_cache.VideoCache;
import com.zaltatro.utils.FingerprintManager;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.MusicTimer;
import com.zaltatro.utils.NightThemeHelper;
import com.zaltatro.utils.PermissionUtils;
import com.zaltatro.utils.SettingsBackup;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.SpamHelper;
import com.zaltatro.utils.TaskDescriptionWrapper;
import com.zaltatro.utils.UpdateChecker;
import com.zaltatro.utils.WallSubscriptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The android.preference classes used throughout are deprecated framework APIs, so deprecation
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {

    /**
     * Looked up in onCreate and may stay null if the XML lacks the key. The two sound listeners
     * read each other's checkbox to decide whether the ringtone picker is enabled.
     */
    public CheckBoxPreference notify_sound;
    public CheckBoxPreference notify_sound_default;
    public RingtonePreference notify_ringtone;
    public CheckBoxPreference card_style_news;

    /**
     * Greys out the heads-up checkbox while popup reply is on. onCreate attaches this listener
     * only on API 21 to 28. On 29 and up, onCreate removes the whole popup reply category instead.
     */
    public final Preference.OnPreferenceChangeListener popupReplyChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast assumes the key maps to a CheckBoxPreference. A missing key gives null, and
            // the null check below covers that.
            Preference heads_up = (CheckBoxPreference) findPreference("headsup_notifications");
            if (heads_up != null)
                heads_up.setEnabled(!(Boolean) newValue);
            return true;
        }
    };

    /**
     * Old-style news and card-style news exclude each other, so card style is disabled whenever
     * old style is checked. Turning old style on also shows the deprecation notice. Returning true
     * lets the new value be saved.
     */
    public final Preference.OnPreferenceChangeListener oldStyleNewsChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            setEnabledCardStyleNews((Boolean) newValue);
            if (newValue.equals(true))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * The listener runs before the new value is stored, so isChecked on notify_sound would still
     * return the old state. The new value is read from newValue instead. The ringtone stays
     * enabled only while sound is on and the default-sound option is off.
     */
    public final Preference.OnPreferenceChangeListener notify_soundChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            notify_ringtone.setEnabled(value && !notify_sound_default.isChecked());
            return true;
        }
    };
    /**
     * Mirror of the listener above. Here the changing box is the default-sound option, so its new
     * value comes from newValue and the sound checkbox is read directly.
     */
    public final Preference.OnPreferenceChangeListener notify_sound_defaultChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            notify_ringtone.setEnabled(notify_sound.isChecked() && !value);
            return true;
        }
    };
    /**
     * The ListPreference value is a string holding an array position, for example "2". It indexes
     * two parallel resource arrays: the summary text and the timer value. Both arrays must share
     * their order and length. A non-numeric value throws NumberFormatException.
     */
    public final Preference.OnPreferenceChangeListener intervalChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int pos = Integer.parseInt((String) newValue);
            CharSequence[] titles = getResources().getTextArray(R.array.notify_interval_values);
            preference.setSummary(titles[pos]);

            int[] values = getResources().getIntArray(R.array.timer_values);
            // The timer value first passes through UpdateService.limitPeriod and is then
            // multiplied by 1000 before the update job is rescheduled.
            UpdateService.schedule(getApplicationContext(), UpdateService.limitPeriod(values[pos]) * 1000);
            return true;
        }
    };
    /**
     * Turning auto update on forces a schedule right away. Turning it off cancels the job.
     */
    public final Preference.OnPreferenceChangeListener updateChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                UpdateService.scheduleForced(Settings.this);
            } else {
                UpdateService.cancel(Settings.this);
            }
            return true;
        }
    };
    /**
     * Writes the flag straight onto the shared image loader, so it takes effect without a restart.
     * Turning images back on also clears the in-memory cache so stale entries are not reused.
     */
    public final Preference.OnPreferenceChangeListener imagesChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().download_images = (Boolean) newValue;
            if ((Boolean) newValue)
                KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };
    /**
     * Same position-as-value scheme as the interval list. The string value is parsed and used to
     * index first_tab_values for the summary.
     */
    public final Preference.OnPreferenceChangeListener firstTabChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int pos = Integer.parseInt((String) newValue);
            CharSequence[] titles = getResources().getTextArray(R.array.first_tab_values);
            preference.setSummary(titles[pos]);
            return true;
        }
    };
    /**
     * Debounces long-poll changes. Any pending run is removed before a new one is posted 5000 ms
     * later. Several quick changes therefore lead to one checkSettings call, five seconds after
     * the last change. By then the listener has returned true and the value has been saved.
     */
    public final Preference.OnPreferenceChangeListener long_pullChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            handler.removeCallbacks(longPollRunnavle);
            handler.postDelayed(longPollRunnavle, 5000);
            return true;
        }
    };
    /**
     * Created while the activity is being built on the main thread, so posted runnables run on the
     * UI thread.
     */
    public final Handler handler = new Handler();
    public final Runnable longPollRunnavle = new Runnable() {
        @Override
        public void run() {
            KApplication.longPoll.checkSettings();
        }
    };
    /**
     * Only raises a static flag that NewsFragment reads. The news filter itself is not touched
     * here.
     */
    public final Preference.OnPreferenceChangeListener newsFilterChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            NewsFragment.redisplay_data = true;
            return true;
        }
    };
    /**
     * Holds the hint dialog opened by newsFilterChange1 so onDestroy can dismiss it while the
     * window is still attached.
     */
    private Dialog hintDialog;
    /**
     * When the friends news filter is switched on, shows the hint built by NewsCommentsFragment
     * and keeps the dialog so it can be closed later.
     */
    public final Preference.OnPreferenceChangeListener newsFilterChange1 = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals(true))
                hintDialog = NewsCommentsFragment.disabledHint(Settings.this);
            return true;
        }
    };
    /**
     * Value "0" starts the online status updater and any other value stops it. Positions 1 and 2
     * also explain the chosen mode. For example, "2" sets the summary to online_values[2], stops
     * the updater and shows the second dialog.
     */
    public final Preference.OnPreferenceChangeListener onlineChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int pos = Integer.parseInt((String) newValue);
            CharSequence[] titles = getResources().getTextArray(R.array.online_values);
            preference.setSummary(titles[pos]);
            if (newValue.equals("0"))
                KApplication.online.startUnchecked(true);
            else
                KApplication.online.stop(true);

            if (pos == 1)
                new AlertDialog.Builder(Settings.this).setMessage(Html.fromHtml(getString(R.string.offline_info))).setPositiveButton(R.string.ok, null).create().show();
            // The message for position 2 is an inline literal, not a string resource, so it is not
            // localized.
            if (pos == 2)
                new AlertDialog.Builder(Settings.this).setMessage("Вы высветитесь на несколько минут в сети только если начнёте с кем-то переписываться, вручную обновите список диалогов, опубликуете пост на стене. Всё остальное время вы будете оффлайн.").setPositiveButton(R.string.ok, null).create().show();
            return true;
        }
    };
    /**
     * Updates only the summary from the position-indexed quality_video_values array. The chosen
     * quality is read elsewhere from the stored preference.
     */
    public final Preference.OnPreferenceChangeListener key_hd_quality_videoChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int pos = Integer.parseInt((String) newValue);
            CharSequence[] titles = getResources().getTextArray(R.array.quality_video_values);
            preference.setSummary(titles[pos]);
            return true;
        }
    };
    /**
     * Registered in onStart and unregistered in onStop, so it sees every SharedPreferences write
     * made while the screen is visible, including writes from other components.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    // Sends a stats event only when System.nanoTime() % 1000 is below 1, which for
                    // positive nanoTime values is about one change in a thousand. Bookkeeping keys
                    // that the app writes on its own, such as news offsets, cache check times,
                    // tokens and audio id, are excluded by exact name or prefix.
                    if (System.nanoTime() % 1000 < 1 && !key.equals("news_from") && !key.startsWith("news_offset_") && !key.startsWith("news_pos_") && !key.startsWith("has_news_") && !key.startsWith("last_friends_") && !key.equals("last_cache_check_1") && !key.startsWith("invite_shown_") && !key.equals("accounts") && !key.equals("push_token") && !key.equals("new_messages") && !key.startsWith("last_birthdays_1") && !key.equals("video_cache_fixed") && !key.equals("last_update_check") && !key.equals("audio_id")) {
                        Helper.reportStats(key, "settingsChange", null);
                    }
                }
            };
    public final Preference.OnPreferenceClickListener syncClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, SyncActivity.class));
            return true;
        }
    };
    /**
     * Builds two parallel lists: display names and device ids. Index 0 is the "default" entry with
     * id -1, matching the fallback of getPrefferedMic. Only built-in microphones are added,
     * labelled by their device address.
     */
    public final Preference.OnPreferenceClickListener micClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final ArrayList<CharSequence> names = new ArrayList<>();
            final ArrayList<Integer> ids = new ArrayList<>();
            names.add("default");
            ids.add(-1);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    names.add(info.getAddress());
                    ids.add(info.getId());
                }
            }
            // indexOf returns -1 when the stored id is no longer among the listed devices. The
            // dialog then opens with no item checked.
            int selected = ids.indexOf(getPrefferedMic());
            // which is a position in names, so ids.get(which) gives the matching device id.
            // Picking an item saves it and closes the dialog at once.
            new AlertDialog.Builder(Settings.this).setSingleChoiceItems(names.toArray(new CharSequence[0]), selected, (dialog, which) -> {
                setPrefferedMic(ids.get(which));
                dialog.dismiss();
            }).setNegativeButton(R.string.label_cancel, null).create().show();
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener proxyClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, ProxyActivity.class));
            return true;
        }
    };

    /**
     * Reads the LED color from default preferences. The same default color is returned when the
     * key is unset and when the read throws, for example if a value of another type is stored
     * under the key.
     */
    public static int getLedColor(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.key_notify_led_color), 0xff0a64a4);
        } catch (Throwable ignored) {
            return 0xff0a64a4;
        }
    }

    /**
     * Returns -1 when no microphone was chosen. micClick treats -1 as the default entry. Reads
     * through the application context held in KApplication.current.
     */
    public static int getPrefferedMic() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getInt("mic", -1);
    }

    /**
     * Stored with apply, so the write is asynchronous, but later reads in this process already see
     * the new value.
     */
    public static void setPrefferedMic(int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putInt("mic", val).apply();
    }

    /**
     * Lists wall subscriptions by display name. The list is copied first, so the positions used by
     * the click handler refer to the same snapshot the names were built from.
     */
    public static void showWallSubscriptions(final Activity context) {
        final ArrayList<WallSubscriptions.WallSubscription> list = new ArrayList<>(WallSubscriptions.getInstance().getList());
        CharSequence[] names = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // A negative owner id is a group and a positive one is a user. For example, -42 is
            // looked up with fetchGroup(42). The label starts as "id: " plus the raw id and is
            // replaced only when the local database returns a cached record.
            long owner_id = list.get(i).owner_id;
            names[i] = "id: " + owner_id;
            if (owner_id < 0) {
                Group group = KApplication.db.fetchGroup(-owner_id);
                if (group != null)
                    names[i] = group.name;
            } else {
                User user = KApplication.db.fetchUser(owner_id);
                if (user != null)
                    names[i] = user.first_name + " " + user.last_name;
            }
        }
        // Items are set with a null listener, and a handler is attached to the list view after
        // create. Tapping a row therefore opens the profile or group, and nothing in this handler
        // dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setItems(names, null).create();

        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                long owner_id = list.get(pos).owner_id;
                if (owner_id < 0)
                    Helper.showGroup(-owner_id, context);
                else
                    Helper.ShowProfile(owner_id, context);

            }
        });
        dialog.show();
    }

    /**
     * Ignores the chosen value and shows a fixed inline notice. Returning true still lets the
     * change be saved.
     */
    private boolean headerOptionChange(Preference preference, Object newValue) {
        new AlertDialog.Builder(this).setMessage("Опция временно не работает. Если шапка занимает слишком много места, то можно отключить отображение вкладок в разделе Главный экран и переключаться жестами. А ещё можно отключить вкладку Профиль, тогда даже жестом переключаться не потребуется, всё будет доступно сразу на стартовом экране приложения.").create().show();
        return true;
    }

    /**
     * Builds the about dialog from a layout. The version string is filled from Helper.getVersion,
     * and the open-link view is hidden when KApplication.isPackageNew is true.
     */
    public final void aboutClick() {
        View view = LayoutInflater.from(this).inflate(R.layout.about, null);
        TextView text = (TextView) view.findViewById(R.id.version_text);
        text.setText(getString(R.string.text_about, Helper.getVersion()));
        if (KApplication.isPackageNew())
            view.findViewById(R.id.open_link).setVisibility(View.GONE);
        TextView privacy = (TextView) view.findViewById(R.id.privacy);
        // Html.fromHtml turns the anchor into a link span. The LinkMovementMethod set on the next
        // line is what makes the span respond to taps.
        privacy.setText(Html.fromHtml("<a href=\"https://vendor.example/m/rules/\">" + getString(R.string.privacy) + "</a>"));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        TextView msg1 = (TextView) view.findViewById(R.id.terms);
        msg1.setText(Html.fromHtml("<a href=\"https://vendor.example/m/rules/\">" + "Правила ZaltaTro" + "</a>"));
        msg1.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this).setView(view).setPositiveButton(R.string.ok, null).create().show();
        // The listener is attached after show, but the view is the one inside the dialog, so taps
        // on the version text still reach clickEasterEgg.
        text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickEasterEgg();
            }
        });
        Log.i("Kate.Settings", "s: " + Helper.getSigHash());
    }

    /**
     * From API 26 the per-app sound, vibration, LED and heads-up options are removed because
     * notification channels cover them. Channel settings and channel reset are wired up instead.
     * On older versions the channel entries are removed. customize must exist in the XML, because
     * it is used without a null check.
     */
    public final void checkPreferencesForOreo() {
        final PreferenceScreen customize = (PreferenceScreen) findPreference("key_customize_notifications");
        PreferenceScreen notification_channels = (PreferenceScreen) findPreference("key_notification_channels");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            customize.removePreference(findPreference("key_notify_vibration"));
            customize.removePreference(findPreference("key_notify_led"));
            customize.removePreference(findPreference(getText(R.string.key_notify_sound_default)));
            customize.removePreference(findPreference(getText(R.string.key_notify_sound)));
            customize.removePreference(findPreference(getText(R.string.key_notify_ringtone)));
            customize.removePreference(findPreference("headsup_notifications"));

            Preference.OnPreferenceClickListener openChannelsListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAllChannels();
                    return true;
                }
            };
            if (notification_channels != null)
                notification_channels.setOnPreferenceClickListener(openChannelsListener);

            Preference reset_notifications = findPreference("key_notifications_reset");
            Preference.OnPreferenceClickListener resetListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(Settings.this)
                            .setTitle(R.string.please_confirm)
                            .setMessage(R.string.reset_notifications)
                            .setPositiveButton(R.string.yes, (dialog, which) -> Utils.resetChannels())
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                    return true;
                }
            };
            if (reset_notifications != null)
                reset_notifications.setOnPreferenceClickListener(resetListener);
        } else {
            customize.removePreference(notification_channels);
            customize.removePreference(findPreference("key_notifications_reset"));
        }
    }

    /**
     * Tap counter for the version text in the about dialog. It persists across dialog openings for
     * the life of the activity.
     */
    public int count = 0;

    /**
     * On the seventh tap it shows a toast, opens a new message to the current user's own id and
     * resets the counter, so the next seven taps trigger it again.
     */
    public final void clickEasterEgg() {
        showLeaks();
        count++;
        if (count == 7) {
            Toast.makeText(this, R.string.toast_congratulation_easter_egg1, Toast.LENGTH_LONG).show();
            ProfileFragment.showNewMessage(KApplication.session.getMid(), this);
            count = 0;
        }
    }

    public int secret2_count = 0;

    /**
     * On every seventh click of the send-on-enter preference, flips the footer add button setting
     * and toasts which way it went. The toast is chosen from the new value, before it is saved.
     */
    public final void clickEasterEgg2() {
        secret2_count++;
        if (secret2_count == 7) {
            boolean enable = !Helper.footerAddButtonEnabled(this);
            Toast.makeText(this, enable ? R.string.toast_easter_egg2_1 : R.string.toast_easter_egg2_2, Toast.LENGTH_LONG).show();
            Helper.setFooterAddButtonEnabled(this, enable);
            secret2_count = 0;
        }
    }

    public final void displayDeprecatedDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.option_deprecated).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Shows a long toast, not a dialog. It uses the application context, so it can be called after
     * the activity has begun finishing, as clearDataCacheClick does.
     */
    public final void displayRestartDialog() {
        Toast.makeText(KApplication.current, R.string.theme_restart, Toast.LENGTH_LONG).show();
    }

    public final Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            displayRestartDialog();
            return true;
        }
    };
    /**
     * Any exception from turning push on or off is reported and makes the listener return false,
     * so the checkbox keeps its previous state instead of showing a setting that was not applied.
     */
    public final Preference.OnPreferenceChangeListener pushChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                if ((Boolean) newValue)
                    turnPushOn();
                else
                    turnPushOff();

                return true;
            } catch (Throwable ex) {
                Helper.reportError(ex);
                ex.printStackTrace();
                return false;
            }
        }
    };
    /**
     * File cache deletion runs on a plain background thread. The confirmation dialog appears at
     * once, not when deletion finishes; completion is only logged.
     */
    public final Preference.OnPreferenceClickListener clearFileCacheClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            new Thread() {
                @Override
                public void run() {
                    KApplication.getImageLoader().clearFileCache();
                    Log.i("Kate.Settings", "clearFileCache complete");
                }
            }.start();
            new AlertDialog.Builder(Settings.this).setMessage(R.string.clear_file_cache_message).setPositiveButton(R.string.ok, null).create().show();
            return true;
        }
    };
    /**
     * Wraps aboutClick so that a failure while inflating or filling the layout is reported instead
     * of crashing the settings screen. The click is consumed either way.
     */
    public final Preference.OnPreferenceClickListener aboutClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                aboutClick();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            return true;
        }
    };
    /**
     * Opens BlockActivity with the change_block_password extra set to true.
     */
    public final Preference.OnPreferenceClickListener blockPasswordClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, com.zaltatro.app.BlockActivity.class);
            intent.putExtra("change_block_password", true);
            startActivity(intent);
            return true;
        }
    };
    /**
     * A modal progress dialog covers the database wipe, which runs off the UI thread. The friends
     * refresh date is then reset to 0. The dialog is dismissed back on the UI thread.
     */
    public final Preference.OnPreferenceClickListener clearDataCacheClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final ProgressDialog pd = ProgressDialog.show(Settings.this, "", getText(R.string.please_wait));
            new Thread() {
                @Override
                public void run() {
                    Log.i("Kate.Settings", "clearDataCache start");
                    KApplication.db.clearCache();
                    Log.i("Kate.Settings", "clearDataCache complete");
                    FriendsFragment.setLastRefreshedDate(0);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The wipe can outlast the activity. Checking isFinishing avoids
                            // touching the progress dialog of an activity that is closing.
                            if (isFinishing())
                                return;
                            pd.dismiss();
                            displayRestartDialog();
                        }
                    });
                }
            }.start();
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener bannedNewsClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, BannedActivity.class);
            startActivity(intent);
            return true;
        }
    };
    /**
     * Only counts clicks toward the second easter egg. It returns false, so the click is not
     * marked as consumed.
     */
    public final Preference.OnPreferenceClickListener onSendEnterClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            clickEasterEgg2();
            return false;
        }
    };
    /**
     * Kept as a field so the time-set callback can refresh the summary after the user saves a new
     * start time.
     */
    public Preference sleep_mode_start;
    public final Preference.OnPreferenceClickListener sleep_mode_startClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The helper returns the saved time as an array of hour then minute. The summary is
            // rebuilt by reading the saved value back, so it shows what was actually stored.
            int time[] = SleepModeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    SleepModeHelper.saveStartTime(Settings.this, hourOfDay, minute);
                    sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(Settings.this)));
                }
            };
            // The final true selects 24-hour mode. The hour and minute come from the stored start
            // time, so the picker opens at the current setting.
            TimePickerDialog dialog = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            dialog.setTitle(R.string.label_sleep_mode_start);
            dialog.show();
            return true;
        }
    };
    public Preference sleep_mode_end;
    public final Preference.OnPreferenceClickListener sleep_mode_endClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same flow as the start time, but reads and writes the end time and refreshes
            // sleep_mode_end.
            int time[] = SleepModeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    SleepModeHelper.saveEndTime(Settings.this, hourOfDay, minute);
                    sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(Settings.this)));
                }
            };
            TimePickerDialog dialog = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            dialog.setTitle(R.string.label_sleep_mode_end);
            dialog.show();
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener groupClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, GroupTopicsActivity.class);
            // The group id is passed as a string extra, not a number.
            intent.putExtra("com.zaltatro.app.gid", "26062647");
            startActivity(intent);
            return true;
        }

    };
    /**
     * Opens the support page inside the app's web activity, not an external browser.
     */
    public final Preference.OnPreferenceClickListener faqClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Helper.showWebActivity("https://vendor.example/m/support/", null, Settings.this);
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener logClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, SendLogActivity.class);
            startActivity(intent);
            return true;
        }
    };
    /**
     * Opens the color picker with the current LED color and the is_led flag. Request code 2003
     * returns the color to onActivityResult, which saves it and, on API 26+, shows the note about
     * resetting notifications.
     */
    public final Preference.OnPreferenceClickListener ledColorClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent();
            intent.setClass(Settings.this, ColorPickerActivity.class);
            intent.putExtra("com.zaltatro.app.default_color", getLedColor(Settings.this));
            intent.putExtra("com.zaltatro.app.is_led", true);
            startActivityForResult(intent, 2003);
            return true;
        }
    };
    /**
     * When PermissionUtils.hasPermissions returns true, this handler only requests permissions
     * with code 3 and stops. Both result paths, onRequestPermissionsResult and onRequestResult,
     * call this handler again with a null preference. That works because the argument is never
     * read here.
     */
    public final Preference.OnPreferenceClickListener photoSaveDirClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (PermissionUtils.hasPermissions(Settings.this)) {
                PermissionUtils.requestPermissions(Settings.this, 3);
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View dialogView = inflater.inflate(R.layout.photo_save_dir_dialog, null);
            // Kept in a field so the folder picker result for request 2012 can write the chosen
            // path into this same text box while the dialog is still open.
            photo_input = dialogView.findViewById(R.id.editText);
            photo_input.setText(PhotoSaver.getSaveDir().getAbsolutePath());
            Button btnSelect = dialogView.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "ZaltaTro/Photos");
                    // FileManager is started in folder-selection mode with a suggested directory
                    // name. Its result arrives in onActivityResult, not in this dialog.
                    startActivityForResult(intent, 2012);
                }
            });
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty path skips the check and is saved as an empty string. A non-empty
                    // path is created with mkdirs. Its return value is ignored because exists()
                    // also accepts a directory that was already there. Only a path that still does
                    // not exist is rejected, with a toast.
                    String path = photo_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                    prefs.edit().putString("photo_save_dir", path).apply();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Same flow as the photo directory, with permission request code 6 and folder picker code
     * 2011. After saving, it also calls AudioCache.fixCacheIfRequired(true) so the cache follows
     * the new location.
     */
    public final Preference.OnPreferenceClickListener audioCacheDirClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (PermissionUtils.hasPermissions(Settings.this)) {
                PermissionUtils.requestPermissions(Settings.this, 6);
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View dialogView = inflater.inflate(R.layout.audio_cache_dir_dialog, null);
            audio_input = dialogView.findViewById(R.id.editText);
            audio_input.setText(AudioCache.getCacheDir().getAbsolutePath());
            Button btnSelect = dialogView.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "ZaltaTro/Music");
                    startActivityForResult(intent, 2011);
                }
            });
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    String path = audio_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                    prefs.edit().putString("audio_cache_dir", path).apply();
                    AudioCache.fixCacheIfRequired(true);
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Same flow again, with permission code 2 and picker code 2013. It reuses the audio dialog
     * layout and calls VideoCache.fixCacheIfRequired(true) after saving.
     */
    public final Preference.OnPreferenceClickListener videoCacheDirClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (PermissionUtils.hasPermissions(Settings.this)) {
                PermissionUtils.requestPermissions(Settings.this, 2);
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View dialogView = inflater.inflate(R.layout.audio_cache_dir_dialog, null);
            video_input = dialogView.findViewById(R.id.editText);
            video_input.setText(VideoCache.getCacheDir().getAbsolutePath());
            Button btnSelect = dialogView.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "ZaltaTro/Video");
                    startActivityForResult(intent, 2013);
                }
            });
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    String path = video_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                    prefs.edit().putString("video_cache_dir", path).apply();
                    VideoCache.fixCacheIfRequired(true);
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Text boxes of the most recently opened directory dialogs. They stay null until the matching
     * dialog has been shown, and onActivityResult checks for that.
     */
    public EditText photo_input;
    public EditText audio_input;
    public EditText video_input;

    /**
     * On API 21+ the user picks a folder through the document tree picker, and the backup runs in
     * onActivityResult under code 43. Older versions write straight to the fixed settings
     * directory and report that path.
     */
    public final Preference.OnPreferenceClickListener exportClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 43);
            } else {
                DocumentFile file = SettingsBackup.backup(DocumentFile.fromFile(SettingsBackup.getSettingsDir()));
                if (file != null) {
                    new AlertDialog.Builder(Settings.this).setMessage(getString(R.string.settings_saved) + " " + SettingsBackup.getSettingsDir().getAbsolutePath()).setPositiveButton(R.string.ok, null).show();
                } else {
                    new AlertDialog.Builder(Settings.this).setMessage(R.string.error).create().show();
                }
            }
            return true;
        }
    };
    /**
     * Shows or cancels the persistent running notification right away, so the change needs no
     * restart.
     */
    public final Preference.OnPreferenceChangeListener runningNotificationChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                RunningNotification.display();
            } else {
                RunningNotification.cancel();
            }
            return true;
        }
    };
    /**
     * The mirror of export. API 21+ picks a folder with code 42. Older versions ask for
     * confirmation before restoring from the fixed restore directory, then show the restart notice
     * or an error toast.
     */
    public final Preference.OnPreferenceClickListener importClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                builder.setMessage(getString(R.string.settings_will_be_restored) + " " + SettingsBackup.getRestoreDir().getAbsolutePath());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (SettingsBackup.restore(DocumentFile.fromFile(SettingsBackup.getRestoreDir()))) {
                            displayRestartDialog();
                        } else {
                            Toast.makeText(KApplication.current, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.label_cancel, null);
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
            return true;
        }
    };
    /**
     * Enabling camera saving without scoped storage needs WRITE_EXTERNAL_STORAGE. Without it the
     * change is rejected by returning false and the permission is requested with code 1. If it is
     * granted, onRequestPermissionsResult ticks the box, which saves the value.
     */
    public final Preference.OnPreferenceChangeListener cameraSaveChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean) newValue && !PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
            return true;
        }
    };

    /**
     * Everything runs inside one try block. Any throwable shows its stack trace in a dialog
     * instead of crashing the screen. Listeners attached before the failure stay active, and later
     * ones are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // setTheme must run before super.onCreate for the theme to apply to the window. API
            // 21+ picks a light or dark settings style, and older versions fall back to Holo.
            if (Build.VERSION.SDK_INT >= 21) {
                setTheme(ThemeColorsHelper.isLightTheme() ? R.style.KateLightSettings : R.style.KateDarkSettings);
            } else {
                setTheme(android.R.style.Theme_Holo);
            }
            super.onCreate(savedInstanceState);

            View root = this.findViewById(android.R.id.icon1);
            if (root != null) {
                root.setFitsSystemWindows(true);
            }

            LeakDetector.getInstance().monitorObject(this);

            // Builds the preference tree. Every findPreference call below depends on this running
            // first, or it would return null.
            addPreferencesFromResource(R.xml.preferences);

            PushSyncLoad.load(this);

            Preference favorites = findPreference("favorites_chat");
            if (favorites != null) {
                favorites.setOnPreferenceClickListener(new Settings$Extra(this));
            }

            Preference vkAdminPref = findPreference("my_token");
            if (vkAdminPref != null) {
                vkAdminPref.setOnPreferenceClickListener(new Settings$Extra(this));
            }

            Settings$AdminCheck adminCheck = new Settings$AdminCheck(this);
            adminCheck.start();

            // Each of the six push category preferences gets its own PushSyncChange instance,
            // attached only if the key exists in the XML.
            Preference key_push_friends = findPreference("key_push_friends");
            PushSyncChange sync1 = new PushSyncChange();
            if (key_push_friends != null)
                key_push_friends.setOnPreferenceChangeListener(sync1);

            Preference key_push_likes = findPreference("key_push_likes");
            PushSyncChange sync2 = new PushSyncChange();
            if (key_push_likes != null)
                key_push_likes.setOnPreferenceChangeListener(sync2);

            Preference key_push_comments = findPreference("key_push_comments");
            PushSyncChange sync3 = new PushSyncChange();
            if (key_push_comments != null)
                key_push_comments.setOnPreferenceChangeListener(sync3);

            Preference key_push_gifts = findPreference("key_push_gifts");
            PushSyncChange sync4 = new PushSyncChange();
            if (key_push_gifts != null)
                key_push_gifts.setOnPreferenceChangeListener(sync4);

            Preference key_push_subscribers = findPreference("key_push_subscribers");
            PushSyncChange sync5 = new PushSyncChange();
            if (key_push_subscribers != null)
                key_push_subscribers.setOnPreferenceChangeListener(sync5);

            Preference key_push_share = findPreference("key_push_share");
            PushSyncChange sync6 = new PushSyncChange();
            if (key_push_share != null)
                key_push_share.setOnPreferenceChangeListener(sync6);

            // List summaries start as the current entry's label. After that the change listeners
            // keep them current, because the framework does not update them by itself here.
            ListPreference interval = (ListPreference) findPreference("key_notify_interval");
            interval.setSummary(interval != null ? interval.getEntry() : null);
            if (interval != null)
                interval.setOnPreferenceChangeListener(intervalChange);

            Preference autoUpdate = findPreference(getText(R.string.key_autoupdate));
            if (autoUpdate != null)
                autoUpdate.setOnPreferenceChangeListener(updateChange);

            Preference camera1 = findPreference("camera_save_1");
            if (camera1 != null)
                camera1.setOnPreferenceChangeListener(cameraSaveChange);

            Preference images = findPreference(getText(R.string.key_images));
            if (images != null)
                images.setOnPreferenceChangeListener(imagesChange);

            ListPreference firstTab = (ListPreference) findPreference(getText(R.string.key_first_tab));
            firstTab.setSummary(firstTab != null ? firstTab.getEntry() : null);
            if (firstTab != null)
                firstTab.setOnPreferenceChangeListener(firstTabChange);

            // Post, photo and photo-tag filters share newsFilterChange, which only flags the news
            // list for a redraw. The friends filter uses newsFilterChange1, which also shows a
            // hint.
            Preference news_post = (CheckBoxPreference) findPreference(getText(R.string.key_news_post));
            if (news_post != null)
                news_post.setOnPreferenceChangeListener(newsFilterChange);

            Preference news_photo = (CheckBoxPreference) findPreference(getText(R.string.key_news_photo));
            if (news_photo != null)
                news_photo.setOnPreferenceChangeListener(newsFilterChange);

            Preference news_photo_tag = (CheckBoxPreference) findPreference(getText(R.string.key_news_photo_tag));
            if (news_photo_tag != null)
                news_photo_tag.setOnPreferenceChangeListener(newsFilterChange);

            Preference news_friend = (CheckBoxPreference) findPreference(getText(R.string.key_news_friend));
            if (news_friend != null)
                news_friend.setOnPreferenceChangeListener(newsFilterChange1);

            ListPreference long_pull = (ListPreference) findPreference(getText(R.string.key_long_pull));
            if (long_pull != null)
                long_pull.setOnPreferenceChangeListener(long_pullChange);

            ListPreference online = (ListPreference) findPreference(getText(R.string.key_online));
            online.setSummary(online != null ? online.getEntry() : null);
            if (online != null)
                online.setOnPreferenceChangeListener(onlineChange);

            ListPreference key_hd_quality_video = (ListPreference) findPreference(getText(R.string.key_hd_quality_video));
            key_hd_quality_video.setSummary(key_hd_quality_video != null ? key_hd_quality_video.getEntry() : null);
            if (key_hd_quality_video != null)
                key_hd_quality_video.setOnPreferenceChangeListener(key_hd_quality_videoChange);

            Preference _exportClick = findPreference("export");
            if (_exportClick != null)
                _exportClick.setOnPreferenceClickListener(this.exportClick);

            Preference _importClick = findPreference("import");
            if (_importClick != null)
                _importClick.setOnPreferenceClickListener(importClick);

            ListPreference key_theme = (ListPreference) findPreference("key_theme");
            if (key_theme != null) {
                key_theme.setOnPreferenceChangeListener(this.themeChangeListener);
            }
            key_theme.setSummary(key_theme != null ? key_theme.getEntry() : null);

            Preference notify_birthdays = findPreference(getText(R.string.key_notify_birthdays));
            if (notify_birthdays != null) {
                notify_birthdays.setOnPreferenceChangeListener(birthdaysChange);
            }

            // Font size, news tab, friends button, tabs, card style, forced phone UI and language
            // all share restartListener, because they take effect only after a restart.
            Preference font_size = findPreference(getText(R.string.key_font_size));
            if (font_size != null)
                font_size.setOnPreferenceChangeListener(restartListener);

            Preference push_notifications = findPreference(getText(R.string.key_push_notifications));
            if (push_notifications != null) {
                push_notifications.setOnPreferenceChangeListener(this.pushChange);
            }

            Preference about = findPreference("about");
            if (about != null)
                about.setOnPreferenceClickListener(this.aboutClick);

            Preference proxy = findPreference("proxy");
            if (proxy != null)
                proxy.setOnPreferenceClickListener(proxyClick);

            Preference check_update = findPreference("check_update");
            if (check_update != null)
                check_update.setOnPreferenceClickListener(updateClick);

            Preference send_logs = findPreference("send_logs");
            if (send_logs != null)
                send_logs.setOnPreferenceClickListener(logClick);

            // deprecatedListener2 shows the deprecation notice when value "1" is picked. On the
            // tablet UI the preference is also disabled.
            Preference profile_tab = findPreference("key_profile_tab");
            if (profile_tab != null)
                profile_tab.setOnPreferenceChangeListener(this.deprecatedListener2);

            if (KApplication.isTabletUi)
                if (profile_tab != null)
                    profile_tab.setEnabled(false);

            Preference blockPassword = findPreference("change_block_password");
            if (blockPassword != null)
                blockPassword.setOnPreferenceClickListener(this.blockPasswordClick);

            Preference onSend = findPreference("key_send_on_enter");
            if (onSend != null)
                onSend.setOnPreferenceClickListener(this.onSendEnterClick);

            notify_sound = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound));
            if (notify_sound != null)
                notify_sound.setOnPreferenceChangeListener(notify_soundChangeListener);

            notify_sound_default = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound_default));
            if (notify_sound_default != null)
                notify_sound_default.setOnPreferenceChangeListener(this.notify_sound_defaultChangeListener);

            notify_ringtone = (RingtonePreference) findPreference(getText(R.string.key_notify_ringtone));
            // Initial state follows the same rule as the two sound listeners. The ringtone is
            // enabled only if sound is checked and default sound is unchecked. A missing
            // default-sound preference counts as unchecked.
            boolean enabled = notify_sound != null && notify_sound.isChecked() && (notify_sound_default == null || !notify_sound_default.isChecked());
            if (notify_ringtone != null)
                notify_ringtone.setEnabled(enabled);


            sleep_mode_start = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_start));
            if (sleep_mode_start != null)
                sleep_mode_start.setOnPreferenceClickListener(sleep_mode_startClick);
            // The summary shows the saved start time formatted by SleepModeHelper.getStringTime.
            sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(this)));


            sleep_mode_end = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_end));
            if (sleep_mode_end != null)
                sleep_mode_end.setOnPreferenceClickListener(sleep_mode_endClick);
            sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(this)));

            if (KApplication.isTabletUi) {
                Preference main_tabs = findPreference("key_main_tabs");
                if (main_tabs != null) {
                    main_tabs.setEnabled(false);
                }
            }

            Preference news_tab = findPreference("key_news_tab");
            if (news_tab != null)
                news_tab.setOnPreferenceChangeListener(restartListener);

            Preference friends_button = findPreference(getText(R.string.key_friends_button));
            if (friends_button != null)
                friends_button.setOnPreferenceChangeListener(restartListener);

            Preference show_tabs = findPreference("key_show_tabs");
            if (show_tabs != null)
                show_tabs.setOnPreferenceChangeListener(restartListener);

            Preference reverseMessage = findPreference("running_notification");
            if (reverseMessage != null)
                reverseMessage.setOnPreferenceChangeListener(this.runningNotificationChange);

            CheckBoxPreference oldStyleNews = (CheckBoxPreference) findPreference(getText(R.string.key_old_style_news));
            if (oldStyleNews != null)
                oldStyleNews.setOnPreferenceChangeListener(this.oldStyleNewsChange);

            card_style_news = (CheckBoxPreference) findPreference(getText(R.string.key_card_style_news));
            if (card_style_news != null)
                card_style_news.setOnPreferenceChangeListener(restartListener);

            // Initial state of the card-style checkbox. It is disabled when old-style news is
            // checked, and enabled when that preference is unchecked or missing.
            setEnabledCardStyleNews(oldStyleNews != null && oldStyleNews.isChecked());

            Preference faq = findPreference("feedback_faq");
            if (faq != null)
                faq.setOnPreferenceClickListener(this.faqClick);

            Preference led_color = findPreference(getText(R.string.key_notify_led_color));
            if (led_color != null)
                led_color.setOnPreferenceClickListener(this.ledColorClick);

            Preference force_phone_ui = findPreference("key_force_phone_ui");
            if (force_phone_ui != null)
                force_phone_ui.setOnPreferenceChangeListener(restartListener);

            // The forced phone UI option is shown only on tablets. On other devices it is removed
            // from the key_ui group.
            if (!KApplication.isTablet) {
                PreferenceGroup ui = (PreferenceGroup) findPreference("key_ui");
                ui.removePreference(force_phone_ui);
            }

            Preference languagePref = findPreference("key_language");
            if (languagePref != null)
                languagePref.setOnPreferenceChangeListener(restartListener);

            Preference ch_b = findPreference("key_chat_background");
            if (ch_b != null)
                ch_b.setOnPreferenceClickListener(this.chatBackgroundListener);

            // Both color pickers share general_colors_ChangedListener, so changing either one
            // rewrites the full color set.
            key_theme_general_color1 = (ColorPickerPreference) findPreference("key_theme_general_color1");
            key_theme_general_color1.setOnColorChangedListener(general_colors_ChangedListener);

            // API-dependent popup reply and heads-up setup. Below 21 the heads-up option is
            // removed. From 29 the category holding popup reply is removed from its own parent. On
            // 21 to 28 the listener is attached and heads-up starts disabled if popup reply is
            // already saved as on.
            if (Build.VERSION.SDK_INT < 21) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("key_customize_notifications");
                Preference reverseMessage2 = findPreference("headsup_notifications");
                preferenceGroup.removePreference(reverseMessage2);
            } else if (Build.VERSION.SDK_INT >= 29) {
                Preference reverseMessage2 = findPreference("key_popup_reply1");
                // getParent gives the category holding the preference. Removing that category from
                // its parent hides the whole section, not just the single checkbox.
                PreferenceGroup categor = reverseMessage2.getParent();
                PreferenceGroup preferenceGroup = categor.getParent();
                preferenceGroup.removePreference(categor);
            } else {
                Preference reverseMessage2 = findPreference("key_popup_reply1");
                if (reverseMessage2 != null)
                    reverseMessage2.setOnPreferenceChangeListener(popupReplyChangedListener);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean value = prefs.getBoolean("key_popup_reply1", false);
                if (value) {
                    Preference heads_up = findPreference("headsup_notifications");
                    if (heads_up != null)
                        heads_up.setEnabled(false);
                }
            }

            // The translucent status option appears only on API 19. Every other version removes it
            // from the key_ui group.
            if (Build.VERSION.SDK_INT != 19) {
                PreferenceGroup ui = (PreferenceGroup) findPreference("key_ui");
                Preference reverseMessage2 = findPreference("translucent_status");
                ui.removePreference(reverseMessage2);
            }

            key_theme_general_color2 = (ColorPickerPreference) findPreference("key_theme_general_color2");
            key_theme_general_color2.setOnColorChangedListener(general_colors_ChangedListener);

            // Runs after key_theme_general_color2 is assigned on the line above. Called earlier,
            // it would see null and skip enabling.
            updateEnabledThemeGeneralColor2();

            Preference custom_theme_colors = (PreferenceScreen) findPreference("key_custom_theme_colors");
            if (custom_theme_colors != null)
                custom_theme_colors.setOnPreferenceClickListener(custom_theme_onPreferenceClickListener);

            // The custom_theme_colors variable is reused for the reset entry, which gets a
            // separate listener.
            custom_theme_colors = (PreferenceScreen) findPreference("key_custom_theme_colors_reset");
            if (custom_theme_colors != null)
                custom_theme_colors.setOnPreferenceClickListener(colors_reset_onPreferenceClickListener);

            Preference key_change_password = findPreference("change_password");
            if (key_change_password != null)
                key_change_password.setOnPreferenceClickListener(this.changePasswordClickListener);

            Preference key_black_list = findPreference("black_list");
            if (key_black_list != null)
                key_black_list.setOnPreferenceClickListener(this.blackListClickListener);

            Preference key_banned_news = findPreference("key_banned_news2");
            if (key_banned_news != null)
                key_banned_news.setOnPreferenceClickListener(this.bannedNewsClick);

            silence_mode = findPreference("key_silent_mode");
            if (silence_mode != null)
                silence_mode.setOnPreferenceClickListener(this.silentModeClickListener);
            // Shows whether silent mode is active, using the text built by
            // SilentMode.getSilentSummary.
            silence_mode.setSummary(SilentMode.getSilentSummary());

            Preference privacy_settings = findPreference("key_privacy_settings");
            if (privacy_settings != null)
                privacy_settings.setOnPreferenceClickListener(this.privacySettingsClick);

            Preference round_ava = findPreference("key_round_ava");
            if (round_ava != null)
                round_ava.setOnPreferenceChangeListener(this.roundAvaChange);

            Preference wide_ava = findPreference("key_wide_ava");
            if (wide_ava != null)
                wide_ava.setOnPreferenceChangeListener(this.wideAvaChange);


            Preference reverseMessage2 = findPreference("key_reverse_message_2");
            if (reverseMessage2 != null)
                reverseMessage2.setOnPreferenceChangeListener(this.deprecatedListener);

            Preference messages_reverse = findPreference("key_messages_reverse_2");
            if (messages_reverse != null)
                messages_reverse.setOnPreferenceChangeListener(this.deprecatedListener1);

            Preference messages_in_bubbles = findPreference("key_messages_in_bubbles_2");
            if (messages_in_bubbles != null)
                messages_in_bubbles.setOnPreferenceChangeListener(this.deprecatedListener);

            // Dashboard links open their editor only on the phone UI. On the tablet UI the entry
            // is disabled instead.
            if (!KApplication.isTabletUi) {
                Preference dash_links = findPreference("dash_links");
                if (dash_links != null) {
                    dash_links.setOnPreferenceClickListener(this.dashLinksClick);
                }
            } else {
                Preference dash_links = findPreference("dash_links");
                if (dash_links != null) {
                    dash_links.setEnabled(false);
                }
            }
            ListPreference night_theme = (ListPreference) findPreference("key_night_theme");
            if (night_theme != null)
                night_theme.setOnPreferenceChangeListener(this.nightThemeChangeListener);
            night_theme.setSummary(night_theme != null ? night_theme.getEntry() : null);

            Preference night_start = getPreferenceScreen().findPreference("key_night_start");
            if (night_start != null)
                night_start.setOnPreferenceClickListener(night_startClick);
            // Night theme times are formatted with the sleep mode helper's formatter, so both
            // screens show times the same way.
            night_start.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(this)));

            Preference night_end = getPreferenceScreen().findPreference("key_night_end");
            if (night_end != null)
                night_end.setOnPreferenceClickListener(night_endClick);
            night_end.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(this)));
            // While the music timer is running, the night end summary is replaced with the timer's
            // remaining minutes instead of the saved end time.
            if (MusicTimer.isTimerActive()) {
                night_end.setSummary(getString(R.string.audio_timer_summary, MusicTimer.getStopMinutes()));
            }

            Preference background = findPreference("key_background");
            if (background != null)
                background.setOnPreferenceClickListener(this.backgroundListener);

            Preference change_hidden_messages_password = findPreference("hidden_mess_change_pass");
            if (change_hidden_messages_password != null)
                change_hidden_messages_password.setOnPreferenceClickListener(this.changeHiddenMessagesPasswordListener);

            // Fingerprint unlock is removed below API 23 and on devices without the hardware.
            // Otherwise, turning it on is rejected, by returning false, when no fingerprint is
            // enrolled or no block password is set, each with its own message.
            CheckBoxPreference key_unblock_by_fingerprint = (CheckBoxPreference) findPreference("key_unblock_by_fingerprint");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PreferenceGroup group1 = (PreferenceGroup) findPreference("block_screen_pref");
                group1.removePreference(key_unblock_by_fingerprint);
            } else if (FingerprintManager.isHardwareDetected(this)) {
                Preference.OnPreferenceChangeListener unblockByFingerprintChange = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            if (!FingerprintManager.hasEnrolledFingerprints(Settings.this)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.label_unblock_by_fingerprint);
                                builder.setMessage(R.string.register_one_fingerprint);
                                builder.setPositiveButton(R.string.ok, null);
                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                return false;
                            }
                        }
                        if ((Boolean) newValue && !BlockActivity.hasBlockPassword(KApplication.current)) {
                            Toast.makeText(KApplication.current, R.string.no_block_code_alert, Toast.LENGTH_LONG).show();
                            return false;
                        }

                        return true;
                    }
                };
                if (key_unblock_by_fingerprint != null)
                    key_unblock_by_fingerprint.setOnPreferenceChangeListener(unblockByFingerprintChange);
            } else {
                PreferenceGroup group1 = (PreferenceGroup) findPreference("block_screen_pref");
                group1.removePreference(key_unblock_by_fingerprint);
            }

            Preference smiles_vk = findPreference("smiles_vk");
            if (smiles_vk != null)
                smiles_vk.setOnPreferenceChangeListener(this.smilesVkListener);


            Preference background_blur = findPreference("background_blur");
            if (background_blur != null)
                background_blur.setOnPreferenceChangeListener(this.blurListener);

            // Changing vibration length only prompts a reset. On API 26+ notification channels
            // keep their old vibration settings until reset.
            Preference vibrationLength = findPreference(getString(R.string.key_vibration_length));
            Preference.OnPreferenceChangeListener vibrationListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    resetNotificationsAlert();
                    return true;
                }
            };
            if (vibrationLength != null)
                vibrationLength.setOnPreferenceChangeListener(vibrationListener);

            // Runs after all lookups above, so it can remove preferences that already had
            // listeners attached.
            checkPreferencesForOreo();

            // Instant read and close-unread exclude each other. Turning one on writes false for
            // the other directly into SharedPreferences. This code does not refresh the other
            // checkbox's displayed state.
            Preference instantRead = findPreference("instant_read");
            Preference.OnPreferenceChangeListener instantReadListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().putBoolean("key_close_unread", false).apply();
                    }
                    return true;
                }
            };
            if (instantRead != null)
                instantRead.setOnPreferenceChangeListener(instantReadListener);

            Preference key_close_unread = findPreference("key_close_unread");
            Preference.OnPreferenceChangeListener closeUnreadListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().putBoolean("instant_read", false).apply();
                    }
                    return true;
                }
            };
            if (key_close_unread != null)
                key_close_unread.setOnPreferenceChangeListener(closeUnreadListener);

            // Opens the wall subscriptions dialog using this activity as context, and returns
            // false.
            Preference regular_groups = findPreference("regular_groups");
            Preference.OnPreferenceClickListener regularGroupsListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showWallSubscriptions(Settings.this);
                    return false;
                }
            };
            if (regular_groups != null)
                regular_groups.setOnPreferenceClickListener(regularGroupsListener);

            Preference unread_info = findPreference("unread_info");
            Preference.OnPreferenceClickListener unreadInfoListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Explains the two unread-handling options with an inline literal instead of a
                    // resource string.
                    new AlertDialog.Builder(Settings.this).setMessage("Есть два варианта:\n" +
                            "\nВариант 1: Можно включить опцию \"Закрывать непрочитанными\". Тогда" +
                            " сообщения будут оставаться непрочитанными пока вы вручную не нажмёте " +
                            "Прочитано или не ответите в этот диалог.\n" +
                            "\nВариант 2: Можно не включать эту опцию. Тогда сообщения будут " +
                            "прочитыватся автоматически. Постоянно нажимать Прочитано не потребуется." +
                            " Но если какой-то конкретный диалог вы захотите оставить непрочитанным, то" +
                            " вы его откроете и, пока сообщение ещё не помечено прочитанным, " +
                            "нажмёте Меню - Закрыть непрочитанным.").setPositiveButton(R.string.close, null).create().show();
                    return false;
                }
            };
            if (unread_info != null)
                unread_info.setOnPreferenceClickListener(unreadInfoListener);

            // Opens the about page in the browser through Helper.openUrlInBrowser and logs the
            // address.
            Preference remove_acc = findPreference("remove_acc");
            Preference.OnPreferenceClickListener removeAccListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Helper.openUrlInBrowser("https://vendor.example/about", Settings.this, true);
                    Log.i("xxx", "https://vendor.example/about");
                    return false;
                }
            };
            if (remove_acc != null)
                remove_acc.setOnPreferenceClickListener(removeAccListener);

        } catch (Throwable ex) {
            String text = Log.getStackTraceString(ex);
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this).setTitle("Settings crash").setMessage(text);
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

    /**
     * The second general color is editable only for material themes. For other themes the picker
     * stays disabled.
     */
    public final void updateEnabledThemeGeneralColor2() {
        if (key_theme_general_color2 != null)
            key_theme_general_color2.setEnabled(ThemeColorsHelper.isMaterial(BaseActivity.Theme));
    }

    /**
     * The argument is the old-style news state, so the effect is inverted. Passing true disables
     * card style and passing false enables it.
     */
    public final void setEnabledCardStyleNews(boolean enabled) {
        if (card_style_news != null)
            card_style_news.setEnabled(!enabled);
    }

    /**
     * ThemeSettingsHelper.checkSystemTheme may replace the chosen value, and the summary and theme
     * both use the replaced value. For example, a final value of "3" becomes themeValue 3 and
     * selects GetThemeByValue(3).
     */
    public final Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            String newTheme = (String) objValue;

            newTheme = ThemeSettingsHelper.checkSystemTheme(Settings.this, newTheme);
            int themeValue = Integer.parseInt(newTheme);

            ListPreference themeList = (ListPreference) preference;
            themeList.setSummary(themeList.getEntries()[themeList.findIndexOfValue(newTheme)]);

            // While night mode is active, the static theme fields are left alone, so the night
            // theme stays in force. The choice is still saved because the listener returns true.
            if (!NightThemeHelper.isNight(Settings.this)) {
                BaseActivity.theme_id = newTheme;
                BaseActivity.Theme = BaseActivity.GetThemeByValue(themeValue);
                ColorTheme ColorTheme = com.zaltatro.app.theme.ColorTheme.getColorTheme();
                ColorTheme.updateTheme(BaseActivity.Theme, newTheme);
                BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(newTheme, Settings.this);

                displayRestartDialog();
            }

            updateEnabledThemeGeneralColor2();

            // Runs on every theme change, whether or not night mode is active, on API 21+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TaskDescriptionWrapper.resetTaskDescription();
            }

            getWindow().getDecorView().postDelayed(new Runnable() {

                public void run() {
                }
            }, 300);
            return true;
        }
    };
    /**
     * Turning birthday notifications on schedules the job and also starts the service right away.
     * Turning them off cancels it.
     */
    public final Preference.OnPreferenceChangeListener birthdaysChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                BirthdayService.scheduleForced(Settings.this);
                BirthdayService.startService(Settings.this);
            } else {
                BirthdayService.cancel(Settings.this);
            }
            return true;
        }
    };
    /**
     * Only refreshes the summary from the index of the new value. Night mode timing reads the
     * stored preference elsewhere.
     */
    public final Preference.OnPreferenceChangeListener nightThemeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            String newTheme = (String) objValue;

            ListPreference themeList = (ListPreference) preference;
            themeList.setSummary(themeList.getEntries()[themeList.findIndexOfValue(newTheme)]);

            return true;
        }
    };
    /**
     * Uses the clicked preference, passed in as preference, to update the summary. The dialog
     * titles reuse the sleep mode labels.
     */
    public final Preference.OnPreferenceClickListener night_startClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            int time[] = NightThemeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    NightThemeHelper.saveStartTime(Settings.this, hourOfDay, minute);
                    preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(Settings.this)));
                }
            };
            TimePickerDialog dialog = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            dialog.setTitle(R.string.label_sleep_mode_start);
            dialog.show();
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener night_endClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            int time[] = NightThemeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    NightThemeHelper.saveEndTime(Settings.this, hourOfDay, minute);
                    preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(Settings.this)));
                }
            };
            TimePickerDialog dialog = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            dialog.setTitle(R.string.label_sleep_mode_end);
            dialog.show();
            return true;
        }
    };
    public ColorPickerPreference key_theme_general_color1;
    public ColorPickerPreference key_theme_general_color2;
    public Preference silence_mode;
    /**
     * An empty value is rejected, so nothing is saved. Otherwise the string is parsed as minutes,
     * the music timer is started, and the summary shows the count, for example "30" gives 30
     * minutes.
     */
    public final Preference.OnPreferenceChangeListener musicTimerListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("".equals(newValue)) {
                return false;
            }
            int minutes = Integer.parseInt((String) newValue);
            MusicTimer.startTimer(minutes);
            preference.setSummary(getString(R.string.audio_timer_summary, minutes));
            return true;
        }
    };
    /**
     * The change is refused with a toast if the old PIN does not equal HiddenChats.getPin() or if
     * the new PIN is empty. Only when both checks pass is the new PIN saved. The dialog closes
     * either way.
     */
    public final Preference.OnPreferenceClickListener changeHiddenMessagesPasswordListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View dialogView = inflater.inflate(R.layout.hidden_chat_change_pin_dialog, null);
            final EditText editText = dialogView.findViewById(R.id.editText1);
            final EditText editText1 = dialogView.findViewById(R.id.editText2);
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setView(dialogView);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String oldPin = editText.getText().toString();
                    String newPin = editText1.getText().toString();

                    if (!oldPin.equals(HiddenChats.getPin())) {
                        Toast.makeText(Settings.this, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(newPin)) {
                        Toast.makeText(Settings.this, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                        return;
                    }
                    HiddenChats.setPin(newPin);

                    Toast.makeText(Settings.this, R.string.done, Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    public final Preference.OnPreferenceChangeListener smilesVkListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SmileHelper.replaceVkSmiles((Boolean) newValue);
            return true;
        }
    };
    /**
     * Dropping the cached app background entry makes the next draw load it again with the new blur
     * setting.
     */
    public final Preference.OnPreferenceChangeListener blurListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().memoryCache.remove("[app_background]");
            return true;
        }
    };
    /**
     * Called after a picker changes a color. It reads both pickers into the color theme,
     * recomputes the custom theme flag and resets the task description on API 21+. The new colors
     * apply after a restart.
     */
    public final ColorPickerPreference.OnColorChangedListener general_colors_ChangedListener = new ColorPickerPreference.OnColorChangedListener() {
        @Override
        public void colorChanged(int value) {
            getGeneralColorValues();
            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(com.zaltatro.app.Settings.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TaskDescriptionWrapper.resetTaskDescription();
            }
            displayRestartDialog();
        }
    };
    /**
     * Before the color sub-screen opens, the pickers are loaded from the current theme colors, so
     * they show the active values instead of stale stored ones.
     */
    public final Preference.OnPreferenceClickListener custom_theme_onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            setGeneralColorValues();
            return false;
        }
    };
    /**
     * Order matters. The stored custom theme is reset, then the in-memory colors, then the custom
     * flag is recomputed from the reset values, and only then are the pickers reloaded.
     */
    public final Preference.OnPreferenceClickListener colors_reset_onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ThemeSettingsHelper.resetCustomTheme(com.zaltatro.app.Settings.this);
            ColorTheme.getColorTheme().resetColor();

            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(com.zaltatro.app.Settings.this);

            setGeneralColorValues();

            displayRestartDialog();
            return true;
        }
    };
    /**
     * Picks an image from the gallery with request code 2006. onActivityResult copies it locally
     * and stores it as the app background. A missing gallery app is caught and reported.
     */
    public final Preference.OnPreferenceClickListener backgroundListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                i.setType("image/*");
                startActivityForResult(i, 2006);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            return true;
        }
    };
    /**
     * Same flow for the chat background, using request code 2004.
     */
    public final Preference.OnPreferenceClickListener chatBackgroundListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                i.setType("image/*");
                startActivityForResult(i, 2004);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener changePasswordClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, com.zaltatro.app.ChangePasswordActivity.class);
            startActivity(intent);

            return true;
        }

    };
    public final Preference.OnPreferenceClickListener blackListClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, com.zaltatro.app.BlackListActivity.class);
            startActivity(intent);

            return true;
        }
    };

    /**
     * Toggles silent mode. If it is active it is cleared at once; otherwise a duration menu is
     * shown.
     */
    public final Preference.OnPreferenceClickListener silentModeClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (SilentMode.isEnabled()) {
                resetSilentMode();
            } else {
                showSilenceDialog();
            }

            return true;
        }
    };
    public final Preference.OnPreferenceClickListener privacySettingsClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, PrivacyActivity.class);
            startActivity(intent);

            return true;
        }
    };
    /**
     * Avatar shape is applied while images are drawn, so cached bitmaps are dropped and redrawn
     * with the new shape.
     */
    public final Preference.OnPreferenceChangeListener roundAvaChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };
    public final Preference.OnPreferenceChangeListener wideAvaChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener updateClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            UpdateChecker.checkOnThread(Settings.this, true, true);
            return true;
        }
    };
    /**
     * Shows the deprecation notice when the option is turned off. The value is still saved.
     */
    public final Preference.OnPreferenceChangeListener deprecatedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals(false))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * Shows the notice when the list value "0" is picked.
     */
    public final Preference.OnPreferenceChangeListener deprecatedListener1 = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals("0"))
                displayDeprecatedDialog();
            return true;
        }
    };
    public final Preference.OnPreferenceChangeListener deprecatedListener2 = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals("1"))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * Updates the summary, then moves last_cache_check_1 back by 86,400,000 ms (one day) before
     * calling Helper.cleanup. That key is also excluded from stats reporting in changeListener.
     */
    public final Preference.OnPreferenceChangeListener imageCacheSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            ListPreference sizeList = (ListPreference) preference;
            sizeList.setSummary(sizeList.getEntries()[sizeList.findIndexOfValue(value)]);
            PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().putLong("last_cache_check_1", System.currentTimeMillis() - 86400000L).apply();
            Helper.cleanup(Settings.this);
            return true;
        }
    };
    public final Preference.OnPreferenceClickListener dashLinksClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, DashConfigActivity.class);
            startActivity(intent);
            return true;
        }
    };

    public final Preference.OnPreferenceChangeListener spamNewsListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SpamHelper.setHideSpamEnabled((Boolean) newValue);
            return true;
        }
    };

    public final Preference.OnPreferenceChangeListener spamNewsWordsListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Keywords are split on commas with no trimming. The warning fires only if an entry is
            // exactly one space. For example "ads, ,spam" splits into "ads", " " and "spam" and
            // warns, while "ads, spam" yields " spam" and does not.
            String[] parts = ((String) newValue).split(",");
            List<String> parts_list = Arrays.asList(parts);
            if (parts_list.contains(" ")) {
                new AlertDialog.Builder(Settings.this).setTitle(R.string.please_confirm).setMessage("Среди ключевых слов есть просто пробел. Так скроются почти все новости.").create().show();
            }
            // Cleared so the filter reloads the keyword list after this change is saved.
            SpamHelper.resetWordsCache();
            return true;
        }
    };

    /**
     * Registration here pairs with unregistration in onStop, so the stats listener is active only
     * while the screen is visible. ActivityCounter is incremented and decremented in the same
     * pair.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivityCounter.increment();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityCounter.decrement();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onDestroy() {
        // Closes any open friends-filter hint before the window goes away.
        if (hintDialog != null)
            hintDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result code before the branches below, so returning from any launched
        // screen may re-enter a directory handler on API 30+.
        onRequestResult(requestCode);
        try {
            if (requestCode == 2005) {
                if (resultCode == Activity.RESULT_OK) {
                    // Request 2005 carries a color and the key of the preference that asked for
                    // it. The color is handed to that ColorPickerPreference, with the first theme
                    // color as the fallback.
                    int color = data.getIntExtra("com.zaltatro.app.color_selected", ColorTheme.getColorTheme().Colors()[0]);
                    String key = data.getStringExtra("com.zaltatro.app.key_preference");
                    if (key != null) {
                        ColorPickerPreference pref = (ColorPickerPreference) findPreference(key);
                        pref.onSettingsActivityResult(color);
                    }
                }
            }
            if (requestCode == 2003) {
                if (resultCode == Activity.RESULT_OK) {
                    int color = data.getIntExtra("com.zaltatro.app.color_selected", 0xff0a64a4);
                    setLedColor(color);
                    resetNotificationsAlert();
                }
            }
            if (requestCode == 2004) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The picked image is copied locally first, and the copy's URI is what gets
                    // stored. Dropping the cached background entry makes the new image load on
                    // next use.
                    uri = MessageThreadBackground.makeLocalCopy(uri, null);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString("key_chat_background", uri.toString()).apply();
                    KApplication.getImageLoader().memoryCache.remove("[message_thread_background]");
                }
            }
            if (requestCode == 2006) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    uri = AppBackground.makeLocalCopy(uri);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString("key_background", uri.toString()).apply();
                    KApplication.getImageLoader().memoryCache.remove("[app_background]");
                }
            }
            // Codes 2011, 2012 and 2013 carry a folder path from FileManager. It is written into
            // the matching directory dialog's text box, which the user still has to confirm with
            // OK.
            if (requestCode == 2011) {
                if (resultCode == Activity.RESULT_OK) {
                    if (audio_input != null) {
                        String path = data.getStringExtra("path");
                        audio_input.setText(path);
                    }
                }
            }
            if (requestCode == 2012) {
                if (resultCode == Activity.RESULT_OK) {
                    if (photo_input != null) {
                        String path = data.getStringExtra("path");
                        photo_input.setText(path);
                    }
                }
            }
            if (requestCode == 2013) {
                if (resultCode == Activity.RESULT_OK) {
                    if (video_input != null) {
                        String path = data.getStringExtra("path");
                        video_input.setText(path);
                    }
                }
            }
            // Request 42 restores settings from the picked document tree, and request 43 backs
            // them up into it. Failures show an error toast.
            if (requestCode == 42) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                    if (SettingsBackup.restore(pickedDir)) {
                        displayRestartDialog();
                    } else {
                        Toast.makeText(KApplication.current, R.string.error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            if (requestCode == 43) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                    DocumentFile file = SettingsBackup.backup(pickedDir);
                    if (file != null) {
                        new AlertDialog.Builder(this).setMessage(getString(R.string.settings_saved) + " " + file.getName()).setPositiveButton(R.string.ok, null).show();
                    } else {
                        Toast.makeText(KApplication.current, R.string.error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * On API 30+, request codes 6, 2 and 3 match the permission request codes of the audio, video
     * and photo directory handlers. When PermissionUtils.hasPermissions returns false, the
     * matching handler runs again with a null preference.
     */
    private void onRequestResult(int requestCode) {
        if (Build.VERSION.SDK_INT >= 30) {
            boolean hasPermissions = PermissionUtils.hasPermissions(Settings.this);
            switch (requestCode) {
                case 6:
                    if (!hasPermissions)
                        audioCacheDirClick.onPreferenceClick(null);
                    break;
                case 2:
                    if (!hasPermissions)
                        videoCacheDirClick.onPreferenceClick(null);
                    break;
                case 3:
                    if (!hasPermissions)
                        photoSaveDirClick.onPreferenceClick(null);
                    break;
            }
        }
    }

    /**
     * Each code maps back to the handler that requested it. Codes 6, 2 and 3 reopen the directory
     * dialogs. Code 1 ticks the camera save checkbox that cameraSaveChange refused until the
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 6:
                // An empty grantResults array, which the system delivers when the request is
                // cancelled, is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioCacheDirClick.onPreferenceClick(null);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoCacheDirClick.onPreferenceClick(null);
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Preference preference = findPreference("camera_save_1");
                    ((CheckBoxPreference) preference).setChecked(true);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoSaveDirClick.onPreferenceClick(null);
                }
                break;
        }
    }

    public final void showLeaks() {
    }

    /**
     * Item positions map to 30, 60, 120, 240 and 480 minutes. Each is passed to startSilentMode in
     * seconds, for example 30 * 60 = 1800.
     */
    public final void showSilenceDialog() {
        CharSequence items[] = new CharSequence[]{getText(R.string.str_silent_mode0), getText(R.string.str_silent_mode1), getText(R.string.str_silent_mode2), getText(R.string.str_silent_mode4), getText(R.string.str_silent_mode8)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startSilentMode(30 * 60);
                    return;
                }
                if (which == 1) {
                    startSilentMode(60 * 60);
                    return;
                }
                if (which == 2) {
                    startSilentMode(120 * 60);
                    return;
                }
                if (which == 3) {
                    startSilentMode(240 * 60);
                    return;
                }
                if (which == 4) {
                    startSilentMode(480 * 60);
                    return;
                }

            }
        }).show();
    }

    /**
     * Stores the absolute end time in milliseconds. For example, 1800 seconds gives now +
     * 1,800,000. The largest option, 28,800 seconds, becomes 28,800,000 ms, which still fits in an
     * int before it is widened.
     */
    public final void startSilentMode(int period) {
        SilentMode.saveSilentValue(System.currentTimeMillis() + period * 1000);
        silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * Storing 0 clears silent mode; the summary is then rebuilt from the stored value.
     */
    public final void resetSilentMode() {
        SilentMode.saveSilentValue(0);
        silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * The color array is as long as the number of editable colors for the current theme. With one
     * color only the first picker is read; with two or more the second fills index 1.
     */
    public final void getGeneralColorValues() {
        int mCount = ThemeColorsHelper.getEditableColorCount(BaseActivity.Theme);

        int[] colors = new int[mCount];
        colors[0] = key_theme_general_color1.getValue();
        if (mCount > 1) colors[1] = key_theme_general_color2.getValue();
        ColorTheme.getColorTheme().setColors(colors);
    }

    /**
     * Loads the pickers from the current theme. When the theme has only one color, the second
     * picker is set to black so it does not keep a leftover value.
     */
    public final void setGeneralColorValues() {
        int[] colors = ColorTheme.getColorTheme().Colors();

        key_theme_general_color1.forceSetValue(colors[0]);
        if (colors.length > 1) key_theme_general_color2.forceSetValue(colors[1]);
        else key_theme_general_color2.forceSetValue(Color.BLACK);
    }

    public final void setLedColor(int color) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt(getString(R.string.key_notify_led_color), color).apply();
    }

    /**
     * Unregistration runs per session on a background thread. Each callback marks its account
     * unregistered and saves all accounts. The token reset, retry reset and retry cancel below run
     * right away on the calling thread without waiting for those network calls.
     */
    public final void turnPushOff() {
        new Thread() {
            @Override
            public void run() {
                for (final Session session : KApplication.sessions) {
                    Callback callback = new Callback(Settings.this) {
                        @Override
                        public void ready(Object result) {
                            session.getAccount().push_registered = false;
                            KApplication.accountManager.saveAccounts();
                        }

                    };
                    session.unregisterDevice(Helper.installation_id(), callback, Settings.this);
                }
            }
        }.start();
        com.zaltatro.app.push.Push.gotNewToken(null);
        com.zaltatro.app.push.Push.resetRetryInterval();
        PushService.cancelRetry(Settings.this);
    }

    public final void turnPushOn() {
        PushService.startService(Settings.this);
    }

    /**
     * Shown only on API 26+, where notification channel settings stay fixed until the channels are
     * reset.
     */
    public final void resetNotificationsAlert() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        new AlertDialog.Builder(this).setMessage(R.string.reset_to_apply).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Opens the system notification settings page for this app's package, where each channel can
     * be edited.
     */
    public final void openAllChannels() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }
}
