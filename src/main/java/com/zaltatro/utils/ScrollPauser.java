/*
 * Maps list scroll states to the app-wide image loader: touch scrolling and flinging pause it, and
 * any other state, including idle, resumes it.
 */
package com.zaltatro.utils;

import android.widget.AbsListView.OnScrollListener;

import com.zaltatro.app.KApplication;

/**
 * Suspend image downloads during scrolling / resume on finish
 *
 */
public class ScrollPauser
{
	public ScrollPauser() 
	{
		
	}
	
	public void scrollStateChanged(final int scrollState)
	{
		if ( scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
				scrollState==OnScrollListener.SCROLL_STATE_FLING)
		{
			KApplication.getImageLoader().pause();
		}
		else
		{
			KApplication.getImageLoader().resume();
		}
	}
}
