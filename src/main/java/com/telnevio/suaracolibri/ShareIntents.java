package com.telnevio.suaracolibri;

import android.content.Context;
import android.content.Intent;

/**
 * The intents of the Share menu item.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /** A chooser for sending the app's share text. */
    public static Intent create(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
