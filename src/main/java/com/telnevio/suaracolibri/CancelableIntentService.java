package com.telnevio.suaracolibri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's worker services: onDestroy cancels the load, save or download still running, and
 * each answer is a local broadcast carrying the extras the service was started with.
 */
abstract class CancelableIntentService extends IntentService {
    LocalBroadcastManager broadcastManager;
    volatile Cancelable cancelable;

    CancelableIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    static Intent reply(String action, Intent started) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(started);
        return intent;
    }
}
