/*
 * Packs a chat id or user id into one long thread id and unpacks it again.
 */
package com.zaltatro.app;

// Thread ids: chats are positive, users are negated; negative user ids are shifted below -2000000000.
public abstract class ThreadIdHelper {

    public static boolean isUser(long thread_id) {
        return thread_id < 0;
    }

    public static long makeThreadId(Long chat_id, Long user_id) {
        if (chat_id != null && chat_id > 0) {
            return chat_id;
        }
        if (user_id == null) {
            return 0;
        }
        if (user_id < 0) {
            return user_id - 2000000000L;
        }
        return -user_id;
    }

    public static long getUserId(long thread_id) {
        if (isUser(thread_id)) {
            // Undoes the negative-user shift: a user id of -5 is stored as -2000000005 and comes
            // back as -5; ids outside this window are plain negated positives, so -42 gives 42.
            if (thread_id < -2000000000L && thread_id > -200000000000L) {
                return thread_id + 2000000000L;
            }
            return -thread_id;
        }
        return 0;
    }

    public static long getChatId(long thread_id) {
        if (!isUser(thread_id)) {
            return thread_id;
        }
        return 0;
    }
}
