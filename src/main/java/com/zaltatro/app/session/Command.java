package com.zaltatro.app.session;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * One API call that Session.execute runs, retries and reports. The same object is run again after
 * a rate limit, a captcha or code 25, so res and the captcha fields survive between attempts.
 */
public abstract class Command {
    public final Callback callback;
    /**
     * Held weakly like Callback's own reference, so a pending retry does not keep a closed screen.
     */
    public final WeakReference activity;
    public Object res;
    public String captcha_key;
    public String captcha_sid;
    /**
     * Attempts made so far; execute counts it up before every run and stops retrying at 10.
     */
    public int recursion_count;
    /**
     * When false, a captcha error goes to the callback instead of a prompt.
     */
    public boolean show_captcha = true;

    public Command(Callback callback, Activity activity) {
        this.callback = callback;
        this.activity = new WeakReference(activity);
    }

    /**
     * Makes the API call and stores its result in res.
     */
    public abstract void run() throws Exception;

    // Some calls are fire-and-forget and pass no callback.
    public void reportError(Throwable e) {
        if (callback != null)
            callback.error(e);
    }

    public void reportSuccess(Object res) {
        if (callback != null)
            callback.ready(res);
    }
}
