package com.telnevio.suaracolibri;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu's items other than Share. The dashboard menu has no other items, so
 * every item is left to the activity.
 */
public final class MenuActions {
    private MenuActions() {
    }

    public static boolean handle(Activity activity, MenuItem item) {
        return false;
    }
}
