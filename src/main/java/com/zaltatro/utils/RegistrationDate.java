/*
 * Estimates when an account was created from its numeric id and shows the result in a dialog.
 * approxDate holds a table of ids paired with known dates. It finds the two neighbours around the
 * given id, interpolates linearly between their timestamps and clamps anything later than now.
 * getAndShow parses the id string, formats the estimate through Helper.sdf and passes the text to
 * displayDialog.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.app.Dialog;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class RegistrationDate
{
	public static void getAndShow(final BaseActivity activity, final String userIdS)
	{
		// Long.parseLong throws NumberFormatException for a non-numeric or empty id string, so no
		// dialog appears in that case.
		Calendar out = approxDate(Long.parseLong(userIdS));
		displayDialog(activity, Helper.sdf.format(out.getTime()));
	}

	public static void displayDialog(final BaseActivity activity, final String date)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The message is the formatted date followed by a fixed note saying the estimate is
		// approximate; the OK button has no listener and only closes the dialog.
		builder.setTitle(R.string.registration_date)
				.setMessage(date + "\n\nДата примерная. ВК убрал доступ к точной дате.")
				.setPositiveButton("OK", null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Estimates the registration date by linear interpolation between known (user id, date) points
	public static Calendar approxDate(long userId)
	{
		// These are parallel lists: entry k of ids pairs with entry k of dates, and ids must stay
		// in ascending order for the search below to pick the right segment.
		ArrayList<Calendar> dates = new ArrayList<Calendar>(20);
		ArrayList<Long> ids = new ArrayList<Long>(20);
		
		// GregorianCalendar months are zero-based, so (2006, 8, 23) means 23 September 2006, at
		// midnight in the default time zone.
		ids.add(1L);                                 dates.add(new GregorianCalendar(2006, 8, 23));
		ids.add(3436L);                              dates.add(new GregorianCalendar(2006, 11, 6));        
		ids.add(386648L);                            dates.add(new GregorianCalendar(2007, 4, 4));          
		ids.add(1504297L);                           dates.add(new GregorianCalendar(2007, 7, 27));
		ids.add(2661175L);                           dates.add(new GregorianCalendar(2007, 9, 18));
		ids.add(4717174L);                           dates.add(new GregorianCalendar(2007, 11, 15));  
		
		ids.add(23500000L);                           dates.add(new GregorianCalendar(2008, 10, 24));			
		
		ids.add(50001346L);                           dates.add(new GregorianCalendar(2009, 8, 9));			
		ids.add(110317842L);                           dates.add(new GregorianCalendar(2010, 10, 19));			
		ids.add(177624146L);                           dates.add(new GregorianCalendar(2012, 6, 10));			
		ids.add(252356820L);                           dates.add(new GregorianCalendar(2014, 3, 29));			
		ids.add(570000000L);                           dates.add(new GregorianCalendar(2019, 10, 13));			
		ids.add(626082109L);                           dates.add(new GregorianCalendar(2020, 10, 28));			
		ids.add(682164219L);                           dates.add(new GregorianCalendar(2021, 9, 22));			
		ids.add(794328438L);                           dates.add(new GregorianCalendar(2023, 3, 5));			
		ids.add(860000000L);                           dates.add(new GregorianCalendar(2024, 3, 23));			
ids.add(1018656876L);                           dates.add(new GregorianCalendar(2024, 11, 27));			
ids.add(1046000000L);                           dates.add(new GregorianCalendar(2025, 4, 3));			
ids.add(1091102352L);                           dates.add(new GregorianCalendar(2025, 11, 27));			
ids.add(1110002400L);                           dates.add(new GregorianCalendar(2026, 3, 13));			
		
		// Finds the first id greater than userId, then steps back one so that segment i..i+1
		// brackets the id. Example: userId 3436 stops at k=2 (386648), giving i=1 and exactly 6
		// December 2006. If no id is greater, i starts at the last index and becomes the one
		// before it, so the last segment is extrapolated. An id of 0 or less stops at k=0 and
		// makes i -1, and dates.get then throws.
		int i=dates.size()-1;
		for (int k = 0; k < dates.size(); ++k )
			if ( ids.get(k) > userId )
			{ i = k; break; }
		--i;
		Calendar res = new GregorianCalendar();
		// Adds to date i the fraction (userId - id i)/(id i+1 - id i) of the segment's span in
		// milliseconds, so an id halfway between two points lands halfway between their dates. The
		// product is computed in float and so carries float rounding, and the cast to long
		// truncates.
		res.setTimeInMillis( dates.get(i).getTimeInMillis() +
				(long) (   ((float)(userId - ids.get(i)) * (dates.get(i+1).getTimeInMillis() - dates.get(i).getTimeInMillis())) /
						(float)(ids.get(i+1) - ids.get(i))
						));

		GregorianCalendar now = new GregorianCalendar();
		// Extrapolation past the last point can produce a future time; such ids are reported
		// through Helper.reportStats and the current time is returned instead.
		if (res.compareTo( now ) > 0)
		{
			Helper.reportStats("", "futureRegDate", Long.toString(userId));
			res = now;
		}

		return res;
	}
}
