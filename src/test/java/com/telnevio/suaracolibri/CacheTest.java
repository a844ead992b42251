/*
 * Robolectric tests that drive the player activity and its bound cache service end to end, using a
 * Host helper that serves the stub audio over HTTP. They cover downloads, failures, cancelling,
 * deleting, eviction, saving and reloading cache files, and switching caches. setUp serves the
 * stubs, launches AudioplayerActivity and waits until the service is bound and three rows show,
 * with every cache broadcast recorded into events. Tests act through the first row's long-press
 * dialog or call the service directly. Because results arrive asynchronously, each test then waits
 * with host.await for the broadcast or status it expects, and tearDown stops the host afterwards.
 */
package com.telnevio.suaracolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache service's broadcast actions; awaitEvent and start append the short
     * names.
     */
    private static final String CACHE = "com.telnevio.suaracolibri.AudioCache.broadcast.";
    private static final String EXTRA = "com.telnevio.suaracolibri.extra.";
    private Host host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioCacheService service;
    private String uri;
    /**
     * Cache broadcasts in arrival order; tests clear it before a step whose event must be new.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serveAudio();
        start();
        // The first playlist entry, which is the track in the first row and the cache key in most
        // tests.
        uri = host.app.getResources().getStringArray(R.array.playlist_files)[0];
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Launches the player, waits for its rows and its bound cache service, and records the cache's broadcasts. */
    private void start() {
        // Recording starts before the activity exists, so a LOADED sent during startup is not
        // missed.
        host.record(events, CACHE, "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED");
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // Both the binding and the three rows are awaited, because tests call the service and
        // long-press row 0 right after.
        host.await("the player", () -> controller.get().cacheService != null && list.getChildCount() == 3);
        service = controller.get().cacheService;
    }

    private Intent awaitEvent(String action) {
        // Returns the first matching event, not the latest, which is why tests clear events before
        // expecting a fresh one.
        host.await(action, () -> events.stream().anyMatch(e -> e.getAction().equals(CACHE + action)));
        return events.stream().filter(e -> e.getAction().equals(CACHE + action)).findFirst().get();
    }

    /** Long-presses the first row and picks one of the track's actions. */
    private void trackAction(int which) {
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        list.getChildAt(0).performLongClick();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The tests use the dialog items in this order: 0 downloads, 1 cancels and 2 removes the
        // cached file.
        actions.performItemClick(null, which, which);
    }

    private String rowStatus() {
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        return ((TextView) list.getChildAt(0).findViewById(R.id.trackStatus)).getText().toString();
    }

    private void download() {
        trackAction(0);
        // Waits on isCached rather than a broadcast, so it returns once the service has recorded
        // the file.
        host.await("the download", () -> service.isCached(uri));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheFolderWithProgress() {
        // The progress notification is read as the downloader's PROGRESS reaches the service: it is
        // gone with the foreground once the download ends.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        // add is overridden so the recorder stores a snapshot of the download notification at each
        // PROGRESS instead of the intent.
        List<Intent> progressBroadcasts = new ArrayList<Intent>() {
            @Override
            public boolean add(Intent intent) {
                return progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        host.record(progressBroadcasts, "com.telnevio.suaracolibri.FileDownloader.broadcast.", "PROGRESS");
        download();
        File file = new File(service.getFilePath(uri));
        // Cached tracks go to the audio folder in the app's private files directory.
        assertEquals(new File(host.app.getFilesDir(), "audio"), file.getParentFile());
        assertEquals(new File("stubs/audio/dawn.mp3").length(), file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(uri, awaitEvent("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        host.await("the row", () -> rowStatus().equals("Cached"));
        // The first PROGRESS already shows the whole length here, which holds only when the stub
        // fits within one 64 KiB progress step.
        assertEquals(file.length(), progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.length(), progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Everything up to the last underscore is stripped, so a prefixed file name still compares
        // as dawn.mp3.
        assertEquals("dawn.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT).replaceAll(".*_", ""));

        // Downloading a cached track again returns true but only answers ALREADY_IN_CACHE, leaves
        // the status READY and stays out of the foreground.
        assertTrue(service.download(uri));
        assertEquals(file.getPath(), awaitEvent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI is refused with false.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswersMissingFilesAndUnreachableHostsEndInError() {
        // Three failures in turn: the folder URL answers with HTML, a missing file gives 404, and
        // port 1 on localhost refuses the connection; each is checked against the message at the
        // same index.
        String[] uris = { uri.replace("dawn.mp3", ""), uri.replace("dawn", "missing"), "http://localhost:1/dawn.mp3" };
        String[] messages = { "Unacceptable type text/html", "HTTP 404", "Connection refused" };
        for (int n = 0; n < uris.length; n++) {
            // Cleared each round so awaitEvent finds this round's ERROR, not the previous one.
            events.clear();
            assertTrue(service.download(uris[n]));
            String message = awaitEvent("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(messages[n]));
            // The cache's ERROR names the track under FILE, not FROM_URI.
            assertEquals(uris[n], awaitEvent("ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uris[n]).status);
            assertFalse(new File(service.getFilePath(uris[n])).exists());
        }
        // Only the latest toast is visible, and it comes from the refused connection.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void runningDownloadCanBeCancelled() {
        // Slows the served chunks so the transfer is still running when the cancel arrives.
        host.chunkDelayMillis = 100;
        trackAction(0);
        host.await("downloading", () -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Item 1 cancels the running download; the partial file must be gone from both the cache
        // and the disk.
        trackAction(1);
        host.await("cancelled", () -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        host.await("the row", () -> rowStatus().equals("Download cancelled"));
    }

    @Test
    public void cachedTrackCanBeRemoved() {
        download();
        File file = new File(service.getFilePath(uri));
        trackAction(2);
        assertEquals(file.getPath(), awaitEvent("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        host.await("the row", () -> rowStatus().equals("Not downloaded"));
    }

    @Test
    public void fileThatCannotBeDeletedIsReportedWithItsPath() {
        // A folder with something inside cannot be deleted by File.delete and still exists
        // afterwards, so the delete must report failure.
        File folder = new File(host.app.getFilesDir(), "kept");
        new File(folder, "inside").mkdirs();
        // Marks the track cached and points it at the folder without downloading anything.
        service.setItemDownloadFlag(uri, true);
        service.cache.setPath(uri, folder.getPath());
        events.clear();
        // deleteItem returns true for a delete it starts; the failure comes later as an ERROR
        // carrying the path, plus a toast with the same text, and the track stays cached.
        assertTrue(service.deleteItem(uri));
        String message = awaitEvent("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), message);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void oldestItemPastTheCapacityIsEvictedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, so a second key evicts the oldest; the callback gets the key, the path and
        // whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("first", first.getPath());
        map.setDownloaded("first", true);
        // Any status set on a new key adds it, which pushes first past the capacity.
        map.setStatus("second", CacheItem.Status.QUEUED);
        // The eviction's delete is awaited rather than checked at once, since it completes only
        // later.
        host.await("the eviction", () -> !deleted.isEmpty());
        assertEquals(List.of("first " + first.getPath() + " true"), deleted);
        assertFalse(first.exists());
        assertFalse(map.contains("first"));
        assertTrue(map.contains("second"));
    }

    @Test
    public void cacheSurvivesARestartThroughItsFile() {
        download();
        // Pausing and stopping the activity saves the cache, and SAVED names the file written.
        controller.pause().stop();
        assertEquals(AudioplayerActivity.CACHE_FILENAME, awaitEvent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.CACHE_FILENAME).exists());

        // A new Host and a fresh start stand in for a restart, and the cleared events mean LOADED
        // must come from this start.
        host.stop();
        host = new Host();
        events.clear();
        start();
        assertEquals(AudioplayerActivity.CACHE_FILENAME, awaitEvent("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        host.await("the row", () -> rowStatus().equals("Cached"));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
        // Another cache file holding the track as downloaded at a path that is not on disk.
        AudioCacheMap other = new AudioCacheMap();
        other.setPath(uri, "/somewhere/dawn.mp3");
        other.setDownloaded(uri, true);
        other.save(host.app, "other.cache", null);
        Intent load = new Intent(host.app, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "other.cache");
        // With MERGE_AND_DELETE the loader adds the other file's items to the service's cache and
        // then deletes that file, as the asserts below check.
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.app.startService(load);
        assertEquals("other.cache", awaitEvent("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals("/somewhere/dawn.mp3", service.getFilePath(uri));
        host.await("the merged file deleted", () -> !host.app.getFileStreamPath("other.cache").exists());
        // No cache stays registered under the merged file's name.
        assertEquals(null, AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void fileOtherThanTheCurrentOneCanBeLoadedAgain() throws Exception {
        new AudioCacheMap().save(host.app, "other.cache", null);
        Intent load = new Intent("com.telnevio.suaracolibri.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra(EXTRA + "FILENAME", "other.cache");
        // Loading the same non-current file twice must give two LOADED events; the per-round count
        // keeps the second wait from passing on the first event.
        for (int loads = 1; loads <= 2; loads++) {
            host.app.startService(load);
            int count = loads;
            host.await("LOADED " + loads, () -> events.stream().filter(e -> e.getAction().equals(CACHE + "LOADED")
                    && "other.cache".equals(e.getStringExtra(EXTRA + "FILENAME"))).count() == count);
        }
        // Loading another file does not change the service's current file.
        assertEquals(AudioplayerActivity.CACHE_FILENAME, service.currentFilename);
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        // Slow enough that the switch lands while the track is still downloading.
        host.chunkDelayMillis = 50;
        trackAction(0);
        host.await("downloading", () -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        // The download finishes after the switch, yet it must be recorded in the cache file it
        // began in and not in the new current cache.
        service.switchCache("other.cache", false);
        assertEquals(uri, awaitEvent("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The original file is read directly to check that its saved state includes the finished
        // download and an existing file.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, AudioplayerActivity.CACHE_FILENAME, null);
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }
}
