/*
 * Base class for the app's screens: theme choice, header buttons, and the work done when the app
 * leaves the screen. Before super.onCreate, it reads the theme from preferences into static fields
 * (Theme, theme_id, IsCustomTheme). Later steps read those fields to color the status bar,
 * navigation bar and header, so GetTheme must run before them. Header views are found by ID and
 * wired to overridable onXxxButton hooks. onStart and onStop keep a count of visible activities
 * through ActivityCounter. When a stop leaves none visible, the long-poll is stopped or scheduled
 * to stop and caches and stats are saved; the next onStart cancels any stop still pending.
 */
package com.zaltatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.history.History;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.app.theme.ThemeSettingsHelper;
import com.zaltatro.utils.BackgroundMusicCounter;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.NightThemeHelper;
import com.zaltatro.utils.PrefsCache;
import com.zaltatro.utils.SpamFinder;
import com.zaltatro.utils.SpamFinder2;
import com.zaltatro.utils.TaskDescriptionWrapper;
import com.zaltatro.utils.TranslucentStatus;

import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Устанавливает тему
	 */
	@SuppressWarnings("hiding")
	public static void GetTheme(Context context) {
		// The theme id comes from key_theme, default "11". The value "12" is redirected: on a
		// night reading it switches to key_night_theme, otherwise it keeps key_theme. Example:
		// key_theme "12", night, key_night_theme "1" gives id "1" and KateDark.
		SharedPreferences prefs = PrefsCache.getPrefs();
		String id = prefs.getString("key_theme", "11");
		if (id.equals("12")) {
			if (NightThemeHelper.isNight(context)) {
				id = prefs.getString("key_night_theme", "11");
			} else {
				id = prefs.getString("key_theme", "11");
			}
		}

		id = ThemeSettingsHelper.checkSystemTheme(context,id);

		theme_id = id;
		// A non-numeric stored id throws NumberFormatException here, and nothing in this method
		// catches it.
		int themeid = Integer.parseInt(id);
		Theme = GetThemeByValue(themeid);
		IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(id, context);
		// Runs last, so the static Theme and IsCustomTheme fields already hold the new values when
		// ColorTheme is reset.
		ColorTheme.reset();
	}

	@SuppressWarnings("hiding")
	public static int GetThemeByValue(int themeid) {
		// Any value not listed, such as 13 or a negative number, falls through to default and gets
		// KateLight, the same as 0.
		switch(themeid) {
			case 0:
			default:
				return R.style.KateLight;
			case 1:
				return R.style.KateDark;
			case 2:
				return R.style.KatePink;
			case 3:
				return R.style.KateGreen;
			case 4:
				return R.style.KateLightGreen;
			case 5:
				return R.style.KateOrange;
			case 6:
				return R.style.KateMetal;
			case 7:
				return R.style.KateCoffee;
			case 8:
				return R.style.KateHolo;
			case 9:
				return R.style.KateOldLight;
			case 10:
				return R.style.KateIndigo;
			case 11:
				return R.style.KateMaterialDark;
			case 12:
				return R.style.KateTransparent;
			case 14:
				return R.style.KateWhite;
		}
	}

	/**
	 * Static and shared by every activity; only GetTheme writes it.
	 */
	public static boolean IsCustomTheme = false;

	public static void displayToast(final CharSequence text, final Activity activity) {
	    // Posts to the UI thread, so any thread can call it; the toast is built with the
	    // application context.
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	            Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	        }
	    });
	}

	public void displayToast(int resId) {
		displayToast(getText(resId));
	}

	public void displayToast(CharSequence text) {
		displayToast(text, this);
	}

	/**
	 * Stays -1 until the first GetTheme call, which happens in onCreate just before setTheme.
	 */
	public static int Theme = -1;
	public static String theme_id = "11";

	/**
	 * setFullScreen turns this on when the fullscreen preference is set; setContentView checks it
	 * on API 19.
	 */
	public boolean no_translucent_status=false; // Не делать строку статуса прозрачной

	public boolean no_wallpaper = false; // Не устанавливать обои

    public boolean blocked=false;

	/**
	 * Taken when the instance is constructed, before onCreate; reportActivityCreateDur measures up
	 * to the first draw from this time.
	 */
	public final long create_time = System.nanoTime();
	public boolean firstDraw = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be resolved and set before super.onCreate so that the window and views
		// are created with it.
		GetTheme(BaseActivity.this);
		setTheme(Theme);

		super.onCreate(savedInstanceState);

		setFullScreen();

		// A blocked activity calls finish and starts BlockActivity, but the rest of onCreate still
		// runs; the blocked field records the case.
		if (getBlockFlag()) {
			blocked=true;
			finish();
			startBlockActivity();
		}

		setStatusBarBg(this);

		// Обои, если они не отключены
		if(!no_wallpaper)
			Helper.checkTransparentTheme(this);

		// Task description colors are applied only for custom themes on API 21 or higher.
		if (IsCustomTheme && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			TaskDescriptionWrapper.setTaskDescription(this);
		}

		scaleText(this);

		LeakDetector.getInstance().monitorObject(this);

		ForceLocale.changeLocale(this);

		fixNavBarColor();

		reportActivityCreateDur();

		CallPoller.start();
	}

	public static void setStatusBarBg(Activity activity) {
		// Only exactly API 22 with KateWhite gets this fixed status bar color; setStatusBarColor
		// needs API 21, which 22 satisfies.
		if(Theme==R.style.KateWhite && android.os.Build.VERSION.SDK_INT == 22) {
			activity.getWindow().setStatusBarColor(0xFFAAAAAA);
		}
		if(IsCustomTheme) {
			if(Theme!=R.style.KateWhite && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				int color = ColorTheme.getColorTheme().getHeaderBgColor();
				// A header color equal to this one constant is not copied to the status bar, so
				// the theme's own status bar color remains.
				if(color != 0x60000000) {
					activity.getWindow().setStatusBarColor(color);
				}
			}
		}
	}

	/**
	 * Always returns true, so showMenuButton() caches true.
	 */
	public static boolean getShowMenuFlag(Context context) {
		return true;
	}

	public static void scaleText(Context context) {
		try{
			// Font size is stored as a percentage, default 100: 150 gives a global scale of 1.5.
			// Any failure, for example a stored value that is not an int, is reported and leaves
			// the scale unchanged.
			int fs = PrefsCache.getPrefs().getInt((String) context.getText(R.string.key_font_size), 100);
			float fsf = ((float) fs) / 100f;
			ScaleTextView.setGlobalScale(fsf);
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	/*
	 * Вызывается когда нажимается кнопка поиска
	 */
	public void onSearchButton() {
		goSearch(this);
	}

	/*
	 * Вызывается когда нажимается кнопка плюсика
	 */
	public void onAddButton() {
	}

	/*
	 * Вызывается когда нажимается кнопка альбомов
	 */
	public void onAlbumsButton() {
	}

	/**
	 * Вызывается когда нажимается кнопка создания записи
	 */
	public void onComposeButton() {
		// By default the compose button opens WallPostActivity; subclasses may override
		// onComposeButton instead.
		newWallPost();
	}

	public void newWallPost() {
		Intent i = new Intent(this, WallPostActivity.class);
		startActivity(i);
	}

	/**
	 * Вызывается когда нажимается кнопка обновления
	 */
	public void onRefreshButton() {
	}

	public void onGoHome() {
		goHome(this);
	}

	public static void goHome(Activity activity) {
		// Finishes the current activity first, then starts the main screen from
		// Helper.createMainIntent.
		activity.finish();
		activity.startActivity(Helper.createMainIntent(activity));
	}

	public static void goSearch(Activity activity) {
		Intent i = new Intent(activity, SearchActivity.class);
		activity.startActivity(i);
	}

	/*
	 * Установка заголовка
	 */
	public void setHeaderTitle(int title) {
		// Sets both the header text view and the window title from the same string resource.
		setHeaderTitle(getString(title));
		setTitle(title);
	}

	/**
	 * Установка заголовка
	 * @param title
	 */
	public void setHeaderTitle(String title) {
		// header_text is optional; a layout without it is skipped without error.
		TextView headta = (TextView) findViewById(R.id.header_text);
		if (headta != null)
			headta.setText(title);
	}

	/**
	 * Показ кнопки меню и установка прослушки действий
	 * Кнопка нуждается в ID fl_button_menu
	 */
	public void setupMenuButton() {
		if (showMenuButton()) {
			View fl_button = findViewById(R.id.fl_button_menu);
			if (fl_button != null) {
				fl_button.setVisibility(View.VISIBLE);
				fl_button.setOnClickListener(new MenuOnClickListener());
			}
		}
	}

	/**
	 * Показ кнопки плеера и установка прослушки действий
	 * Кнопка нуждается в ID fl_button_player
	 */
	public void setupPlayerButton() {
		// Unlike the other setup methods there is no null check here, so the layout must contain
		// fl_button_player.
		final View fl_button = findViewById(R.id.fl_button_player);
		fl_button.setVisibility(View.VISIBLE);
		fl_button.setOnClickListener(playerClick);
	}

	/**
	 * Created with the instance; it reports the click under the concrete subclass name with item
	 * id header_player.
	 */
	public final View.OnClickListener playerClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(BaseActivity.this, PlayerActivity.class);
			startActivity(intent);
			Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_player");
		}
	};
	
	public boolean refreshState=false;

	/**
	 * Включение и отключение индикатора прогресса
	 * Индикатор нуждается в ID pb_header_progress
	 * @param loading
	 */
	public void showProgressBar(boolean loading) {
		// refreshState is written on the caller's thread and read inside progressBarRunnable on
		// the UI thread, which also toggles the refresh button.
		refreshState=loading;
		this.runOnUiThread(progressBarRunnable);
	}

	public View pb_header_progress;

	/*
	 * Индикатор прогресса
	 */
	public final Runnable progressBarRunnable=new Runnable() {

		@Override
		public void run() {
			// The view is looked up once and cached. If the layout lacks it, the field stays null
			// and the lookup repeats on each run.
			if(pb_header_progress==null)
				pb_header_progress = findViewById(R.id.pb_header_progress);
			if(pb_header_progress!=null)
				pb_header_progress.setVisibility(refreshState?View.VISIBLE:View.GONE);

			hideRefreshButtonByProgress();
		}
	};

	/**
	 * Created with the instance, which an activity is on the main thread; reportActivityCreateDur
	 * posts to it, and onDestroy sets it to null.
	 */
	public Handler handler = new Handler();

	/**
	 * Becomes true only after setupRefreshButton finds its view; until then
	 * hideRefreshButtonByProgress does nothing.
	 */
	public boolean setupedRefreshButton=false;

	public void setupRefreshButton() {
		fl_refresh_button = findViewById(R.id.fl_refresh_button);
		if (fl_refresh_button != null) {
			fl_refresh_button.setVisibility(View.VISIBLE);
			fl_refresh_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRefreshButton();
					Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_refresh");
				}
			});
			setupedRefreshButton=true;
		}
	}

	public void setupSearchButton() {
		View fl_button = findViewById(R.id.fl_button_search);
		if (fl_button != null) {
			fl_button.setVisibility(View.VISIBLE);
			fl_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSearchButton();
					Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_search");
				}
			});
		}
		
	}

	public void setupAlbumsButton() {
		View fl_button = findViewById(R.id.fl_albums_button);
		if(fl_button==null) return;
		fl_button.setVisibility(View.VISIBLE);
		fl_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAlbumsButton();
				Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_albums");
			}
		});
	}

	public void setupComposeButton() {
		View fl_button = findViewById(R.id.fl_button_compose);
		if(fl_button==null) return;
		fl_button.setVisibility(View.VISIBLE);
		fl_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onComposeButton();
				Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_compose");
			}
		});
	}

	public void setupAddButton() {
		View fl_button = findViewById(R.id.fl_button_add);
		if(fl_button==null) return;
		fl_button.setVisibility(View.VISIBLE);
		fl_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAddButton();
				Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"header_add");
			}
		});
	}

	public void setupFilterSpinner(ArrayList<String> fltrs,
                                   AdapterView.OnItemSelectedListener oisl, int selection) {
		try {
			LinearLayout sph = (LinearLayout)findViewById(R.id.spinner_placeholder);
			if (sph != null) {
				// Clearing the placeholder first means repeated calls replace the spinner instead
				// of adding a second one.
				sph.setVisibility(View.VISIBLE); sph.removeAllViews();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, Helper.getDIP(48.0));
				// The spinner is added at wrap-content width and a fixed 48dp height, and the
				// header title is hidden to make room.
				Spinner sp = new Spinner(this); sp.setBackgroundResource(R.drawable.filter_spinner_bg_material);
				sph.addView(sp, lp);
				View ht = findViewById(R.id.header_text);
				if(ht != null)
					ht.setVisibility(View.GONE);
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
						(this, R.layout.filter_spinner_item, fltrs);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(spinnerArrayAdapter);
				sp.setOnItemSelectedListener(oisl);
				// Position 0 is where the adapter already starts, so setSelection is called only
				// for other positions.
				if(selection!=0)
					sp.setSelection(selection);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public View fl_refresh_button=null;

	public final void hideRefreshButtonByProgress() {
		// The refresh button is the inverse of the progress bar: hidden while loading, visible
		// otherwise.
		if(setupedRefreshButton)
			if(fl_refresh_button!=null)
				fl_refresh_button.setVisibility(refreshState?View.GONE:View.VISIBLE);
	}

	@SuppressLint("InlinedApi")
	public final boolean getBlockFlag() {
		return BlockActivity.getBlockFlag(BaseActivity.this);
	}

	/**
	 * Static, so the flag is worked out once per process; it is null only until the first
	 * showMenuButton() call.
	 */
	public static Boolean showMenuButton;

	/*
	 * Флаг показа кнопки меню, вычисляется один раз
	 */
	public boolean showMenuButton() {
		if(showMenuButton!=null)
			return showMenuButton;
		return showMenuButton = getShowMenuFlag(this);
	}

	/*
	 * Вызывается для наполнения пунктов меню
	 */
	public boolean fillMenuItems(Menu menu) {
		return false;
	}

	/*
	 * Вызов контекстного меню
	 */
	public class MenuOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// The popup is tried first. If it is not shown (fillMenuItems returned false, the menu
			// is empty, or an exception occurred), the classic options menu opens instead.
			if(!showPopupMenu(v)) {
				openOptionsMenu();
			}
		}

		public boolean showPopupMenu(View v) {
			try {
				PopupMenu pp = new PopupMenu(BaseActivity.this, v);
				Menu m = pp.getMenu();
				if(fillMenuItems(m)) {
					if(m.size()==0) return false;
					pp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Ids below 1000 are reported by number and others by title; for
							// example, id 5 is reported as "mainmenu_5".
							final CharSequence title = item.getItemId()<1000?""+item.getItemId():item.getTitle();
							Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),"mainmenu_"+title);
							// Popup clicks go through onOptionsItemSelected, so popup and options
							// menu share one handler in subclasses.
							return onOptionsItemSelected(item);
						}
					});
					pp.show();
					return true;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
			return false;
		}
	}

	@Override
	public void onStart()	{
		// When the "animations" preference is off, the transition is cleared before super.onStart.
		if(!animationsEnabled()) {
			overridePendingTransition(0, 0);
		}
		
		super.onStart();
		// Records the class name of the most recently started activity; getCurrentScreen returns
		// it.
		current_screen = getClass().getName();
		ActivityCounter.increment();



		// header_flag makes the home-on-header-click wiring run once per instance. It runs at the
		// first onStart, after the subclass has set its content view and possibly cleared
		// goHomeOnHeaderClick.
		if(!header_flag) {
			header_flag=true;
			if(goHomeOnHeaderClick)
				setHeaderClick();
		}

		// Each start makes sure the long-poll is running, and then cancels a stop posted by
		// stopLongpollDelayed.
		KApplication.longPoll.start();

		// Cancels a delayed long-poll stop left by an earlier onStop of any activity.
		longPollStopHandler.removeCallbacks(longPollStopper);

		BackgroundMusicCounter.backgroundStop();
	}

	/**
	 * Subclasses set this to false before their first onStart if the header should not go home on
	 * click.
	 */
	public boolean goHomeOnHeaderClick=true;

	public boolean header_flag=false;

	/*
	 * Устанавливаем возвращение на главную по нажатию на заголовок
	 */
	public final void setHeaderClick() {

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onGoHome();
				// The item id includes the clicked view's class; clicking a TextView header
				// reports "header_home_TextView".
				String cl = v.getClass().getSimpleName();
				String item_id = "header_"+"home"+"_"+cl;
				Helper.reportItemClick(BaseActivity.this.getClass().getSimpleName(),item_id);
			}

		};

		{
			View t = findViewById(R.id.ll_home_button);
			if(t!=null) {
				t.setOnClickListener(click);
			}
		}
		{
			View t = findViewById(R.id.header_text);
			if(t!=null) {
				t.setOnClickListener(click);
			}
		}

	}

	public static String current_screen = "";

	/**
	 * Returns the class name saved by the latest onStart, or "" before any activity has started.
	 */
	public static String getCurrentScreen(Throwable t) {
		try {
			return current_screen;
		} catch(Throwable tt) {
			tt.printStackTrace();
		}
		return null;
	}

	public final void setFullScreen() {
		// The fullscreen preference also sets no_translucent_status, so setContentView skips the
		// API 19 translucent status bar.
		boolean fs = PrefsCache.getPrefs().getBoolean("key_fullscreen", false);
		if(fs) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);//нотификейшн бар   
		}
		if(fs) {
			no_translucent_status=true;
		}	
	}

	@Override
	public void onStop()	{
		super.onStop();
		ActivityCounter.decrement();

		// Each block below runs only when this stop leaves no visible activity. Moving from one
		// screen to another does not reach zero, because the new activity starts before the old
		// one stops.
		if(ActivityCounter.getVisibleCount() == 0 && isFinishing()) {
			BlockActivity.checkAlwaysBlock(this);
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			// A finishing last activity stops the long-poll at once; one that is only hidden
			// schedules the stop, and any later onStart cancels it.
			if(isFinishing())
				KApplication.longPoll.stop();
			else
				stopLongpollDelayed();
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			// The background music counter is skipped while a podcast episode is playing.
			if(PlaybackService.episode==null || !PlaybackService.episode.isPodcast()) {
				BackgroundMusicCounter.backgroundStart();

				// When the counter reports its limit and the player state is 0, a "pause" action
				// is sent to PlaybackService and the counter's toast is shown.
				if (BackgroundMusicCounter.isLimit() && PlaybackService.player!=null && PlaybackService.player.state==0) {
					Intent i = new Intent(BaseActivity.this, PlaybackService.class);
					i.setAction("pause");
					startService(i);
					BackgroundMusicCounter.toast();
				}
			}
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			KApplication.getImageLoader().reportFileCacheEfficiency();
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			KApplication.getImageLoader().saveFileCount();
		}

		if(ActivityCounter.getVisibleCount()==0) {
			if(!ImageLoader.lastModifiedSupported()) {
				// Saving file cache stats runs on a new thread rather than on the main thread
				// inside onStop.
				Thread thread = new Thread(() -> {
					KApplication.getImageLoader()
							.saveFileCacheStats(true);
				});
				thread.start();
			}
		}

		if(ActivityCounter.getVisibleCount() == 0 && isFinishing()) {
			LeakDetector.getInstance().reportLeaksDelayed();
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			Helper.cleanup(this);
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			SpamFinder.report();
		}
		if(ActivityCounter.getVisibleCount() == 0) {
			History.save();
		}

		if(ActivityCounter.getVisibleCount() == 0) {
			SpamFinder2.saveCache();
		}
	}

	public boolean animationsEnabled() {
		boolean a = PrefsCache.getPrefs().getBoolean("animations", true);
		return a;
	}

	public final void stopLongpollDelayed() {
		// Below API 19 no delayed stop is scheduled, so the long-poll keeps running while the app
		// is in the background.
		if(Build.VERSION.SDK_INT<19) return;

		// 10 * 60 * 1000 = 600000 ms, so the stop fires ten minutes after the app goes to the
		// background.
		longPollStopHandler.postDelayed(longPollStopper, 10 * 60 * 1000);
	}

	/**
	 * Static and bound to the main looper, so a stop posted from one activity's onStop can be
	 * cancelled by another activity's onStart.
	 */
	private static final Handler longPollStopHandler = new Handler(Looper.getMainLooper());

	/**
	 * A single static instance, so the same object that postDelayed schedules is the one
	 * removeCallbacks finds.
	 */
	public static final Runnable longPollStopper = new Runnable() {

		@Override
		public void run() {
			KApplication.longPoll.stop();
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void setContentView(int layoutid) {
		super.setContentView(layoutid);

		// Runs after super.setContentView because it looks up header views in the new layout.
		setBgForColorTheme();
		
		// The translucent status bar is applied only on exactly API 19, and not in fullscreen
		// mode.
		if(Build.VERSION.SDK_INT == 19) {
			if(!no_translucent_status) {
				TranslucentStatus.makeTranslucentStatus(this, IsCustomTheme);
			}
		}
	}

	/*
	 * Устанавливает фон для заголовка, если выбрана пользовательская тема
	 */
	public void setBgForColorTheme() {
		if(IsCustomTheme && Theme!=R.style.KateWhite) {
			final View view = findViewById(R.id.ll_header);
			if(view!=null) {
				view.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
			}
			if(Theme==R.style.KateHolo) {
				final View bottom_line = findViewById(R.id.iv_header_bottom_line);
				if(bottom_line!=null) {
					bottom_line.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
				}
			}
		}
	}

	public void setButtonsBg() {
		if(!BaseActivity.IsCustomTheme) {
			return;
		}

		// Applies custom-theme button backgrounds to the three button background IDs found
		// anywhere in the decor view.
		BaseFragment.setButtonsBg(getWindow().getDecorView(), new int[]{R.id.fl_button_bg,R.id.fl_button_bg2,R.id.fl_button_bg3});
	}

	@Override
	public void onBackPressed() {
		// An IllegalStateException or NullPointerException from the default back handling is
		// reported, and the activity is finished instead.
		try{
			super.onBackPressed();
		} catch (IllegalStateException e) {
			Helper.reportError(e,getClass().getSimpleName());
			finish();
		} catch (NullPointerException e) {
			Helper.reportError(e,getClass().getSimpleName());
			finish();
		}
	}

	@Override
	public void onDestroy() {
		try{
			// A failure in super.onDestroy is reported, and the smile keyboard cleanup below still
			// runs.
			super.onDestroy();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}

		if(smileKeyboard!=null) {
			smileKeyboard.destroy();
		}
		smileKeyboard = null;

		handler.removeCallbacks(longPollStopper);
		
		handler = null;
	}

	@Override
	public void onLowMemory() {
		Log.i("Kate.BaseActivity", "onLowMemory");
		// Frees the image loader's memory cache before passing the callback on.
		KApplication.getImageLoader().clearMemoryCache();
		super.onLowMemory();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public SmileKeyboard smileKeyboard;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// When the smile keyboard handles the key, the event does not reach super and the method
		// returns false.
		if(smileKeyboard!=null)
			if(smileKeyboard.onKeyDown()) return false;
		return super.onKeyDown(keyCode, e);
	}

	public final void fixNavBarColor() {
		// Nothing is done below API 21 or for light themes; those keep the system navigation bar
		// color.
		if(Build.VERSION.SDK_INT<21 || ThemeColorsHelper.isLightTheme()) {
			return;
		}

		boolean isPh1 = Build.MODEL.equals("G8441");

		// The transparent theme gets one fixed color and every other dark theme another; one
		// device model is excluded from the first.
		boolean smoke = Theme == R.style.KateTransparent && !isPh1;
		getWindow().setNavigationBarColor(smoke? 0xCB000000 : 0xFF000000);
	}

	public final void reportActivityCreateDur() {
		long x = System.nanoTime();
		// Sampling: only the last six digits of nanoTime are kept, and only 999995 through 999999
		// pass, which is 5 out of every 1,000,000 values.
		x = x % 1000000;
		if(x<999995) return;

		getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
			@Override
			public void onDraw() {
				// firstDraw limits the report to one per activity. The listener is removed by a
				// post that runs after this draw callback returns, not from inside it.
				if(!firstDraw) {
					return;
				}
				long now = System.nanoTime();
				// Nanoseconds are converted to milliseconds; for example, 250,000,000 ns gives
				// 250.
				long dur = (now - create_time) / 1000000;
				firstDraw = false;

				handler.post(() -> {
					getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
				});
				Helper.reportStats(BaseActivity.this.getClass().getSimpleName(),"activityCreate",String.valueOf(dur));
			}
		});
	}

	public final void startBlockActivity() {
		Intent intent = new Intent(this, BlockActivity.class);
		// The block screen receives this activity's launching intent as the extra "first_intent".
		intent.putExtra("first_intent", getIntent());
		startActivity(intent);
	}

	public void hideHomeButton() {
		View view = findViewById(R.id.ll_home_button);
		if (view != null) {
			view.setVisibility(View.GONE);
			// This assumes ll_header exists whenever ll_home_button does, and gives the header a
			// 16dp left padding once the home button is gone.
			findViewById(R.id.ll_header).setPadding(Helper.getDIP(16.0), 0, 0, 0);
		}
	}
}
