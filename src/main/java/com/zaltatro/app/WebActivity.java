/*
 * Shows a web address passed in intent extras inside a WebView. Wiki page links are first resolved
 * on a background thread through the session, and the returned address is loaded on the UI thread.
 * Document ids from the extras control whether an add-to-documents menu item appears. The nested
 * client shows or hides the progress bar and intercepts navigations: page links go back through
 * getPageUrl, and other recognised links go to Helper.openVK_COMlink. onDestroy clears web_view,
 * so late loads skip a destroyed view.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltatro.app.links.VkLink;
import com.zaltatro.app.links.VkLinkParser;
import com.zaltatro.app.links.VkLinkType;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.ProxyManager;

public class WebActivity extends BaseActivity {
    public WebView web_view;
    public String url = null;
    public Long document_id, owner_id;
    public String access_key, title;

    @Override
    public boolean fillMenuItems(Menu menu){
        menu.add(0, 0, 0, R.string.label_open_profile_web);
        // The extra defaults to 0, so a zero id means no document was passed and the add item is
        // left out.
        if(document_id != 0)
            menu.add(0, 1, 0, R.string.add_to_my_docs);
        menu.add(0, 2, 0, R.string.exit);
        return true;
    }
    /**
     * Without a session nothing happens and the progress bar is not shown; otherwise the session
     * call runs on a new thread, and the callback hides the progress bar on both success and
     * error.
     */
    public final void getPageUrl(final long group_id, final Long page_id, final String page_title, boolean show_progress){
        if(KApplication.session == null)
            return;
        final Callback download_page_callback = new Callback(this){
            @Override
            public void ready(Object o) {
                if(show_progress)
                    showProgressBar(false);
                // The result is taken as the page's address; loadPageByUrl ignores null.
                loadPageByUrl((String) o);
            }

            @Override
            public void error(Throwable e) {
                if(show_progress)
                    showProgressBar(false);
            }
        };
        // The bar is shown before the thread starts, so it is visible for the whole request.
        if(show_progress)
            showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.getPageUrl(group_id, page_id, page_title, download_page_callback, WebActivity.this);
            }
        }).start();
    }
    public final void loadPageByUrl(final String page_url){
        // Skips loading if the activity is closing, the view was destroyed (onDestroy sets
        // web_view to null), or no address came back.
        if(isFinishing() || web_view == null || page_url == null)
            return;
        // WebView methods must run on the UI thread, and this may be reached from a background
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl(page_url);
            }
        });

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.web_activity);
            setupMenuButton();
            // The title extra wins; if it is absent and title is still unset, a generic string is
            // used.
            String s = getIntent().getStringExtra("com.zaltatro.app.title");
            if (s != null)
                title = s;
            if (title == null)
                title = getString(R.string.title_web);
            setHeaderTitle(title);
            url = getIntent().getStringExtra("com.zaltatro.app.url");
            if (url != null && !url.isEmpty()) {
                if (!url.toLowerCase().startsWith("http"))
                    url = "http://" + url;
                // getLongExtra returns 0 when the extra is missing, and that value feeds the menu
                // check in fillMenuItems.
                document_id = getIntent().getLongExtra("document_id", 0);
                owner_id = getIntent().getLongExtra("owner_id", 0);
                access_key = getIntent().getStringExtra("access_key");
                Long page_group_id = null;
                web_view = (WebView) findViewById(R.id.web_view);
                // Proxy settings are applied before any page is requested.
                ProxyManager.setProxyIfRequired(web_view);
                web_view.getSettings().setSupportZoom(true);
                web_view.getSettings().setBuiltInZoomControls(true);
                web_view.getSettings().setJavaScriptEnabled(true);
                web_view.getSettings().setDomStorageEnabled(true);
                web_view.getSettings().setSavePassword(false);
                // The client is installed before the first load so that its callbacks see that
                // page too.
                web_view.setWebViewClient(new GifWebViewClient());

                // Wiki page links are resolved through the API instead of being loaded directly
                String group_id_str = null;
                String page_domain = null;
                if (url != null) {
                    // For example, a PAGE link with owner_id "-5" and id "12" sets owner_id to -5
                    // and page_group_id to 12. If a domain is present it is used instead of the
                    // id. A non-numeric id makes parseLong throw, and the catch below reports it.
                    VkLink vk_link = VkLinkParser.parse(url);
                    if (vk_link != null && vk_link.type == VkLinkType.PAGE) {
                        group_id_str = vk_link.owner_id;
                        if (group_id_str != null && (vk_link.id != null || vk_link.domain != null)) {
                            owner_id = Long.parseLong(group_id_str);
                            if (vk_link.domain != null) {
                                page_domain = vk_link.domain;
                            } else
                                page_group_id = Long.parseLong(vk_link.id);
                        }
                    }
                }
                // owner_id was filled from the extras above, so this branch depends on whether a
                // page id or domain was found.
                if (owner_id != null && (page_group_id != null || page_domain != null))
                    getPageUrl(owner_id, page_group_id, page_domain, true);
                else
                    web_view.loadUrl(url);
                Log.i("Kate.WebActivity", "url=" + url);
            } else
                finish();
        }catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex, url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            if (web_view != null) {
                // Every child of the parent is removed before destroy, so the WebView is detached
                // when it is torn down.
                ViewGroup vg = (ViewGroup)(web_view.getParent());
                vg.removeAllViews();
                web_view.destroy();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        // This runs even if teardown threw, so later callbacks see a null view.
        web_view = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and does not reach super, so the activity closes
        // only when there is no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view != null && web_view.canGoBack()) {
            web_view.goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item){
        switch(item.getItemId()){
            case 0:
                // This opens the address set in onCreate, not the page currently shown, because
                // the url field is not updated on navigation.
                Helper.openUrlInBrowser(url, this, true);
                return true;
            case 1:
                GifViewActivity.addToMyDocs(owner_id, document_id, access_key, this);
                return true;
            case 2:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Shows the progress bar when a page starts and hides it when the page finishes or fails.
     */
    public class GifWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showProgressBar(false);
        }
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressBar(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showProgressBar(false);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("Kate.WebActivity", url);
            // Returning false lets the WebView load the address itself. Addresses with
            // "?api_view=" and those the parser does not recognise load in place.
            if(url.contains("?api_view="))
                return false;
            VkLink link = VkLinkParser.parse(url);
            if(link == null)
                return false;
            // Page links with an owner and an id or domain are resolved through getPageUrl without
            // the progress bar, and returning true stops the WebView from loading the raw link.
            if(link.type == VkLinkType.PAGE){
                String group_id_str = link.owner_id;
                if(group_id_str != null && (link.id != null || link.domain != null)){
                    if(link.domain != null)
                        getPageUrl(Long.parseLong(group_id_str), null, link.domain, false);
                    else
                        getPageUrl(Long.parseLong(group_id_str), Long.parseLong(link.id), null, false);
                    return true;
                }
            }
            // Every other recognised link goes to the helper, and its return value decides whether
            // the WebView still loads it.
            return Helper.openVK_COMlink(url, WebActivity.this);
        }
    }
}
