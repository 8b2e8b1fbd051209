/*
 * A single static helper that turns density-independent sizes into pixel counts for the current
 * display.
 */
package com.lormeno.backgroundchanger.eraser;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts dp to pixels by the display's density, rounded: 18 dp at density 2 is 36 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
