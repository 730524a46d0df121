/*
 * Static helpers for parsing colours and for measuring screen pixels.
 */
package org.renvaren.app.android.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class UiUtils {
    /**
     * The colour of a code such as "#3F51B5", or the default for an empty or unknown code.
     */
    public static int parseColor(String colorCode, int defaultColor) {
        try {
            // A null or empty code skips parsing and gives the default. A malformed code such as
            // "#12" makes parseColor throw, and the catch gives the default as well.
            return colorCode != null && !colorCode.isEmpty() ? Color.parseColor(colorCode) : defaultColor;
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public static ColorDrawable colorDrawable(String colorCode, int defaultColor) {
        return new ColorDrawable(parseColor(colorCode, defaultColor));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 2.0, 16 dp gives 32 px; at density 1.5, 15 dp
        // gives 22.5, which rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
