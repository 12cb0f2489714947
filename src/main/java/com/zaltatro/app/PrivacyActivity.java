/*
 * Shows the user's privacy settings as a list grouped by section, and lets the user open one item
 * to edit it. refreshInThread fetches the settings on a background thread through the session. The
 * callback's ready method gathers the user ids named in the values, hands them to
 * KApplication.getMissingUsers, and then posts displayData to the UI thread. displayData rebuilds
 * items_container from scratch: a header for each section, followed by every item whose section
 * name matches it, each drawn by getPrivacyItemView with a getTextByValue summary. Tapping a row
 * opens PrivacyItemActivity for a result, and a RESULT_OK return triggers a new fetch.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.PrivacyItem;
import com.zaltatro.app.api.PrivacySection;
import com.zaltatro.app.api.PrivacySettings;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;
import com.zaltatro.utils.PrivacyHelper;

import java.util.ArrayList;

public class PrivacyActivity extends BaseActivity {
    
    /**
     * Holds the section headers and item rows. It is assigned in onCreate before the first fetch
     * and emptied at the start of each displayData call.
     */
    public LinearLayout items_container;

    /**
     * Request code for PrivacyItemActivity; onActivityResult refetches only for this code.
     */
    private static final int CODE_PRIVACY = 1;

    /**
     * Receives the outcome of getPrivacySettings. Both paths turn the progress bar off.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable ex) {
            // The error path does not redraw, so any rows from an earlier successful load stay on
            // screen.
            super.error(ex);
            Helper.reportError(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            // The cast assumes the session delivers a PrivacySettings for this request.
            PrivacySettings ps = (PrivacySettings) result;
            if (ps.settings != null) {
                FriendsListsHelper.checkFriendsLists(PrivacyActivity.this);
                ArrayList<Long> user_ids = new ArrayList<>();
                // Value tokens that are types, lists or binary flags are skipped. Any other token
                // must parse to a user id; if it doesn't, it is reported with the raw value as the
                // message. For example, two items that both name user 5 still leave user_ids as
                // [5], because of the contains check.
                for (PrivacyItem pi : ps.settings) {
                    for (String value : pi.value) {
                        if (PrivacyHelper.isType(value))
                            continue;
                        if (PrivacyHelper.isList(value))
                            continue;
                        if (PrivacyHelper.isBinary(value))
                            continue;
                        Long id = PrivacyHelper.getId(value);
                        if (id == null) {
                            Helper.reportError(new Exception(value));
                        } else if (!user_ids.contains(id)) {
                            user_ids.add(id);
                        }
                    }
                }
                // getTextByValue later looks users up in KApplication.db and leaves out any it
                // cannot find.
                KApplication.getMissingUsers(user_ids);
            }
            // This runs even when settings is null; displayData then only clears the container.
            showProgressBar(false);
            displayDataInUiThread(ps);
        }

    };

    /**
     * The first value decides the main label: a known keyword maps to a fixed label, and anything
     * else gives the "some" label followed by the resolved names. Exception tokens are then
     * appended in every case. An empty list returns "". Example: a first token for user 7 (Ann
     * Lee) plus an except token for list 3 (Family) gives "<privacy_some>: Ann Lee, <except>:
     * Family".
     */
    public static String getTextByValue(ArrayList<String> values) {
        if (values.isEmpty())
            return "";
        // users and friends lists are listed in the order they appear
        StringBuilder names = new StringBuilder();
        StringBuilder except_names = new StringBuilder();
        String pv = values.get(0);
        String value_text;
        if ("all".equals(pv)) {
            value_text = KApplication.current.getString(R.string.label_all_users_privacy);
        } else if ("friends".equals(pv)) {
            value_text = KApplication.current.getString(R.string.privacy_friends);
        } else if ("friends_of_friends".equals(pv)) {
            value_text = KApplication.current.getString(R.string.privacy_friends_of_friends);
        } else if ("hidden_friends_only".equals(pv)){
            value_text = "Скрытые друзья";
        } else if ("friends_and_contacts".equals(pv)){
            value_text = "Друзья и контакты";
        } else if ("friends_of_friends_only".equals(pv)) {
            // friends_of_friends_only reuses the friends_of_friends label, so the two read the
            // same.
            value_text = KApplication.current.getString(R.string.privacy_friends_of_friends);
        } else if ("only_me".equals(pv)) {
            value_text = KApplication.current.getString(R.string.privacy_only_me);
        } else if ("nobody".equals(pv)) {
            value_text = KApplication.current.getString(R.string.privacy_nobody);
        } else if ("bday_visibility_day_month".equals(pv)) {
            value_text = KApplication.current.getString(R.string.bdate_visibility_item_2);
        } else if ("see_all_friends".equals(pv)) {
            value_text = KApplication.current.getString(R.string.label_all_friends);
        } else if ("true".equals(pv)) {
            value_text = KApplication.current.getString(R.string.item_on);
        } else if ("false".equals(pv)) {
            value_text = KApplication.current.getString(R.string.item_off);
        } else {
            // This loop also covers the first value. Type and except tokens are skipped, lists are
            // named through FriendsListsHelper, and users are named through the database. Names
            // that cannot be resolved are dropped silently, and if none resolve the label stays
            // bare.
            value_text = KApplication.current.getString(R.string.privacy_some);
            for (String value : values) {
                if (PrivacyHelper.isType(value))
                    continue;
                if (PrivacyHelper.isExcept(value))
                    continue;
                // Unlike getId in the callback, getId0 yields a primitive long. A non-list token
                // with an id of 0 or less adds nothing.
                long id = PrivacyHelper.getId0(value);
                if (PrivacyHelper.isList(value)) {
                    // friends list
                    String name = FriendsListsHelper.getFriendsListName((int) id);
                    if (!TextUtils.isEmpty(name)) {
                        if (names.length() > 0) {
                            names.append(", ");
                        }
                        names.append(name);
                    }
                    continue;
                }
                if (id > 0) {
                    // user
                    User u = KApplication.db.fetchUser(id);
                    if (u != null) {
                        if (names.length() > 0) {
                            names.append(", ");
                        }
                        names.append(u.first_name);
                        names.append(" ");
                        names.append(u.last_name);
                    }
                }
            }
            if (names.length() > 0) {
                value_text += ": " + names.toString();
            }
        }
        // A second pass over every value keeps only the except tokens and resolves them by the
        // same rules into except_names.
        for (String value : values) {
            if (PrivacyHelper.isType(value))
                continue;
            if (!PrivacyHelper.isExcept(value))
                continue;
            long id = PrivacyHelper.getId0(value);
            if (PrivacyHelper.isList(value)) {
                // friends list
                String name = FriendsListsHelper.getFriendsListName((int) id);
                if (!TextUtils.isEmpty(name)) {
                    if (except_names.length() > 0) {
                        except_names.append(", ");
                    }
                    except_names.append(name);
                }
                continue;
            }
            if (id > 0) {
                // user
                User u = KApplication.db.fetchUser(id);
                if (u != null) {
                    if (except_names.length() > 0) {
                        except_names.append(", ");
                    }
                    except_names.append(u.first_name);
                    except_names.append(" ");
                    except_names.append(u.last_name);
                }
            }
        }
        // Exclusions follow the main text after a comma, whichever branch produced it.
        if (except_names.length() > 0) {
            value_text += ", " + KApplication.current.getString(R.string.except) + ": " + except_names.toString();
        }
        return value_text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the editor keeps the current list without refetching.
        if (requestCode == CODE_PRIVACY && resultCode == Activity.RESULT_OK) {
            refreshInThread();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_list);
        setHeaderTitle(R.string.privacy_settings);
        setupRefreshButton();
        items_container = (LinearLayout) findViewById(R.id.items_container);
        // Loads data as soon as the layout and container exist.
        refreshInThread();
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    public void refreshInThread() {
        // Each call starts its own thread. The result arrives through callback, which hands the
        // drawing back to the UI thread.
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.getPrivacySettings(callback, PrivacyActivity.this);
            }
        }.start();
    }

    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in getPrivacyItemView; a click on a view without a tag does nothing.
            PrivacyItem pi = (PrivacyItem) v.getTag();
            if (pi != null)
                showPrivacyItemActivity(pi);
        }
    };

    public final void showPrivacyItemActivity(PrivacyItem pi) {
        Intent intent = new Intent(this, PrivacyItemActivity.class);
        // Passing the item as an extra requires PrivacyItem to be Serializable or Parcelable.
        intent.putExtra("privacy_item", pi);
        startActivityForResult(intent, CODE_PRIVACY);
    }

    public final void displayDataInUiThread(final PrivacySettings ps) {
        // Skips posting once the activity is finishing, so a late result does not rebuild a
        // closing screen.
        if (PrivacyActivity.this.isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(ps);
            }
        });
    }

    public final void displayData(PrivacySettings ps) {
        // Clearing first keeps repeated refreshes from stacking duplicate rows. Missing data
        // leaves the list empty.
        items_container.removeAllViews();
        if (ps == null || ps.settings == null || ps.sections == null)
            return;
        for (PrivacySection ps_section : ps.sections) {
            items_container.addView(getSectionTextView(ps_section.title), getSectionLayoutParams());
            // Every section scans all settings, so rows keep their ps.settings order within a
            // section. Items whose section matches no section name are never shown.
            for (PrivacyItem pi : ps.settings) {
                if (pi.section.equals(ps_section.name)) {
                    items_container.addView(getPrivacyItemView(pi), getPrivacyItemLayoutParams());
                }
            }
        }
    }

    /**
     * Builds a two-line row: the title at 17sp and the getTextByValue summary at 15sp. The tag
     * carries the item for itemClickListener.
     */
    public final LinearLayout getPrivacyItemView(PrivacyItem pi) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);

        TextView tv1 = new TextView(this);
        tv1.setTextColor(getTextColor());
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tv1.setText(pi.title);
        r.addView(tv1, getPrivacyTextLayoutParams(false));

        TextView tv2 = new TextView(this);
        tv2.setTextColor(getValeTextColor());
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv2.setText(getTextByValue(pi.value));
        r.addView(tv2, getPrivacyTextLayoutParams(true));

        r.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
        r.setOnClickListener(itemClickListener);
        r.setTag(pi);

        return r;
    }

    public final LinearLayout.LayoutParams getSectionLayoutParams() {
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int d16dp = Helper.getDIP(16);
        // There is no bottom margin, so each header sits directly above its first item row.
        r.setMargins(d16dp, d16dp, d16dp, 0);
        return r;
    }

    /**
     * Rows have no margins; spacing comes from their text views.
     */
    public final LinearLayout.LayoutParams getPrivacyItemLayoutParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public final LinearLayout.LayoutParams getPrivacyTextLayoutParams(boolean second) {
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int d16dp = Helper.getDIP(16);
        // The title gets the top margin and the summary gets the bottom margin, giving 16dp around
        // the pair with no gap between the two lines.
        if (second) {
            r.setMargins(d16dp, 0, d16dp, d16dp);
        } else {
            r.setMargins(d16dp, d16dp, d16dp, 0);
        }
        return r;
    }

    public final TextView getSectionTextView(String text) {
        TextView r = new TextView(this);
        r.setTextColor(getTextColor());
        r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        r.setText(text);
        return r;
    }

    public final int getTextColor() {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, and data is read as the final
        // colour value.
        getTheme().resolveAttribute(R.attr.attr_item_text_color, value, true);
        return value.data;
    }

    public final int getValeTextColor() {
        TypedValue value = new TypedValue();
        // Same lookup as getTextColor, but for the subtitle attribute used by item summaries.
        getTheme().resolveAttribute(R.attr.attr_item_subtitle, value, true);
        return value.data;
    }

}
