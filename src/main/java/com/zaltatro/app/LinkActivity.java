/*
 * Opens an incoming link inside the app through Helper.openVK_COMlink and finishes on every path,
 * showing a toast when the link could not be opened.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class LinkActivity extends BaseActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			if (KApplication.session == null)
			{
				return;
			}
			if (blocked)
			{
				return;
			}

			Bundle extras = getIntent().getExtras();
			// Intents marked from_kate are dropped so the link is not bounced back into this
			// activity.
			if (extras != null && extras.getBoolean("from_kate", false))
			{
				Log.i("LinkActivity", "prevent cycle");
				return;
			}

			if (!Helper.openVK_COMlink(getIntent().getData().toString(), this))
				Toast.makeText(getApplicationContext(), R.string.open_link_failed, Toast.LENGTH_SHORT).show();

		} catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		} finally
		{
			// finish runs in finally, so it runs after the early returns and after caught errors
			// too.
			finish();
		}
	}
}
