package com.zaltatro.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltatro.app.R;

public abstract class ChatNotificationsHelper {
    public static String getChatIdString(long chatId) {
        return ";" + chatId + ";";
    }
    public static String loadDisabledChats(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_disabled_chat_notifications), "");
    }
    public static void saveDisabledChats(Context context, String list) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.key_disabled_chat_notifications), list).apply();
    }
    public static void setDisabledChat(Context context, long userId, long chatId, boolean enable) {
        long chatIdLong = chatId == 0 ? userId * -1L : chatId;
        String list = loadDisabledChats(context);
        String idString = getChatIdString(chatIdLong);
        if (enable)
            list += idString;
        else
            list = list.replace(idString, "");
        saveDisabledChats(context, list);
    }
    public static boolean isDisabledChat(Context context, Long userId, Long chatId) {
        Long chatIdLong = chatId != null && chatId != 0 ? chatId : !(userId == null || userId == 0) ? userId * -1L : null;
        if (chatIdLong == null) return false;
        String list = loadDisabledChats(context);
        return list.contains(getChatIdString(chatIdLong));
    }

}
