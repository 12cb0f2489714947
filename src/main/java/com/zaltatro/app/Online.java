/*
 * Keeps the account marked online according to a string preference where only "0" counts as
 * enabled and a missing value reads as "2". start checks that preference, then startUnchecked
 * cancels any earlier OnlineService schedule, schedules it again and can send one setOnline
 * request on a worker thread. stop clears the flag, cancels the schedule and can send setOffline.
 */
package com.zaltatro.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;

public class Online {
	public boolean started=false;
	
	/**
	 * Shared callback for setOnline: failures are only logged and success is ignored.
	 */
	public final Callback callback=new Callback(null){

		@Override
		public void error(Throwable e) {
			Log.i("Kate.Online","Failed to set online "+e.toString());
		}

		@Override
		public void ready(Object result) {
		}
		
	};

	public String getValue()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
		String key = (String) KApplication.current.getApplicationContext().getText(R.string.key_online);
		String _default = "2";
		return preferences.getString(key,_default);
	}

    public boolean isEnabled()
    {
        return getValue().equals("0");
    }

	public final void setOffline()
	{
        if (KApplication.session==null) return;
        // Nothing is sent offline when the preference is off.
        if (!isEnabled())
            return;
		new Thread(){
			public void run() {
				Session session=KApplication.session;
				if (session==null) return;
				session.setOffline(null,null);
			}
		}.start();
	}

	public void setOnline()
	{
		Session session=KApplication.session;
		if (session==null) return;
		session.setOnline(callback,null);
	}

	public void setOnlineFlag(String value)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
		String key = (String) KApplication.current.getApplicationContext().getText(R.string.key_online);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		// apply writes the preference in the background without returning a result.
		edit.apply();
	}
	
	public void start()
	{
		if (!isEnabled()) return;
		
		startUnchecked(false);
	}
	
	public void startUnchecked(boolean online)
	{
		if (KApplication.session==null) return;
		// Cancels any previous schedule without sending offline before scheduling again.
		stop(false);
		started=true;
		OnlineService.schedule(KApplication.current);
		
		if (online)			
			new Thread(){

				@Override
				public void run() {
					setOnline();
				}
				
			}.start();
	}
	
	public void stop(boolean offline)
	{
		started=false;
		OnlineService.cancel(KApplication.current);
		if (offline)
			setOffline();
	}
}
