package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.app.api.Article;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

/**
 * The published articles of an owner ("owner_id", negative for a community). A tap opens the
 * article's page in WebActivity; more articles load as the list is scrolled to its end.
 */
public class ArticlesActivity extends BaseActivity {
    public long owner_id;
    public final ArrayList<Article> articles = new ArrayList<>();
    public final ArticlesAdapter adapter = new ArticlesAdapter();
    public final int count = 20;
    public int state = 1; // 0 - idle, 1 - loading, 2 - a page failed, 3 - no more articles

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles_layout);
        setHeaderTitle(R.string.title_articles);
        setupRefreshButton();
        owner_id = getIntent().getLongExtra("owner_id", 0);
        ListView lv = (ListView) findViewById(R.id.lv_articles);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((parent, view, position, id) -> openArticle(articles.get(position)));
        lv.setOnScrollListener(scrollListener);
        load(0);
    }

    @Override
    public void onRefreshButton() {
        load(0);
    }

    /**
     * Offset 0 starts the list again; any other offset appends the next page.
     */
    public final void load(final int offset) {
        state = 1;
        showProgressBar(true);
        new Thread(() -> {
            if (KApplication.session != null)
                KApplication.session.getArticles(owner_id, count, offset, offset == 0 ? first_page_callback : more_callback, ArticlesActivity.this);
        }).start();
    }

    public final void openArticle(Article article) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("com.zaltatro.app.url", article.view_url);
        intent.putExtra("com.zaltatro.app.title", article.title);
        startActivity(intent);
    }

    public final Callback first_page_callback = new Callback(this) {
        @Override
        public void ready(Object o) {
            displayPage((ArrayList<Article>) o, true);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }
    };

    public final Callback more_callback = new Callback(this) {
        @Override
        public void ready(Object o) {
            displayPage((ArrayList<Article>) o, false);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }
    };

    /**
     * A page shorter than count is the last one.
     */
    public final void displayPage(final ArrayList<Article> page, final boolean replace) {
        runOnUiThread(() -> {
            if (replace)
                articles.clear();
            if (page != null)
                articles.addAll(page);
            adapter.notifyDataSetChanged();
            state = page == null || page.size() < count ? 3 : 0;
        });
        showProgressBar(false);
    }

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2 && state == 0)
                load(articles.size());
        }
    };

    public class ArticlesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(ArticlesActivity.this).inflate(R.layout.links_item, parent, false);
            Article article = articles.get(position);
            ((TextView) view.findViewById(R.id.tv_link_title)).setText(article.title);
            ((TextView) view.findViewById(R.id.tv_link_descriptions)).setText(article.subtitle);
            ImageView image = (ImageView) view.findViewById(R.id.iv_link_pic);
            String url = article.photo != null ? article.photo.src : null;
            KApplication.getImageLoader().DisplayImage(url, image, true, 90, Helper.getAvaStubId(), true);
            return view;
        }
    }
}
