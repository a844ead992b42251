package com.telnevio.suaracolibri;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file and answers SAVED, CANCELLED or
 * ERROR with the extras it was started with. AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends CancelableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel "audio_cache" is made by AudioCacheService, which starts this service.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            Cancelable flag = new CancelFlag();
            cancelable = flag;
            try {
                map.save(this, filename, flag);
                result = flag.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelable = null;
        }
        broadcastManager.sendBroadcast(reply("com.telnevio.suaracolibri.AudioCacheSaver.broadcast." + result, intent));
    }
}
