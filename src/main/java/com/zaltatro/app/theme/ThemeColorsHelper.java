/*
 * Supplies per-theme default colors and keeps the editable color array for one theme. The
 * constructor fills THEME_COLORS with defaults (one entry, or two for material themes), then
 * overlays any colors saved in preferences for the given id; setColors overlays new values and
 * persists them through ThemeSettingsHelper. The static lookups map a theme style id to its
 * defaults, floating button resource, badge color and seek bar color, and several of them read the
 * global BaseActivity.Theme or the shared ColorTheme instead of their argument.
 */
package com.zaltatro.app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public class ThemeColorsHelper {
    //region Шаблоны цветов
    public final static int[] DEFAULT_LIGHT_THEME_COLORS = new int[]{
            0xFF3F9FE0,
            0xFFEEEEEE,
            0xFFA8DFF4
    };

    /**
     * Like the other non-material templates, this one has three entries: index 0 seeds the
     * editable color, and 1 and 2 feed the tab backgrounds.
     */
    public final static int[] DEFAULT_HOLO_THEME_COLORS = new int[]{
            0xFF020202,
            0xFF1F2021,
            0xFF2B7A96
    };

    public final static int[] DEFAULT_OLD_LIGHT_THEME_COLORS = new int[]{
            0xFF43678E,
            0xFFEEEEEE,
            0xFFC0CDDC
    };

    public final static int[] DEFAULT_DARK_THEME_COLORS = new int[]{
            0xFF000000,
            0xFF0B0B0B,
            0xFF191919
    };

    public final static int[] DEFAULT_PINK_THEME_COLORS = new int[]{
            0xFFFF6CBB,
            0xFFF2E5EC,
            0xFFFFB6DD
    };

    public final static int[] DEFAULT_GREEN_THEME_COLORS = new int[]{
            0xFF0B160B,
            0xFF101510,
            0xFF33382F
    };

    public final static int[] DEFAULT_LIGHT_GREEN_THEME_COLORS = new int[]{
            0xFF037103,
            0xFF0F3A03,
            0xFF3F6135
    };

    public final static int[] DEFAULT_ORANGE_THEME_COLORS = new int[]{
            0xFFFF7400,
            0xFFF7E8E1,
            0xFFF2CFB1
    };

    public final static int[] DEFAULT_METAL_THEME_COLORS = new int[]{
            0xFF465864,
            0xFF313E40,
            0xFF818B8C
    };

    public final static int[] DEFAULT_COFFEE_THEME_COLORS = new int[]{
            0xFF331709,
            0xFF0F0805,
            0xFF663716
    };

    /**
     * Material templates add a fourth entry, read only as the default second editable color;
     * KateWhite shares this template.
     */
    public final static int[] DEFAULT_INDIGO_THEME_COLORS = new int[]{
            0xFF2196F3,
            0xFFEEEEEE,
            0xFFD9D9D9,
            0xFFFF4081
    };

    public final static int[] DEFAULT_MATERIAL_DARK_THEME_COLORS = new int[]{
            0xFF216D94,
            0xFFEEEEEE,
            0xFFD9D9D9,
            0xFFFF4081
    };

    /**
     * The header entries here carry partial alpha rather than full opacity.
     */
    public final static int[] DEFAULT_TRANSPARENT_THEME_COLORS = new int[]{
            0x60000000,
            0x60000000,
            0x60000000,
            0xFFFF4081
    };

    //endregion

    public int[] THEME_COLORS;

    public ThemeColorsHelper(int theme, String theme_id){
        // Order matters: setDefaultColors allocates the array that loadThemeFromSettings writes
        // into.
        setDefaultColors(theme);
        loadThemeFromSettings(theme_id);
    }

    /**
     * Falls back to the light template for any theme not listed; i must fit the chosen template, 0
     * to 2 for every template and 3 only for material ones.
     */
    public static int getDefaultColor(int theme, int i){
        if (theme == R.style.KateHolo) { // тема HOLO
            return DEFAULT_HOLO_THEME_COLORS[i];
        } else if (theme == R.style.KateOldLight) { // тема светлая
            return DEFAULT_OLD_LIGHT_THEME_COLORS[i];
        } else if (theme == R.style.KateDark) { // тема темная
            return DEFAULT_DARK_THEME_COLORS[i];
        } else if (theme == R.style.KatePink) { // тема розовая
            return DEFAULT_PINK_THEME_COLORS[i];
        } else if (theme == R.style.KateGreen) { // тема зеленая
            return DEFAULT_GREEN_THEME_COLORS[i];
        } else if (theme == R.style.KateLightGreen) {
            return DEFAULT_LIGHT_GREEN_THEME_COLORS[i];
        } else if (theme == R.style.KateOrange) { // тема оранжевая
            return DEFAULT_ORANGE_THEME_COLORS[i];
        } else if (theme == R.style.KateMetal) { // тема металлическая
            return DEFAULT_METAL_THEME_COLORS[i];
        } else if (theme == R.style.KateCoffee) { // тема кофейная
            return DEFAULT_COFFEE_THEME_COLORS[i];
        } else if (theme == R.style.KateWhite || theme == R.style.KateIndigo) {
            return DEFAULT_INDIGO_THEME_COLORS[i];
        } else if (theme == R.style.KateMaterialDark) {
            return DEFAULT_MATERIAL_DARK_THEME_COLORS[i];
        } else if (theme == R.style.KateTransparent) {
            return DEFAULT_TRANSPARENT_THEME_COLORS[i];
        } 
        return DEFAULT_LIGHT_THEME_COLORS[i];
    }

    public static int getEditableColorCount(int theme){
        // Material themes edit two colors, the primary and a second one (default index 3); the
        // others edit one.
        return ThemeColorsHelper.isMaterial(theme) ? 2 : 1;
    }

    public static int getFloatingActionButtonBg() {
        // Keyed on the global BaseActivity.Theme; unlisted themes get the plain resource.
        if (BaseActivity.Theme == R.style.KateCoffee) {
            return R.drawable.ds_floating_action_button_coffee;
        } else if (BaseActivity.Theme == R.style.KateOldLight) {
            return R.drawable.ds_floating_action_button_old;
        } else if (BaseActivity.Theme == R.style.KatePink) {
            return R.drawable.ds_floating_action_button_pink;
        } else if (BaseActivity.Theme == R.style.KateOrange) {
            return R.drawable.ds_floating_action_button_orange;
        } else if (BaseActivity.Theme == R.style.KateGreen || BaseActivity.Theme == R.style.KateLightGreen) {
            return R.drawable.ds_floating_action_button_green;
        } else if (BaseActivity.Theme == R.style.KateWhite || BaseActivity.Theme == R.style.KateIndigo) {
            return R.drawable.ds_floating_action_button_indigo;
        } else if (BaseActivity.Theme == R.style.KateMaterialDark) {
            return R.drawable.ds_floating_action_button_indigo;
        } else if (BaseActivity.Theme == R.style.KateTransparent) {
            return R.drawable.ds_floating_action_button_indigo;
        }
        return R.drawable.ds_floating_action_button;
    }

    public static int getNotifyBgColor(int theme) {
        // Holo, Dark and Green use fixed colors; material themes use the shared instance's second
        // color; the rest use default index 0.
        if (theme == R.style.KateHolo) {
            return 0xFF3F9FE0;
        } else if (theme == R.style.KateDark) {
            return 0xFF43678E;
        } else if (theme == R.style.KateGreen) {
            return 0xFF037103;
        } else if (ThemeColorsHelper.isMaterial(theme)) {
            return ColorTheme.getColorTheme().Colors()[1];
        }
        return ThemeColorsHelper.getDefaultColor(theme, 0);
    }

    public static int getSeekBarColor(int theme){
        // Index 1 is used only for material themes, since the other arrays have length 1.
        int index = ThemeColorsHelper.isMaterial(theme) ? 1 : 0;
        int color = ColorTheme.getColorTheme().Colors()[index];
        // Each check replaces the color only while it still equals that theme's untouched default;
        // e.g. KateDark with 0xFF000000 returns 0xFF3F9FE0, while a customized value passes
        // through unchanged.
        if (theme == R.style.KateHolo && color == ThemeColorsHelper.DEFAULT_HOLO_THEME_COLORS[0]) {
            color = 0xFF3F9FE0;
        }
        if (theme == R.style.KateDark && color == ThemeColorsHelper.DEFAULT_DARK_THEME_COLORS[0]) {
            color = 0xFF3F9FE0;
        }
        if (theme == R.style.KateGreen && color == ThemeColorsHelper.DEFAULT_GREEN_THEME_COLORS[0]) {
            color = 0xFF018201;
        }
        return color;
    }

    public static ColorStateList getTabletTabItemTextColor(int theme) {
        // Dark text is black on light themes and light gray otherwise, judged from the global
        // BaseActivity.Theme.
        int darkcolor = (isLightTheme()) ? Color.BLACK : Color.LTGRAY;
        // ColorStateList takes the first state set that matches, so activated items get white text
        // and every other item gets the dark color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_activated},
                new int[]{-android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_activated, android.R.attr.state_pressed}
        };

        int[] colors = new int[]{
                Color.WHITE,
                darkcolor,
                darkcolor,
                darkcolor
        };

        return new ColorStateList(states, colors);
    }

    public static int getTextColorByTheme(Context context) {
        return ThemeColorsHelper.isLightTheme() ? context.getResources().getColor(R.color.text_color) : context.getResources().getColor(R.color.solid_white);
    }

    public static boolean isLightTheme() {
        // Six styles count as light; all others, including material dark and transparent, are
        // treated as dark.
        return BaseActivity.Theme == R.style.KateLight || BaseActivity.Theme == R.style.KateOldLight || BaseActivity.Theme == R.style.KatePink || BaseActivity.Theme == R.style.KateOrange || BaseActivity.Theme == R.style.KateIndigo || BaseActivity.Theme == R.style.KateWhite;
    }

    public static boolean isMaterial(int theme) {
        return theme == R.style.KateIndigo || theme == R.style.KateMaterialDark || theme == R.style.KateTransparent || theme == R.style.KateWhite;
    }

    public int[] getThemeColors(){
        // Returns the live array, not a copy.
        return THEME_COLORS;
    }

    public void loadThemeFromSettings(String theme_id){
        // Saved colors override the defaults index by index, copying only as many as both arrays
        // hold; e.g. three saved values on a one-color theme set only index 0.
        int[] colors = ThemeSettingsHelper.getThemeColors(KApplication.current, theme_id);
        // A null result, meaning nothing is stored, leaves the defaults as they are.
        if (colors != null){
            int l = THEME_COLORS.length;
            if (colors.length < l) l = colors.length;
            for (int i=0; i<(l); i++){
                THEME_COLORS[i] = colors[i];
            }
        }
    }

    public void saveThemeFromSettings(){
        // The colors are stored under the key for the theme currently selected in preferences,
        // which ThemeSettingsHelper resolves itself.
        ThemeSettingsHelper.setThemeColors(KApplication.current, THEME_COLORS);
    }

    public void setColors(int[] colors){
        // Null input is ignored and nothing is saved; otherwise the overlap is copied and the
        // whole array is persisted.
        if (colors != null){
            int l = THEME_COLORS.length;
            if (colors.length < l) l = colors.length;
            for (int i=0; i<(l); i++){
                THEME_COLORS[i] = colors[i];
            }
            saveThemeFromSettings();
        }
    }

    public void setDefaultColors(int theme){
        // Replaces the array, so references obtained earlier from getThemeColors no longer see
        // later changes.
        THEME_COLORS = new int[ThemeColorsHelper.getEditableColorCount(theme)];
        THEME_COLORS[0] = ThemeColorsHelper.getDefaultColor(theme, 0);
        if (ThemeColorsHelper.isMaterial(theme)) THEME_COLORS[1] = ThemeColorsHelper.getDefaultColor(theme, 3);
    }
}
