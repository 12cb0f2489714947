/*
 * Stores and edits how many audio tracks to load per page. The value lives in the private
 * preferences file count_pref under page_size and defaults to 200. showLimitInputDialog pre-fills
 * the current value and checks the entered number against the range 180 to 3000. A valid number is
 * saved, an AudioFragment is told to refresh, and a toast shows the new count. Invalid input only
 * shows a toast.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.AudioFragment;
import com.zaltatro.app.R;

public class AudioLimitManager {

    private static final String PREF = "count_pref";
    private static final String KEY = "page_size";
    private static final int DEFAULT_LIMIT = 200;

    /**
     * The context is used only to open the count_pref preferences.
     */
    private final Context context;

    public AudioLimitManager(Context context) {
        this.context = context;
    }

    public int loadLimit() {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.getInt(KEY, DEFAULT_LIMIT);
    }

    public void saveLimit(int newLimit) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY, newLimit)
                .apply();
    }

    public void showLimitInputDialog(final Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.limit_input_title));

        LinearLayout layout = new LinearLayout(fragment.getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(64, 16, 64, 16);

        final EditText input = new EditText(fragment.getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(loadLimit()));
        // Puts the cursor after the pre-filled value.
        input.setSelection(input.getText().length());
        input.setHint(fragment.getString(R.string.limit_hint));
        // A number-only field with at most four characters allows values up to 9999, but a
        // NumberFormatException is still caught below.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });

        layout.addView(input);
        builder.setView(layout);

        builder.setPositiveButton(fragment.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = input.getText().toString().trim();

                // Whitespace is trimmed before the empty check. Because AlertDialog buttons
                // dismiss the dialog, returning here closes it with only the toast shown.
                if (inputText.isEmpty()) {
                    Toast.makeText(fragment.getActivity(),
                            fragment.getString(R.string.input_value),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    int newLimit = Integer.parseInt(inputText);

                    // The allowed range is inclusive: 179 is rejected and 180 is saved, and the
                    // same applies at 3000 and 3001.
                    if (newLimit < 180) {
                        Toast.makeText(fragment.getActivity(),
                                fragment.getString(R.string.limit_too_low),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (newLimit > 3000) {
                        Toast.makeText(fragment.getActivity(),
                                fragment.getString(R.string.limit_too_high),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The new value is saved before the fragment's refresh is triggered.
                    saveLimit(newLimit);

                    // Обновляем аудио
                    if (fragment instanceof AudioFragment) {
                        ((AudioFragment) fragment).onRefreshButton();
                    }

                    Toast.makeText(fragment.getActivity(),
                            fragment.getString(R.string.track_count) + " " + newLimit,
                            Toast.LENGTH_SHORT).show();

                } catch (NumberFormatException e) {
                    Toast.makeText(fragment.getActivity(),
                            fragment.getString(R.string.invalid_number),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A null listener means Cancel only dismisses the dialog, and nothing is saved.
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }
}
