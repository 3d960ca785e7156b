/*
 * Static helpers over theme attributes. Two of them resolve a single attribute from a context's
 * theme. resolveTheme builds a copy of that theme with a style applied, and the last two read from
 * such a theme. Each TypedArray is recycled right after its one value is read.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme has none.
     */
    static int resolveColorAttr(Context context, int attr) {
        // The attribute array has one element, so the value is at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // Recycled before returning, because a TypedArray returns to a shared pool and must not be
        // read afterwards.
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme has none.
     */
    static int findThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    static Resources.Theme resolveTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applyStyle with force true
        // overrides its attributes without touching the context's own theme.
        theme.setTo(context.getTheme());
        if (styleResId != 0) {
            theme.applyStyle(styleResId, true);
        }
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour with its alpha scaled by the theme's disabled alpha: the recessed look of an
     * indicator that is off.
     */
    static int deriveColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // The alpha defaults to 0.5 when the theme has none. For example, an opaque colour (alpha
        // 255) with disabledAlpha 0.3 gets round(76.5) = 77.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
