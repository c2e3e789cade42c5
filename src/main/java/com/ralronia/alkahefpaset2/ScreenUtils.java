/*
 * Static helpers that read the display size and orientation from a Context's resources to size
 * grids.
 */
package com.ralronia.alkahefpaset2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width a grid column aims at: the display's smaller side, in pixels.
     */
    public static int getTargetWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side keeps the result the same however the device is turned: a 1080
        // by 1920 display gives 1080 in both orientations.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether grids add columns to fill the width: in landscape.
     */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
