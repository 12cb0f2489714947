/*
 * Shows a filterable list of purchased stickers and returns the one the user taps. A background
 * thread asks the session for the stock items, and the callback hands the list to displayDataInUI.
 * On the UI thread, that method adds each product whose id is not yet in skip to products, then
 * redraws through displayData. displayData filters products by the lowercased text in the filter
 * box and feeds the result to the adapter. A tap puts the chosen adapter entry into the "product"
 * extra, returns RESULT_OK and finishes.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltatro.app.api.Product;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.StickerConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AddStickersActivity extends BaseActivity {

    public EditText filterText;
    public StickersAdapter adapter;
    /**
     * Every product accepted so far, kept in arrival order; filter reads from it.
     */
    public final ArrayList products = new ArrayList();
    /**
     * Ids that must not be added again: installed stickers plus every product already added to
     * products.
     */
    public final HashSet skip = new HashSet();

    public final  Callback callback = new Callback(this) {

        @Override
        public void error(Throwable t) {
            super.error(t);
        }

        @Override
        public void ready(final Object x) {
            // A result that arrives after the activity has started finishing is dropped, so the
            // list is not touched.
            if(isFinishing()){
                return;
            }
            displayDataInUI((ArrayList) x);
        }
    };

    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int p, long id) {
            Intent intent = new Intent();
            // Reads from the adapter's own list, so position p refers to the row that is currently
            // displayed, not to products.
            intent.putExtra("product", (Serializable) adapter.stickers.get(p));
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    public final TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reruns the filter on every edit of the box.
            displayData();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Отображение товаров в списке
     */
    public final void displayData() {
        try {
            // Lowercased here and compared with lowercased titles in filter, so matching ignores
            // case.
            final String filterText = this.filterText.getText().toString().toLowerCase();
            ArrayList displayList = filter(filterText);
            adapter.displayData(displayList);
        } catch (Exception e) {
            // Any failure while filtering or binding is reported and shown as a toast instead of
            // crashing the screen.
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    public final void displayDataInUI(final ArrayList x){
        if(isFinishing()){
            return;
        }
        // Merging and redrawing are posted to the UI thread so that products, skip and the adapter
        // are changed only there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Product tovar;
                for (Iterator it = x.iterator(); it.hasNext(); ) {
                    tovar = (Product) it.next();
                    // Example: if id 7 is already in skip, a second product with id 7 is ignored,
                    // so each id appears in products at most once.
                    if (!skip.contains(tovar.id)) {
                        products.add(tovar);
                        skip.add(tovar.id);
                    }
                }
                displayData();
            }
        });
    }

    public final ArrayList filter(String text){
        if(TextUtils.isEmpty(text)){
            // An empty filter returns the products list itself rather than a copy.
            return products;
        }
        final ArrayList filtered = new ArrayList();
        for (Object o : products) {
            Product product = (Product) o;
            // Example: the filter "cat" keeps "Happy Cat" because "happy cat" contains "cat".
            if (product.title.toLowerCase().contains(text)) {
                filtered.add(product);
            }
        }
        return filtered;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_stickers);
        setHeaderTitle(R.string.stickers);
        // Лист со стикерами
        ListView content = (ListView) findViewById(R.id.lv_stickers_list);
        content.setOnItemClickListener(listener);
        // Фильтр текст
        filterText = (EditText) findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);
        // Адаптер
        adapter = new StickersAdapter(this);
        // Button display is turned off because this list is only for choosing a sticker.
        adapter.show_buttons = false;
        content.setAdapter(adapter);
        // Начинаем в потоке загрузку данных
        refreshInThread();
        // Заносим стикеры к исключения
        ArrayList installedStickers = StickerConfig.getStickers();
        // Ids of installed stickers are added to skip so that displayDataInUI filters them out of
        // the list.
        for (Iterator it = installedStickers.iterator(); it.hasNext(); ) {
            skip.add(((Product) it.next()).id);
        }
    }

    @Override
    public void onDestroy() {
        // The adapter reference is released when the activity is destroyed.
        this.adapter = null;
        super.onDestroy();
    }

    public void refreshInThread() {
        showProgressBar(true);
        (new Thread() {

            // The request runs off the UI thread; showProgressBar is called from here both on
            // success and when there is no session.
            public void run() {
                Session session = KApplication.session;
                if (session == null) {
                    // With no session nothing is requested, and the spinner is simply hidden.
                    showProgressBar(false);
                    return;
                }
                session.getStockItems(null, "stickers", false, "purchased", false, null, callback, AddStickersActivity.this);
                showProgressBar(false);
            }

        }).start();
    }
}
