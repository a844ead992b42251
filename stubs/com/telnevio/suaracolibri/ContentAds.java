package com.telnevio.suaracolibri;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad service, which is not part of this project: it serves no ads and
 * leaves the ad area empty, so the screens run without an ad network.
 */
public final class ContentAds {
    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
