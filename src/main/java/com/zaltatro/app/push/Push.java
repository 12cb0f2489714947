/*
 * Keeps push state in the default shared preferences: the FCM token (mirrored in the static token
 * field), the retry backoff interval used by PushService, and the user's push switch. init loads
 * the saved token into token. requestToken asks Firebase for a new token and hands it to
 * C2DMReceiver.handleRegistrationSuccess, which stores it through gotNewToken.
 */
package com.zaltatro.app.push;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public abstract class Push{
    public static String token;

    public static void setRetryInterval(long interval){
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                .putLong("push_retry_interval", interval).apply();
    }
    public static long getRetryInterval(){
        // Defaults to 30 seconds, the same value that resetRetryInterval writes.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getLong("push_retry_interval", 30*1000);
    }
    public static void gotNewToken(String token){
        Push.token = token;
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("push_token", Push.token).apply();
    }
    public static void increaseRetryInterval(){
        long interval = getRetryInterval();
        // Multiplying a long by 1.4 truncates the result: 30000 becomes 42000, then 58800, and
        // growth stops at the three-hour cap of 10800000 ms.
        interval *= 1.4;
        if(interval > 3*60*60*1000)
            interval = 3*60*60*1000;
        setRetryInterval(interval);
    }
    public static void resetRetryInterval(){
        setRetryInterval(30*1000);
    }

    public static void init(){
        token = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("push_token", null);
    }

    public static boolean isEnabled(){
        String k = KApplication.current.getString(R.string.key_push_notifications);
        // Push is on unless the user has turned the setting off.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(k,  true);
    }

    public static void requestToken(Context context){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        Log.i("Kate.Push(C2DM)", "resultCode=" + resultCode);
        // Without available Google Play services no token is requested. A failed Firebase request
        // is reported and leaves the token as it was.
        if(resultCode == ConnectionResult.SUCCESS)
        {
            Log.i("Kate.Push(C2DM)", "Get InstanceID");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("Kate.Push(C2DM)", "getInstanceId failed", task.getException());
                    Helper.reportError(new Exception(task.getException()));
                    return;
                }
                C2DMReceiver.handleRegistrationSuccess(context, task.getResult());
            });
        }
    }
}
