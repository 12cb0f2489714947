/*
 * Runs the screen where the signed-in member edits their profile: names, sex, relation status and
 * partner, birth date and its visibility, country, city and home town. onCreate binds the widgets,
 * seeds a three-country list, shows the cached name and starts a background fetch of the profile.
 * That fetch's callback fills the widgets and enables Save. Network work (profile, countries,
 * cities, save, cancelling a name request) runs on new threads through KApplication.session, and
 * results reach the widgets through runOnUiThread. The country list lives in static fields and
 * grows in steps (seeded, short, then full), with spinner position p mapping to list index p - 1.
 * Save first copies the widgets into the value fields with updateValueFields, and a successful
 * save sets RESULT_OK and finishes.
 */
package com.zaltatro.app;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatro.app.api.City;
import com.zaltatro.app.api.Country;
import com.zaltatro.app.api.NameRequest;
import com.zaltatro.app.api.ProfileInfo;
import com.zaltatro.app.api.SaveProdfileInfoResult;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {
	/**
	 * Request code used when MembersActivity is started to pick a partner; onActivityResult
	 * matches on it.
	 */
	private static final int SELECT_RELATION_PARTNER = 1; 
	
	public TextView tv_label_new_name;
	public TextView tv_label_cancel_request;
	public EditText ed_first_name;
	public EditText ed_last_name;
	public EditText ed_maiden_name;
	public View ll_edited_values;
	public Spinner sp_sex;
	public Spinner sp_status;
	public Spinner sp_country;
	public Spinner sp_bdate_visibility;
	public AutoCompleteTextView sp_city;
	public EditText ed_hometown;
	public LinearLayout ll_relation_partner;
	public LinearLayout ll_relation_partner_buttons;
	public TextView tv_relation_partner;
	
	/**
	 * Values sent by saveInThread. updateValueFields refreshes them from the widgets just before
	 * each save, and displayData seeds some of them from the loaded profile.
	 */
	public String first_name = null;
	public String last_name = null;
	public String maiden_name = null;
	/**
	 * Id of a pending name-change request, set only while that request is "processing";
	 * cancelRequestInThread sends it and onCancelRequestInUiThread clears it.
	 */
	public Long cancel_request_id = null;
	public Integer sex = null;
	public Integer relation = null;
	public Long relation_partner_id = null;
	public String bdate = null;
	public Integer bdate_visibility = null;
	public String home_town = null;
	public Integer country_id = null;
	public Integer city_id = null;
	
	/**
	 * Birth date parts with month stored 1-12, unlike DatePicker and Calendar which use 0-11; null
	 * or 0 in any part means no date is chosen.
	 */
	public Integer birth_day = null;
	public Integer birth_month = null;
	public Integer birth_year = null;
	public Button btn_bdate;
	public Button btn_save;
	public Button btn_cancel;
	
	/**
	 * Static, so the loaded list and its flags outlive this activity and are reused the next time
	 * the screen opens. countries_loaded means the short list has arrived and
	 * full_countries_loaded means the full list has. moreCountriesPosition is the spinner row that
	 * requests more countries.
	 */
	public static final ArrayList<Country> countries = new ArrayList<Country>();
	public static boolean countries_loaded = false;
	public static int moreCountriesPosition = 18;
	public static boolean full_countries_loaded = false;
	
	public final ArrayList<City> cities = new ArrayList<City>();
	
	/**
	 * When false, countries_callback does not pop the country dropdown open after a load;
	 * displayCountry clears it for loads it starts itself.
	 */
	public boolean allow_perform_click = true;
	
	/**
	 * Получение данных о профиле
	 */
	public final Callback get_profile_info_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			// Save is enabled only from ready with a non-null profile, so after an error it stays
			// disabled as set in onCreate.
			showProgressBar(false);
			
			super.error(ex);
			
			displayToast(R.string.toast_profile_failed_get_info);
		}

		@Override
		public void ready(Object result) {
			showProgressBar(false);

			final ProfileInfo profile = (ProfileInfo) result;

			if (profile != null) {
				// A null profile leaves the widgets and the disabled buttons as they were.
				displayDataInUiThread(profile);
				setEnabledButtonsInUI(true);
			}
		}
	};
	
	public final OnClickListener cancel_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	public final OnClickListener save_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Widgets are read before the buttons are disabled and the thread starts, so the
			// worker sees one consistent snapshot of the value fields.
			updateValueFields();
			
			setEnabledButtonsInUI(false);
			
			saveInThread();
		}
	};
	
	public final OnClickListener bdate_OnClickListener = new OnClickListener() {
		public void onClick(View v) {
			final int mYear;
			final int mMonth;
			final int mDay; 
			
			// A date is reused only when all three parts are positive; otherwise the picker opens
			// on 1 January 2000.
			if (birth_day != null && birth_day > 0 && birth_month != null && birth_month > 0 && birth_year != null && birth_year > 0) {
				mYear = birth_year;
				// DatePicker months run 0-11, so a stored 3 opens the picker on month index 2.
				mMonth = birth_month - 1;
				mDay = birth_day;
			} else {
				mYear = 2000;
				mMonth = 0;
				mDay = 1;
			}
			
			OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					birth_day = day;
					// Converted back to 1-12, so picking index 2 stores 3; bdate itself is rebuilt
					// only on save.
					birth_month = month + 1;
					birth_year = year;
					
					updateBdateButtonLabel();
				}
			};
			
			DatePickerDialog mDatePickerDialog = new DatePickerDialog(EditProfileActivity.this, mDateSetListener, mYear, mMonth, mDay);
			
			mDatePickerDialog.show();
		}
	};
	
	public final OnItemSelectedListener sex_change_listener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			// The spinner position itself is the sex code sent to the server, and
			// checkVisibilityMaidenTextBox reads it.
			sex = position;
			
			checkVisibilityMaidenTextBox();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}

	};
	
	public final OnItemSelectedListener status_change_listener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			// As with sex, the spinner position is the relation code, and it decides whether the
			// partner row is shown.
			relation = position;
			
			checkVisibilityRelationPartnerTextBox();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	};
	
	/**
	 * Возвращается результат сохранения данных профиля
	 */
	public final Callback save_profile_info_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			// Buttons are re-enabled on both outcomes so the user can retry or cancel.
			showProgressBar(false);
			setEnabledButtonsInUI(true);

			super.error(ex);

			displayToast(R.string.toast_profile_failed_change_info);
		}

		@Override
		public void ready(Object result) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);

			SaveProdfileInfoResult saveResult = (SaveProdfileInfoResult) result;

			// The save counts only when changed is 1. A name request that is neither "processing"
			// nor "success" shows the failure toast, and the screen stays open.
			if (saveResult != null && saveResult.changed == 1) {
				if (saveResult.nameRequest != null) {
					if ("processing".equals(saveResult.nameRequest.status)) {
						// Builds a toast confirming the request and naming the pending first and
						// last name; OnSavedInUiThread then shows it instead of the default text.
						final String message = getString(R.string.toast_request_accepted) + ". "
								+ getString(R.string.label_new_name) + " " + saveResult.nameRequest.first_name + " "
								+ saveResult.nameRequest.last_name + " " + getString(R.string.label_name_processing);

						OnSavedInUiThread(message);

					} else if ("success".equals(saveResult.nameRequest.status)) {
						OnSavedInUiThread(null);
					} else {
						displayToast(R.string.toast_profile_failed_change_info);
					}
				} else {
					OnSavedInUiThread(null);
				}
			} else {
				displayToast(R.string.toast_profile_failed_change_info);
			}
		}
	};
	
	public final OnClickListener change_relation_partner_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			intent.setClass(EditProfileActivity.this, MembersActivity.class);
			
			startActivityForResult(intent, SELECT_RELATION_PARTNER);
		}
	};
	
	public final OnClickListener delete_relation_partner_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses 0 rather than null, so the next save sends an explicit zero partner id.
			relation_partner_id = (long) 0;
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
		}
	};
	
	public final OnClickListener cancel_request_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons stay disabled until cancel_request_info_callback re-enables them.
			setEnabledButtonsInUI(false);
			
			cancelRequestInThread();
		}
	};
	
	public final Callback cancel_request_info_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);

			super.error(ex);
		}

		@Override
		public void ready(Object result) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);
			
			// Only ready hides the name-request labels; on error they stay visible and
			// cancel_request_id is kept.
			onCancelRequestInUiThread();
		}
	};
	
	public final OnItemSelectedListener sp_country_listener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			// Chooses between three rows: the "more" row of the short list fetches the full list.
			// Position 4 of the seeded list (blank, three countries, then "more") fetches the
			// short list. Any other row loads that country's cities, and position 0 clears them.
			if (countries_loaded && !full_countries_loaded && position == moreCountriesPosition) {
				loadCountries(1);
			} else if (!countries_loaded && position == 4) {
				loadCountries(0);
			} else {
				loadCitiesByCountry(position);
			}
			
			// Runs after every selection so the city field hides when the blank row is chosen.
			checkCityVisibility();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	};
	
	public final Callback countries_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);

			super.error(ex);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			showProgressBar(false);

			final ArrayList<Country> new_countries = (ArrayList<Country>) result;

			if (new_countries != null) {
				EditProfileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty reply keeps the current list, but the flags below still advance
						// one step.
						if (!new_countries.isEmpty()) {
							countries.clear();
							countries.addAll(new_countries);
						}

						// Each successful reply moves the state one step: seeded to short, then
						// short to full. A reply after the full list changes no flag.
						if (!countries_loaded && !full_countries_loaded) {
							countries_loaded = true;
							// The more row comes after the blank row and every listed country, so 25
							// countries put it at position 26. This must match the adapter built in
							// fillCountriesSpinner or sp_country_listener will miss the more row.
							moreCountriesPosition = countries.size() + 1;
						} else if (countries_loaded && !full_countries_loaded) {
							full_countries_loaded = true;
						}
					}
				});

				if (!isFinishing()) {
					// Posted after the list update above, so on the UI queue the spinner is
					// rebuilt from the new list and flags.
					EditProfileActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							fillCountries();

							// Re-enables the spinner that loadCountries disabled before fetching.
							disableCountriesSpinner(false);

							// May start the next load when the profile's country is still missing
							// from the list.
							displayCountry();

							if (allow_perform_click) {
								// производится клик для показа спиннера
								performClickCountriesSpinner();
							}
						}
					});
				}
			}
		}
	};
	
	public final Callback cities_callback = new Callback(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			// A null result is passed on; fillCities turns it into an empty list.
			final ArrayList<City> new_cities = (ArrayList<City>) result;

			if (!isFinishing()) {
				EditProfileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fillCities(new_cities);
					}
				});
			}
		}
	};
	
	public final OnItemClickListener sp_city_click_listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Looks the id up by the text now in the field rather than by position, since the
			// cities list holds the full reply and not only the visible suggestions.
			city_id = getCityIdByTitle(sp_city.getText().toString());
		}
	};
	
	public final TextWatcher sp_city_watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit drops the chosen city id, so free text has no id until a suggestion is
			// picked or updateValueFields matches it by name.
			city_id = 0;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Debounced: each change cancels the pending lookup and schedules a new one.
			getCitiesByTextWithDelay(s.toString());
		}
	};
	
	public Handler cities_handler = new Handler();

	/**
	 * Reads the field when it fires, not when scheduled, so only the text left 500 ms after the
	 * last edit is searched.
	 */
	public final Runnable startGetCitiesRunnable = new Runnable() {
		@Override
		public void run() {
			String text = sp_city.getText().toString();
			getCitiesByText(text);
		}
	};

	private void saveInThread() {
		showProgressBar(true);

		(new Thread(new Runnable() {
			public void run() {

				// Works on a local copy so the bdate field keeps its value. A date whose text ends
				// in ".0" is sent as null.
				String bdate_value = bdate;

				if (bdate_value != null && bdate_value.endsWith(".0")) {
					bdate_value = null;
				}

				// The fourth argument is the cancel-request id, left null here;
				// cancelRequestInThread uses the same call with only that argument set.
				KApplication.session.saveProfileInfo(first_name, last_name, maiden_name, null, sex, relation,
						relation_partner_id, bdate_value, bdate_visibility,
						home_town, country_id, city_id, save_profile_info_callback, EditProfileActivity.this
				);
			}
		})).start();
	}
		
	/**
	 * Returns early while finishing so a late reply shows no toast. An empty or null text falls
	 * back to the default success toast.
	 */
	public final void OnSavedInUiThread(final String text) {
		if (isFinishing()) {
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				if (!TextUtils.isEmpty(text)) {
					displayToast(text);
				} else {
					displayToast(R.string.toast_profile_info_changed);
				}

				setResult(RESULT_OK);

				finish();
			}
		});
	}
		
	public final void UpdateRelationPartner(long member_id) {
		// The id is stored even when the member is not in the local database; in that case only
		// the label shows nothing chosen.
		relation_partner_id = member_id;

		User partner = KApplication.db.fetchUser(member_id);

		if (partner != null) {
			tv_relation_partner.setText(
					getString(R.string.label_partner) + ": " + partner.first_name + " " + partner.last_name
			);
			ll_relation_partner_buttons.setVisibility(View.VISIBLE);
		} else {
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Name fields and the editable block become usable only once the server profile has arrived.
	 */
	public final void allowEdit() {
		ed_first_name.setEnabled(true);
		ed_last_name.setEnabled(true);

		ll_edited_values.setVisibility(View.VISIBLE);
	}
	
	public final void cancelRequestInThread() {
		showProgressBar(true);

		(new Thread(new Runnable() {
			public void run() {

				KApplication.session.saveProfileInfo(null, null, null, cancel_request_id, null, null, null, null, null, null, null,
						null, cancel_request_info_callback, EditProfileActivity.this);
			}
		})).start();
	}
	
	/**
	 * Turns automatic dropdown opening back on 500 ms later, after the selection made by
	 * displayCountry has been applied.
	 */
	public final void changeAllowPerformClickWithDelay() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				allow_perform_click = true;
			}
		}, 500);
	}
	
	public final void checkCityVisibility() {
		// Position 0 is the blank row, so the city field is shown only when a real country or the
		// "more" row is selected.
		boolean visible = sp_country.getSelectedItemPosition() > 0;
		sp_city.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (!visible) {
			// On this text field setSelection moves the cursor to the start; the typed text is
			// kept. updateValueFields sends city 0 while the field is hidden.
			sp_city.setSelection(0);
		}
	}
	
	public final void checkVisibilityMaidenTextBox() {
		// The maiden-name field is shown only for sex code 1, and a null code hides it.
		if (sex != null && sex == 1) {
			ed_maiden_name.setVisibility(View.VISIBLE);
		} else {
			ed_maiden_name.setVisibility(View.GONE);
		}
	}
	
	public final void checkVisibilityRelationPartnerTextBox() {
		// The partner row is shown for every relation code except 0, 1 and 6; null also hides it.
		if (relation != null
				&& relation != 0 && relation != 1
				&& relation != 6) {
			ll_relation_partner.setVisibility(View.VISIBLE);
		} else {
			ll_relation_partner.setVisibility(View.GONE);
		}
	}
	
	public final void disableCountriesSpinner(boolean disable) {
		// Guards calls that could arrive before onCreate has bound the spinner.
		if (sp_country == null) {
			return;
		}

		sp_country.setEnabled(!disable);
	}
	
	/**
	 * Selects the profile's country. If it isn't in the current list and the full list isn't
	 * loaded, this fetches the next list (short, then full) and suppresses the automatic spinner
	 * opening. countries_callback calls this again once the list arrives.
	 */
	public final void displayCountry() {
		if (country_id == null) {
			return;
		}

		int country_position = getCountryPosition();

		// Position 0 means the country is not in the current list. Once the full list is loaded no
		// more loads are started, and the blank row is selected.
		if (country_position == 0 && !full_countries_loaded) {
			allow_perform_click = false;

			if (countries_loaded) {
				loadCountries(1);
			} else {
				loadCountries(0);
			}
		} else {
			sp_country.setSelection(country_position);
			if (!full_countries_loaded) {
				changeAllowPerformClickWithDelay();
			}
		}
	}
	
	public final void displayData(final ProfileInfo profile) {
		/**
		 * Отображаем возможность отредактировать данные (обычно после успешной загрузки)
		 */
		allowEdit();

		// A processing request with an id shows the pending name and the cancel link. A declined
		// request shows a declined notice, and any other status leaves the label's existing text.
		if (profile.nameRequest != null) {
			tv_label_new_name.setVisibility(View.VISIBLE);

			if (profile.nameRequest.id != null && profile.nameRequest.status.equals("processing")) {
				tv_label_cancel_request.setVisibility(View.VISIBLE);
				cancel_request_id = profile.nameRequest.id;
				String message = getString(R.string.label_new_name) + " " + profile.nameRequest.first_name + " "
						+ profile.nameRequest.last_name + " " + getString(R.string.label_name_processing);
				tv_label_new_name.setText(message);
			} else if (profile.nameRequest.status.equals("declined")) {
				String message = getString(R.string.label_request_change_name) + " "
						+ getString(R.string.label_name_declined);
				tv_label_new_name.setText(message);
			}
		} else {
			tv_label_new_name.setVisibility(View.GONE);
		}
		ed_first_name.setText(profile.first_name);
		ed_last_name.setText(profile.last_name);
		ed_maiden_name.setText(profile.maiden_name);
		// Setting the spinners also fires sex_change_listener and status_change_listener, which
		// update sex and relation.
		if (profile.sex != null) {
			sp_sex.setSelection(profile.sex);
		}
		if (profile.relation != null) {
			sp_status.setSelection(profile.relation);
		}
		if (profile.relation != null) {
			relation = profile.relation;
		}

		if (profile.relation_partner_id != null) {
			relation_partner_id = profile.relation_partner_id;
			tv_relation_partner.setText(getString(R.string.label_partner) + ": " + profile.relation_partner_first_name
					+ " " + profile.relation_partner_last_name);
			ll_relation_partner_buttons.setVisibility(View.VISIBLE);
		} else {
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
		}

		if (profile.birthdate != null) {
			try {
				// The split takes a literal dot. "5.3.1990" gives day 5, month 3, year 1990; any
				// other number of parts leaves the date unset.
				String[] birth_values = profile.birthdate.split("\\.");
				if (birth_values.length == 3) {
					birth_day = Integer.parseInt(birth_values[0]);
					birth_month = Integer.parseInt(birth_values[1]);
					birth_year = Integer.parseInt(birth_values[2]);

					bdate = profile.birthdate;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}

		// Called even without a birth date, so the button shows the "not selected" text.
		updateBdateButtonLabel();

		sp_bdate_visibility.setSelection(profile.birthdate_visibility);
		if (profile.country != null) {
			country_id = profile.country;

			// The country is matched against the current list, which can start the short or full
			// list load.
			displayCountry();
		}
		if (profile.city != null) {
			city_id = profile.city;

			sp_city.setText(profile.title_city);
		}
		if (profile.home_town != null) {
			home_town = profile.home_town;

			ed_hometown.setText(home_town);
		}

		// Run last because they depend on sex and relation as set above.
		checkVisibilityMaidenTextBox();
		checkVisibilityRelationPartnerTextBox();
	}
	
	public final void displayDataInUiThread(final ProfileInfo profile) {
		if (isFinishing()) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayData(profile);
			}
		});
	}
	
	/**
	 * Отобразить сначала имя из кеша
	 */
	public final void displayNameFromCache() {
		long member_id = 0;
		
		try {
			// The member id comes from the session as text. A non-numeric id or a user missing
			// from the local database lands in the catch, and the name fields stay empty until the
			// server reply.
			member_id = Long.parseLong(KApplication.session.getMid());
			
			User currentUser = KApplication.db.fetchUser(member_id);
			
			ed_first_name.setText(currentUser.first_name);
			ed_last_name.setText(currentUser.last_name);
		} catch (Throwable e) {
			e.printStackTrace();

			Helper.reportError(e);
		}
	}
	
	public final void fillCities(ArrayList<City> new_cities) {
		cities.clear();

		// Null or empty input leaves the list empty, which gives an empty suggestion adapter.
		if (new_cities != null && !new_cities.isEmpty()) {
			cities.addAll(new_cities);
		}

		fillCitiesSpinner();
	}
	
	public final void fillCitiesSpinner() {
		String[] values = new String[cities.size()];
		for (int i = 0; i < cities.size(); i++) {
			values[i] = cities.get(i).name;
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values);
		sp_city.setAdapter(arrayAdapter);
	}

	public final void fillCountries() {
		// Seeds the three fallback countries only before any list has loaded. Since the list is
		// static, a later visit keeps the loaded countries.
		if (!countries_loaded && !full_countries_loaded) {
			countries.clear();

			Country russia = new Country();
			russia.cid = 1;
			russia.name = getString(R.string.label_russia);

			Country ukraine = new Country();
			ukraine.cid = 2;
			ukraine.name = getString(R.string.label_ukraine);

			Country belarus = new Country();
			belarus.cid = 3;
			belarus.name = getString(R.string.label_belarus);

			countries.add(russia);
			countries.add(ukraine);
			countries.add(belarus);
		}
		// The seeded countries are offered as well as the loaded ones.
		fillCountriesSpinner();
	}
	
	public final void fillCountriesSpinner() {
		// Extra rows beyond the countries: the blank row always, plus the "more" row until the
		// full list is loaded. For 3 countries not fully loaded the array has 5 rows, with "more"
		// at index 4.
		int countries_count = full_countries_loaded ? 1 : 2;
		String[] values = new String[countries.size() + countries_count];
		
		values[0] = "";
		// The loop bound equals countries.size(), and country i goes to row i + 1;
		// getCountryByPosition and getCountryPosition rely on this offset.
		for (int i = 0; i < values.length - countries_count; i++) {
			values[i + 1] = countries.get(i).name;
		}
		
		if (!full_countries_loaded) {
			values[values.length - 1] = getString(R.string.label_more_countries);
		}
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_country.setAdapter(arrayAdapter);
	}
	
	public final void getCitiesByText(final String text) {
		if (isFinishing()) {
			return;
		}

		// Skips only when nothing is selected. The blank row becomes country 0 through
		// getCountryByPosition(-1).
		if (sp_country.getSelectedItemPosition() > -1) {
			final int country_id = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);

			(new Thread(new Runnable() {
				public void run() {

					String new_text = null;
					// Texts shorter than two characters are sent as null, so the query is by
					// country alone.
					if (text != null && text.length() > 1) {
						new_text = text;
					}

					KApplication.session.getCitiesByCountry(country_id, new_text, cities_callback, EditProfileActivity.this);
				}
			})).start();
		}
	}
	
	public final void getCitiesByTextWithDelay(final String text) {
		// Null after onDestroy, so edits made during teardown schedule no lookup.
		if (cities_handler != null) {
			cities_handler.removeCallbacks(startGetCitiesRunnable);
			cities_handler.postDelayed(startGetCitiesRunnable, 500);
		}
	}
	
	public final int getCityIdByTitle(String name) {
		if (!cities.isEmpty()) {
			for (City city : cities) {
				// Case-insensitive exact match, first hit wins: "abc" matches a city named "ABC".
				// No match gives 0.
				if (city.name.toLowerCase().equals(name.toLowerCase())) {
					return (int) city.cid;
				}
			}
		}

		return 0;
	}
	
	public final int getCountryByPosition(int position) {
		// Out-of-range positions give 0, which covers -1 for the blank row and size() for the
		// "more" row.
		if (!countries.isEmpty() && position < countries.size() && position > -1) {
			Country country = countries.get(position);

			return (int) country.cid;
		}

		return 0;
	}
	
	public final int getCountryPosition() {
		// A null or non-positive id maps to the blank row.
		if (country_id == null || country_id <= 0) {
			return 0;
		}

		int position = 0;
		
		if (!countries.isEmpty()) {
			for (Country country : countries) {
				if ((int) country.cid == country_id) {
					// Converts list index to spinner row by adding one for the blank row.
					return position + 1;
				}

				position++;
			}
		}
		
		return 0;
	}
	
	public final void getProfileInfoInThread() {
		showProgressBar(true);

		(new Thread(new Runnable() {
			public void run() {

				KApplication.session.getProfileInfo(get_profile_info_callback, EditProfileActivity.this);
			}
		})).start();
	}
	
	public final void loadCitiesByCountry(int position) {
		// Position 0 is the blank row, so the city list is cleared instead of fetched.
		if (position <= 0) { // no select country
			fillCities(null);

			return;
		}

		// Resolved on the calling thread, before the worker starts, from the list as it is now.
		final int country_id = getCountryByPosition(position - 1);

		(new Thread(new Runnable() {
			public void run() {

				KApplication.session.getCitiesByCountry(country_id, null, cities_callback, EditProfileActivity.this);
			}
		})).start();
	}
	
	public final void loadCountries(final int need_full) {
		// The spinner stays disabled until countries_callback fills it.
		showProgressBar(true);

		disableCountriesSpinner(true);

		(new Thread(new Runnable() {
			public void run() {

				String codes = null;

				// need_full 0 asks for a fixed code list (the short list); 1 sends null codes for
				// the full list.
				if (need_full == 0) {
					codes = "RU,BY,UA,KZ,DE,US,MD,PL,GB,BR,TR,AM,IT,RS,RO,GE,FR,TJ,EE,AZ,KG,UZ,TM,MD,IL";
				}

				KApplication.session.getCountriesByCode(need_full, codes, countries_callback, EditProfileActivity.this);
			}
		})).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case SELECT_RELATION_PARTNER:
			if (resultCode == RESULT_OK) {
				// A missing extra defaults to 0, and only positive ids replace the partner.
				long member_id = data.getLongExtra("com.zaltatro.app.member_id", 0);

				if (member_id > 0) {
					UpdateRelationPartner(member_id);
				}
			}
			break;
		default:
			break;
		}
	}
	
	public final void onCancelRequestInUiThread() {
		if (isFinishing()) {
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				// Clearing the id and hiding both labels keeps a later save or tap from referring
				// to the cancelled request.
				cancel_request_id = null;
				tv_label_new_name.setVisibility(View.GONE);
				tv_label_cancel_request.setVisibility(View.GONE);

				displayToast(R.string.toast_request_canceled);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_layout);
		
		setHeaderTitle(R.string.label_editing_profile);
		setButtonsBg();
        
        tv_label_new_name = (TextView) findViewById(R.id.tv_label_new_name);

        tv_label_cancel_request = (TextView) findViewById(R.id.tv_label_cancel_request);
		tv_label_cancel_request.setOnClickListener(cancel_request_OnClickListener);
        
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListener);

		btn_save = (Button) findViewById(R.id.btn_done);
		btn_save.setOnClickListener(save_OnClickListener);

		ed_first_name = (EditText) findViewById(R.id.ed_first_name);
		ed_last_name = (EditText) findViewById(R.id.ed_last_name);
		ed_maiden_name = (EditText) findViewById(R.id.ed_maiden_name);
		
		ll_edited_values = findViewById(R.id.ll_edited_values);
		
		sp_sex = (Spinner) findViewById(R.id.sp_sex);
		sp_sex.setOnItemSelectedListener(sex_change_listener);

		sp_status = (Spinner) findViewById(R.id.sp_status);
		sp_status.setOnItemSelectedListener(status_change_listener);

		btn_bdate = (Button) findViewById(R.id.btn_bdate);
		btn_bdate.setOnClickListener(bdate_OnClickListener);
		
		sp_bdate_visibility = (Spinner) findViewById(R.id.sp_birth_visibility);

        sp_country = (Spinner) findViewById(R.id.sp_country);
		sp_country.setOnItemSelectedListener(sp_country_listener);

		sp_city = (AutoCompleteTextView) findViewById(R.id.sp_city);
		sp_city.setOnItemClickListener(sp_city_click_listener);
		sp_city.addTextChangedListener(sp_city_watcher);

		ed_hometown = (EditText) findViewById(R.id.ed_hometown);
		
		/**
		 * Поля для указания половинки
		 */
		ll_relation_partner = (LinearLayout) findViewById(R.id.ll_relation_partner);
		ll_relation_partner_buttons = (LinearLayout) findViewById(R.id.ll_relation_partner_buttons);
		tv_relation_partner = (TextView) findViewById(R.id.tv_relation_partner);
		TextView tv_label_change_partner = (TextView) findViewById(R.id.tv_label_change_partner);
		TextView tv_label_delete_partner = (TextView) findViewById(R.id.tv_label_delete_partner);
		
		tv_relation_partner.setOnClickListener(change_relation_partner_OnClickListener);
		tv_label_change_partner.setOnClickListener(change_relation_partner_OnClickListener);
		tv_label_delete_partner.setOnClickListener(delete_relation_partner_OnClickListener);
		
		// Save and Cancel stay disabled until the profile arrives in get_profile_info_callback.
		setEnabledButtonsInUI(false);
		
		// Builds the country spinner from the seeded or static list before the profile is known;
		// displayCountry selects the entry later.
		fillCountries();
		
		// Shows cached names at once, and displayData overwrites them when the server reply
		// arrives.
		displayNameFromCache();
		
		getProfileInfoInThread();
	}
	
	@Override
	public void onDestroy() {
		// Detaching the watcher and nulling the handler stop new city lookups from being scheduled
		// after destruction.
		sp_city.removeTextChangedListener(sp_city_watcher);
		cities_handler = null;

		super.onDestroy();
	}
	
	public final void performClickCountriesSpinner() {
		if (sp_country == null) {
			return;
		}

		Handler handler = new Handler();
		// Opens the dropdown 300 ms later, after the new adapter has been set by fillCountries.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sp_country.performClick();
			}
		}, 300);
	}
	
	public final void setEnabledButtonsInUI(final boolean enabled) {
        // Posted to the UI thread because callbacks and click handlers both call this.
        runOnUiThread(new Runnable() {
            public void run() {
            	btn_save.setEnabled(enabled);
                btn_cancel.setEnabled(enabled);
            }
        });
    }
	
	public final void updateBdateButtonLabel() {
		String value = null;
		if (birth_day != null && birth_day > 0 && birth_month != null && birth_month > 0 && birth_year != null
				&& birth_year > 0) {
			Calendar calendar = Calendar.getInstance();
			// Calendar months are 0-based, hence the minus one.
			calendar.set(birth_year, birth_month - 1, birth_day);
			// Uses the default locale, so 5, 3 and 1990 show as "5 March 1990" in English.
			SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
			value = format.format(calendar.getTime());
		} else {
			value = getString(R.string.label_no_selected);
		}

		btn_bdate.setText(value);
	}
	
	public final void updateValueFields() {
		first_name = ed_first_name.getText().toString();
		last_name = ed_last_name.getText().toString();
		maiden_name = ed_maiden_name.getText().toString();

		if (sp_sex.getSelectedItemPosition() > -1) {
			sex = sp_sex.getSelectedItemPosition();
		}

		if (sp_status.getSelectedItemPosition() > -1) {
			relation = sp_status.getSelectedItemPosition();
		}

		// Rebuilt only when all three parts are non-zero and never padded, so 5 March 1990 becomes
		// "5.3.1990". Otherwise the earlier value, for example one loaded from the profile, is
		// kept.
		if (birth_day != null && birth_day != 0 && birth_month != null && birth_month != 0 && birth_year != null
				&& birth_year != 0) {
			bdate = birth_day + "." + birth_month + "." + birth_year;
		}

		bdate_visibility = sp_bdate_visibility.getSelectedItemPosition();

		if (sp_country.getSelectedItemPosition() > -1) {
			// The "more" row maps past the end of the list and gives 0, the same as the blank row.
			country_id = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);

			if (sp_city.getVisibility() == View.VISIBLE) {
				// Re-matches the typed title even if a suggestion was clicked, so text edited
				// after the click still gets the right id or 0.
				city_id = getCityIdByTitle(sp_city.getText().toString());
			} else {
				city_id = 0;
			}
		}

		home_town = ed_hometown.getText().toString();
	}
}
