/*
 * Shows the address from the "url" extra in a WebView set up for wide pages, zooming and media
 * that plays without a tap, with CallChromeClient deciding camera and microphone requests. The
 * header shows the address at first and is replaced by each finished page's title. When the user
 * leaves and the address contains "calls_app", on API 26 and above the screen switches to
 * picture-in-picture. onDestroy destroys the view and clears the field.
 */
package com.zaltatro.app;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity2 extends BaseActivity {

    public WebView web_view;
    public String url = null;
    @Override
    public boolean fillMenuItems(Menu menu){
        menu.add(0, 0, 0, R.string.label_open_profile_web);
        menu.add(0, 2, 0, R.string.close);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.web_activity);
            setupMenuButton();
            // This key is not the one WebActivity reads.
            url = getIntent().getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                setHeaderTitle(url);
                web_view = (WebView) findViewById(R.id.web_view);
                web_view.getSettings().setJavaScriptEnabled(true);
                web_view.getSettings().setSavePassword(false);
                // Together with the wide viewport, the page is laid out at its own viewport width
                // and then zoomed out to fit the screen.
                web_view.getSettings().setLoadWithOverviewMode(true);
                web_view.getSettings().setUseWideViewPort(true);
                web_view.getSettings().setSupportZoom(true);
                web_view.getSettings().setBuiltInZoomControls(true);
                // Pinch zoom works, but the on-screen zoom buttons are hidden.
                web_view.getSettings().setDisplayZoomControls(false);
                web_view.setWebViewClient(new WebViewClient2());
                // Page audio and video can start without a user tap.
                web_view.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // Set before loadUrl so that permission requests from the first page go through
                // it.
                web_view.setWebChromeClient(new CallChromeClient());
                web_view.loadUrl(url);
                Log.i("Kate.WebActivity2", "url=" + url);
            }
            else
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
                // Unlike WebActivity, the view is not removed from its parent before being
                // destroyed.
                web_view.destroy();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        web_view = null;
        super.onDestroy();
    }
    // Calls continue in picture-in-picture mode when the user leaves the screen
    @Override
    public void onUserLeaveHint() {
        // The check uses the starting address, so navigating inside the page does not change it.
        // PictureInPictureParams needs API 26 (O).
        if (url != null && url.contains("calls_app") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Rational aspectRatio;
            if (web_view != null) {
                int width = web_view.getWidth();
                int height = web_view.getHeight();
                // A 1080×1920 view gives 1080:1920; before layout, when a size is 0, the ratio
                // falls back to 9:16.
                aspectRatio = (width > 0 && height > 0) ? new Rational(width, height) : new Rational(9, 16);
            } else {
                aspectRatio = new Rational(9, 16);
            }
            enterPictureInPictureMode(
                new PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()
            );
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the page history first, and the activity closes only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view != null && web_view.canGoBack()) {
            web_view.goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case 0:
                // Opens the starting address, not the page currently shown.
                Helper.openUrlInBrowser(url, this, true);
                return true;
            case 2:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    public class WebViewClient2 extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showProgressBar(false);
            // The header gets the loaded page's title each time a page finishes.
            setHeaderTitle(view.getTitle());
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
    }
}
