/*
 * Adapter for LikesActivity rows. Each entry is a user id (positive) or a group id stored negated,
 * with an optional list of reaction codes at the same positions. getView loads the user or group
 * from KApplication.db, shows its name and avatar, and tags the row with the id string that the
 * activity's click listener parses. Reaction codes become labels through getReactionIcon or, when
 * message_reactions is set, getMessageReactionIcon. addItems appends a further page to both lists.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class LikesAdapter extends BaseAdapter
{
    /**
     * Filled with a new list copied from the constructor argument, so later changes to the
     * caller's list do not reach the adapter.
     */
    public final ArrayList items;
	/**
	 * Kept as passed in and may be null for story viewers; addItems calls addAll on it, which
	 * throws NullPointerException if it is null.
	 */
	public final ArrayList reactions;
	public final Activity activity;
	public boolean message_reactions= false;

    public LikesAdapter(ArrayList items_ids, ArrayList reactions, Activity _activity)
    {
		this.reactions = reactions;
		this.items = new ArrayList();
		if (items_ids != null)
		{
			for (Object o : items_ids)
				items.add((Long) o);
		}
        activity = _activity;
    }
	@SuppressWarnings("unchecked")
    public void addItems(ArrayList p, ArrayList m)
    {
        items.addAll(p);
		reactions.addAll(m);
		notifyDataSetChanged();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
		// A position equal to size returns null instead of throwing; any other out-of-range
		// position still throws from ArrayList.get.
		if(position == items.size()) return null;
        return items.get(position);
    }

    public long getItemId(int position)
    {
		if(position == items.size()) return -1;
        return position;
    }
	/**
	 * Maps a message reaction code to a display label; codes with no case, such as 25, 33 or 41,
	 * give the empty string, which shows as blank text.
	 */
	public String getMessageReactionIcon(long type)
	{
		int mode = (int)type;
		switch (mode)
		{
			case 1:
				return "❤ Нравится";
			case 2:
				return "\uD83D\uDD25 Огонь";
			case 3:
				return "\uD83D\uDE02 Смеюсь до слёз";
			case 4:
				return "\uD83D\uDC4D Класс";
			case 5:
				return "\uD83D\uDCA9 Какашка";
			case 6:
				return "❓ Что?";
			case 7:
				return "😭 Реву";
			case 8:
				return "😡 Злой";
			case 9:
				return "\uD83D\uDC4E Палец вниз";
			case 10:
				return "\uD83D\uDC4C Окей";
			case 11:
				return "\uD83D\uDE04 Смеюсь";
			case 12:
				return "\uD83E\uDD14 Думаю";
			case 13:
				return "\uD83D\uDE4F Сложенные ладони";
			case 14:
				return "\uD83D\uDE18 Воздушный поцелуй";
			case 15:
				return "\uD83D\uDE0D Влюблён";
			case 16:
				return "\uD83C\uDF89 Хлопушка";
			case 17:
				return "\uD83E\uDD21 Клоун";
			case 18:
				return "\uD83E\uDD1D Рукопожатие";
			case 19:
				return "\uD83D\uDE32 Удивление";
			case 20:
				return "\uD83D\uDE10 Нейтральный";
			case 21:
				return "\uD83D\uDDFF Каменное лицо";
			case 22:
				return "\uD83D\uDE44 Вращаю глазами";
			case 23:
				return "\uD83D\uDC94 Разбитое сердце";
			case 24:
				return "\uD83D\uDE0E Крутой";
			case 26:
				return "\uD83D\uDC4F Хлопаю";
			case 27:
				return "\uD83D\uDE22 Плачу";
			case 28:
				return "✅ Галочка";
			case 29:
				return "\uD83C\uDFC6 Кубок";
			case 30:
				return "\uD83D\uDE31 Испуг";
			case 31:
				return "\uD83E\uDD2C Злой";
			case 32:
				return "\uD83D\uDC40 Глаза";
			case 34:
				return "\uD83C\uDF1A Луна";
			case 35:
				return "\uD83D\uDCAF 100";
			case 36:
				return "\uD83D\uDC85 Маникюр";
			case 37:
				return "\uD83E\uDD2F Взрыв мозга";
			case 38:
				return "\uD83D\uDE34 Сон";
			case 39:
				return "\uD83D\uDE08 Чёртик";
			case 40:
				return "\uD83D\uDC4D Респект";
			case 42:
				return "\uD83E\uDD22 Тошнит";
			case 64:
				return "\u26A1 Молния";
			default:
				return "";
		}
	}
	/**
	 * Maps an item reaction code from 0 to 5 to a display label; any other code gives the empty
	 * string.
	 */
	public String getReactionIcon (long type)
	{
		int mode=(int)type;
		switch (mode){
			case 0:
				return "❤ Нравится";
			case 1:
				return "\uD83D\uDE02 Смешно";
			case 2:
				return "\uD83D\uDE32 Ого!";
			case 3:
				return "\uD83D\uDE0D Восторг";
			case 4:
				return "\uD83E\uDD2C Ругаюсь";
			case 5:
				return "\uD83D\uDE22 Печаль";
		}
		return "";
	}
    public View getView(int position, View convertView, ViewGroup parent)
    {
		TextView reaction;
		TextView tvName;
		ImageView ivPhoto;
		Long id;
		String name = null;
		String avatar = null;
		String tag= null;
		// Only newly inflated rows are resized to 50dp round avatars; recycled rows keep the
		// layout set when they were inflated.
		if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.user_item, parent, false);
			if(ImageLoader.roundAvatarsEnabled()){
			ImageView ava = (ImageView) convertView.findViewById(R.id.img_user_photo);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ava.getLayoutParams();
			params.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
			params.height = Helper.getDIP(50);
			params.width = Helper.getDIP(50);
			ava.requestLayout();}
        }
		tvName = (TextView) convertView.findViewById(R.id.tv_user_name);
		ivPhoto = (ImageView) convertView.findViewById(R.id.img_user_photo);
		id = (Long) items.get(position);
		// A positive id is looked up as a user and a negative one as a group by its absolute
		// value; a null id, a zero id or a missed lookup leaves name null.
		if (id != null && id > 0)
		{
			User p = KApplication.db.fetchUser(id);
			if (p != null)
			{
				name = p.first_name + " " + p.last_name;
				avatar = p.photo_medium_rec;
				tag=String.valueOf(p.uid);
			}

		} else if (id != null && id < 0)
		{
			Group g = KApplication.db.fetchGroup(id * -1);
			if (g != null)
			{
				name = g.name;
				avatar = g.photo_medium;
				// The group tag is negated again so the click handler can tell groups from users
				// by sign.
				tag=String.valueOf(g.gid * -1);
			}
		}
		if (Helper.isNotEmpty(name))
		{
			tvName.setText(name);
			ImageLoader imageLoader = KApplication.getImageLoader();
			imageLoader.DisplayImage(avatar, ivPhoto, true, 90, Helper.getAvaStubId(), true);
			convertView.setTag(tag);
			convertView.setTag(R.id.name, name);
		} else
		{
			tvName.setText("");
			convertView.setTag(R.id.name, null);
			ivPhoto.setImageResource(Helper.getAvaStubId());
			convertView.setTag(null);
		}
		reaction=convertView.findViewById(R.id.reaction);
		// Reaction text shows only when the list reaches this position; when reactions is null or
		// shorter, the view is hidden.
		if(reactions!=null && reactions.size()>position)
		{
			long id_reaction=((Long)reactions.get(position)).longValue();
			String icon= message_reactions?getMessageReactionIcon(id_reaction):getReactionIcon(id_reaction);
			reaction.setText(icon);
			reaction.setVisibility(View.VISIBLE);
		}
		else{
			reaction.setVisibility(View.GONE);
		}
			return convertView;
    }
}
