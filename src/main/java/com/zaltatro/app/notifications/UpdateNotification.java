package com.zaltatro.app.notifications;

import android.content.Context;
import android.content.Intent;

import com.zaltatro.app.UpdateActivity;

public abstract class UpdateNotification {
	public static void display(String version_name, String version_message, Context context, String market_url){
	}
	
	/**
	 * Builds the UpdateActivity intent with the three values as extras under package-prefixed
	 * keys. The context is used only for the component.
	 */
	public static Intent makeUpdateActivityIntent(String version_name, String version_message, Context context, String market_url){
		Intent i = new Intent(context, UpdateActivity.class);
		i.putExtra("com.zaltatro.app.version_name", version_name);
		i.putExtra("com.zaltatro.app.version_message", version_message);
		i.putExtra("com.zaltatro.app.market_url", market_url);
		return i;
	}
}
