/*
 * Builds the theme's drawables in code: rounded solid shapes for buttons and notification badges,
 * a tinted copy of a floating button resource, and state lists for phone and tablet tab
 * backgrounds. Callers pass in colors already chosen by ColorTheme, so these methods keep no state
 * beyond the shared button corner radius.
 */
package com.zaltatro.app.theme;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.StateSet;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

public abstract class DrawableHelper {
    public final static float bradius = Helper.getDIP(8.0);
    /**
     * Eight values, one x and one y radius per corner, as RoundRectShape expects; no inner
     * rectangle is passed, so the shape is filled.
     */
    public final static float[] button_arr_radius = new float[]{bradius, bradius, bradius, bradius, bradius, bradius, bradius, bradius};

    public static Drawable getButtonBgDrawable(int color) {
        Shape shape = new RoundRectShape(button_arr_radius, null, null);
        ShapeDrawable sd = new ShapeDrawable(shape);
        sd.getPaint().setColor(color);

        return sd;
    }

    public static Drawable getFloatingActionButtonBgDrawable(int color) {
        int resId = ThemeColorsHelper.getFloatingActionButtonBg();
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource.
        Drawable drawable = KApplication.current.getApplicationContext().getResources().getDrawable(resId).mutate();
        // SRC_ATOP keeps the resource's alpha and paints the given color over its opaque pixels.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    public static Drawable getNotifyBg(int color, boolean big) {
        // Big badges use a 13 corner radius and small ones a 9.
        float radius = Helper.getDIP(big ? 13.0 : 9.0);

        float[] arr_radius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        Shape shape = new RoundRectShape(arr_radius, null, null);
        ShapeDrawable sd = new ShapeDrawable(shape);
        sd.getPaint().setColor(color);

        return sd;
    }

    public static Drawable getTabItemBgDrawable(int headerbg, int headerbggray, int accentcolor, boolean material, int topinset) {

        ColorDrawable colorDrawable = new ColorDrawable(headerbg);

        Shape shape = new RectShape();
        ShapeDrawable headerbgDrawable = new ShapeDrawable(shape);
        headerbgDrawable.getPaint().setColor(headerbg);

        shape = new RectShape();
        ShapeDrawable graybgDrawable = new ShapeDrawable(shape);
        graybgDrawable.getPaint().setColor(headerbggray);

        Shape shape1 = new RectShape();
        ShapeDrawable bgDrawable = new ShapeDrawable(shape1);

        bgDrawable.getPaint().setColor(headerbggray);

        // Height of the accent strip left visible under the header layer: 2 for material themes, 6
        // otherwise.
        int top = Helper.getDIP(material ? 2.0 : 6.0);

        shape = new RectShape();
        ShapeDrawable indicatorDrawable = new ShapeDrawable(shape);
        indicatorDrawable.getPaint().setColor(accentcolor);

        //tab normal;
        LayerDrawable normaldrawable = new LayerDrawable(new ShapeDrawable[]{indicatorDrawable, headerbgDrawable});
        // With a top inset, the accent layer begins topinset - top below the top edge instead of
        // filling the whole tab; e.g. topinset 48 and top 2 start it at 46.
        if (topinset > 0) {
            normaldrawable.setLayerInset(0, 0, topinset - top, 0, 0);
        }
        // The header layer stops top short of the bottom edge, exposing the accent layer there as
        // the selection indicator.
        normaldrawable.setLayerInset(1, 0, 0, 0, top);

        //tab press;
        LayerDrawable pressdrawable = new LayerDrawable(new ShapeDrawable[]{indicatorDrawable, bgDrawable});
        if (topinset > 0) {
            pressdrawable.setLayerInset(0, 0, topinset - top, 0, 0);
        }
        pressdrawable.setLayerInset(1, 0, 0, 0, top);

        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the selected-and-pressed pair must
        // come before selected alone and the wildcard must stay last.
        drawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, pressdrawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, normaldrawable);

        // Pressed but not selected shows plain gray with no indicator.
        drawable.addState(new int[]{android.R.attr.state_pressed}, graybgDrawable);

        drawable.addState(StateSet.WILD_CARD, colorDrawable);

        return drawable;
    }

    public static Drawable getTabletTabItemBgDrawable(int headerbg, int headerbggray, int accentcolor) {
        // Color 0 is fully transparent and is used when the item is neither activated nor pressed.
        ColorDrawable colorDrawable = new ColorDrawable(0);
        ColorDrawable selected = new ColorDrawable(accentcolor);
        ColorDrawable pressed = new ColorDrawable(headerbggray);

        StateListDrawable drawable = new StateListDrawable();
        // Pressing takes precedence over activation, and activation alone fills the whole item
        // with the accent color.
        drawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_activated}, selected);

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

        drawable.addState(StateSet.WILD_CARD, colorDrawable);

        return drawable;
    }
}
