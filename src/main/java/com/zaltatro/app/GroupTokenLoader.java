/*
 * Requests the current group's access token on a background thread and reports the result in a
 * dialog. run reads the group id from the listener's activity and sends a groups.getToken request
 * through the session API. When a response object comes back, it shows the token; show passes text
 * to GroupTokenMessageRunnable on the UI thread.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Params;
import com.zaltatro.app.session.Session;

import org.json.JSONObject;

class GroupTokenLoader extends Thread implements Runnable {

    public final GroupTokenClickListener tokenListener;

    public GroupTokenLoader(GroupTokenClickListener listener) {
        super("GroupTokenLoader");
        tokenListener = listener;
    }

    @Override
    public void run() {
        // If the activity is null nothing is shown. Any other missing piece (group id, session,
        // api, response or response object) ends at the failure message.
        if(tokenListener.activity != null) {
            if(tokenListener.activity.group_id != null) {
                long gid = tokenListener.activity.group_id.longValue();
                Session session = KApplication.session;
                if(session != null) {
                    Api api = session.api;
                    if(api != null) {
                        Params params = new Params("groups.getToken");
                        params.put("group_id", gid);
                        JSONObject response = api.sendRequest(params, false);
                        if(response != null) {
                            JSONObject responseObj = response.optJSONObject("response");
                            if(responseObj != null) {
                                show("Токен группы: " + responseObj.optString("access_token"));
                                return;
                            }
                        }
                    }
                }
            }
            show("Не удалось получить токен группы. Пункт доступен создателю и администраторам сообщества.");
        }
    }

    /**
     * Dialogs must be built on the UI thread, so the text is posted through the activity.
     */
    private void show(String msg) {
        if(tokenListener.activity != null) {
            tokenListener.activity.runOnUiThread(new GroupTokenMessageRunnable(tokenListener.activity, msg));
        }
    }

}
