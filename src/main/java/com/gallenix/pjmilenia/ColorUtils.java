package com.gallenix.pjmilenia;

import android.content.Context;

/**
 * The theme's accent colour and a name for a colour.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The colour's name as #RRGGBB. */
    public static String getColorName(Context context, int color) {
        // The mask drops the alpha byte and the format pads to six digits; e.g. 0xFF0A0B0C becomes
        // #0A0B0C.
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
