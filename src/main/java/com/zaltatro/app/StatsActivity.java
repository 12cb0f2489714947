/*
 * Shows a group's statistics for a chosen date range as three line charts: views and visitors,
 * visitors by sex, and visitors by age band. onCreate binds the views, reads the group id from the
 * intent, sets a default range from one month back to today, and starts a fetch on a background
 * thread. The session's getStats hands its result to the shared callback, which posts the list to
 * the UI thread, where diplayData rebuilds each chart's series and grid density. The two date
 * buttons open pickers that change date_from and date_to in place, relabel the buttons and fetch
 * again.
 */
package com.zaltatro.app;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.PeriodStats;
import com.zaltatro.app.api.StatsValue;
import com.zaltatro.app.chartview.ChartView;
import com.zaltatro.app.chartview.LinearSeries;
import com.zaltatro.app.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class StatsActivity extends BaseActivity {
	/**
	 * Starts as null; onCreate sets it from the intent extra, and the extra defaults to 0 when
	 * absent, so it is not null after onCreate.
	 */
	public Long group_id = null;
	/**
	 * Set by initDates before the first fetch. The pickers change these Date objects in place
	 * rather than replacing them, so refresh always reads the latest choice.
	 */
	public Date date_from, date_to;

	/**
	 * Both formats use the default locale and time zone. display_df includes the year for the
	 * button labels; label_df leaves it out for the chart's bottom axis.
	 */
	public final SimpleDateFormat display_df = new SimpleDateFormat("d MMMM yyyy");
	public final SimpleDateFormat label_df = new SimpleDateFormat("d MMMM");
	
	public TextView tv_loading_data, tv_info;
	public LinearLayout ll_visitors_views, ll_sex, ll_age;
	public ChartView visitors_views_chart_view, sex_chart_view, age_chart_view;
	/**
	 * Loaded once in initFields. The first two charts use colours 1 and 2 only; the age chart uses
	 * all eight, one per band.
	 */
	public int color_chart_line1, color_chart_line2, color_chart_line3, color_chart_line4, color_chart_line5, color_chart_line6, color_chart_line7, color_chart_line8;
	/**
	 * Pixel sizes computed in initFields through Helper.getDIP and shared by every series.
	 */
	public int lineWidth, pointRadius;
	public Button btn_date_from, btn_date_to;
	public FrameLayout fl_button_bg, fl_button_bg2;
	
	/**
	 * Runs on the thread started by refreshInThread. The dates are in milliseconds and are divided
	 * by 1000 to give whole seconds, truncating any remainder. The result or failure arrives
	 * through callback, not as a return value.
	 */
	private void refresh() {
		showProgressBar(true);
		
		KApplication.session.getStats(group_id, null, date_from.getTime() / 1000, date_to.getTime() / 1000, callback, this);
	}
	
	/**
	 * Changes visibility on the calling UI thread first, then starts a new plain Thread for the
	 * request. Each call starts its own thread, and all of them report to the same callback.
	 */
	private void refreshInThread() {
		showHideFields(false);
		showProgressBar(true);
		
		new Thread() {
			public void run() {
				refresh();
			}
		}.start();
	}
	
	public final View.OnClickListener date_from_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads year, month and day of the current start date through a Calendar in the
			// default time zone, so the picker opens on that date.
			Calendar gc = Calendar.getInstance();
			gc.setTime(date_from);
			int date_from_year = gc.get(Calendar.YEAR);
			int date_from_month = gc.get(Calendar.MONTH);
			int date_from_day = gc.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// reset the day first so that changing year/month cannot roll over into the next month
					date_from.setDate(1);
					// Date.setYear counts years from 1900 and setMonth is zero-based like the
					// picker's monthOfYear. For example, choosing 15 March 2024 gives
					// setYear(124), setMonth(2), setDate(15). The time of day is left unchanged.
					date_from.setYear(year - 1900);
					date_from.setMonth(monthOfYear);
					date_from.setDate(dayOfMonth);
					
					// The labels change at once, before the new data arrives. The fetch then hides
					// the charts until the callback fires.
					updateButtonsLabels();
					refreshInThread();
				}
			};
			new DatePickerDialog(StatsActivity.this, listener, date_from_year, date_from_month, date_from_day).show();
		}
	};
	
	public final View.OnClickListener date_to_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar gc = Calendar.getInstance();
			gc.setTime(date_to);
			int date_to_year = gc.get(Calendar.YEAR);
			int date_to_month = gc.get(Calendar.MONTH);
			int date_to_day = gc.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// reset the day first so that changing year/month cannot roll over into the next month
					date_to.setDate(1);
					date_to.setYear(year - 1900);
					date_to.setMonth(monthOfYear);
					date_to.setDate(dayOfMonth);
					
					updateButtonsLabels();
					refreshInThread();
				}
			};
			new DatePickerDialog(StatsActivity.this, listener, date_to_year, date_to_month, date_to_day).show();
		}
	};
	
	/**
	 * Each label joins a localized prefix string with the full date, such as the prefix followed
	 * by "5 March 2024".
	 */
	private void updateButtonsLabels() {
		btn_date_from.setText(getText(R.string.label_from2) + " " + display_df.format(date_from));
		btn_date_to.setText(getText(R.string.label_to2) + " " + display_df.format(date_to));
	}
	
	/**
	 * Must run on the UI thread; diplayDataInUiThread arranges this. A null or empty list shows
	 * the no-stats message and the date buttons but leaves the charts hidden, so the user can
	 * still pick another range.
	 */
	public final void diplayData(ArrayList<PeriodStats> periodsStats) {
		if(periodsStats == null || periodsStats.isEmpty()) {
			tv_loading_data.setVisibility(View.GONE);
			fl_button_bg.setVisibility(View.VISIBLE);
			fl_button_bg2.setVisibility(View.VISIBLE);
			tv_info.setVisibility(View.VISIBLE);
			tv_info.setText(R.string.label_no_stats);
			updateButtonsLabels();
			return;
		}
		
		showHideFields(true);
			
		updateButtonsLabels();
			
		// Reverses the caller's list in place. After this, list index i is both the x position of
		// every point and the index of its label in tmpDays, which keeps points and labels
		// aligned.
		Collections.reverse(periodsStats); // from, to
		// Any Throwable raised while building the charts is printed and reported, not rethrown.
		// Charts already rebuilt before the failure stay as they are.
		try {
			int K = periodsStats.size();
			boolean drawPoint;
			// Point markers are drawn only for fewer than 64 periods.
			if(K < 64) {
				drawPoint = true;
			} else {
				drawPoint = false;
			}
			
			LinearSeries views_linear = new LinearSeries();
			views_linear.setLineColor(color_chart_line1);
			views_linear.setLineWidth(lineWidth);
			views_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries visitors_linear = new LinearSeries();
			visitors_linear.setLineColor(color_chart_line2);
			visitors_linear.setLineWidth(lineWidth);
			visitors_linear.setDrawPoint(drawPoint, pointRadius);

			// Horizontal grid count from the period count K, less 2. For K = 5 the result is 3.
			// For K = 20, ceil(20 / 2.8) = ceil(7.14) = 8, giving 6. For K = 45, see the next
			// branch.
			int horizontal_lines;
			if(K <= 9) {
				horizontal_lines = K;
			} else {
				if(K >= 31) {
					// K / 10 is integer division done before widening to double. For K = 45 that
					// gives 4, so ceil(45 / 4.0) = ceil(11.25) = 12, giving 10. For K = 31, 31 /
					// 3.0 gives 11, giving 9.
					double div = K / 10;
					horizontal_lines = (int)Math.ceil(K / div);
				} else {
					horizontal_lines = (int)Math.ceil(K / 2.8);
				}
			}
			horizontal_lines -= 2;
			
			// First holds the largest views or visitors value seen; after the loop it is turned
			// into a vertical grid-line count.
			int vertical_lines = 0;
			// One day label per period, in the same order as the points. All three charts reuse
			// it.
			ArrayList<String> tmpDays = new ArrayList<String>();
			for(int i = 0; i < K; i++) {
				PeriodStats tmpPeriodStats = periodsStats.get(i);
				tmpDays.add(parseDate(tmpPeriodStats.day));
			}
			
			int x = 0;
			for(PeriodStats ps : periodsStats) {
				views_linear.addPoint(new LinearSeries.LinearPoint(x, ps.views));
				visitors_linear.addPoint(new LinearSeries.LinearPoint(x, ps.visitors));
				if(ps.views > vertical_lines) vertical_lines = ps.views;
				if(ps.visitors > vertical_lines) vertical_lines = ps.visitors;
				x++;
			}
			// Turns the largest value m into a grid-line count. m below 2 gives 0; m from 2 to 6
			// gives m - 1 (5 gives 4); m from 7 to 13 gives ceil(m / 2.8) (10 gives ceil(3.57) =
			// 4); m of 14 or more gives 5. The sex and age charts repeat this mapping.
			if(vertical_lines < 2) {
				vertical_lines = 0;
			} else if(vertical_lines < 7) {
				vertical_lines -= 1;
			} else if(vertical_lines >= 14) {
				vertical_lines = 5;
			} else {
				vertical_lines = (int)Math.ceil(vertical_lines / 2.8);
			}
			// Clears the old series first; otherwise each refresh would add two more lines on top
			// of the previous ones.
			visitors_views_chart_view.clearSeries();
			visitors_views_chart_view.setGridLinesVertical(vertical_lines);
			visitors_views_chart_view.setGridLinesHorizontal(horizontal_lines);
			visitors_views_chart_view.addSeries(views_linear);
			visitors_views_chart_view.addSeries(visitors_linear);
			visitors_views_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL));
			visitors_views_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true), tmpDays);
			
			LinearSeries males_linear = new LinearSeries();
			males_linear.setLineColor(color_chart_line1);
			males_linear.setLineWidth(lineWidth);
			males_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries females_linear = new LinearSeries();
			females_linear.setLineColor(color_chart_line2);
			females_linear.setLineWidth(lineWidth);
			females_linear.setDrawPoint(drawPoint, pointRadius);
			// Restarts the running maximum for the sex chart. horizontal_lines and tmpDays carry
			// over from the first chart.
			vertical_lines = 0;
			x = 0;
			for(PeriodStats ps : periodsStats) {
				// Finds the positions of the "m" and "f" entries in this period's sex list. If a
				// value occurs twice, the later entry wins. Other values are ignored.
				int idx_m = -1;
				int idx_f = -1;
				if(ps.sex != null) {
					for(int i = 0; i < ps.sex.size(); i++) {
						String sex_name = ps.sex.get(i).value;
						if("m".equals(sex_name)) {
							idx_m = i;
						} else if("f".equals(sex_name)) {
							idx_f = i;
						}
					}
				}
				// A missing entry or a null list plots 0, so both series get exactly one point per
				// period and x stays aligned with tmpDays.
				if(idx_m > -1) {
					males_linear.addPoint(new LinearSeries.LinearPoint(x, ps.sex.get(idx_m).visitors));
					if(ps.sex.get(idx_m).visitors > vertical_lines) vertical_lines = ps.sex.get(idx_m).visitors;
				} else {
					males_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_f > -1) {
					females_linear.addPoint(new LinearSeries.LinearPoint(x, ps.sex.get(idx_f).visitors));
					if(ps.sex.get(idx_f).visitors > vertical_lines) vertical_lines = ps.sex.get(idx_f).visitors;
				} else {
					females_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				x++;
			}
			if(vertical_lines < 2) {
				vertical_lines = 0;
			} else if(vertical_lines < 7) {
				vertical_lines -= 1;
			} else if(vertical_lines >= 14) {
				vertical_lines = 5;
			} else {
				vertical_lines = (int)Math.ceil(vertical_lines / 2.8);
			}
			sex_chart_view.clearSeries();
			sex_chart_view.setGridLinesVertical(vertical_lines);
			sex_chart_view.setGridLinesHorizontal(horizontal_lines);
			sex_chart_view.addSeries(males_linear);
			sex_chart_view.addSeries(females_linear);
			sex_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL));
			sex_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true), tmpDays);
			
			LinearSeries age_12_18_linear = new LinearSeries();
			age_12_18_linear.setLineColor(color_chart_line1);
			age_12_18_linear.setLineWidth(lineWidth);
			age_12_18_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_18_21_linear = new LinearSeries();
			age_18_21_linear.setLineColor(color_chart_line2);
			age_18_21_linear.setLineWidth(lineWidth);
			age_18_21_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_21_24_linear = new LinearSeries();
			age_21_24_linear.setLineColor(color_chart_line3);
			age_21_24_linear.setLineWidth(lineWidth);
			age_21_24_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_24_27_linear = new LinearSeries();
			age_24_27_linear.setLineColor(color_chart_line4);
			age_24_27_linear.setLineWidth(lineWidth);
			age_24_27_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_27_30_linear = new LinearSeries();
			age_27_30_linear.setLineColor(color_chart_line5);
			age_27_30_linear.setLineWidth(lineWidth);
			age_27_30_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_30_35_linear = new LinearSeries();
			age_30_35_linear.setLineColor(color_chart_line6);
			age_30_35_linear.setLineWidth(lineWidth);
			age_30_35_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_35_45_linear = new LinearSeries();
			age_35_45_linear.setLineColor(color_chart_line7);
			age_35_45_linear.setLineWidth(lineWidth);
			age_35_45_linear.setDrawPoint(drawPoint, pointRadius);
			LinearSeries age_45_100_linear = new LinearSeries();
			age_45_100_linear.setLineColor(color_chart_line8);
			age_45_100_linear.setLineWidth(lineWidth);
			age_45_100_linear.setDrawPoint(drawPoint, pointRadius);
			// Restarts the maximum for the age chart, which covers all eight bands together.
			vertical_lines = 0;
			x = 0;
			for(PeriodStats ps : periodsStats) {
				// One index per band, found by exact string match on the entry's value. Unknown
				// band strings are ignored, and a repeated band uses its last entry.
				int idx_age_12_18 = -1;
				int idx_age_18_21 = -1;
				int idx_age_21_24 = -1;
				int idx_age_24_27 = -1;
				int idx_age_27_30 = -1;
				int idx_age_30_35 = -1;
				int idx_age_35_45 = -1;
				int idx_age_45_100 = -1;
				if(ps.age != null) {
					for(int i = 0; i < ps.age.size(); i++) {
						String age_name = ps.age.get(i).value;
						if("12-18".equals(age_name)) {
							idx_age_12_18 = i;
						} else if("18-21".equals(age_name)) {
							idx_age_18_21 = i;
						} else if("21-24".equals(age_name)) {
							idx_age_21_24 = i;
						} else if("24-27".equals(age_name)) {
							idx_age_24_27 = i;
						} else if("27-30".equals(age_name)) {
							idx_age_27_30 = i;
						} else if("30-35".equals(age_name)) {
							idx_age_30_35 = i;
						} else if("35-45".equals(age_name)) {
							idx_age_35_45 = i;
						} else if("45-100".equals(age_name)) {
							idx_age_45_100 = i;
						}
					}
				}
				// Each band gets its visitors count, or 0 when absent, so every series has K
				// points. Only values actually found can raise the maximum.
				if(idx_age_12_18 > -1) {
					age_12_18_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_12_18).visitors));
					if(ps.age.get(idx_age_12_18).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_12_18).visitors;
				} else {
					age_12_18_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_18_21 > -1) {
					age_18_21_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_18_21).visitors));
					if(ps.age.get(idx_age_18_21).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_18_21).visitors;
				} else {
					age_18_21_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_21_24 > -1) {
					age_21_24_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_21_24).visitors));
					if(ps.age.get(idx_age_21_24).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_21_24).visitors;
				} else {
					age_21_24_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_24_27 > -1) {
					age_24_27_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_24_27).visitors));
					if(ps.age.get(idx_age_24_27).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_24_27).visitors;
				} else {
					age_24_27_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_27_30 > -1) {
					age_27_30_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_27_30).visitors));
					if(ps.age.get(idx_age_27_30).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_27_30).visitors;
				} else {
					age_27_30_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_30_35 > -1) {
					age_30_35_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_30_35).visitors));
					if(ps.age.get(idx_age_30_35).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_30_35).visitors;
				} else {
					age_30_35_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_35_45 > -1) {
					age_35_45_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_35_45).visitors));
					if(ps.age.get(idx_age_35_45).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_35_45).visitors;
				} else {
					age_35_45_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				if(idx_age_45_100 > -1) {
					age_45_100_linear.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(idx_age_45_100).visitors));
					if(ps.age.get(idx_age_45_100).visitors > vertical_lines) vertical_lines = ps.age.get(idx_age_45_100).visitors;
				} else {
					age_45_100_linear.addPoint(new LinearSeries.LinearPoint(x, 0));
				}
				
				x++;
			}
			
			// Same value-to-grid mapping as the first chart, applied to the largest visitors count
			// over all bands and periods.
			if(vertical_lines < 2) {
				vertical_lines = 0;
			} else if(vertical_lines < 7) {
				vertical_lines -= 1;
			} else if(vertical_lines >= 14) {
				vertical_lines = 5;
			} else {
				vertical_lines = (int)Math.ceil(vertical_lines / 2.8);
			}
			// Series are added in band order, so the eight colours follow the order of the bands.
			age_chart_view.clearSeries();
			age_chart_view.setGridLinesVertical(vertical_lines);
			age_chart_view.setGridLinesHorizontal(horizontal_lines);
			age_chart_view.addSeries(age_12_18_linear);
			age_chart_view.addSeries(age_18_21_linear);
			age_chart_view.addSeries(age_21_24_linear);
			age_chart_view.addSeries(age_24_27_linear);
			age_chart_view.addSeries(age_27_30_linear);
			age_chart_view.addSeries(age_30_35_linear);
			age_chart_view.addSeries(age_35_45_linear);
			age_chart_view.addSeries(age_45_100_linear);
			age_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL));
			age_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true), tmpDays);
		} catch(Throwable t) {
			t.printStackTrace();
			Helper.reportError(t);
		}
	}
	
	/**
	 * The callback may run off the UI thread, so diplayData is posted to the UI thread. Nothing is
	 * posted once the activity is finishing.
	 */
	public final void diplayDataInUiThread(final ArrayList<PeriodStats> periodsStats) {
		if(isFinishing()) return; 
		runOnUiThread(new Runnable() {
			public void run() {
				diplayData(periodsStats);
			}
		});
	}
	
	/**
	 * Bound to this activity through the Callback constructor. Both paths stop the progress bar
	 * and then show data.
	 */
	public final Callback callback = new Callback(this) {
		@Override
		public void error(Throwable t) {
			showProgressBar(false);
			// Passing null shows the no-stats state before the parent class handles the error.
			diplayDataInUiThread(null);
			
			super.error(t);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			
			// Unchecked cast: a result that is not an ArrayList fails here with ClassCastException
			// in the callback, not in diplayData.
			ArrayList<PeriodStats> periodsStats = (ArrayList<PeriodStats>)result;
			diplayDataInUiThread(periodsStats);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_layout);
		
		setHeaderTitle(R.string.title_community_statistics);
		setupRefreshButton();
		setButtonsBg();
		
		// getLongExtra returns a primitive long that is boxed into the Long field.
		group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0L);
		
		fl_button_bg = (FrameLayout)findViewById(R.id.fl_button_bg);
		fl_button_bg2 = (FrameLayout)findViewById(R.id.fl_button_bg2);
		btn_date_from = (Button)findViewById(R.id.btn_date_from);
		btn_date_from.setOnClickListener(date_from_OnClickListener);
		btn_date_to = (Button)findViewById(R.id.btn_date_to);
		btn_date_to.setOnClickListener(date_to_OnClickListener);
		tv_loading_data = (TextView)findViewById(R.id.tv_loading_data);
		tv_info = (TextView)findViewById(R.id.tv_info);
		ll_visitors_views = (LinearLayout)findViewById(R.id.ll_visitors_views);
		ll_sex = (LinearLayout)findViewById(R.id.ll_sex);
		ll_age = (LinearLayout)findViewById(R.id.ll_age);
		visitors_views_chart_view = (ChartView)findViewById(R.id.visitors_views_chart_view);
		sex_chart_view = (ChartView)findViewById(R.id.sex_chart_view);
		age_chart_view = (ChartView)findViewById(R.id.age_chart_view);
		
		// initFields must run before any chart is built, since diplayData reads the colours and
		// sizes. initDates must run before refreshInThread, because refresh reads both dates.
		initFields();
		initDates();
		
		refreshInThread();
	}
	
	/**
	 * Passes the change to each chart, skipping any chart not yet bound.
	 */
	public final void onOrientationChanged() {
		if(visitors_views_chart_view != null) visitors_views_chart_view.onOrientationChanged();
		if(sex_chart_view != null) sex_chart_view.onOrientationChanged();
		if(age_chart_view != null) age_chart_view.onOrientationChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Only landscape and portrait reach the charts; any other orientation value skips them.
		// The parent class is called afterwards in every case.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) onOrientationChanged();
		else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) onOrientationChanged();
		super.onConfigurationChanged(config);
	}
	
	/**
	 * date_to is today at local midnight, built with the deprecated Date(year, month, day)
	 * constructor, which counts years from 1900.
	 */
	public final void initDates() {
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		date_to = new Date(year - 1900, month, dayOfMonth);
		
		calendar.add(Calendar.MONTH, -1);
		// The year was read before the calendar was shifted, so it is lowered by hand when the
		// shift crosses into December. For example, 15 January 2024 gives 15 December 2023.
		if(month == Calendar.JANUARY) year--;
		int prevMonth = calendar.get(Calendar.MONTH);
		// The day is read from the shifted calendar, which keeps it within the earlier month. For
		// example, 31 March 2023 gives 28 February 2023.
		date_from = new Date(year - 1900, prevMonth, calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public final void initFields() {
		// Line width and point radius, computed through Helper.getDIP from 2.0 and 3.0.
		lineWidth = Helper.getDIP(2.0);
		pointRadius = Helper.getDIP(3.0);
		// Each chart colour is read once from the colour resources.
		color_chart_line1 = getResources().getColor(R.color.solid_color_chart_line1);
		color_chart_line2 = getResources().getColor(R.color.solid_color_chart_line2);
		color_chart_line3 = getResources().getColor(R.color.solid_color_chart_line3);
		color_chart_line4 = getResources().getColor(R.color.solid_color_chart_line4);
		color_chart_line5 = getResources().getColor(R.color.solid_color_chart_line5);
		color_chart_line6 = getResources().getColor(R.color.solid_color_chart_line6);
		color_chart_line7 = getResources().getColor(R.color.solid_color_chart_line7);
		color_chart_line8 = getResources().getColor(R.color.solid_color_chart_line8);
	}
	
	@Override
	public void onRefreshButton() {
		refreshInThread();
	}
	/**
	 * day is in seconds since the epoch and is multiplied by 1000 for Date; for example, 86400
	 * becomes 86,400,000 ms. It is formatted without the year in the default time zone.
	 */
	public final String parseDate(long day) {
		Date date = new Date(day * 1000);
		String s = label_df.format(date);
		return s;
	}
	
	/**
	 * tv_info is hidden in both cases; only diplayData's empty branch shows it. true shows the
	 * charts and date buttons and hides the loading text; false does the reverse.
	 */
	public final void showHideFields(boolean show) {
		tv_loading_data.setVisibility(show ? View.GONE : View.VISIBLE);
		fl_button_bg.setVisibility(show ? View.VISIBLE : View.GONE);
		fl_button_bg2.setVisibility(show ? View.VISIBLE : View.GONE);
		tv_info.setVisibility(View.GONE);
		ll_visitors_views.setVisibility(show ? View.VISIBLE : View.GONE);
		ll_sex.setVisibility(show ? View.VISIBLE : View.GONE);
		ll_age.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
