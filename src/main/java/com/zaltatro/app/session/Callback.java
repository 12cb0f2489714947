/*
 * Shared base for asynchronous request callbacks. Subclasses handle success in ready(Object).
 * error(Throwable) turns a failure into a long Toast on the UI thread of the activity the callback
 * was given. Network failures get a fixed string, KException codes are mapped to string resources,
 * and anything else shows its own message. The activity is held only weakly, so a callback whose
 * screen has been collected simply shows nothing.
 */
package com.zaltatro.app.session;

import android.app.Activity;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.KException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class Callback {

    /**
     * Weak, so a pending callback does not keep a closed activity from being garbage collected; it
     * stays null until a non-null activity is set.
     */
    private WeakReference activity;

    public Callback(Activity activity){
       setActivity(activity);
    }

    /**
     * Receives the successful result as an untyped object; each subclass casts it to the type it
     * expects.
     */
    abstract public void ready(Object o);

    /**
     * Does nothing when no activity was ever set or it has been collected. Otherwise it posts the
     * Toast to that activity's UI thread, so error() may be called from any thread.
     */
    public void error(final Throwable ex) {
        if (activity != null && activity.get() != null) {
            ((Activity) activity.get()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Checked again inside the Runnable, because the activity can be collected
                        // between posting and running.
                        if ( activity.get() == null ) {
                            return;
                        }
                        String errMsg;

                        // Api wraps network failures in an unchecked exception, so the cause is
                        // checked too.
                        if (ex instanceof IOException || ex.getCause() instanceof IOException) {

                            Toast.makeText(((Activity) activity.get()).getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                        } else if (ex instanceof KException) {

                            // Groups of codes share the access_denied resource, and code 204 has
                            // its own resource. Any code not listed falls through to the
                            // exception's own message.
                            switch (((KException) ex).error_code) {
                                case 7:
                                case 15:
                                    errMsg =  KApplication.current.getString(R.string.access_denied);
                                    break;
                                case 200:
                                case 201:
                                case 212:
                                case 213:
                                case 801:
                                case 902:
                                case 924:
                                case 1401:
                                    errMsg = KApplication.current.getString(R.string.access_denied);
                                    break;
                                case 25:
                                    errMsg = "Не удалось проверить лицензию на музыку. Убедитесь что у вас установлены Google Play Services.";
                                    break;
                                case 204:
                                    errMsg = KApplication.current.getString(R.string.video_add_denied);
                                    break;
                                case 30:
                                    errMsg = KApplication.current.getString(R.string.access_denied);
                                    break;
                                default:
                                    errMsg = ex.getMessage();
                                    break;
                            }
                            // Uses the application context rather than the activity, so the Toast
                            // does not hold on to the screen.
                            Toast.makeText(KApplication.current, errMsg,Toast.LENGTH_LONG).show();
                        } else {

                            String errorMessage = ex.getMessage();
                            // Caps very long messages; a 5000-character message is cut to its
                            // first 1000 characters, while null passes through unchanged.
                            if(errorMessage != null && errorMessage.length() > 1000) errorMessage = errorMessage.substring(0, 1000);
                            Toast.makeText(((Activity) activity.get()).getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (OutOfMemoryError err) {
                        // Running out of memory while showing the Toast is reported, and the image
                        // loader's memory cache is cleared to free space; the message itself is
                        // dropped.
                        Helper.reportError(err);
                        err.printStackTrace();
                        KApplication.getImageLoader().clearMemoryCache();
                    }
                }


            });
        }
    }


    public void setActivity(Activity activity) {
        // A null argument is ignored and keeps the previous reference, so a constructor called
        // with null leaves the field null.
        if (activity != null) this.activity = new WeakReference<>(activity);
    }
}
