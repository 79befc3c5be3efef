package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles resolved from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute holds in the context's theme, or 0 when it holds none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The style resource an attribute points at, or 0 when it is not set. */
    static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The context's theme with the given style applied over it. */
    static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The text colour of the theme, which contrasts with its background. */
    static int contrastColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The colour halfway between the theme's primary colour and the given one. */
    static int blend(Resources.Theme theme, int color) {
        int primary = themeColor(theme, R.attr.colorPrimary, color);
        return Color.argb((Color.alpha(primary) + Color.alpha(color)) / 2,
                (Color.red(primary) + Color.red(color)) / 2,
                (Color.green(primary) + Color.green(color)) / 2,
                (Color.blue(primary) + Color.blue(color)) / 2);
    }

    private static int themeColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
