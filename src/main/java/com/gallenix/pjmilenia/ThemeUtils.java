package com.gallenix.pjmilenia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute gives, or 0 when it gives none. */
    public static int resolveColor(Context context, int attrRes) {
        // A one-entry array, so index 0 is the asked attribute.
        TypedArray values = context.obtainStyledAttributes(new int[]{attrRes});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycled in finally so the array is released even when getColor throws.
            values.recycle();
        }
    }

    /** The style that a theme attribute refers to, or 0 when it refers to none. */
    public static int resolveThemeStyle(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // true follows references to the final resource; false means the theme lacks the
        // attribute.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's foreground colour: its primary text colour. */
    public static int getThemeColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // Used only when the theme has no disabledAlpha.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only alpha is scaled: 255 at 0.5 gives round(127.5) = 128, and red, green and blue are
        // kept.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
