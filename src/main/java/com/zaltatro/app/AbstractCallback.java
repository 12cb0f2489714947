package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import org.json.JSONObject;

/**
 * Callback for requests that hand back the whole JSON answer, e.g. {"response":1}; ready passes
 * it on to success as a JSONObject.
 */
public abstract class AbstractCallback extends Callback {

    public AbstractCallback(Activity activity) {
        super(activity);
    }

    @Override
    public void ready(Object o) {
        success((JSONObject) o);
    }

    public abstract void success(JSONObject obj);
}
