/*
 * Lets the user build a set of people-search filters and returns them to the caller as Intent
 * extras, together with a short summary label. The filters are sort, country, city or hometown,
 * university, sex, status, age range, birth date, online and photo flags, and free-text religion,
 * company and position. onCreate reads the incoming extras into fields, fills the spinners and
 * pushes the fields into the views through setViews; readValues does the reverse when a search is
 * confirmed. Country, city and university lists are fetched through KApplication.session on
 * background threads and applied on the UI thread by callbacks. Country list state is static, so
 * it outlives one opening of the screen, and typing a city starts a debounced search through a
 * Handler.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatro.app.api.City;
import com.zaltatro.app.api.Country;
import com.zaltatro.app.session.Callback;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class SearchParamsActivity extends BaseActivity
{
	/**
	 * Downloaded countries, shared by every instance; spinner position p (p >= 1) maps to
	 * countries.get(p - 1) because position 0 is a blank entry.
	 */
	public static final ArrayList countries = new ArrayList();
	/**
	 * Set by the first successful country download, which fetches the short list;
	 * full_countries_loaded is set by the second, which fetches the whole list.
	 */
	public static boolean countries_loaded = false;
	public static boolean full_countries_loaded = false;
	public static ArrayList univers = new ArrayList();
	/**
	 * Spinner position of the "more countries" entry; the first country download overwrites it
	 * with list size + 1.
	 */
	public static int moreCountriesPosition = 18;

	/**
	 * Lower-cased city text of the last search or pick; static, so it survives into the next
	 * opening unless clearValues or onCreate resets it.
	 */
	public static String city_query = null;


	/**
	 * Filter values. For most of them 0 or null means "not set", and the numeric ones map to
	 * spinner positions as shown in readValues and setViews.
	 */
	public Integer sort = null;
	public Integer city = null;
	public Integer country = null;
	/**
	 * Id of the chosen university, taken from a City entry in univers; 0 when none is chosen.
	 */
	public long univer = 0;
	public String hometown = null;
	public Integer university_country = null;
	public Integer university = null;
	public Integer university_year = null;
	public Integer sex = null;
	public Integer status = null;
	public Integer age_from = null;
	public Integer age_to = null;
	public Integer birth_day = null;
	public Integer birth_month = null;
	public Integer birth_year = null;
	public Integer online = null;
	public Integer has_photo = null;
	public Integer school_country = null;
	public Integer school_city = null;
	public Integer school = null;
	public Integer school_year = null;
	public String religion = null;
	public String company = null;
	public String position = null; 

	public Spinner sp_sort;
	public Spinner sp_country;
	public Spinner sp_univers;
	public Spinner sp_sex;
	public Spinner sp_status;
	public Spinner sp_from_ago;
	public Spinner sp_to_ago;
	public Spinner sp_birth_day;
	public Spinner sp_birth_month;
	public Spinner sp_birth_year;

	public AutoCompleteTextView ed_hometown;

	public CheckBox cb_only_online;
	public CheckBox cb_only_photo;

	public EditText ed_religion;
	public EditText ed_company;
	public EditText ed_position;

	public final ArrayList cities = new ArrayList();

	/**
	 * Summary such as "Country, City, ..." built by setLabelForButton and returned with the key
	 * com.zaltatro.app.label_for_button.
	 */
	public String label_for_button = null;
	
	/**
	 * Posts the debounced city search; onDestroy sets it to null.
	 */
	public Handler handler = new Handler();


	/**
	 * While true, startCitySearchRunnable returns without querying. It is set after programmatic
	 * text changes and city picks, and cleared by the text watcher when the user types.
	 */
	public boolean noAllowSearchCity = true;
	/**
	 * Set only by a typed search, so only those results open the dropdown; a country change clears
	 * it.
	 */
	public boolean showDropDown = false;

	/**
	 * Calendar year taken in onCreate; the birth-year spinner and its position mapping both count
	 * down from it.
	 */
	public int  current_year;

	
	/**
	 * Copies the views into the filter fields; it must run before setLabelForButton and
	 * getDataIntentFromValues, which read the fields.
	 */
	private void readValues()
	{
		sort = Integer.valueOf(sp_sort.getSelectedItemPosition());
		// Spinner position 0 is blank, so position p is list index p - 1; the blank entry gives
		// index -1, which getCountryByPosition turns into 0.
		country = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);
		// A university applies only when a city is chosen; the spinner's blank entry at position 0
		// shifts the list index by one.
		if((city.intValue() != 0) && (sp_univers.getSelectedItemPosition() > 0))
			univer = ((City)univers.get(sp_univers.getSelectedItemPosition() - 1)).cid;
		else
			univer = 0;
		// 0 is View.VISIBLE. Free text is kept as hometown only when no list city was picked; once
		// a city id is set, hometown is sent as null.
		if(ed_hometown.getVisibility() == 0){
			
			hometown = (city.intValue()== 0) ? ed_hometown.getText().toString(): null;

		}else{
			hometown = null;
			// A hidden hometown field means no country is selected, so any city id is dropped.
			city = Integer.valueOf(0);
		}
		sex = Integer.valueOf(sp_sex.getSelectedItemPosition());
		status = Integer.valueOf(sp_status.getSelectedItemPosition());
		// Age spinner position p stands for age 13 + p, for example position 1 is 14 and position
		// 67 is 80, matching fillSpinners; position 0 gives 0, meaning no limit.
		age_from = Integer.valueOf(sp_from_ago.getSelectedItemPosition() <= 0 ? 0 : 13 + sp_from_ago.getSelectedItemPosition());
		age_to = Integer.valueOf(sp_to_ago.getSelectedItemPosition() <= 0 ? 0 : 13 + sp_to_ago.getSelectedItemPosition());

		birth_day = Integer.valueOf(sp_birth_day.getSelectedItemPosition() <= 0 ? 0 : sp_birth_day.getSelectedItemPosition());
		birth_month = Integer.valueOf(sp_birth_month.getSelectedItemPosition() <= 0 ? 0 : sp_birth_month.getSelectedItemPosition());
		// Birth-year position p stands for current_year - 13 - p, so position 1 is current_year -
		// 14, the first year fillSpinners lists.
		birth_year = Integer.valueOf(sp_birth_year.getSelectedItemPosition() <= 0 ? 0 : current_year - 13 - sp_birth_year.getSelectedItemPosition());
		online = Integer.valueOf(cb_only_online.isChecked() ? 1 : 0);
		has_photo = Integer.valueOf(cb_only_photo.isChecked() ? 1 : 0);
		religion = ed_religion.getText().toString();
		company = ed_company.getText().toString();
		position = ed_position.getText().toString();
	}
	
    /**
     * Pushes the filter fields into the views, using the inverse of the readValues mappings. It
     * unboxes the numeric fields, so they must be non-null, and the spinners must already have
     * adapters so the positions are in range.
     */
    private void setViews()
    {    	
    	sp_sort.setSelection(sort.intValue());
    	sp_country.setSelection(getCountryPosition());
    	
    	// setText fires ed_hometown_watcher, which sets city to 0, hides the university row and
    	// schedules a city search.
    	ed_hometown.setText(hometown);
    	
    	// Set after the setText above so that the search the watcher scheduled returns without
    	// querying.
    	noAllowSearchCity = true;
     	sp_sex.setSelection(sex.intValue());
     	sp_status.setSelection(status.intValue());
     	// Inverse of the age mapping: age 20 selects position 7.
     	sp_from_ago.setSelection(age_from > 0 ?  age_from - 13: 0);
     	sp_to_ago.setSelection(age_to > 0 ? age_to - 13 : 0);
     	sp_birth_day.setSelection(birth_day > 0 ? birth_day : 0 );
     	sp_birth_month.setSelection(birth_month > 0 ? birth_month : 0 );
     	// Inverse of the birth-year mapping: current_year - 14 selects position 1.
     	sp_birth_year.setSelection(birth_year > 0 ? current_year - 13 - birth_year : 0 );
     	cb_only_online.setChecked(1 == online.intValue() ? true : false);
      	cb_only_photo.setChecked(1 == has_photo.intValue() ? true : false);
      	ed_religion.setText(religion);
      	ed_company.setText(company);
      	ed_position.setText(position);
      	
	
      	showHideUniver();
        // univer is a long id; the match is located in univers and shifted by one for the blank
        // entry. With an empty list, nothing gets selected.
        if(univer != 0)
        {	
            for(Iterator iterator = univers.iterator(); iterator.hasNext();)
            {
                City c = (City)iterator.next();
                if(c.cid == univer)
                    sp_univers.setSelection(univers.indexOf(c) + 1);
            }

        }
        
    }
    
    /**
     * Resets every filter to "not set", including the static city_query; callers follow it with
     * setViews so the views show the reset values.
     */
    private void clearValues()
    {
    	sort = Integer.valueOf(0);
    	country = Integer.valueOf(0);
    	univer = 0;
    	city = 0;
    	hometown = null;
    	sex = Integer.valueOf(0);
    	status = Integer.valueOf(0);
    	age_from = Integer.valueOf(0);
    	age_to = Integer.valueOf(0);
    	birth_day = Integer.valueOf(0);
    	birth_month = Integer.valueOf(0);
    	birth_year = Integer.valueOf(0);
    	online = Integer.valueOf(0);
    	has_photo = Integer.valueOf(0);
    	religion = null;
    	company = null;
    	position = null;
    	label_for_button = null;
    	city_query = null;
    }
    
    /**
     * Builds label_for_button from the name of the selected country, the current hometown text and
     * a trailing ", ..." when any other filter is set. For example, country "A", text "B" and
     * age_from 20 give "A, B, ...". No country and empty text leave it null, whatever the other
     * filters are.
     */
    public final void setLabelForButton()
    {
    	label_for_button = null;
    	if(country != null && country.intValue() > 0)
    	{
    	Iterator iterator1 = countries.iterator();
    	// Labeled block: the loop stops at the first Country whose cid equals country, and running
    	// off the end breaks past the assignment, so label_for_button stays null.
    	infinity:
            {
                Country c;
                do
                {
                    if(!iterator1.hasNext())
                        break infinity;
                    c = (Country)iterator1.next();
                } while((int)c.cid != country.intValue());
                label_for_button = c.name;
            }

        }

        // Reads the live text of the field rather than the hometown field, so a city chosen from
        // the list also shows in the label.
        String city = ed_hometown.getText().toString();
        if(Helper.isNotEmpty(city)){
        	if(label_for_button != null)
        		label_for_button = (new StringBuilder()).append(label_for_button).append(", ").append(city).toString();
         else
             label_for_button = city;
        }
       
        if(Helper.isNotEmpty(label_for_button))
        	if(Helper.isNotEmpty(religion) || Helper.isNotEmpty(position) || Helper.isNotEmpty(company) || online.intValue() > 0 || has_photo.intValue() > 0 || age_from.intValue() > 0 || age_to.intValue() > 0 || birth_day.intValue() > 0 || birth_month.intValue() > 0 || birth_year.intValue() > 0)
        		label_for_button = (new StringBuilder()).append(label_for_button).append(", ...").toString();
    }
    
	
    /**
     * Maps the country id to its spinner position, which is the list index + 1 for the blank
     * entry; it returns 0 (blank) when the id is unset or not found, or when the list is empty.
     */
    private int getCountryPosition()
    {
    
    	if((country != null) && (country.intValue() > 0) && (!countries.isEmpty()))
        {
        	int index = 0;
        	
            for(Iterator iterator1 = countries.iterator(); iterator1.hasNext();){
            	Country c = (Country)iterator1.next();
            	if((int)c.cid == country.intValue())
            		return index + 1;
            	index++;
            }
            
        }
        return 0;
    }
    
    
    /**
     * Takes a zero-based list index, not a spinner position, and returns that country's cid; it
     * returns 0 for out-of-range indexes such as -1.
     */
    private int getCountryByPosition(int pos)
    {
        if(!countries.isEmpty() && pos < countries.size() && pos > -1)
            return (int)((Country)countries.get(pos)).cid;
        else
            return 0;
    }
    
    /**
     * Takes a spinner position. Position 0 empties the city list at once; any other position
     * starts a background fetch whose result arrives in cities_callback.
     */
    private void loadCitiesByCountry(final int pos)
    {
    	if(pos <= 0)
    	{
    		fillCities(null);
    		return;
    	}
  
    	final int cid = getCountryByPosition(pos - 1);
    	
    	// Copies the static query into a final local so the thread uses the value from the moment
    	// the fetch was requested.
    	final String cityQuery = !TextUtils.isEmpty(city_query) ? city_query : null; 
    	
    	(new Thread(new Runnable()
         {

             public void run()
             {
                 KApplication.session.getCitiesByCountry(cid, cityQuery, cities_callback, SearchParamsActivity.this);
            		
             
             }

         }
        )).start();
        
    }

    /**
     * Picks among three actions: opening the "more countries" entry after the short list downloads
     * the full list; position 4 before any download fetches the short list; any other choice loads
     * that country's cities. The hometown field is shown or hidden afterwards in every case.
     */
    public final AdapterView.OnItemSelectedListener sp_country_listener = new AdapterView.OnItemSelectedListener()
    {

        public void onItemSelected(AdapterView parent, View view, int position, long id)
        {
           
        	if(countries_loaded && !full_countries_loaded && position == moreCountriesPosition)
                loadCountries(1);
            else
            if(!countries_loaded && position == 4)
                loadCountries(0);
            else
            {
                showDropDown = false;
                loadCitiesByCountry(position);
            }
           
           checkCityVisibility();
        }

        public void onNothingSelected(AdapterView parent)
        {
        }


    };
    
 
    /**
     * Resolves the picked suggestion to a city id. With a CitySpinnerAdapter, the item id is the
     * city id. With the plain name adapter there are no ids, so the text is matched against cities
     * by name, ignoring case, and the first match wins. With no match, city keeps its previous
     * value.
     */
    public final AdapterView.OnItemClickListener ed_hometown_click_listener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			city_query = ed_hometown.getText().toString().toLowerCase();
			
			if(
					ed_hometown.getAdapter() != null &&
					(ed_hometown.getAdapter() instanceof CitySpinnerAdapter)
			)
			{
				city = (int)id;
			}
			else
			{
				for(Iterator iterator1 = cities.iterator(); iterator1.hasNext();)
				{
					City c = (City)iterator1.next();
					if(city_query.equals(c.name.toLowerCase()))
					{
						city = (int)c.cid;
						break;
					}
				}
			}

			// Blocks the search that the suggestion's text change has scheduled, then shows the
			// university row and fetches universities for the city.
			noAllowSearchCity = true;
			showHideUniver();
			downloadUnivers();
		}
    };
    
    /**
     * Opens the country dropdown after 300 ms, so the newly set adapter is in place first.
     */
    private void performClickCountriesSpinner()
    {
    	if(sp_country != null)
    	{
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                public void run()
                {
                    sp_country.performClick();
                }

            }, 300L);
    	}
    }
    
    private void disableCountriesSpinner(boolean disable)
    {
    	if(sp_country == null)
    		return;
    	
    	sp_country.setEnabled(!disable);
    	
    }
    
    private void enableCountriesSpinnerLater()
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			disableCountriesSpinner(false);
    		}
    	});
    }
    
    /**
     * need_full 0 requests the fixed list of country codes below; 1 passes null ids to request the
     * full list. The spinner stays disabled until countries_callback or its error path re-enables
     * it.
     */
    private void loadCountries(final int need_full)
    {
    	showProgressBar(true);
    	disableCountriesSpinner(true);
    	(new Thread(new Runnable()
        {

            public void run()
            {
            	String ids = null;
            	if(need_full == 0)
            		ids = "RU,BY,UA,KZ,DE,US,MD,PL,GB,BR,TR,AM,IT,RS,RO,GE,FR,TJ,EE,AZ,KG,UZ,TM,MD,IL";
            	
            	
            	KApplication.session.getCountriesByCode(need_full, ids,  countries_callback, SearchParamsActivity.this);
            
            
            }

        }
        )).start();
    }
    
    /**
     * Moves the country state forward. A non-empty result replaces countries, and the first result
     * also places "more countries" at list size + 1, so 10 countries put it at position 11. A null
     * result only re-enables the spinner.
     */
    public final Callback countries_callback = new Callback(this)
    {

        public void ready(Object object)
        {
        	showProgressBar(false);
        	final ArrayList list = (ArrayList)object;
        	if(list == null)
        		enableCountriesSpinnerLater();
        	if(list != null)
        	{
        		if(!list.isEmpty())
        		{
        			countries.clear();
        			countries.addAll(list);
        			
        		}
        		// The flags move forward even when the list came back empty, in which case the
        		// previous countries stay in use.
        		if(!countries_loaded && !full_countries_loaded)
        		{
        			countries_loaded = true;
        			moreCountriesPosition = list.size() + 1;
        		}
        		else
        			if(countries_loaded && !full_countries_loaded)
        				full_countries_loaded = true;
        		if(!isFinishing())
        		{
        			// Adapter changes must happen on the UI thread; after refilling, the dropdown
        			// opens again so the user can carry on choosing.
        			runOnUiThread(new Runnable()
        			{

        				public void run()
        				{
        					fillCountries();
        					disableCountriesSpinner(false);
        					performClickCountriesSpinner();
        				}

        			}
        					);

        		}
        	}
        }
        public void error(Throwable throwable)
        {
        	showProgressBar(false);
        	enableCountriesSpinnerLater();
            super.error(throwable);
        }

    };

    
    /**
     * Order matters: the fields are read, then the label is built from them, then they are packed
     * into the result before the screen closes.
     */
    private void onSearch()
    {
    	readValues();
    	setLabelForButton();
    	Intent intent = getDataIntentFromValues();
    	setResult(RESULT_OK, intent);
    	finish();
    }

    /**
     * These keys must match the ones onCreate reads; only univer uses an unprefixed key and is
     * stored as a long.
     */
    private Intent getDataIntentFromValues()
    {
    	Intent intent = new Intent();
    	
    	intent.putExtra("com.zaltatro.app.sort", sort);
    	intent.putExtra("com.zaltatro.app.city", city);
    	intent.putExtra("com.zaltatro.app.country", country);
    	intent.putExtra("univer", univer);
    	intent.putExtra("com.zaltatro.app.hometown", hometown);
    	
    	intent.putExtra("com.zaltatro.app.university_country", university_country);
    	intent.putExtra("com.zaltatro.app.university", university);
    	intent.putExtra("com.zaltatro.app.university_year", university_year);
    	intent.putExtra("com.zaltatro.app.sex", sex);
    	intent.putExtra("com.zaltatro.app.status", status);
    	intent.putExtra("com.zaltatro.app.age_from", age_from);
    	intent.putExtra("com.zaltatro.app.age_to", age_to);
    	intent.putExtra("com.zaltatro.app.birth_day", birth_day);
    	intent.putExtra("com.zaltatro.app.birth_month", birth_month);
    	intent.putExtra("com.zaltatro.app.birth_year", birth_year);
    	intent.putExtra("com.zaltatro.app.online", online);
    	intent.putExtra("com.zaltatro.app.has_photo", has_photo);
    	intent.putExtra("com.zaltatro.app.school_country", school_country);
    	intent.putExtra("com.zaltatro.app.school_city", school_city);
    	intent.putExtra("com.zaltatro.app.school", school);
    	intent.putExtra("com.zaltatro.app.school_year", school_year);
    	intent.putExtra("com.zaltatro.app.religion", religion);
    	intent.putExtra("com.zaltatro.app.company", company);
    	intent.putExtra("com.zaltatro.app.position", position);
    	intent.putExtra("com.zaltatro.app.label_for_button", label_for_button);
    	
    	return intent;
    }
   

    
    /**
     * true installs a plain adapter of names with no ids, so ed_hometown_click_listener falls back
     * to name matching; false installs CitySpinnerAdapter, whose item ids are city ids. fillCities
     * passes true when no city query is set.
     */
    public final void fillCitiesSpinner(boolean noCities)
    {
    	if(noCities)
    	{
    		String items[] = new String[cities.size()];
    		for(int i = 0; i < cities.size(); i++)
    		{
    			items[i] = ((City)cities.get(i)).name;
    		}
    		
    		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);
    		ed_hometown.setAdapter(adapter);
    		


    	}
    	else
    	{

    		CitySpinnerAdapter adapter = new CitySpinnerAdapter(this, R.layout.city_spinner_dropdown_item, cities);
    		ed_hometown.setAdapter(adapter);

    	}

    	
    	// Only a typed search sets showDropDown, so loading cities after a country change does not
    	// pop up suggestions.
    	if(showDropDown && !cities.isEmpty())
    		ed_hometown.showDropDown();
    	
    }
        
    /**
     * add counts the extra entries: the blank at index 0 plus the "more countries" entry at the
     * end until the full list is loaded. For example, 3 countries before the full load give 5
     * entries: blank, three names, more.
     */
    private void fillCountriesSpinner()
    {
    	int add = 2;
    	if(full_countries_loaded)
    		add = 1;
    	
    	String items[] = new String[countries.size() + add];
    	items[0] = "";
    	
    	for(int i = 0; i < items.length - add; i++)
    	{
    		items[i+1] = ((Country)countries.get(i)).name;
    	}
    	if(!full_countries_loaded)
    		items[items.length - 1] = getString(R.string.label_more_countries);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_country.setAdapter(adapter);
    }
    
    /**
     * Before any download, this seeds three countries with cids 1 to 3 and leaves the spinner
     * adapter as it is. Once a list has been downloaded, the static list is reused and the spinner
     * is rebuilt from it.
     */
    private void fillCountries()
    {
    	if(!countries_loaded && !full_countries_loaded)
    	{
    		countries.clear();
    		Country c;
    		
    		c = new Country();
    		c.cid = 1;
    		c.name = getString(R.string.label_russia);
            countries.add(c);
            
    		c = new Country();
    		c.cid = 2;
    		c.name = getString(R.string.label_ukraine);
            countries.add(c);
            
    		c = new Country();
    		c.cid = 3;
    		c.name = getString(R.string.label_belarus);
            countries.add(c);
            
    		return;
    	}
        fillCountriesSpinner();

    }
    
    public final TextView.OnEditorActionListener action_listener = new TextView.OnEditorActionListener()
    {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // 3 is EditorInfo.IME_ACTION_SEARCH; that action runs the search and consumes the
            // event, and every other action is left to default handling.
            if(actionId == 3)
                onSearch();
            else
                return false;
            return true;
        }
    };
    
    
    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener()
    {

        public void onClick(View v)
        {
        
            finish();
            
        }

    };
    
    public final View.OnClickListener clear_OnClickListerer = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            // Resets the fields, then pushes them into the views; setViews needs the fields
            // non-null, and clearValues supplies that.
            clearValues();
            setViews();
            
        }

    };
    
    public final View.OnClickListener search_OnClickListener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            onSearch();
        }

    };
    
    /**
     * Fills the fixed spinners, each with a blank entry at index 0 meaning "not set". The
     * positions must stay in step with the mappings in readValues and setViews.
     */
    public final void fillSpinners()
    {         
    	// No city query has been made yet, so the plain name adapter is installed.
    	fillCitiesSpinner(true);

    	// ages from 14 to 80
    	String[] items = new String[68];
    	items[0] = "";
    	int count = 0;
    	for(int i = 0; i < items.length - 1; i++)
    	{
    		count = i+1;
    		items[i+1] = String.valueOf(13+count);
    	}

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_from_ago.setAdapter(adapter);
        sp_to_ago.setAdapter(adapter);
        
    	// current_year - 1913 entries: blank, then current_year - 14 down to 1901, so index p
    	// holds current_year - 13 - p.
    	items = new String[current_year - 1913];
    	items[0] = "";
    	for(int i = 0; i < items.length -1; i++)
    	{
    		items[i+1] = String.valueOf(current_year - 14 - i);
    	}

        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_year.setAdapter(adapter);
        
    	// Index m holds month m, so the position equals birth_month.
    	items = new String[13];
    	items[0] = "";
    	for(int i = 0; i < 12; i++)
    	{
    		items[i+1] = getMonth(i+1);
    	}
    	
       
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_month.setAdapter(adapter);

    	// Index d holds day d, so the position equals birth_day.
    	items = new String[32];
    	items[0] = "";
    	for(int i = 0; i < 31; i++)
    	{
    		items[i+1] = String.valueOf(i+1);
    	}
        
    	adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_day.setAdapter(adapter);
        
        fillUniversSpinner();	
    }
    
    /**
     * An empty list removes the adapter. Otherwise index i holds univers[i - 1], matching the
     * one-step shift in readValues and setViews.
     */
    public final void fillUniversSpinner()
    {
    	if(univers.isEmpty())
    	{
    		sp_univers.setAdapter(null);
    		return;
    	}
    	
    	String items[] = new String[univers.size()+1];
    	items[0] = "";
    	for(int i = 1; i < items.length; i++)
    		items[i] = ((City)univers.get(i-1)).name;
    	ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_univers.setAdapter(adapter);
    	
	
    }

    /**
     * The university row is shown only when a city id is chosen.
     */
    public final void showHideUniver()
    {
    	View v = findViewById(R.id.univer_container);
    	v.setVisibility(city != null && city != 0 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The city field is shown only when a real country (position > 0) is selected; clearing its
     * text fires the watcher, which also sets city to 0.
     */
    private void checkCityVisibility()
    {
    	boolean cityVisibility = sp_country.getSelectedItemPosition() > 0 ? true : false;

    	ed_hometown.setVisibility(cityVisibility ? View.VISIBLE : View.GONE);
    	if(!cityVisibility)
    	{
    		ed_hometown.setText(null);
    	}

    	
    }
    
    /**
     * Replaces the city list; null or empty data leaves it empty. The adapter kind depends on
     * whether a city query is set.
     */
    private void fillCities(ArrayList data)
    {
    	{
    		cities.clear();
    		if(data != null && !data.isEmpty())
    			cities.addAll(data);
    	}
    	
    	fillCitiesSpinner(TextUtils.isEmpty(city_query));

    }
    
    /**
     * Skips the UI update when the activity is finishing. The first result also restores the city
     * passed in the launch intent.
     */
    public final Callback cities_callback = new Callback(this)
    {

        public void ready(Object object)
        {
        	final ArrayList data = (ArrayList)object;
        	if(isFinishing())
        		return;
        	
        	runOnUiThread(new Runnable()
        	{

        		public void run()
        		{
        			fillCities(data);
        			
        			if(firstForCity)
        				showCityByCodeFromIntent();
        		}


        	});
        	

        }


    };
    
    
    /**
     * Debounce: each call cancels the pending search and schedules it again, so the query runs 1 s
     * after the last text change.
     */
    private void startHandlerDialogsSearch()
    {
    	handler.removeCallbacks(startCitySearchRunnable);
    	handler.postDelayed(startCitySearchRunnable, 1000);
    }
    
    /**
     * Runs the city search for the selected country using the lower-cased field text, unless the
     * screen is closing or the last change came from code or a pick.
     */
    public Runnable startCitySearchRunnable = new Runnable(){
    	@Override
    	public void run()
    	{
    		if(isFinishing() || noAllowSearchCity)
    			return;
    		
    		city_query = ed_hometown.getText().toString().toLowerCase();
    		
    		showDropDown = true;
    		loadCitiesByCountry(sp_country.getSelectedItemPosition());
    	}
    };
    
    /**
     * Typing drops any chosen city id, because the text may no longer match it, re-enables the
     * search and schedules it.
     */
    public final TextWatcher ed_hometown_watcher = new TextWatcher()
    {
        

		public void afterTextChanged(Editable s)
		{
			startHandlerDialogsSearch();
            		
		}

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        	city = 0;
            showHideUniver();
            noAllowSearchCity = false;
        }

    };
    
	/**
	 * month is 1-based (1 to 12); names follow the default locale of DateFormatSymbols.
	 */
	public String getMonth(int month) {
    return new DateFormatSymbols().getMonths()[month-1];
}
    
    /**
     * The order matters: extras go into the fields, the views are looked up and listeners
     * attached, current_year is set before fillSpinners needs it, and the adapters are filled
     * before setViews selects positions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_params_layout);

        setHeaderTitle(R.string.label_search_parameters);
        
        Button btn = (Button)findViewById(R.id.btn_search);       
        btn.setOnClickListener(search_OnClickListener);
        
        btn = (Button)findViewById(R.id.btn_clear);       
        btn.setOnClickListener(clear_OnClickListerer);
 	   
        btn = (Button)findViewById(R.id.btn_cancel);        
        btn.setOnClickListener(cancel_OnClickListerer);
        
        Intent intent = getIntent();
        if(intent != null)
        {
        	sort = intent.getIntExtra("com.zaltatro.app.sort", 0);
        	city = intent.getIntExtra("com.zaltatro.app.city", 0);
        	country = intent.getIntExtra("com.zaltatro.app.country", 0);
        	univer = intent.getLongExtra("univer", 0);
        	hometown = intent.getStringExtra("com.zaltatro.app.hometown");
        	
        	university_country = intent.getIntExtra("com.zaltatro.app.university_country", 0);
        	university = intent.getIntExtra("com.zaltatro.app.university", 0);
        	university_year = intent.getIntExtra("com.zaltatro.app.university_year", 0);
        	sex = intent.getIntExtra("com.zaltatro.app.sex", 0);
        	status = intent.getIntExtra("com.zaltatro.app.status", 0);
        	age_from = intent.getIntExtra("com.zaltatro.app.age_from", 0);
        	age_to = intent.getIntExtra("com.zaltatro.app.age_to", 0);
        	birth_day = intent.getIntExtra("com.zaltatro.app.birth_day", 0);
        	birth_month = intent.getIntExtra("com.zaltatro.app.birth_month", 0);
        	birth_year = intent.getIntExtra("com.zaltatro.app.birth_year", 0);
        	online = intent.getIntExtra("com.zaltatro.app.online", 0);
        	has_photo = intent.getIntExtra("com.zaltatro.app.has_photo", 0);
        	school_country = intent.getIntExtra("com.zaltatro.app.school_country", 0);
        	school_city = intent.getIntExtra("com.zaltatro.app.school_city", 0);
        	school = intent.getIntExtra("com.zaltatro.app.school", 0);
        	school_year = intent.getIntExtra("com.zaltatro.app.school_year", 0);
        	religion = intent.getStringExtra("com.zaltatro.app.religion");
        	company = intent.getStringExtra("com.zaltatro.app.company");
        	position = intent.getStringExtra("com.zaltatro.app.position");
        	
        }
        else
        	{
        		city_query = null;
        	}
        sp_sort = (Spinner)findViewById(R.id.sp_sort);
        sp_country = (Spinner)findViewById(R.id.sp_country);
        sp_country.setOnItemSelectedListener(sp_country_listener);
        sp_univers = (Spinner)findViewById(R.id.univer);
        ed_hometown = (AutoCompleteTextView)findViewById(R.id.ed_hometown); 
        ed_hometown.setOnItemClickListener(ed_hometown_click_listener);
        ed_hometown.addTextChangedListener(ed_hometown_watcher);

        ed_hometown.setOnEditorActionListener(action_listener);
        
        sp_sex = (Spinner)findViewById(R.id.sp_sex);
        sp_status = (Spinner)findViewById(R.id.sp_status);
        
        sp_from_ago = (Spinner)findViewById(R.id.sp_from_ago);
        sp_to_ago = (Spinner)findViewById(R.id.sp_to_ago);
        
        cb_only_online = (CheckBox)findViewById(R.id.cb_only_online);
        cb_only_photo = (CheckBox)findViewById(R.id.cb_only_photo);
        
        sp_birth_day = (Spinner)findViewById(R.id.sp_birth_day);
        sp_birth_month = (Spinner)findViewById(R.id.sp_birth_month);
        sp_birth_year = (Spinner)findViewById(R.id.sp_birth_year);
       
        ed_religion = (EditText)findViewById(R.id.ed_religion);
        ed_company = (EditText)findViewById(R.id.ed_company);
        ed_position = (EditText)findViewById(R.id.ed_position);
        
        current_year = Calendar.getInstance().get(Calendar.YEAR);

        fillCountries();
        fillSpinners();

    	setViews();
    	checkCityVisibility();
    }
    
    @Override
    public void onDestroy()
    {
    	handler = null;
    	startCitySearchRunnable = null;

    	super.onDestroy();
    }
    
    /**
     * Runs only once, after the first city list arrives. It finds the city id from the launch
     * intent in that list and shows its name. city and noAllowSearchCity are set after setText,
     * because setText fires the watcher, which would reset them.
     */
    public final void showCityByCodeFromIntent()
    {
    	firstForCity = false;
    	int cid = getIntent().getIntExtra("com.zaltatro.app.city", 0);
    	if(cid <= 0)
    		return;

    	if(cities.isEmpty())
    		return;
    	
        for(Iterator iterator = cities.iterator(); iterator.hasNext();)
        {
            City city = (City)iterator.next();
            if((int)city.cid == cid){

            	ed_hometown.setText(city.name);
            	SearchParamsActivity.this.city = cid;
            	
            	noAllowSearchCity = true;
            	
            	showHideUniver();
            	break;
            }
        }
    }
    
    /**
     * true until showCityByCodeFromIntent runs after the first city result.
     */
    public boolean firstForCity = true;

	/**
	 * Does nothing without a chosen city. Otherwise it fetches that city's universities on a
	 * background thread, replaces the static univers list with the result and rebuilds the spinner
	 * on the UI thread.
	 */
	public final void downloadUnivers() {

		if (this.city == null || this.city == 0) {
			return;
		}

		new Thread(() -> {

			KApplication.session.getUniversities(SearchParamsActivity.this.city,
					new Callback(SearchParamsActivity.this) {

						public void ready(Object object) {
							if (SearchParamsActivity.this.isFinishing()) {
								return;
							}
							univers = (ArrayList) object;
							SearchParamsActivity.this.runOnUiThread(() -> {

								SearchParamsActivity.this.fillUniversSpinner();
							});
						}

					}, SearchParamsActivity.this);
		}).start();
	}
    
}
