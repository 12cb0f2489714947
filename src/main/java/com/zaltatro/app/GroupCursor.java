/*
 * Exposes an in-memory list of Group objects as a read-only Android cursor with eight fixed
 * columns. Column lookups go through mColumnNames. Each getter that reads data takes the Group at
 * the cursor's current position, mPos, which AbstractCursor maintains, and switches on the column
 * index. Unmapped columns read as 0 or "".
 */
package com.zaltatro.app;

import android.database.AbstractCursor;

import com.zaltatro.app.api.Group;

import java.util.ArrayList;

public class GroupCursor extends AbstractCursor {
    public final String[] mColumnNames = new String[]{
            "_id",
            "name",
            "photo",
            "photo_medium",
            "photo_big",
            "is_closed",
            "type",
            "members_count"
    };
    /**
     * Untyped; the getters cast the current row to Group.
     */
    public final ArrayList mRows;


    public GroupCursor(ArrayList rows) {
        mRows = rows;
    }

    @Override
    public int getColumnIndex(String s) {
        for (int i = 0; i < mColumnNames.length; i++) {
            // Exact, case-sensitive match; an unknown name gives -1.
            if (s.equals(mColumnNames[i]))
                return i;
        }
        return -1;
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public double getDouble(int i) {
        // Double, float and short reads are fixed at zero for every column.
        return 0D;
    }

    @Override
    public float getFloat(int i) {
        return 0f;
    }

    @Override
    public int getInt(int i) {
        Group g = (Group) mRows.get(mPos);
        switch (i) {
            case 5:
                return g.is_closed;
            case 6:
                return g.type;
            case 7:
                // A missing member count reads as -1 here but as an empty string in getString.
                return g.members_count != null ? g.members_count : -1;
            default:
                return 0;
        }
    }

    @Override
    public long getLong(int i) {
        Group u = (Group) mRows.get(mPos);
        switch (i) {
            case 0:
                // Only the _id column has a long value; columns such as members_count read as 0
                // through getLong.
                return u.gid;
            default:
                return 0;
        }
    }

    @Override
    public short getShort(int i) {
        return 0;
    }

    @Override
    public String getString(int i) {
        Group u = (Group) mRows.get(mPos);
        switch (i) {
            case 0:
                return String.valueOf(u.gid);
            case 1:
                return u.name;
            case 2:
                return u.photo;
            case 3:
                return u.photo_medium;
            case 4:
                return u.photo_big;
            case 5:
                return String.valueOf(u.is_closed);
            case 6:
                return String.valueOf(u.type);
            case 7:
                return u.members_count != null ? String.valueOf(u.members_count) : "";
        }
        // Any other unlisted index falls through to "".
        return "";
    }

    @Override
    public boolean isNull(int i) {
        // Nullness is judged per row, not per column: a present Group reports every column as
        // non-null, even one whose field is null.
        return mRows.get(mPos) == null;
    }
}
