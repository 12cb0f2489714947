/*
 * Shows a fixed notice screen whose message text has tappable links and whose one button opens a
 * web page in the browser.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeactivatedActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deactivated);
        ((Button) findViewById(R.id.btn_market)).setOnClickListener(listener);
        ((TextView) findViewById(R.id.text_message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View view) {
            // Ignores which view was tapped and always opens the same fixed address.
            Helper.openUrlInBrowser("https://app-site.example", DeactivatedActivity.this);
        }
    };
}
