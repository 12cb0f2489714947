/*
 * Shows the user's sticker sets from StickerConfig in a drag-sortable list. The user can reorder
 * them by dragging, add one through AddStickersActivity, or tap one to return its index to the
 * caller. Every change to the order or contents is saved back with StickerConfig.setStickers. A
 * checkbox toggles sticker hints and clears the fullscreen preference when hints are turned on.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.zaltatro.app.api.Product;
import com.zaltatro.app.smile.StickerConfig;

import java.util.ArrayList;

public class MyStickersActivity extends BaseActivity {
    public ArrayList products;
    public ListView lv_list;
    public StickersAdapter adapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one used by the add button's listener. The new product goes to the
        // front of the list and the list is then saved.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final Product product = (Product) data.getSerializableExtra("product");
            products.add(0, product);
            displayData();
            StickerConfig.setStickers(products);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_stickers_list);
        setHeaderTitle(R.string.title_my_stickers);

        lv_list = (DragSortListView)findViewById(R.id.lv_stickers_list);
        ((DragSortListView) lv_list).setDropListener(dropListener);
        ((DragSortListView) lv_list).setMaxScrollSpeed(1.0f);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // The returned index counts from the end of the list; for example, with 5 products
                // a tap on row 0 returns 4 and a tap on row 4 returns 0.
                intent.putExtra("index", products.size() - i - 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        products = StickerConfig.getStickers();
        displayData();

        findViewById(R.id.btn_add).setOnClickListener(listener);

        setButtonsBg();

        // Refreshes hints for the current account, whose id is parsed from the session's mid
        // string.
        StickerHints.refreshInThread(Long.parseLong(KApplication.session.getMid()), this);

        Vmoji.refreshVmoji();

        final CheckBox hints = (CheckBox)findViewById(R.id.hints);
        boolean isFullscreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_fullscreen", false);
        // Checked only when hints are enabled and the fullscreen preference is off.
        hints.setChecked(StickerHints.getShowStickerHints() && !isFullscreen);
        hints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StickerHints.setShowStickerHints(b);
                // Turning hints on also turns fullscreen off, so the two are not both set after
                // this; turning hints off leaves fullscreen alone.
                if (b) {
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("key_fullscreen", false).apply();
                }
            }
        });
    }

    private void displayData() {
        try {
            // The adapter is created once and reused, so later calls, such as after an add, only
            // refresh its data.
            if (adapter==null) {
                adapter = new StickersAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(products);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the list and adapter references when the activity is destroyed.
        lv_list = null;
        adapter = null;
        super.onDestroy();
    }

    public final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves one element from index from to index to; for example, dragging from 0 to 2
            // turns [A, B, C] into [B, C, A]. The adapter is notified and the new order saved.
            Product product = (Product) products.get(from);
            products.remove(from);
            products.add(to, product);
            adapter.notifyDataSetChanged();
            StickerConfig.setStickers(products);
        }
    };


    public final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 0 is matched in onActivityResult to receive the added product.
            startActivityForResult(new Intent(MyStickersActivity.this, AddStickersActivity.class), 0);
        }
    };


}
