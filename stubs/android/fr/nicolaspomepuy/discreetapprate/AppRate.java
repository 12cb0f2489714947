// Stand-in for the discreet-app-rate library's AppRate: a small bar at the bottom of the screen
// that asks to rate the app once it has been checked a given number of times.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRate {
    private static final String PREFS = "app_rate_prefs";

    private final Activity activity;
    private int initialLaunchCount = 5;
    private AppRateTheme theme = AppRateTheme.DARK;

    private AppRate(Activity activity) {
        this.activity = activity;
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    /**
     * How many checks pass before the bar is first shown.
     */
    public AppRate initialLaunchCount(int count) {
        initialLaunchCount = count;
        return this;
    }

    public AppRate theme(AppRateTheme theme) {
        this.theme = theme;
        return this;
    }

    /**
     * Counts this launch and shows the bar once the count is reached, until the user either rates
     * or closes it; after that it is never shown again.
     */
    public void checkAndShow() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean("done", false))
            return;
        int count = prefs.getInt("count", 0) + 1;
        prefs.edit().putInt("count", count).apply();
        if (count < initialLaunchCount)
            return;
        show(prefs);
    }

    private void show(final SharedPreferences prefs) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null)
            return;
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        final LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(theme.background);
        bar.setPadding(pad, pad / 2, pad / 2, pad / 2);

        TextView text = new TextView(activity);
        text.setText("Like the app? Rate it");
        text.setTextColor(theme.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView rate = button("Rate", pad);
        bar.addView(rate);
        TextView close = button("\u2715", pad);
        bar.addView(close);

        rate.setOnClickListener(v -> {
            finish(prefs, bar);
            String pkg = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
        close.setOnClickListener(v -> finish(prefs, bar));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(bar, lp);
    }

    private TextView button(String label, int pad) {
        TextView b = new TextView(activity);
        b.setText(label);
        b.setTextColor(theme.text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setPadding(pad, pad / 2, pad, pad / 2);
        b.setClickable(true);
        return b;
    }

    private void finish(SharedPreferences prefs, View bar) {
        prefs.edit().putBoolean("done", true).apply();
        ((ViewGroup) bar.getParent()).removeView(bar);
    }
}
