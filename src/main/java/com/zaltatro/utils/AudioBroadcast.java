/*
 * Manages broadcasting of the current audio to the user's own page and to communities they manage.
 * The targets are stored as a comma-separated id string in the default preferences, under a key
 * that includes the account's mid, and broadcasting counts as enabled when that string is not
 * empty. When a track plays, broadcastInThread sends it to the stored targets through
 * session.audioSetBroadcast. showBroadcastDialog lets the user choose targets, saves them and
 * pushes them to the server at once for the episode now playing.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PlaybackService;
import com.zaltatro.app.Player;
import com.zaltatro.app.PlayerActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.session.Session;

import java.util.ArrayList;

/**
 * Трансляция музыки на свою страницу и в управляемые сообщества
 */
public abstract class AudioBroadcast {

    /**
     * Выполняет трансляцию на серверной стороне
     */
    public static void broadcast(Audio aud, String target_ids) {
        Session session = KApplication.session;
        if (session == null)
            return;

        // The audio is identified as owner_id_aid. For example, owner 10 and aid 20 give "10_20".
        session.audioSetBroadcast(aud.owner_id + "_" + aud.aid, target_ids, null, null);
    }

    /**
     * Вызываем при воспроизведении аудио. Определяет, нужно ли делать трансляцию и если надо, выполняет ее.
     */
    public static void broadcastInThread(final Audio aud) {
        // isEnabled checks the session and the targets on the caller's thread, so no thread starts
        // when broadcasting is off. The thread then reads the targets again.
        if (!isEnabled())
            return;

        new Thread() {
            @Override
            public void run() {
                String target_ids = getTargetIds();
                broadcast(aud, target_ids);
            }
        }.start();

    }

    public static void enableBroadcastOnServer(final String target_ids) {
        new Thread() {
            @Override
            public void run() {
                // Nothing is sent if the new target string is empty or nothing is playing. The
                // episode is broadcast only when a player exists and its state is 0.
                if (TextUtils.isEmpty(target_ids) || PlaybackService.episode == null)
                    return;

                Player player = PlaybackService.player;
                if (player != null && player.state == 0)
                    broadcast(PlaybackService.episode, target_ids);
            }
        }.start();
    }

    public static String getTargetIds() {
        // KApplication.session must not be null here. isEnabled and setEnabled check it before
        // calling, but callers of getTargetIds need to check it themselves.
        String key = "broadcast_target_ids_" + KApplication.session.getAccount().mid;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getString(key, null);
    }

    public static boolean isEnabled() {
        if (KApplication.session == null)
            return false;

        String target_ids = getTargetIds();
        return !TextUtils.isEmpty(target_ids);
    }

    public static void setEnabled(String target_ids) {
        if (KApplication.session == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putString("broadcast_target_ids_" + KApplication.session.getAccount().mid, target_ids).apply();
    }

    /**
     * Показываем диалог для настройки трансляции аудио
     *
     * @param current активность, в которой показывается диалог
     */
    public static void showBroadcastDialog(final BaseActivity current) {
        if (KApplication.session == null)
            return;

        final String mid = KApplication.session.getMid();
        // The mid must be numeric; it is parsed to a long for the database query, and a
        // non-numeric value throws NumberFormatException.
        final long uid = Long.parseLong(mid);
        AlertDialog.Builder dialog = new AlertDialog.Builder(current);
        dialog.setTitle(R.string.broadcast);

        // Выясняем сообщества
        ArrayList groups = KApplication.db.fetchManagedGroups(uid, null);

        // Создаем список и задаем стартовые значения
        final int size = groups.size() + 1;
        // Four parallel arrays share one index: index 0 is the user's own page and index i + 1 is
        // managed group i.
        final CharSequence[] items = new CharSequence[size];
        final boolean[] checked = new boolean[size];
        final String[] list_ids = new String[size];
        final boolean[] new_checked = new boolean[size];

        items[0] = current.getString(R.string.label_on_my_page);
        ArrayList target_ids = new ArrayList();
        String item_from_prefs = getTargetIds();
        // The saved string is split on commas, and each option is checked by exact string match
        // against the resulting ids.
        if (item_from_prefs != null && !item_from_prefs.isEmpty()) {
            for (String e : item_from_prefs.split(","))
                if (e != null)
                    target_ids.add(e);
            new_checked[0] = checked[0] = target_ids.contains(mid);
        }
        list_ids[0] = mid;

        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group) groups.get(i);
            items[i + 1] = group.name;
            // Community ids are stored negated. Group gid 42 becomes "-42", so a saved value of
            // "123,-42" checks both the own page of mid 123 and that group.
            new_checked[i + 1] = checked[i + 1] = target_ids.contains(list_ids[i + 1] = Long.toString(group.gid * -1L));
        }

        // checked supplies the dialog's starting states, and new_checked starts as a copy that the
        // listener updates as the user toggles items.
        dialog.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                new_checked[which] = isChecked;
            }
        });
        DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Собираем новые target_ids и пишем их в настройки
                String target_ids = "";
                // Selected ids are joined in list order with commas between them. If nothing is
                // selected the result is "", which turns broadcasting off.
                for (int i = 0; i < size; i++) {
                    if (new_checked[i]) {
                        if (!TextUtils.isEmpty(target_ids))
                            target_ids += ",";
                        target_ids += list_ids[i];
                    }
                }

                setEnabled(target_ids);

                // The server is updated right away with the new targets instead of waiting for the
                // next track to start.
                enableBroadcastOnServer(target_ids);
                // Refresh button in player.
                if (current instanceof PlayerActivity)
                    ((PlayerActivity)current).updateBroadcastButton();
            }
        };
        dialog.setPositiveButton(R.string.ok, c);

        AlertDialog alert = dialog.create();
        alert.show();
    }

}
