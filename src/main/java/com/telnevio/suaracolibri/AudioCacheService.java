/*
 * Runs an Android service that keeps an in-memory audio cache map for the current cache file,
 * starts downloads into it and relays item status changes as local broadcasts. Requests arrive as
 * intent actions in onStartCommand or as direct calls after binding. Downloading, loading, saving
 * and cross-file updates are handed to separate services, whose results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update item status,
 * the pending-download set and the activeDownloads counter, which keeps the service in the
 * foreground until it falls to zero and a save is started. A static table maps cache filenames to
 * maps, and a change timestamp compared with the last save time decides whether a save is needed.
 */
package com.telnevio.suaracolibri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Shared by every instance and by static callers, and null until the first registerCache with
     * a non-empty name, so readers such as getCache check for null. Entries outlive onDestroy,
     * which clears only the instance field cache.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Name of the cache file the current map belongs to. It is empty until switchCache sets it. It
     * is the fallback name for SAVE_CACHE and LOAD_CACHE and the AUDIO_CACHE_FILENAME tag put on
     * each download.
     */
    String currentFilename = "";
    /**
     * Name of a file to load once the running save ends. The saver receiver loads and clears it,
     * and loadFile clears it when that file is loaded directly.
     */
    private String pendingFilename = "";

    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Called by the map after it deletes an item's file. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast carrying the formatted unable_to_delete_file message with
     * the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String itemKey, final String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(itemKey, path);
            } else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in declaration order, so deleteCallback is already set when it is
     * passed here. This initialiser does not attach the status listener; onCreate does that, and
     * it also replaces this map if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), this.deleteCallback);

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or empty. startSaver refuses a second save of the same name
     * until the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * lastSaveTime and lastChangeTime are millisecond timestamps compared by isChangedSinceSave.
     * lastSaveTime moves only when a SAVED result matches savingFilename. lastChangeTime moves on
     * each status change and after a load or merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in flight, or empty. loadFile skips a repeat request for it, and the
     * loader receiver matches results against it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by each showForegroundNotification and lowered by onDownloadFinished, which clamps it
     * at zero and leaves the foreground state only there.
     */
    private int activeDownloads;
    /**
     * URIs of downloads that are queued or running. An empty set is stored as null:
     * addPendingDownload creates the set, and removePendingDownload drops it when its last entry
     * goes.
     */
    private Set<String> pendingDownloads;
    private StatusListener listener;
    
    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, so
     * isChangedSinceSave turns true and the next saveCurrentCache writes the file. It then
     * broadcasts STATUS_CHANGE with the status name and key, and forwards the change to listener
     * when one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.telnevio.suaracolibri.extra.STATUS", status.name());
            intent.putExtra("com.telnevio.suaracolibri.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Every call adds one to activeDownloads, even when the service is already in the foreground.
     * startForeground with the same id replaces the shown notification, and the PROGRESS handler
     * later updates that same id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Records a download finished for another cache file in that file
    private void startAudioUpdater(String cacheFilename, String key, String path, Intent downloadIntent) {
        // Nothing starts unless all three values are non-empty. The download intent's extras are
        // copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along, and the explicit filename,
        // key and path then overwrite any same-named extras. The updater's result comes back to
        // AudioCacheUpdaterReceiver.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.telnevio.suaracolibri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.telnevio.suaracolibri.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.telnevio.suaracolibri.extra.KEY", key);
            intent.putExtra("com.telnevio.suaracolibri.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. The table is
     * a ConcurrentHashMap created on first use.
     */
    public static void registerCache(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(cacheFilename, cacheMap);
                } else {
                    caches.remove(cacheFilename);
                }
            }
        }
    }
    
    /**
     * Stores notfound_ followed by the filename as true in the private AudioCacheService
     * preferences. apply writes in the background and reports no failure. A null or empty name
     * writes nothing.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Before the saver starts, the map is registered under the same name passed in the FILENAME
     * extra, so getCache can find it by that name. savingFilename is set before the start, so
     * another call for that name during the save does nothing. A different name replaces
     * savingFilename, and the saver receiver then ignores results for the earlier name.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.telnevio.suaracolibri.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    // Merges a loaded cache into the current one, then deletes its file
    private boolean mergeCache(String filename) {
        // Acts only on a file other than the current one that has a registered map. That map takes
        // over the callbacks, absorbs the entries of the current map, becomes cache and is
        // registered under currentFilename. The source file is then deleted in the background with
        // its result ignored, recorded as not found and unregistered under its own name. Returns
        // false when the name is the current one or no map is registered for it.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap audioCacheMap = getCache(filename);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteCallback = this.deleteCallback;
                    audioCacheMap.statusListener = this.statusListener;
                    if (audioCacheMap != cache && cache != null)
                        audioCacheMap.mergeFrom(cache);
                    cache = audioCacheMap;
                    registerCache(this.currentFilename, cache);
                }
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                    (new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                        }
                    })).execute(new String[] { path });
                // The not-found flag is written even when the file was already gone. The entry is
                // removed last, after cache already points at the merged map.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null)
                    caches.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a save only when a status change came after the last confirmed save. A change at 2000
     * ms after a save at 1500 ms triggers one; with both still 0, nothing is saved.
     */
    private void saveCurrentCache() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }
    
    private void broadcastAlreadyInCache(String uri, String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FROM_URI", uri);
        intent.putExtra("com.telnevio.suaracolibri.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private  boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set by one caller, such as the PROGRESS handler's bar and
     * file name, stay in later builds unless overwritten; startDownload resets only the text. The
     * channel id audio_cache matches the channel created in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Setting the field back to null keeps the rule that an empty set is stored as null, which
     * isPending and addPendingDownload rely on.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Lowers the counter raised by showForegroundNotification. With two downloads running it goes
     * from 2 to 1 and nothing else happens. Going from 1 to 0 saves the cache if it changed and
     * removes the foreground notification. The clamp turns extra calls into zero rather than a
     * negative count.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }
    
    /**
     * Keeps the part after the last '/', or, when there is none, after the last backslash.
     * "audio/a1.mp3" gives "a1.mp3", C:\x\y.ogg gives y.ogg, and a\b/c gives c because a slash is
     * found first. "name" stays "name", and null gives "".
     */
    static String extractFileName(final String s) {
        if (s == null) {
            return "";
        }
        int lastIndex = s.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = s.lastIndexOf('\\');
        }
        String path = s;
        if (lastIndex >= 0) {
            path = s.substring(lastIndex + 1);
        }
        return path;
    }

    /**
     * The set absorbs duplicates, so a URI added by startDownload and again on its DOWNLOADING
     * broadcast is still one entry.
     */
    private void addPendingDownload(final String obj) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(obj);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename. The
     * SAVE_CACHE action passes its FILENAME extra here.
     */
    final void saveCache(String paramString) {
        startSaver(paramString, this.cache);
    }

    /**
     * This setter and the two below write to the current map and do nothing after onDestroy has
     * cleared it.
     */
    @Override public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process see it. FROM_URI
     * is the item key and TO_PATH the downloaded file.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FROM_URI", uri);
        intent.putExtra("com.telnevio.suaracolibri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for nextFilename, an empty map is made current and registered at
     * once, and the loader service reads the file. Its LOADED result for the current name calls
     * this method again with isReset true. If a map is registered, it takes over the callbacks.
     * When isReset is true and it is a different object, the outgoing map's entries are merged
     * into it before it becomes current. currentFilename is set last in both cases.
     */
    final void switchCache(String nextFilename, boolean isReset) {
        AudioCacheMap result = getCache(nextFilename);
        
        if (result == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(nextFilename, cache);
            loadFile(nextFilename);
        } else {
            result.deleteCallback = deleteCallback;
            result.statusListener = statusListener;
            
            if (isReset && cache != null && result != cache) {
                result.mergeFrom(cache);
            }
            
            cache = result;
        }
        
        currentFilename = nextFilename;
    }

    /**
     * A URI already pending returns true at once without touching the counter. Otherwise the
     * foreground notification is shown first, raising activeDownloads, and each path that starts
     * nothing lowers it again through onDownloadFinished.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        if (isPending(uri)) {
            return true;
        }

        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached item whose file is still on disk is marked READY and
            // reported as ALREADY_IN_CACHE. If that file is missing, the item falls through and is
            // downloaded again under a newly created file name.
            if (!overwrite && cache.isCached(uri)) {
                final String filepath = cache.getFilePath(uri);
                if (new File(filepath).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, filepath);
                    onDownloadFinished();
                    return true;
                }
            }
            
            // With no network the code skips to the end and returns false. Otherwise the item is
            // queued, the cache directory is created if needed, and a file name is assigned before
            // the target path is read for TO_PATH.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                final String filename = cache.createFileName(uri);
                cache.setFileName(uri, filename);

                Intent intentDownload = new Intent(this, FileDownloader.class);
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.FROM_URI", uri);
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.TO_PATH", cache.getFilePath(uri));
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.ACCEPT_HEADER", "audio/*");
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to. FileDownloaderReceiver
                // compares this tag with currentFilename to decide whether a later result belongs
                // to the current map or goes to the updater.
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    intentDownload.putExtra("com.telnevio.suaracolibri.extra.AUTOPLAY_INTENT", intent);
                }

                // OVERWRITE is sent as false whatever the overwrite argument was. That argument
                // only decides whether the cached-file check above runs.
                intentDownload.putExtra("com.telnevio.suaracolibri.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intentDownload.putStringArrayListExtra("com.telnevio.suaracolibri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Started with startService because this service already holds the foreground
                // notification from the start of this method. The URI becomes pending only after
                // the start. The counter stays raised until a downloader or updater result for it
                // calls onDownloadFinished.
                startService(intentDownload);
                addPendingDownload(uri);

                return true;
            }
        }

        // Also false for a null or empty uri, and when there is no cache. Nothing was started, so
        // the counter raised above is lowered again.
        onDownloadFinished();
        return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    /**
     * Skips a null or empty name and a repeat of the load already running. loadingFilename is set
     * before the start so the loader receiver can match the result. A waiting request for the same
     * name is cleared because this call covers it.
     */
    final void loadFile(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telnevio.suaracolibri.extra.FILENAME", cacheFilename);
            loadingFilename = cacheFilename;
            startService(intent);
            if (cacheFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FROM_URI", uri);
        intent.putExtra("com.telnevio.suaracolibri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the downloaded flag on the item in the current map; does nothing when no map is
     * current.
     */
    @Override public final void setItemDownloadFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(uri, flag);
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so receivers reading FILE get "" rather
     * than null.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but FILE carries the URI or key and ERROR_MESSAGE carries the
     * text.
     */
    final void broadcastErrorMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telnevio.suaracolibri.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever nothing is pending, since the set is null then.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false with no map, an empty URI, no network or an item that is not cached. A file
     * still on disk is deleted in the background, and the callback updates the item and
     * broadcasts. A file already gone only resets the flag and sets READY, with no DELETED
     * broadcast. Returns true even when the path is empty and nothing changes, so true means the
     * request was accepted.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable() || !cache.isCached(uri)) {
            return false;
        }
        
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // On success the item becomes not downloaded and READY, which fires the status
                // listener, and then DELETED is broadcast; on failure an ERROR message with the
                // path is sent.
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * Uses the map's contains, a separate query from isCached below; both return false without a
     * map.
     */
    public final boolean isAvailable(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }

        return false;
    }

    @Override public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }

        return false;
    }

    /**
     * This getter and getFileName below return "" when no map is current.
     */
    @Override public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }

        return "";
    }

    @Override public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }

        return "";
    }

    /**
     * Sent by the loader receiver for the current file, for merged files and for other files it
     * was loading.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, carrying only the filename.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telnevio.suaracolibri.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder constructed with this instance.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is set first because every broadcast and receiver registration below uses
     * it. NetworkChecker is initialised here, before any download or delete can query it. The
     * audio directory is set statically on AudioCacheMap as files/audio in the app's private
     * storage.
     */
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(getApplicationContext());
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        // NotificationChannel exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW with lights, vibration and badge turned off keeps the download
            // notification quiet, and VISIBILITY_SECRET hides it on the lock screen.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Covers a missing or EMPTY map from the field initialiser. The listener is attached below
        // because the initialiser does not attach it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }

        cache.statusListener = this.statusListener;

        // Each receiver is created and registered only when its field is null, and the matching
        // onDestroy block unregisters it and sets the field back to null. The downloader filter
        // takes all five FileDownloader results.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telnevio.suaracolibri.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telnevio.suaracolibri.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telnevio.suaracolibri.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telnevio.suaracolibri.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telnevio.suaracolibri.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter2);
                // Clearing the in-flight names when the receivers register means that nothing from
                // earlier is waited on, so startSaver and loadFile accept any name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter3);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Receivers are unregistered first, so this instance no longer handles results of work still
     * running, including the save started below. savingFilename is cleared before saveCurrentCache
     * so that startSaver does not skip the current file as already saving.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        saveCurrentCache();

        // The map is detached from this instance's callbacks because it can stay registered in the
        // static table after the service is gone. cache then becomes null, which every delegating
        // method checks.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action ends in START_NOT_STICKY, so the system does not restart the service on its own
     * after killing it. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is
     * missing or empty. SET_ITEM is excluded from the remaining branches and only returns.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        
        if (action.equals("com.telnevio.suaracolibri.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        
        if (action.equals("com.telnevio.suaracolibri.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
            
            if ((filename == null || filename.length() == 0) 
                    && currentFilename != null 
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            
            // Saves whenever ONLY_IF_CHANGED is false. When it is true, the save runs only if
            // isChangedSinceSave holds. startSaver ignores a name that is still empty after the
            // fallback.
            if ((!intent.getBooleanExtra("com.telnevio.suaracolibri.extra.ONLY_IF_CHANGED", false)) 
                    || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.telnevio.suaracolibri.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
            
            if (((filename == null) || (filename.length() == 0)) && 
                    ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            
            loadFile(filename);
        } else if (!action.equals("com.telnevio.suaracolibri.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.telnevio.suaracolibri.AudioCache.action.DOWNLOAD")) {
                startDownload(
                    intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI"),
                    intent.getBooleanExtra("com.telnevio.suaracolibri.extra.OVERWRITE", false),
                    (intent.getBooleanExtra("com.telnevio.suaracolibri.extra.AUTOPLAY", false)),
                    intent.getParcelableExtra("com.telnevio.suaracolibri.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.telnevio.suaracolibri.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Acts only on results whose FILENAME equals savingFilename and ignores any other save. Each
     * matched result clears savingFilename before starting a waiting load, so a later save of the
     * same name is accepted.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            String receivedFilename;
            if ("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.SAVED".equals(type)) {
                String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime. With a change at 1000 ms and SAVED
                    // at 1200 ms, isChangedSinceSave is false until the next change. Cancelled or
                    // failed saves leave the cache counted as changed.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intentSave = new Intent();
                    intentSave.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.SAVED");
                    intentSave.addCategory("android.intent.category.DEFAULT");
                    intentSave.putExtra("com.telnevio.suaracolibri.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSave);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.CANCELLED".equals(type)) {
                receivedFilename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (receivedFilename != null && receivedFilename.equals(savingFilename)) {
                    broadcastCancelled(receivedFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheSaver.broadcast.ERROR".equals(type)) {
                receivedFilename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (receivedFilename != null && receivedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE results bypass loadingFilename: a loaded file is merged, a missing file is
     * recorded in preferences and an error is ignored. Other results are matched against
     * currentFilename first and then against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            String filename;
            if ("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.LOADED".equals(type)) {
                filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.telnevio.suaracolibri.extra.MERGE_AND_DELETE", false)) {
                        // A successful merge counts as a change, so the next save writes the
                        // merged entries.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Runs switchCache again with isReset true. If the map registered under
                        // this name is a different object from cache, the current map's entries
                        // are merged into it and it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map stays registered under its name for a later switch.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.CANCELLED".equals(type)) {
                filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(type)) {
                filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                // For a merge request the missing file is only recorded as not found; no error is
                // broadcast and loadingFilename is left alone.
                if (intent.getBooleanExtra("com.telnevio.suaracolibri.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheLoader.broadcast.ERROR".equals(type)) {
                filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
                if (!intent.getBooleanExtra("com.telnevio.suaracolibri.extra.MERGE_AND_DELETE", false) 
                        && filename != null 
                        && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads tagged with another cache file. KEY is the download's
     * URI, so the pending set and counter are settled here when this instance still tracks it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            String receivedKey;
            String receivedPath;
            if ("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.SAVED".equals(type)) {
                receivedKey = intent.getStringExtra("com.telnevio.suaracolibri.extra.KEY");
                if (receivedKey != null && receivedKey.length() > 0) {
                    receivedPath = intent.getStringExtra("com.telnevio.suaracolibri.extra.PATH");
                    // The autoplay PendingIntent is fired here. A CanceledException is caught and
                    // dropped, so a cancelled target does not stop the DOWNLOADED report below.
                    if (intent.getBooleanExtra("com.telnevio.suaracolibri.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.telnevio.suaracolibri.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // A pending key is removed, reported and counted as finished; any other key is
                    // only reported as DOWNLOADED.
                    if (isPending(receivedKey)) {
                        removePendingDownload(receivedKey);
                        broadcastDownloaded(receivedKey, receivedPath);
                        onDownloadFinished();
                        return;
                    }
                    broadcastDownloaded(receivedKey, receivedPath);
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.CANCELLED".equals(type)) {
                receivedKey = intent.getStringExtra("com.telnevio.suaracolibri.extra.KEY");
                if (receivedKey != null && receivedKey.length() > 0 && isPending(receivedKey)) {
                    removePendingDownload(receivedKey);
                    onDownloadFinished();
                }
            } else if ("com.telnevio.suaracolibri.AudioCacheUpdater.broadcast.ERROR".equals(type)) {
                receivedKey = intent.getStringExtra("com.telnevio.suaracolibri.extra.KEY");
                if (receivedKey != null && receivedKey.length() > 0 && isPending(receivedKey)) {
                    removePendingDownload(receivedKey);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME tag set by startDownload decides ownership: isSame is true when it
     * equals currentFilename. Results apply to the current map when isSame is true or when the map
     * already holds the URI. A DOWNLOADED result with another tag also starts the updater for that
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.AUDIO_CACHE_FILENAME");
            final boolean isSame = (filename != null && filename.equals(currentFilename));
            String receivedUri;
            String path;
            if ("com.telnevio.suaracolibri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                receivedUri = intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI");
                // A DOWNLOADING item becomes pending here as well, so downloads that the current
                // map holds but this instance did not start are tracked too.
                if (receivedUri != null && receivedUri.length() > 0 && (isSame || cache.contains(receivedUri))) {
                    path = intent.getStringExtra("com.telnevio.suaracolibri.extra.TO_PATH");
                    cache.setStatus(receivedUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(receivedUri);
                    
                    Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory("android.intent.category.DEFAULT");
                    intentDownloading.putExtra("com.telnevio.suaracolibri.extra.FROM_URI", receivedUri);
                    intentDownloading.putExtra("com.telnevio.suaracolibri.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intentDownloading);
                }
            }
            
            if ("com.telnevio.suaracolibri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                receivedUri = intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI");
                if (receivedUri != null && receivedUri.length() > 0) {
                    if (isSame || cache.contains(receivedUri)) {
                        final String path2 = intent.getStringExtra("com.telnevio.suaracolibri.extra.TO_PATH");
                        cache.setDownloaded(receivedUri, true);
                        cache.setStatus(receivedUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.telnevio.suaracolibri.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.telnevio.suaracolibri.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        
                        // The decision is made before removePendingDownload, because isPending is
                        // false after removal and the counter would never come down. For example,
                        // a download tagged with another file but still pending here lowers the
                        // counter.
                        boolean shouldDecrementCounter = false;
                        if (isSame || isPending(receivedUri)) {
                            shouldDecrementCounter = true;
                        }
                        removePendingDownload(receivedUri);
                        broadcastDownloaded(receivedUri, path2);
                        if (shouldDecrementCounter) {
                            onDownloadFinished();
                        }
                    }
                    // For a download tagged with another cache file, the updater records it in
                    // that file, even when the current map also held the URI and was updated
                    // above. A null or empty tag makes startAudioUpdater do nothing.
                    if (!isSame) {
                        final String path2 = intent.getStringExtra("com.telnevio.suaracolibri.extra.TO_PATH");
                        startAudioUpdater(filename, receivedUri, path2, intent);
                    }
                }
            } else if ("com.telnevio.suaracolibri.FileDownloader.broadcast.PROGRESS".equals(action)) {
                receivedUri = intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI");
                if (receivedUri != null && receivedUri.length() > 0 && (isSame || cache.contains(receivedUri))) {
                    // Missing byte extras default to 0, and setProgress(0, 0, false) removes the
                    // bar. With 10485760 bytes in total and 5242880 received, the bar is half
                    // full. The counts are cast to int because setProgress takes int. Notifying
                    // the foreground notification's id updates that notification in place.
                    final long progressBytes = intent.getLongExtra("com.telnevio.suaracolibri.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.telnevio.suaracolibri.extra.TOTAL_BYTES", 0L);
                    final String receivedPath = intent.getStringExtra("com.telnevio.suaracolibri.extra.TO_PATH");
                    String filename2;
                    if (receivedPath != null) {
                        filename2 = extractFileName(receivedPath);
                    } else {
                        filename2 = "";
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename2)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.telnevio.suaracolibri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                receivedUri = intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI");
                if (receivedUri != null && receivedUri.length() > 0 && (isSame || cache.contains(receivedUri))) {
                    cache.setStatus(receivedUri, CacheItem.Status.CANCELLED);
                    // The status becomes CANCELLED in either case, but only a download of the
                    // current file, or one still pending here, lowers the counter.
                    if (isSame || isPending(receivedUri)) {
                        removePendingDownload(receivedUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.telnevio.suaracolibri.FileDownloader.broadcast.ERROR".equals(action)) {
                receivedUri = intent.getStringExtra("com.telnevio.suaracolibri.extra.FROM_URI");
                if (receivedUri != null && receivedUri.length() > 0 && (isSame || cache.contains(receivedUri))) {
                    cache.setStatus(receivedUri, CacheItem.Status.ERROR);
                    // A non-empty ERROR_MESSAGE is forwarded with the URI in FILE. Otherwise the
                    // generic ERROR without a message or URI is sent. The counter rule matches the
                    // CANCELLED case.
                    String errorMessage = intent.getStringExtra("com.telnevio.suaracolibri.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intentError = new Intent();
                        intentError.setAction("com.telnevio.suaracolibri.AudioCache.broadcast.ERROR");
                        intentError.addCategory("android.intent.category.DEFAULT");
                        intentError.putExtra("com.telnevio.suaracolibri.extra.ERROR_MESSAGE", errorMessage);
                        intentError.putExtra("com.telnevio.suaracolibri.extra.FILE", receivedUri);
                        broadcastManager.sendBroadcast(intentError);
                    } else {
                        broadcastError();
                    }
                    if (isSame || isPending(receivedUri)) {
                        removePendingDownload(receivedUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
