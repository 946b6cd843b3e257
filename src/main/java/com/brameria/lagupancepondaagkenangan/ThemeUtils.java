/*
 * Resolves the colors of the player controls. getThemeResId finds the style that an attribute
 * names, and resolveTheme builds a standalone theme from that style. getTextColor and blend then
 * read the active and inactive colors from that theme. getAttrColor reads a value straight from
 * the context's own theme.
 */
package com.brameria.lagupancepondaagkenangan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colors of the player controls, taken from a theme attribute of the screen.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource that attr names in the context's theme, or 0 for none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Passing true as force lets the style's values override any already present in the new
        // theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text color: the color of an active control.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        // The TypedArray comes from a shared pool, so it is recycled as soon as the color has been
        // read.
        values.recycle();
        return color;
    }

    /**
     * The active color faded by the theme's disabled alpha: the color of an inactive control.
     */
    public static int blend(Resources.Theme theme, int activeColor) {
        TypedValue value = new TypedValue();
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Keeps the RGB bits and scales only the alpha byte. For example, opaque white 0xFFFFFFFF
        // with alpha 0.5 gives round(255 * 0.5) = 128, which yields 0x80FFFFFF.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
