/*
 * Presents an in-memory list of User objects as a read-only Cursor, so cursor-based views can show
 * it; each getter reads the user at the current position.
 */
package com.zaltatro.app;

import android.database.AbstractCursor;

import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class UserCursor extends AbstractCursor {
	private final ArrayList mRows;
	/**
	 * getLong and getString switch on these indexes, so the order of the names must match those
	 * switches.
	 */
	private final String[] mColumnNames={"_id", "first_name", "last_name", "photo_medium_rec", "online", "online_mobile"};
	
	public UserCursor(ArrayList rows){
		mRows=rows;
	}

	@Override
	public String[] getColumnNames() {
		return mColumnNames;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	public int getColumnIndex(String name){
		for (int i=0; i<mColumnNames.length; ++i)
			if (name.equals(mColumnNames[i]))
				return i;
		return -1;
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}


	@Override
	public float getFloat(int column) {
		return 0;
	}


	@Override
	public int getInt(int column) {
		return 0;
	}

	@Override
	public long getLong(int column) {
		User user=(User)mRows.get(mPos);
		switch(column){
			case 0:
				return user.uid;
			case 4:
				// The online flags become 1 or 0, and null counts as 0.
				if (user.online==null)
					return 0;
				return user.online?1:0;
			case 5:
				if (user.online_mobile==null)
					return 0;
				return user.online_mobile?1:0;
			default:
				return 0;
		}
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	@Override
	public String getString(int column) {
		User u=(User)mRows.get(mPos);
		switch(column){
			case 0:
				return String.valueOf(u.uid);
			case 1:
				return u.first_name;
			case 2:
				return u.last_name;
			case 3:
				return u.photo_medium_rec;
			default:
				// Columns with no text value, such as 4 and 5, give an empty string.
				return "";
		}
	}

	@Override
	public boolean isNull(int column) {
		return mRows.get(mPos)==null;
	}

}
