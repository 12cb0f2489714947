/*
 * Lets the user edit the proxy settings held by ProxyManager and test them. Each checkbox toggle
 * and each keystroke in the server and port fields is written straight to ProxyManager, so there
 * is no separate save step and the OK button only closes the screen. The check button runs a
 * network probe on a background thread and posts the outcome back to the UI thread to fill the
 * status text. Editing either field clears that status, so an earlier result is not left showing
 * after the settings change.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.UkrBlockChecker;

public class ProxyActivity extends BaseActivity {
    public TextView statusView;
    public Button btn_check;
    public CheckBox checkbox;

    @Override
    public boolean fillMenuItems(Menu menu) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy);
        setHeaderTitle(R.string.proxy);
        setButtonsBg();
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write back to ProxyManager.
        checkbox = (CheckBox) findViewById(R.id.check_proxy);
        checkbox.setChecked(ProxyManager.getEnabled());
        checkbox.setOnCheckedChangeListener(checkListener);


        Button btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setText("OK");
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Edits are already stored as they happen, so a cancel would have nothing to revert; it
        // and its divider are hidden.
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        findViewById(R.id.vertical_divider).setVisibility(View.GONE);
        statusView = (TextView) findViewById(R.id.status);
        btn_check = (Button) findViewById(R.id.btn_check);
        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkProxy();
            }
        });
        EditText ed_server = (EditText) findViewById(R.id.ed_server);
        EditText ed_port = (EditText) findViewById(R.id.ed_port);

        // Fields are filled before their watchers are attached, so these setText calls do not
        // trigger writes. A port of 0 counts as unset and leaves the field empty.
        String server = ProxyManager.getServer();
        if (!server.isEmpty()) ed_server.setText(server);
        int port = ProxyManager.getPort();
        if (port > 0) ed_port.setText(String.valueOf(port));

        ed_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The whole current text is stored on each change, so clearing the field stores an
                // empty server.
                ProxyManager.setServer(charSequence.toString());
                statusView.setText("");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ed_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An unparsable port is stored as 0
                int port=0;
                try {
                    port = Integer.parseInt(charSequence.toString());
                } catch (NumberFormatException e) {
                }
                // For example, clearing the field stores 0, which onCreate later treats as no
                // port.
                ProxyManager.setPort(port);
                statusView.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }


    /**
     * Called from a click on the UI thread, so the result runnable cannot run before the waiting
     * state below is set, even though the thread is started first.
     */
    public final void checkProxy() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The probe blocks on the network, which is why it runs off the UI thread.
                final boolean result = UkrBlockChecker.checkUrlWithProxyOkHttp("https://yandex.ru");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the disabling done at the end of checkProxy, which prevents
                        // overlapping checks.
                        btn_check.setEnabled(true);
                        showProgressBar(false);
                        if (result) {
                            statusView.setText(R.string.proxy_ok);
                        } else {
                            statusView.setText(R.string.proxy_fail);
                        }
                    }
                });
            }
        };
        thread.start();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.please_wait);
        btn_check.setEnabled(false);
        showProgressBar(true);
    }

    /**
     * Created with the instance, before onCreate, so it is ready when attached to the checkbox.
     */
    public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ProxyManager.setEnabled(b);
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 200 opens the log-sending screen; the call still goes on to the superclass either
        // way.
        if (item.getItemId() == 200) {
            startActivity(new Intent(ProxyActivity.this, SendLogActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

}
