/*
 * Binds each account row from KApplication.accountManager.accounts, which it reads live on every
 * call, so callers must call notifyDataSetChanged after changing that list. A row shows the name,
 * photo and a status line, and is highlighted when it is the active session. It also has a menu
 * button tagged with its position.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.account.Account;
import com.zaltatro.app.session.Session;

public class AccountsAdapter extends BaseAdapter {
    public final Activity activity;
    public View.OnClickListener itemMenuClickListener;

    public AccountsAdapter(Activity context, View.OnClickListener itemMenuClickListener) {
        this.activity = context;
        this.itemMenuClickListener = itemMenuClickListener;
    }

    @Override
    public int getCount() {
        return KApplication.accountManager.accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return KApplication.accountManager.accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow rows rather than accounts after a reorder.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.account_item, parent, false);
        }
        // Any binding failure is logged and reported, and the possibly half-bound view is still
        // returned.
        try {
        Account item = KApplication.accountManager.accounts.get(position);
        // Hidden accounts collapse to zero height while hidden chats are locked, and take their
        // content height otherwise.
        if (item.hidden && HiddenChats.locked)
            view.getLayoutParams().height = 0;
        else
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        TextView title = (TextView) view.findViewById(R.id.tv_user_name);
        title.setText(item.toString());
        ImageView img = (ImageView) view.findViewById(R.id.img_user_photo);
        KApplication.getImageLoader().DisplayImage(item.profile_photo, img, true, 90, Helper.getAvaStubId(), true);
        TextView online = (TextView) view.findViewById(R.id.online);
        final Session session = KApplication.session;
        // The active account is matched to the current session by mid.
        boolean isActive = session != null && item.mid.equals(session.getMid());
        if (isActive) {
            view.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
        } else
            view.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));

        // The status line joins the push label and the literal hidden label with ", ", and stays
        // empty when neither applies.
        String status = "";
        if (item.push_registered)
            status = activity.getString(R.string.push_title);
        if (item.hidden) {
            if (!TextUtils.isEmpty(status))
                status += ", ";
            status += "\u0421\u043a\u0440\u044b\u0442";
        }

        online.setText(status);
        View menu = view.findViewById(R.id.img_menu_item);
        menu.setOnClickListener(itemMenuClickListener);
        // AccountsActivity reads this tag to know which account's menu to open.
        menu.setTag(position);
        } catch (Throwable w) {
            w.printStackTrace();
            Helper.reportError(w);
        }

        return view;
    }
}
