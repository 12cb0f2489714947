/*
 * Keeps a non-negative integer in the default shared preferences under pref_name. The value is
 * loaded when the Counter is built. Each setValue clamps the value, saves it with apply and
 * notifies the listener.
 */
package com.zaltatro.app;

import android.preference.PreferenceManager;

public class Counter {
	
	public Counter(String name) {
		pref_name = name;
		load();
	}

	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value >= 0 ? value : 0;
		save();
		if(listener != null) {
			listener.changed(this.value);
		}
	}

	/**
	 * Goes through setValue, so the result never drops below 0; for example, 3 decreased by 5
	 * gives 0.
	 */
	public void decrease(int value) {
		setValue(this.value - value);
	}
	
	public final void load() {
		value = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt(pref_name, 0);
	}
	
	public final void save() {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt(pref_name, value).apply();
	}
	
	public final String pref_name;
	public int value;
	public CounterListener listener;
	
	public interface CounterListener {
		void changed(int value);
	}
}
