/*
 * Answers two screen questions from the Context's resources: whether the configured screen size
 * class is large or bigger, and the pixel width of the max_icon_width dimension.
 */
package com.fenmeno.songs.ikhits;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager picks its columns from.
 */
public class DisplayUtils {

    /** True when the screen's size class is large or larger. */
    public static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // xlarge, so >= LARGE accepts both large and xlarge.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width in pixels that the requested columns are meant to fill on any screen. */
    public static int getMaxIconWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.max_icon_width);
    }
}
