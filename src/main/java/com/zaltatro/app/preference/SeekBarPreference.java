/*
 * Shows a percentage setting as a dialog with a slider and stores the chosen value as a persisted
 * int. The dialog view maps the bar's zero-based progress onto the range from mMinValue to
 * mMaxValue. onProgressChanged keeps mCurrentValue and the label in step while dragging.
 * onDialogClosed writes the value only on a positive close, and the summary then reads it back.
 */
package com.zaltatro.app.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltatro.app.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    public final int mMaxValue;
    public final int mMinValue;
    public final int mDefaultValue;
    public int mCurrentValue;
    public TextView mValueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The limits and the default come from the layout attributes. They fall back to 50, 250
        // and 100 when an attribute is absent, and they are fixed once the preference is built.
        mMinValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.zaltatro.app", "minValue", 50);
        mMaxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.zaltatro.app", "maxValue", 250);
        mDefaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 100);
    }

	@Override
    public CharSequence getSummary() {
        // Reads the stored value rather than mCurrentValue, so the summary changes only after
        // onDialogClosed persists a confirmed choice.
        return getPersistedInt(mDefaultValue) + "%";
    }
    @Override
    public View onCreateDialogView() {
        mCurrentValue = this.getPersistedInt(mDefaultValue);

		LayoutInflater inflater = (LayoutInflater) 
			    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_slider, null);

        SeekBar seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        // A SeekBar counts from zero, so the range is shifted by mMinValue: with 50 and 250 the
        // bar runs from 0 to 200, and a stored 100 becomes progress 50.
        seekBar.setMax(mMaxValue - mMinValue);
        seekBar.setProgress(mCurrentValue - mMinValue);
        seekBar.setOnSeekBarChangeListener(this);

        mValueText = (TextView)view.findViewById(R.id.current_value);
        mValueText.setText(mCurrentValue + "%");

        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // If the user didn't click OK, exit now
        if (!positiveResult)
            return;

        // Persist current value if needed
        if (shouldPersist())
            persistInt(mCurrentValue);

        // Notify activity about changes (to update preference summary line)
        notifyChanged();

        // Finally, call listener (just in case)
        callChangeListener(mCurrentValue);
    }

    /* See android.widget.SeekBar.OnSeekBarChangeListener */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Undoes the shift made in onCreateDialogView, so progress 75 with a minimum of 50 gives
        // 125. This relies on mValueText, which onCreateDialogView has already set.
        mCurrentValue = value + mMinValue;
        mValueText.setText(mCurrentValue + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {}	
}
