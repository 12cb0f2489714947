/*
 * Lets the user pick message recipients from a friends tab and, when sharing or composing, from a
 * dialogs tab, both shown in a ViewPager. The intent extras, plus any content shared through
 * ACTION_SEND or ACTION_SEND_MULTIPLE, decide which tabs appear and which attachments travel
 * along. Each tab's fragment is recorded in tabs by the pager adapter, so menu, refresh and
 * selection calls can be routed to the visible page. The send button merges every tab's selection
 * into thread ids and opens the compose screen through showCompose. Once the compose screen
 * returns, this activity closes.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.tabs.TabInfo;
import com.zaltatro.app.tabs.TabsInfo;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MembersActivity extends BaseActivity {
    public ViewPager mPager;

    /**
     * Filled only by ACTION_SEND_MULTIPLE and forwarded to the fragments and the compose screen.
     */
    public ArrayList uris_shared;

    /**
     * While true, only the friends tab is built; any handled share intent sets it to false.
     */
    public boolean only_members = true;
    public boolean new_message = false;
    public Uri shared_photo = null;
    public String shared_text = null;

    public final TabsInfo tabs = new TabsInfo();

    /**
     * Taken from the starting intent and forwarded as attachments.
     */
    public long[] forward_messages;
    public String photo_attachment;
    public Boolean enable_me;

    public String uid_str;

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position){
            displayRefreshState();
        }
    };



    /**
     * True while fewer than 8 distinct threads are selected across all tabs.
     */
    public boolean selected() {
        return getAll().size() < 8;
    }

    private BaseFragment makeFriendsFragment()
    {
        FriendsFragment fragment = new FriendsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("com.zaltatro.app.user_id", uid_str);
        arguments.putBoolean("com.zaltatro.app.select_user", true);
        arguments.putBoolean("com.zaltatro.app.new_message", new_message);
        // enable_me is boxed, so it must be assigned in onCreate before the pager first builds
        // this fragment.
        arguments.putBoolean("com.zaltatro.app.enable_me", enable_me);
        addAttachmentsToBundle(arguments);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Puts the same attachment set into the fragment arguments and the compose intent. Forwarded
     * messages and a non-empty photo attachment are added only when present, while the shared
     * photo, URI list and text are always written, possibly as null.
     */
    public final void addAttachmentsToBundle(Bundle arguments)
    {
        if (forward_messages != null)
            arguments.putLongArray("com.zaltatro.app.forward_messages", forward_messages);
        if ((photo_attachment != null) && (!photo_attachment.isEmpty()))
            arguments.putString("com.zaltatro.app.photo_attachment", photo_attachment);
        arguments.putParcelable("shared_photo", shared_photo);
        arguments.putSerializable("shared_photos", uris_shared);
        arguments.putString("shared_text", shared_text);
    }

    public final BaseFragment makeMessagesFragment()
    {
        MessagesFragment fragment = new MessagesFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("com.zaltatro.app.new_message", new_message);
        addAttachmentsToBundle(arguments);
        fragment.setArguments(arguments);
        return fragment;
    }

    public final View.OnClickListener sendClick = view -> {
        HashSet threads = getAll();
        // With nothing selected the user gets a toast; otherwise every selected thread is passed
        // to the compose screen.
        if (threads.isEmpty()) {
            displayToast(R.string.toast_please_select_chat_members);
        } else {
            showCompose(0, 0, threads);
        }
    };

    public void displayRefreshState() {
        showProgressBar(getRefreshState());
    }

    public boolean fillMenuItems(Menu menu) {
        if (mPager != null) {
            BaseFragment fragment;
            // Menu items come from whichever tab is showing; a tab whose fragment is not yet
            // recorded adds nothing.
            fragment = tabs.get(mPager.getCurrentItem()).fragment;
            if (fragment != null) {
                fragment.fillMenuItems(menu);
            }
        }
        return true;
    }

    // Thread ids of the selected dialogs and of the checked friends
    public HashSet getAll()
    {
        // A HashSet holds the ids, so a thread chosen in both tabs is counted once.
        HashSet result = new HashSet<>();
        for (int i = 0; i < tabs.size(); i++) {
            BaseFragment fragment = tabs.get(i).fragment;
            if (fragment instanceof MessagesFragment)
                result.addAll(((MessagesFragment) fragment).selectedDialogs);
            if (fragment instanceof FriendsFragment) {
                // Friend keys are user ids as strings and become thread ids with chat id 0; a
                // non-numeric key makes Long.parseLong throw.
                for (String key : (Set<String>) ((FriendsFragment) fragment).checked.keySet()) {
                    result.add(ThreadIdHelper.makeThreadId(0L, Long.parseLong(key)));
                }
            }
        }
        return result;
    }

    public boolean getRefreshState() {
        // Reports no refresh in progress before the pager exists or before the current tab's
        // fragment is recorded.
        if (mPager == null)
            return false;
        BaseFragment mf = tabs.get(mPager.getCurrentItem()).fragment;
        if (mf == null)
            return false;
        return mf.refreshState;
    }

    /**
     * A single shared item of a type starting with "image/" is kept as shared_photo. Other
     * non-text types are ignored. Text, or a missing type, reads EXTRA_TEXT. Every handled share
     * switches on new_message and the dialogs tab. Any exception is reported and the screen
     * continues.
     */
    public final void getSharedContent() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();

            if (action != null && action.equals(Intent.ACTION_SEND)) {
                String type = intent.getType();
                Bundle extras = intent.getExtras();
                if (type != null && !type.startsWith("text/")) {
                    if (type.startsWith("image/")) {
                        if (extras.get(Intent.EXTRA_STREAM) instanceof String) {
                            Helper.reportError(new Exception(""), (String) extras.get(Intent.EXTRA_STREAM));
                        }
                        shared_photo = (Uri) extras.get(Intent.EXTRA_STREAM);
                        new_message = true;
                        only_members = false;
                    }
                } else {
                    Object txt = extras!=null ? extras.get(Intent.EXTRA_TEXT) : null;
                    shared_text = txt != null ? txt.toString() : null;
                    new_message = true;
                    only_members = false;
                }
            }

            // A multiple share sets the URI list but leaves shared_photo and shared_text as they
            // were.
            if (action != null && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                uris_shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                new_message = true;
                only_members = false;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the dialog search from onSearchButton, which returns the chosen user and
        // chat ids.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            showCompose(data.getLongExtra("user_id", 0L),
                    data.getLongExtra("chat_id", 0L), null);
        }
        // Request 2 is the compose screen, and this activity closes once it returns, whatever the
        // result code.
        if (requestCode == 2) {
            finish();
        }
    }

    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        if(KApplication.session == null) {
            // With no session there is no user id for the friends tab, so the activity closes at
            // once.
            finish();
            return;
        }
        uid_str = KApplication.session.getMid();

        setContentView(R.layout.members_layout);
        setHeaderTitle(R.string.title_members_select);
        setupRefreshButton();
        setupSearchButton();

        only_members = getIntent().getBooleanExtra("com.zaltatro.app.only_members", true);
        new_message = getIntent().getBooleanExtra("com.zaltatro.app.new_message", false);
        forward_messages = getIntent().getLongArrayExtra("com.zaltatro.app.forward_messages");
        photo_attachment = getIntent().getStringExtra("com.zaltatro.app.photo_attachment");
        boolean put_to_photo = getIntent().getBooleanExtra("com.zaltatro.app.put_to_photo", false);
        enable_me = getIntent().getBooleanExtra("com.zaltatro.app.enable_me", false);
        shared_text = getIntent().getStringExtra("shared_text");
        // Called after the extras are read, so a share intent overrides only_members, new_message
        // and shared_text from them.
        getSharedContent();

        PagerTitleStrip strip = findViewById(R.id.pagerTitleStrip);
        // When built, the dialogs tab is added first, so it sits at position 0 and friends at
        // position 1. With members only, the title strip and its two images are hidden.
        if (!only_members)
        {
            tabs.add("dialogs", R.string.dialogs);

            // These four light themes get black title text, and every other theme gets white.
            if (BaseActivity.Theme != R.style.KateLight
                    && BaseActivity.Theme != R.style.KateOldLight
                    && BaseActivity.Theme != R.style.KatePink
                    && BaseActivity.Theme != R.style.KateOrange )
                strip.setTextColor(getResources().getColor(R.color.solid_white));
            else
                strip.setTextColor(getResources().getColor(R.color.solid_black));
            strip.setGravity(Gravity.CENTER_VERTICAL);

            if (IsCustomTheme && ThemeColorsHelper.isMaterial(BaseActivity.Theme))            {
                strip.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
            }

        }
        else
        {
            strip.setVisibility(View.GONE);
            findViewById(R.id.img1).setVisibility(View.GONE);
            findViewById(R.id.img2).setVisibility(View.GONE);
        }

        tabs.add("members", R.string.label_menu_friends);

        MembersPagerAdapter adapter = new MembersPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(adapter);

        // Switching pages updates the progress bar to the new tab's refresh state.
        mPager.setOnPageChangeListener(pageChangeListener);

        if(put_to_photo)
            setHeaderTitle(R.string.label_menu_put_to_photo);

        // The send button and its background appear only when composing a new message.
        if (new_message) {
            View button_bg = findViewById(R.id.fl_button_bg);
            button_bg.setVisibility(View.VISIBLE);
            if (IsCustomTheme) {
                button_bg.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            }
            findViewById(R.id.share).setOnClickListener(sendClick);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are forwarded to the visible tab only when showMenuButton allows it; the base
        // class still handles every item.
        if (showMenuButton() &&  (mPager != null)) {
            BaseFragment fragment = tabs.get(mPager.getCurrentItem()).fragment;
            if (fragment != null)
                fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    public void onRefreshButton()
    {
        if (mPager != null)
        {
            BaseFragment fragment = tabs.get(mPager.getCurrentItem()).fragment;
            if (fragment != null)
                fragment.onRefreshButton();
        }
    }

    public void onSearchButton(){
        Intent intent=new Intent(MembersActivity.this, SearchActivity.class);
        intent.putExtra("search_dialogs", true);
        MembersActivity.this.startActivityForResult(intent, 0);
    }

    public final void showCompose(long user_id, long chat_id, Set threads) {

        // A single selected thread is unpacked into its user and chat ids so the compose screen
        // gets one recipient. For example, sendClick with two threads passes the set under
        // user_ids, and the search result passes explicit ids with threads null.
        if ((threads != null) && (threads.size() == 1))
        {
            long thread_id = (Long) threads.iterator().next();
            user_id = ThreadIdHelper.getUserId(thread_id);
            chat_id = ThreadIdHelper.getChatId(thread_id);
            threads = null;
        }

        Intent intent = new Intent(this, NewMessageActivity.class);
            Bundle bundle = new Bundle();
            if (threads != null) {
                intent.putExtra("com.zaltatro.app.user_ids", (Serializable) threads);
            } else {
                intent.putExtra("com.zaltatro.app.chat_id", chat_id);
                // The user id is sent as a string, while the chat id is sent as a long.
                intent.putExtra("com.zaltatro.app.user_id", String.valueOf(user_id));
            }
            addAttachmentsToBundle(bundle);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2);
    }

    public class MembersPagerAdapter  extends FragmentPagerAdapter{
        public MembersPagerAdapter(FragmentManager fragmentManager)
        {
            // With this behaviour only the visible page's fragment reaches the resumed state.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public int getCount(){
            return tabs.size();
        }



        /**
         * Creates a new fragment for the tab id and records it; an id other than "members" or
         * "dialogs" throws.
         */
        public Fragment getItem(int position) {
            TabInfo info = tabs.get(position);
            if(info.id.equals("members")){
                info.fragment = makeFriendsFragment();
                return info.fragment;
            } else if(info.id.equals("dialogs")){
                info.fragment = makeMessagesFragment();
                return info.fragment;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may hand back a fragment restored after recreation without
            // calling getItem, so recording it here keeps tabs pointing at the live fragment.
            Object fragment = super.instantiateItem(container, position);
            tabs.get(position).fragment = (BaseFragment) fragment;
            return fragment;
        }

        public CharSequence getPageTitle(int position) {
            return getText(tabs.get(position).title);
        }
    }

}
