/*
 * Exposes the active theme's colors and builds themed drawables from them, wrapping a
 * ThemeColorsHelper that holds the editable color array. One shared instance is created on the
 * first getColorTheme call from the global BaseActivity.Theme and lives until reset clears it,
 * after which the next call rebuilds it. Color index 1 exists only for material themes, so each
 * method checks isMaterial before reading it.
 */
package com.zaltatro.app.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public class ColorTheme {
    public static ColorTheme colorTheme;

    public int theme;
    public ThemeColorsHelper colorHelper;

    public ColorTheme(int theme){
        this.theme = theme;

        // Colors start as the theme defaults and are then overridden by any colors saved for
        // BaseActivity.theme_id.
        colorHelper = new ThemeColorsHelper(theme, BaseActivity.theme_id);
    }

    public static ColorTheme getColorTheme() {
        if (colorTheme == null) {
            // While the global theme is still -1, BaseActivity.GetTheme is called with the
            // application before the instance is built.
            if (BaseActivity.Theme == -1) BaseActivity.GetTheme(KApplication.current);
            colorTheme = new ColorTheme(BaseActivity.Theme);
        }

        return colorTheme;
    }

    public static void reset() {
        colorTheme = null;
    }

    /**
     * Returns the helper's own array, so writing into it changes this theme's colors.
     */
    public int[] Colors() {
        return colorHelper.getThemeColors();
    }

    public Drawable getButtonBgDrawable() {
        return DrawableHelper.getButtonBgDrawable(Colors()[0]);
    }

    public Drawable getFloatingActionButtonBgDrawable() {
        int[] Colors = Colors();
        int color0 = Colors[0];
        if (ThemeColorsHelper.isMaterial(theme)) {
            color0 = Colors[1];
        }
        return DrawableHelper.getFloatingActionButtonBgDrawable(color0);
    }

    public int getHeaderBgColor() {
        return Colors()[0];
    }

    public int getLikeColor() {
        return getNotifyBgColor(BaseActivity.IsCustomTheme);
    }

    public Drawable getNotifyBg(boolean isCustomTheme, boolean big) {
        return DrawableHelper.getNotifyBg(getNotifyBgColor(isCustomTheme), big);
    }

    /**
     * When isCustomTheme is true, the custom colors win: the second color for material themes,
     * else the first; otherwise a per-theme value from ThemeColorsHelper is used.
     */
    public final int getNotifyBgColor(boolean isCustomTheme){
        int color = theme;
        if (isCustomTheme) {
            if (ThemeColorsHelper.isMaterial(theme)) {
                color = Colors()[1];
            } else {
                color = Colors()[0];
            }
        } else {
            color = ThemeColorsHelper.getNotifyBgColor(theme);
        }
        return color;
    }

    public Drawable getTabItemBgDrawable() {
        int[] colors = Colors();
        boolean material = ThemeColorsHelper.isMaterial(theme);
        // Material themes take the header background from the editable colors; the others use
        // default color 1 of the theme.
        int headerbg = (material) ? colors[0] : ThemeColorsHelper.getDefaultColor(theme, 1);
        int headerbggray = ThemeColorsHelper.getDefaultColor(theme, 2);
        int accentcolor = (material) ? colors[1] : colors[0];
        // Only the transparent theme gets a top inset, equal to the tab height dimension.
        int topinset = (theme == R.style.KateTransparent) ? (int) KApplication.current.getResources().getDimension(R.dimen.tab_height) : 0;
        // Checks the global theme, not this.theme, and forces a white header for KateWhite.
        if (BaseActivity.Theme == R.style.KateWhite) {
            headerbg = Color.WHITE;
        }

        return DrawableHelper.getTabItemBgDrawable(headerbg, headerbggray, accentcolor, material, topinset);
    }

    public Drawable getTabletTabItemBgDrawable() {
        int[] colors = Colors();
        int headerbg = ThemeColorsHelper.getDefaultColor(theme, 1);
        int headerbggray = ThemeColorsHelper.getDefaultColor(theme, 2);
        int accentcolor = colors[0];

        return DrawableHelper.getTabletTabItemBgDrawable(headerbg, headerbggray, accentcolor);
    }

    public ColorStateList getTabletTabItemTextColor() {
        return ThemeColorsHelper.getTabletTabItemTextColor(theme);
    }

    public void resetColor(){
        // Restores the defaults in memory only; the saved colors stay in preferences.
        colorHelper.setDefaultColors(theme);
    }

    public void setColors(int[] colors){
        colorHelper.setColors(colors);
    }

    public void updateTheme(int theme, String themeName){
        this.theme = theme;
        colorHelper = new ThemeColorsHelper(theme, themeName);
    }
}
