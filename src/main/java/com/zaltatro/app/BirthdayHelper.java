/*
 * Reads friends' birthdays from the local database and turns them into list rows and notification
 * checks. getParsedBirthdays parses each stored birthdate of the form day.month[.year] into a Date
 * fixed in the year 2012, so only month and day matter. buildBirthdayTree groups those dates into
 * month-title rows followed by birthday rows, and getDayToSelect finds the row to scroll to. The
 * static preference methods keep the per-account time of the last friends refresh and the day of
 * year on which birthdays were last checked, which checkBirthdaysIfRequired reads before starting
 * BirthdayService.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zaltatro.app.api.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class BirthdayHelper {
	
	/**
	 * Month is 1-based as written in the text; year stays null when the text has no third part.
	 */
	public static class DateInfo{
		public int month;
		public int day;
		public Integer year;
	}
	
	/**
	 * Formats a row's date as day and full month name, such as "5 March" under an English locale.
	 */
	public final SimpleDateFormat sdf=new SimpleDateFormat("d MMMM");
	public final Comparator<ExUser> comparator=new Comparator<ExUser>() { 
		@Override
		public int compare(ExUser u1, ExUser u2) { 
			// Orders birthdays within one month by day of month only; equal days compare as 0.
			return u1.date.getDate()==u2.date.getDate() ? 0 : u1.date.getDate()>u2.date.getDate() ? 1 : -1;
		} 
	};


    /**
     * Every row is an Object[4]: a month title is {0, 0, month name, null} and a birthday is {1,
     * user, formatted date, date}. Months appear in ascending order, months without birthdays get
     * no title, and users whose birthdate did not parse are left out. Example: 20 May, 3 January
     * and 7 May give the rows January, 3 January, May, 7 May, 20 May.
     */
    public ArrayList buildBirthdayTree(long user_id, Context context) {
        final ArrayList<ExUser> birthdays=getParsedBirthdays(user_id);

        ArrayList<Integer> months=new ArrayList<Integer>();
        for (ExUser birthday : birthdays) {
            if( birthday.date!=null && !months.contains(birthday.date.getMonth()) )
                months.add(birthday.date.getMonth());
        }
        // A null comparator sorts the Integer months by their natural order.
        Collections.sort(months, null);

        ArrayList list=new ArrayList();
        for (Integer month : months) {
            Object[] title={ 0,0,getMonth(month, context), null};
            list.add(title);
            
            ArrayList<ExUser> myBirthdays=new ArrayList<ExUser>();
            for (ExUser birthday : birthdays) {
				if( birthday.date!=null && birthday.date.getMonth()==month )
					myBirthdays.add(birthday);
            }
            
            Collections.sort(myBirthdays, comparator);

            for (ExUser birthday : myBirthdays) {
            	Object[] item={1, birthday, sdf.format(birthday.date), birthday.date };
                list.add(item);
            }
        }

        return list;
    }
    
	/**
	 * Maps a 0-based month, as returned by Date.getMonth, to its string resource; 11 and any value
	 * outside 0..10 fall through to month12.
	 */
	public final CharSequence getMonth(int month, Context context) {
		int res=R.string.month12;
		switch(month){
		case 0: res=R.string.month1; break;
		case 1: res=R.string.month2; break;
		case 2: res=R.string.month3; break;
		case 3: res=R.string.month4; break;
		case 4: res=R.string.month5; break;
		case 5: res=R.string.month6; break;
		case 6: res=R.string.month7; break;
		case 7: res=R.string.month8; break;
		case 8: res=R.string.month9; break;
		case 9: res=R.string.month10; break;
		case 10: res=R.string.month11; break;
		}
		return context.getText(res);
	}
	
	
	/**
	 * User plus the parsed birthday; date is null when the birthdate could not be parsed.
	 */
	public static class ExUser extends User{
		private static final long serialVersionUID = 1L;
		Date date;		
	}

    /**
     * The cursor is closed even when reading a row throws; a non-numeric _id throws
     * NumberFormatException out of this method.
     */
    public static ArrayList<ExUser> getParsedBirthdays(long user_id) {
        ArrayList<ExUser> birthdays=new ArrayList<ExUser>();

        Cursor cursor=null;
        try{
            cursor=KApplication.db.fetchFriendBirthdays(user_id);
            while(cursor.moveToNext()){
                ExUser user=new ExUser();
                user.uid=Long.parseLong( cursor.getString( cursor.getColumnIndex("_id") ) );
                user.birthdate=cursor.getString( cursor.getColumnIndex("birthdate") );
                user.first_name=cursor.getString( cursor.getColumnIndex("first_name") );
                user.last_name=cursor.getString( cursor.getColumnIndex("last_name") );
                user.photo_medium_rec=cursor.getString( cursor.getColumnIndex("photo_medium_rec") );

                user.date=parseDate(user.birthdate);
                birthdays.add(user);
            }
        }finally{
        	if( cursor!=null )
				cursor.close();
        }
        
        return birthdays;
    }

    /**
     * DateInfo months are 1-based and Date months 0-based, hence month-1. The year is fixed at
     * 2012, a leap year, so a 29.2 birthday stays on 29 February, and the time is noon. Example:
     * "12.5.1990" gives 12 May 2012 12:00, dropping the year.
     */
    public static Date parseDate(String text) {
    	DateInfo dateInfo=parseDateInfo(text);
    	if( dateInfo!=null )
    		return new Date( 2012-1900, dateInfo.month-1, dateInfo.day, 12, 0, 0 );
    	else
    		return null;
    }


	/**
	 * Splits on dots: "12.5" gives day 12, month 5, year null, and "12.5.1990" also sets year
	 * 1990. Text without a dot returns null. A failure is reported and returns null for null text,
	 * or, once a dot was found, the DateInfo with only the fields parsed before the failure.
	 */
	public static DateInfo parseDateInfo(String text) {
		DateInfo dateInfo=null;
		try{
			String[] parts=text.split("\\.");
			if( parts.length>1 ){
	    		dateInfo=new DateInfo();
	    		
	    		dateInfo.day=Integer.parseInt(parts[0]);
	    		dateInfo.month=Integer.parseInt(parts[1]);

                if( parts.length>2 )
                    dateInfo.year=Integer.parseInt(parts[2]);
	    		
	    		return dateInfo;
	    	} else
	    		return null;
		} catch(Exception e){
            Helper.reportError(e);
            e.printStackTrace();
			return dateInfo;
		}
	}

    /**
     * Defaults to enabled while the preference is unset.
     */
    public static boolean isBirthdayNotificationEnabled(Context context) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_notify_birthdays), true);
    }


    /**
     * One key per account, e.g. last_birthdays_1_42 for account 42.
     */
    public static String getLastRefreshPref(long account_id) {
        return "last_birthdays_1_"+account_id;
    }

    /**
     * 0 when the account was never refreshed.
     */
    public static long getLastRefresh(Context context, long account_id) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(getLastRefreshPref(account_id), 0);
    }

    public static void updateLastRefresh(Context context, long account_id) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putLong( getLastRefreshPref(account_id), System.currentTimeMillis());
        editor.apply();
    }

    /**
     * -1 when no day was ever saved, which never equals a real day of year (1..366).
     */
    public static int getLastNotificationDay(Context context){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("last_birthday_notification", -1);
    }

    /**
     * Compares only the day of year, so the stored value matches regardless of year.
     */
    public static boolean didNotifyToday(Context context){
        GregorianCalendar calendar = new GregorianCalendar();
        int current_day_of_year= calendar.get(Calendar.DAY_OF_YEAR);
        int last_notification_day=getLastNotificationDay(context);
        return last_notification_day==current_day_of_year;
    }

    /**
     * Starts BirthdayService only while notifications are on and today's day of year is not the
     * stored one.
     */
    public static void checkBirthdaysIfRequired(Context context) {
        if( BirthdayHelper.isBirthdayNotificationEnabled(context) && !didNotifyToday(context) ){
            BirthdayService.startService(context);
        }
    }

    public static void setNotifiedToday(Context context){
        GregorianCalendar calendar= new GregorianCalendar();
        int current_day_of_year=calendar.get(Calendar.DAY_OF_YEAR);
        saveLastNotificationDay(current_day_of_year, context);
    }

    public static void saveLastNotificationDay(int day, Context context){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("last_birthday_notification", day);
        editor.apply();
    }

    /**
     * Returns the index of the first row whose month and day fall on or after today, skipping
     * title rows by their null date, so the list opens at the next birthday. If every birthday has
     * passed it returns the last index (-1 for an empty tree), and 0 if a row has an unexpected
     * shape. Example: on 10 May with rows January, 3 January, May, 7 May, 20 May it returns 4.
     */
    public static int getDayToSelect(ArrayList tree) {
        try{
            Date today=new Date();
            for(int i=0; i<tree.size(); i++){
                Object[] item=(Object[])tree.get(i);
                Date date=(Date)item[3];
                if( date!=null && (date.getMonth()>today.getMonth() || date.getMonth()==today.getMonth() && date.getDate()>=today.getDate() ) ){
                    return i;
                }
            }

            return tree.size()-1;
        } catch(Throwable e){
            Helper.reportError(e);
            e.printStackTrace();
            return 0;
        }
    }
}
