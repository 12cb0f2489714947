/*
 * A settings entry that holds one int color, saves it as an int, and shows it as the background of
 * the widget box in its row. A click opens a ColorPickerDialog when the context is not Settings,
 * and that dialog's OK applies the color through changeValue. Otherwise it starts
 * ColorPickerActivity for result, and the chosen color is applied only when
 * onSettingsActivityResult is called. Saved instance state carries the value only for a
 * non-persistent preference.
 */
package com.zaltatro.app.color_picker.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.zaltatro.app.ColorPickerActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.color_picker.ColorPickerDialog;

public class ColorPickerPreference extends Preference
{
	public interface OnColorChangedListener
	{
		public void colorChanged(int value);
	}
	
	public OnColorChangedListener colorChangedListener;
	public int value;
	
	public ColorPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.color_picker_pref_widget);
	}
	
	/**
	 * A veto from the change listener leaves everything untouched. Otherwise the value is stored,
	 * notifyChanged rebinds the row so the box shows the new color, and colorChangedListener is
	 * told.
	 */
	public final void changeValue(int value)
	{
		if (!callChangeListener(value))
			return;
		this.value = value;
		persistInt(this.value);
		notifyChanged();
		onColorChanged(this.value);
	}
	
	/**
	 * Unlike changeValue, this neither asks the change listener nor notifies colorChangedListener.
	 */
	public void forceSetValue(int value)
	{
		this.value = value;
		persistInt(this.value);
		notifyChanged();
	}
	
	public int getValue()
	{
		return value;
	}
	
	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		final View box = view.findViewById(R.id.color_picker_pref_widget_box);
		// The box is looked up in the bound row, and a row without it still binds, just without a
		// color swatch.
		if (box != null)
			box.setBackgroundColor(value);

	}
	
	@Override
	public void onClick()
	{
		final Settings activity = (getContext() instanceof Settings) ? (Settings)getContext() : null;
		if (activity == null)
		{
			new ColorPickerDialog(getContext(), value, new ColorPickerDialog.OnColorPickerListener() {
				
				@Override
				public void onOk(ColorPickerDialog dialog, int color)
				{
					changeValue(color);
				}
				
				@Override
				public void onCancel(ColorPickerDialog dialog)
				{
				}
			}).show();
			return;
		}
		// The extras pass the current color and this preference's key. Request code 2005
		// identifies the result.
		final Intent intent = new Intent();
		intent.setClass(activity, ColorPickerActivity.class);
		intent.putExtra("com.zaltatro.app.default_color", value);
		intent.putExtra("com.zaltatro.app.is_theme", true);
		intent.putExtra("com.zaltatro.app.key_preference", getKey());
		activity.startActivityForResult(intent, 2005);
	}
	
	public final void onColorChanged(int value)
	{
		if (colorChangedListener != null)
			colorChangedListener.colorChanged(value);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index)
	{
		// Reads the XML default as an integer, or 0 when it is missing.
		return a.getInteger(index, 0);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Only an exact SavedState carries a value. Any other state is passed straight to the
		// superclass.
		if (!state.getClass().equals(SavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		
		final SavedState s = (SavedState)state;
		super.onRestoreInstanceState(s.getSuperState());
		value = s.value;
		notifyChanged();
	}
	
	@Override
	public Parcelable onSaveInstanceState()
	{
		final Parcelable suppState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so the plain superclass state is
		// enough.
		if (isPersistent())
			return suppState;
		final SavedState s = new SavedState(suppState);
		s.value = this.value;
		return s;
	}
	
	@Override
	public void onSetInitialValue(boolean restorePreference, Object defaultValue)
	{
		if (restorePreference)
		{
			// The current value is the fallback when nothing has been stored yet.
			value = getPersistedInt(value);
			return;
		}
		// defaultValue must be a non-null Integer, because unboxing a null throws.
		value = (Integer)defaultValue;
		persistInt(value);
	}
	
	public void onSettingsActivityResult(int value)
	{
		changeValue(value);
	}
	
	public void setOnColorChangedListener(OnColorChangedListener l)
	{
		colorChangedListener = l;
	}
	
	public static class SavedState extends BaseSavedState
	{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}
			
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		
		public int value;
		
		public SavedState(Parcel source)
		{
			super(source);
			// Reads the int in the same order writeToParcel wrote it, after the superclass state.
			value = source.readInt();
		}
		
		public SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}
	}
}
