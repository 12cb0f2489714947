/*
 * Keeps one MessageSendQueue per peer, current account and group in a static map, creating it on
 * first request with that group's session.
 */
package com.zaltatro.app;

import java.util.HashMap;

public abstract class MessageSendQueueManager {
    public static final HashMap<String, MessageSendQueue> map = new HashMap<>();
    public static MessageSendQueue getQueue(long peer_id, long group_id) {
        String key = peer_id + "_" + KApplication.session.getMid() + "_" + group_id;

        MessageSendQueue q;
        if (map.containsKey(key)) {
            return map.get(key);
        }
        q = new MessageSendQueue(KApplication.getSession(group_id));
        map.put(key, q);
        return q;
    }
}
