/*
 * Records one audio cache entry as downloaded. For a SET_DOWNLOADED request it loads the cache map
 * from the named file, marks the key with its path and the DOWNLOADED state, and saves the map
 * back. It then sends a local SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras. onStartCommand runs on the main thread and, on Android O and later, puts the service in
 * the foreground. onHandleIntent does the work on the worker thread. The shared cancelable field
 * holds the flag of the current load or save, so that a CANCEL request or onDestroy can stop it.
 */
package com.telnevio.suaracolibri;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private Cancelable cancelable;
    /**
     * Set only by onStartCommand on Android O and later, and cleared wherever stopForeground runs,
     * so later cleanup calls stopForeground only when the service was actually promoted.
     */
    private boolean foreground;
    /**
     * Used both when creating the channel in onCreate and when building the notification in
     * onStartCommand, so the two must stay the same.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    public AudioCacheUpdater () {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so that receivers can tell which file and key were cancelled. A
     * null request gives a broadcast with only the action and category.
     */
    private void sendCancelled (Intent intent) {
        Intent cancelled_intent = new Intent();
        cancelled_intent.setAction("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.CANCELLED");
        cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelled_intent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelled_intent);
    }

    private void sendError (Intent intent) {
        Intent error_intent = new Intent();
        error_intent.setAction("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            error_intent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(error_intent);
    }

    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. onCreate runs before any
        // onStartCommand, so the channel exists before startForeground uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notification_channel_name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, notification_channel_name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Cancels a load or save that is still running so the worker thread can stop early, and takes
     * down the foreground notification if it is still shown.
     */
    public void onDestroy () {
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    protected void onHandleIntent (Intent intent) {
        // Each break handling jumps straight to the foreground cleanup at the end and skips the
        // fallback sendError below.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telnevio.suaracolibri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.AUDIO_CACHE_FILENAME");
                // If the filename, key or path is null or empty, control falls through the nested
                // checks to sendError.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.telnevio.suaracolibri.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String key_path = intent.getStringExtra("com.telnevio.suaracolibri.extra.PATH");
                        if (key_path != null && key_path.length() > 0) {
                            AudioCacheMap cache_map = new AudioCacheMap();
                            // The new flag goes both into the shared field, where CANCEL and
                            // onDestroy can reach it, and into a local that keeps the reference
                            // for the check after loading.
                            Cancelable loading = cancelable = new CancelFlag();
                            try {
                                cache_map.load(this, filename, loading);
                                // Reads its own flag because onDestroy, on the main thread, may
                                // cancel and clear the field while this check runs.
                                if (loading.isCancelled()) {
                                    sendCancelled(intent);
                                    cancelable = null;
                                    break handling;
                                }
                                cancelable = null;
                            } catch (FileNotFoundException e1) {
                                // no cache file yet: continue with an empty map
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // A read failure other than a missing file stops the request
                                // before anything is changed or saved.
                                sendError(intent);
                                cancelable = null;
                                break handling;
                            }
                            // These three updates happen on the map in memory and take effect only
                            // through the save below.
                            cache_map.setPath(key, key_path);
                            cache_map.setDownloaded(key, true);
                            cache_map.setState(key, CacheItem.State.DOWNLOADED);
                            if (filename!= null && filename.length() > 0) {
                                // Saving gets its own fresh flag, so a cancellation made while
                                // loading does not carry over into the save.
                                Cancelable saving = cancelable = new CancelFlag();
                                try {
                                    cache_map.save(this, filename, saving);
                                    if (saving.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }
                                    cancelable = null;
                                    Intent success_intent = new Intent();
                                    success_intent.setAction("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.SAVED");
                                    success_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        success_intent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(success_intent);
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save leaves the try and falls out of the nested
                                    // blocks to the sendError below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached only when a required extra is missing or the save threw. Every other
                // outcome breaks out of the block first.
                sendError(intent);
            } else if ("com.telnevio.suaracolibri.AudioCacheUpdater.action.CANCEL".equals(action)) {
                /* nothing to be done here */
            }
        }
        // Runs once each intent has been handled, so the notification is removed between jobs.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread for every start, even while the worker is busy. This lets a CANCEL
     * request reach the running job at once instead of waiting in the queue behind it.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Built for every non-null intent, including CANCEL, which removes it again
                // straight away.
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.telnevio.suaracolibri.AudioCacheUpdater.action.CANCEL")) {
                    /* if cancel has been requested, stop the running downloading process */
                    if (cancelable != null) {
                        cancelable.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // Stopping the service leads to onDestroy, which also cancels through the
                    // field if it is still set.
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent and returns IntentService's start
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
