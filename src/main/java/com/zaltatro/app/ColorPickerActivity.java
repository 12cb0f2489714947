/*
 * Lets the user pick a color from a grid, from a color dialog, or by typing a hex code, and
 * returns it to the caller as the activity result. onCreate reads a default color, an optional
 * preference key and two flags from the launching intent, and passes the flags to the grid
 * adapter. Every selection path ends in colorSelected, which puts the color into the result
 * intent, adds the preference key when one was given, and finishes the activity. The default color
 * seeds both the dialog and the hex-code field.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.zaltatro.app.color_picker.ColorPickerDialog;

public class ColorPickerActivity extends BaseActivity {
    public int defaultColor;
    public String key_preference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_picker);
        setHeaderTitle(R.string.title_pick_color);
        setupMenuButton();

        // Falls back to 0 when the extra is absent; the value is only used to seed the dialog and
        // the hex field.
        defaultColor = getIntent().getIntExtra("com.zaltatro.app.default_color", 0);
        // May be null; colorSelected adds it to the result only when present, so the caller can
        // tell which preference the color belongs to.
        key_preference = getIntent().getStringExtra("com.zaltatro.app.key_preference");
        boolean is_led = getIntent().getBooleanExtra("com.zaltatro.app.is_led", false);
        boolean is_theme = getIntent().getBooleanExtra("com.zaltatro.app.is_theme", false);

        GridView gvColors = (GridView) findViewById(R.id.gvColors);
        gvColors.setVisibility(View.VISIBLE);
        ColorPickerAdapter adapter = new ColorPickerAdapter(this, is_led, is_theme);
        gvColors.setAdapter(adapter);
        gvColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each grid cell carries its color as an Integer tag; a cell with no tag is
                // ignored, so tapping it does nothing.
                Integer color = (Integer) view.getTag();
                if (color != null) {
                    colorSelected(color);
                }
            }
        });

        findViewById(R.id.button1).setOnClickListener(v -> colorDialog());
    }

    public void colorDialog() {
        ColorPickerDialog.OnColorPickerListener listener = new ColorPickerDialog.OnColorPickerListener() {
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
                colorSelected(color);
            }
        };

        // onCancel does nothing, so closing the dialog leaves this activity open for another
        // choice.
        new ColorPickerDialog(this, defaultColor, listener).show();
    }

    /**
     * Result is RESULT_OK with the color under the color_selected extra; the activity closes right
     * after.
     */
    public final void colorSelected(int color) {
        Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.color_selected", color);
        if (key_preference != null) {
            intent.putExtra("com.zaltatro.app.key_preference", key_preference);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        menu.add(Menu.NONE, 2, 1, R.string.label_set_code_color);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 2 is the item added in fillMenuItems.
        if (item.getItemId() == 2) {
            View view = LayoutInflater.from(this).inflate(R.layout.add_friend, null);
            EditText et_message = view.findViewById(R.id.et_message);
            et_message.setHint("#XXXXXX");
            // Masks off the alpha byte so only six RGB digits show; for example, 0xFF1A2B3C
            // becomes "#1A2B3C".
            et_message.setText(String.format("#%06X", (0xFFFFFF & defaultColor)));
            et_message.setSelection(et_message.length());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.label_set_code_color)
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = et_message.getText().toString();
                            tryParseCodeColor(text);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null);
            builder.create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void tryParseCodeColor(String text) {
        // Only the seven-character "#RRGGBB" form gets past this check; "#AARRGGBB" (nine
        // characters) is rejected here with a toast.
        if (text == null || text.length() != 7) {
            displayToast(R.string.toast_incorrect_code_color);
        }
        else {
            try {
                // Color.parseColor throws for text such as "#GGGGGG" or "1A2B3C4"; the catch shows
                // the same toast and the activity stays open.
                int color = Color.parseColor(text);
                colorSelected(color);
            } catch (Exception ex) {
                ex.printStackTrace();
                displayToast(R.string.toast_incorrect_code_color);
            }
        }
    }
}
