/*
 * Loads admin rows off the UI thread. It first calls account.getProfileInfo and treats a missing
 * or zero is_admin as denied. Otherwise it calls an admin method chosen by mode and turns the
 * items into text rows. The result is handed to AdminApplyTask through runOnUiThread.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Params;
import com.zaltatro.app.session.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class AdminLoaderThread extends Thread implements Runnable {

    private final AdminActivity owner;

    public AdminLoaderThread(AdminActivity activity) {
        super("AdminLoader");
        owner = activity;
    }

    public void run() {
        AdminActivity activity = owner;
        if (activity == null) {
            return;
        }
        String currentMode = activity.mode;
        Session session = KApplication.session;
        // A missing session, api or response ends the thread silently, leaving the list empty.
        if (session == null) {
            return;
        }
        Api api = session.api;
        if (api == null) {
            return;
        }
        Params info = new Params("account.getProfileInfo");
        JSONObject resp = api.sendRequest(info, false);
        if (resp != null) {
            JSONObject response = resp.optJSONObject("response");
            if (response != null) {
                // optInt yields 0 when the key is absent, so a profile without is_admin is denied.
                int isAdmin = response.optInt("is_admin");

                if (isAdmin == 0) {
                    activity.denied = true;
                    activity.runOnUiThread(new AdminApplyTask(owner));
                } else {
                    String method = "admin.stats";
                    if (!"panel".equals(currentMode)) {
                        // Mode mapping: "panel" becomes admin.stats, "users" becomes admin.users,
                        // and any other value becomes admin.commands.
                        method = (!"users".equals(currentMode)) ? "admin.commands" : "admin.users";
                    }
                    Params params = new Params(method);
                    params.put("count", Integer.valueOf(200));
                    JSONObject resp2 = api.sendRequest(params, false);
                    if (resp2 != null) {
                        JSONObject response2 = resp2.optJSONObject("response");
                        if (response2 != null) {
                            ArrayList res = new ArrayList();
                            JSONArray items = response2.optJSONArray("items");
                            if (items != null) {
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject item = items.optJSONObject(k);
                                    if (item != null) {
                                        // Each item becomes "title — value"; a missing field
                                        // becomes an empty string, so an item with neither field
                                        // still produces a row.
                                        String line = item.optString("title", "") + " — " + item.optString("value", "");
                                        res.add(line);
                                    }
                                }
                            }
                            if (res.isEmpty()) {
                                // A placeholder row keeps the list from being empty when nothing
                                // came back.
                                res.add("Нет данных");
                            }
                            activity.rows = res;
                            activity.runOnUiThread(new AdminApplyTask(owner));
                        }
                    }
                }
            }
        }
    }

}
