package com.zaltatro.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter for a list of messages. Every item must be a Message, because ids, view types and rows
 * all cast to it.
 */
public class MessageAdapter extends BaseAdapter {
	public ArrayList messages;
	public MessageAdapterCore core;
	public final User me;
	/**
	 * Static, so every adapter instance shares one user cache.
	 */
	public static final UserCache userCache = new UserCache();
	public BaseActivity activity;
	/**
	 * Every adapter made, so retryVoiceLoad can find the thread that shows a voice message. Weak,
	 * so a closed screen is not kept.
	 */
	private static final ArrayList<WeakReference<MessageAdapter>> adapters = new ArrayList<>();
	private static final Handler voiceHandler = new Handler(Looper.getMainLooper());

	public MessageAdapter(ArrayList messages, BaseActivity activity, User me, boolean use2ViewTypes) {
		this.messages = messages;
		this.activity = activity;
		core = new MessageAdapterCore(activity, use2ViewTypes);
		this.me = me;
		synchronized (adapters) {
			adapters.add(new WeakReference<>(this));
		}
	}

	/**
	 * Loads again the thread that shows the voice message with this aid (negative), so that the
	 * transcript asked for with recogniseAudioMessage appears. The server may still be working on
	 * it, so while the voice has no transcript this repeats every 3 s, at most 5 times, counted in
	 * CoreService.audioIdsCounts. The entry is dropped from CoreService when the transcript is
	 * there, the tries are used up or no open thread shows the voice any more.
	 */
	public static void retryVoiceLoad(final long voice_id) {
		voiceHandler.post(() -> {
			String id_suffix = "_" + -voice_id;
			int i = -1;
			synchronized (CoreService.audioIds) {
				for (int j = 0; j < CoreService.audioIds.size(); ++j)
					if (CoreService.audioIds.get(j).endsWith(id_suffix)) i = j;
			}
			if (i == -1) return;

			MessageThreadFragment fragment = null;
			Audio voice = null;
			synchronized (adapters) {
				for (int k = adapters.size() - 1; k >= 0; --k) {
					MessageAdapter adapter = adapters.get(k).get();
					// destroy() leaves core null, such an adapter shows nothing any more
					if (adapter == null || adapter.core == null) {
						adapters.remove(k);
						continue;
					}
					MessageThreadFragment f = adapter.core.fragment != null ? (MessageThreadFragment) adapter.core.fragment.get() : null;
					if (f == null || adapter.messages == null) continue;
					for (Object o : adapter.messages)
						for (Audio a : MessageThreadFragment.getVoice((Message) o))
							if (a.aid == voice_id) {
								fragment = f;
								voice = a;
							}
				}
			}

			int count = CoreService.audioIdsCounts.get(i);
			if (fragment == null || fragment.getActivity() == null || !TextUtils.isEmpty(voice.transcript) || count >= 5) {
				CoreService.audioIds.remove(i);
				CoreService.audioIdsCounts.remove(i);
				return;
			}
			CoreService.audioIdsCounts.set(i, count + 1);
			fragment.refresh(0);
			voiceHandler.postDelayed(() -> retryVoiceLoad(voice_id), 3000);
		});
	}

	/**
	 * Leaves core null, so the adapter must not be asked for rows or view types after this call.
	 */
	public void destroy(){
		core.destroy();
		activity = null;
		core = null;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void displayNewData(ArrayList messages){
		this.messages = messages;
		notifyDataSetChanged();
	}

	@Override
    public int getCount() {
		return messages.size();
    }

    @Override
    public Object getItem(int index) {
	    return messages.get(index);
    }

    /**
     * The id is the message mid, which hasStableIds promises stays fixed per message. The position
     * is used only if the cast fails.
     */
    @Override
    public long getItemId(int index) {
    	try {
		    return ((Message)messages.get(index)).mid;
    	} catch (Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex);
		    return index;
	    }
    }

    @Override
    public boolean hasStableIds() {
    	return true;
    }

    /**
     * With two types, outgoing messages get 1 and incoming get 0. Values must stay below
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int index) {
    	if(!core.useTwoItems) return 0;
    	try {
			return ((Message) messages.get(index)).is_out ? 1 : 0;
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			return 0;
		}
    }

    @Override
	public int getViewTypeCount(){
    	if(core.useTwoItems) return 2;
    	return 1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
    	try {
	    	Message msg = (Message)messages.get(index);
			// A recycled view comes from a row of the same view type, so its layout already
			// matches is_out when two types are in use.
			if(convertView == null) {
				convertView = core.createNewView(parent, msg.is_out);
			}
	    	User user = null;
	    	// Virtual ids are not looked up, so user stays null for them.
	    	if(!User.isVirtualUser(msg.uid)) user = userCache.get(msg.uid);
		    core.displayMessage(user, msg, me, convertView, userCache, messages);
    	} catch (Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex, activity != null ? activity.getClass().getName() : null);
    	}
    	// The view could not be created above, so make a plain one to return
    	if(convertView == null) {
    		try {
			    convertView = core.createNewView(parent, false);
			    Helper.reportError(new Exception("recreated view"));
		    } catch (Throwable ex2){
    			ex2.printStackTrace();
    			Helper.reportError(ex2);
		    }
    	}
    	return convertView;
    }

	public void setSelectedMessages(ArrayList selectedMessages) {
		core.selectedMessages = selectedMessages;
	}
}
