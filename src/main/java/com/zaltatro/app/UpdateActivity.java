/*
 * Shows an available update, with the version name and message taken from intent extras. It offers
 * two routes: opening the store listing, or downloading the package file through
 * DownloadManagerUpdateHelper. onCreate shows only one of two button backgrounds, depending on
 * KApplication.isPackageNew. market_url from the extras is kept for startMarket.
 */
package com.zaltatro.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.utils.DownloadManagerUpdateHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateActivity extends BaseActivity {

    /**
     * Store link from the intent; startMarket replaces a null or empty value with a details link
     * for this package.
     */
    public String market_url;

    public final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startMarket();
        }
    };

    public final View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without scoped storage, writing the file needs the storage permission; if it is
            // missing, it is requested with code 1 and this tap downloads nothing.
            if (!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(UpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UpdateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
            String message = "Kate.apk";
            if (KApplication.isPackagePro(UpdateActivity.this)) {
                message = "KatePro.apk";
            }
            try {
                // The file name depends on the build. A package name ending in the matched prefix
                // plus digits puts those digits into the name, so a trailing 7 yields a name
                // ending New7.apk; with zero digits, the name has no number.
                Matcher m = Pattern.compile("kate_new_(\\d*)$").matcher(getPackageName());
                if (m.find()) {
                    message = "KateNew"+m.group(1)+".apk";
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            final String upfile_url = "https://updates.example/dl/"+message;
            new DownloadManagerUpdateHelper().downloadDoc(upfile_url, message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        ((Button) findViewById(R.id.btn_market)).setOnClickListener(listener);

        View bg_view = findViewById(R.id.fl_button_bg2);
        // This background is hidden here when the package is new, and fl_button_bg is hidden below
        // when it is not, so exactly one background stays visible.
        if (KApplication.isPackageNew()) {
            bg_view.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_download2).setOnClickListener(downloadListener);

        if (!KApplication.isPackageNew()) {
            bg_view = findViewById(R.id.fl_button_bg);
            bg_view.setVisibility(View.GONE);
        }

        String versionName = getIntent().getStringExtra("com.zaltatro.app.version_name");
        String versionMessage = getIntent().getStringExtra("com.zaltatro.app.version_message");
        market_url = getIntent().getStringExtra("com.zaltatro.app.market_url");
        TextView tvVersionName = (TextView) findViewById(R.id.text_version);
        if (versionName == null || versionName.isEmpty()) {
            tvVersionName.setVisibility(View.GONE);
        } else {
            tvVersionName.setText(getText(R.string.app_name)+" "+versionName);
        }
        TextView tvVersionMessage = (TextView) findViewById(R.id.text_message);
        if (versionMessage == null || versionMessage.isEmpty()) {
            tvVersionMessage.setVisibility(View.GONE);
        } else {
            tvVersionMessage.setText(versionMessage);
        }
        // Lets links in the message text respond to taps.
        tvVersionMessage.setMovementMethod(LinkMovementMethod.getInstance());
        setButtonsBg();
    }

    public final void startMarket() {
        try {
            Intent i = new Intent("android.intent.action.VIEW");
            if (market_url == null || market_url.isEmpty()) {
                market_url = "market://details?id=" + getPackageName();
            }
            Log.i("Kate.UpdateActivity", "market_url=" + market_url);
            i.setData(Uri.parse(market_url));
            // Restricts the intent to the store app; if that app is absent,
            // ActivityNotFoundException leads to the toast below.
            i.setPackage("com.android.vending");
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_start_market, Toast.LENGTH_LONG).show();
        }
    }
}
