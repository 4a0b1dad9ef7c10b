/*
 * Reads the current display metrics. The shorter side gives a width that doesn't change with
 * rotation, and comparing the current width against it tells whether the screen is turned wider
 * than portrait.
 */
package com.tormeren.ozuna_piano_music;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen sizes ColumnGridLayoutManager lays its columns out by.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The screen's width in portrait, in pixels: its shorter side. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 in portrait and 1920x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** True when the screen is now wider than it is in portrait. */
    public static boolean shouldAdjustColumns(Context context) {
        // In landscape, 1920 > 1080 gives true; on a square screen the width equals the minimum,
        // so this gives false.
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
