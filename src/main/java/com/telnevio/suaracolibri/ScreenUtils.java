package com.telnevio.suaracolibri;

import android.content.Context;

/**
 * Screen facts for layout decisions.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** A screen at least 600dp wide on its shorter side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
