/*
 * Screen that lists the stored visit history newest first and opens the chosen group or user.
 * onCreate wires a HistoryAdapter to the list and fills it from History.getHistory. A tap reads
 * back the HistoryItem that the adapter stored as the row tag, and the menu entry with id 1
 * empties the history.
 */
package com.zaltatro.app.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.GroupActivity;
import com.zaltatro.app.ProfileInfoActivity;
import com.zaltatro.app.R;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity {

	public HistoryAdapter adapter;
	public ArrayList items;
	/**
	 * Type 100 opens the profile and passes the id as a string. Every other type opens the group
	 * screen and passes the id as a long. The history screen then closes.
	 */
	public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View c, int id, long l) {
            HistoryItem tag = (HistoryItem) c.getTag();
            if (tag != null) {
                Intent intent = new Intent();
                if (tag.type == 100) {
                    intent.setClass(HistoryActivity.this, ProfileInfoActivity.class);
                    intent.putExtra("com.zaltatro.app.user_id", String.valueOf(tag.content_id));
                } else {
                    intent.setClass(HistoryActivity.this, GroupActivity.class);
                    intent.putExtra("com.zaltatro.app.group_id", tag.content_id);
                }
                HistoryActivity.this.startActivity(intent);
                HistoryActivity.this.finish();
            }
        }
    };

	public final void displayHistoryData() {
		// This can read the history file on the calling thread when the map is not loaded yet.
		items = History.getHistory();
		adapter.displayData(items);
	}

	@Override
	public boolean fillMenuItems(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the one that onOptionsItemSelected maps to onClearHistory.
		menu.add(0, 1, 0, R.string.label_clear_history);
		return true;
	}

	public final void onClearHistory() {
		// Empties only the in-memory map and this screen's list. The file changes only when
		// History.save next runs.
		History.clearHistory();
		items.clear();
		adapter.displayData(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		setHeaderTitle(R.string.label_history);
		setupMenuButton();
		ListView list = (ListView) findViewById(R.id.history_list);
		adapter = new HistoryAdapter(this);
		list.setAdapter(adapter);
		displayHistoryData();
		list.setOnItemClickListener(listener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			onClearHistory();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
