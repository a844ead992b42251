/*
 * Tests the playlist manager service through the intents it receives and the local broadcasts it
 * sends. listen() registers a receiver for five broadcast names under the manager's action base
 * and records each intent in broadcasts; received() strips that base, so assertions compare short
 * names such as PLAYLIST_SAVED. Tests start load and save intents with host.app.startService and
 * let host.await deliver them, then check the STATUS extra, the files written to the app's private
 * storage and the stored status read by isLoading, isExpanding and isSaving. The expander test
 * uses Playlist.PlaylistExpander on its own, without any service.
 */
package com.telnevio.suaracolibri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MANAGER = Audioplayer_1588575289_598292c0b9_PlaylistManager.BROADCAST_ACTION_BASE;
    private static final String EXTRA = Audioplayer_1588575289_598292c0b9_PlaylistManager.EXTRA_BASE;
    private Host host;
    /**
     * Lives across the Host re-created in the first test, so that test clears it by hand.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        listen();
    }

    /**
     * Must run again after each new Host, because Host drops the LocalBroadcastManager instance
     * and with it every receiver registered earlier.
     */
    private void listen() {
        host.record(broadcasts, MANAGER, "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each action is MANAGER plus a name, so cutting MANAGER's length leaves the name.
            names.add(intent.getAction().substring(MANAGER.length()));
        }
        return names;
    }

    private static String[] titles(Playlist playlist) {
        return playlist.items.stream().map(item -> item.title).toArray(String[]::new);
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoadsTheFile() {
        // A fresh process has no saved playlist file, so the first start reports NOT_LOADED, then
        // expands the playlist from resources and saves it.
        Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.await("the expanded playlist saved", () -> received().contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        String[] expected = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(expected, titles(Audioplayer_1588575289_598292c0b9_PlaylistManager.getCurrentPlaylist()));
        // The saved playlist lands in the app's private files directory.
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        // Simulates a restart: stop() destroys the services and the new Host clears the statics,
        // so the playlist can only come from the saved file.
        host.stop();
        host = new Host();
        listen();
        broadcasts.clear();
        Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.await("the saved playlist", () -> received().contains("PLAYLIST_LOADED"));
        // Only LOADED this time: nothing is expanded or saved again.
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        Playlist loaded = Audioplayer_1588575289_598292c0b9_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(expected, titles(loaded));
        assertEquals(AudioplayerActivity.PLAYLIST_ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("http://localhost:8765/dawn.mp3", loaded.items.get(0).source);
    }

    @Test
    public void missingOrUnreadableFileIsNotLoadedWithItsStatus() throws Exception {
        // A file that does not exist is reported with status NOT_FOUND.
        host.app.startService(Audioplayer_1588575289_598292c0b9_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
        host.await("NOT_LOADED", () -> broadcasts.size() == 1);
        // Three arbitrary bytes are not a readable playlist, so this load reports ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        host.app.startService(Audioplayer_1588575289_598292c0b9_PlaylistManager.createLoadIntent(host.app, "broken.playlist"));
        host.await("NOT_LOADED", () -> broadcasts.size() == 2);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // Neither failed load sets a current playlist.
        assertNull(Audioplayer_1588575289_598292c0b9_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelEndsTheService() {
        // SAVE writes the current playlist, so one is set first.
        Playlist playlist = new Playlist("id", "name");
        playlist.items.add(new AudioItem("One", "http://localhost:8765/dawn.mp3", "", "audio/mpeg"));
        Audioplayer_1588575289_598292c0b9_PlaylistManager.setCurrentPlaylist(playlist);
        String action = Audioplayer_1588575289_598292c0b9_PlaylistManager.ACTION_BASE;
        Intent save = new Intent(action + "SAVE", null, host.app, Audioplayer_1588575289_598292c0b9_PlaylistManager.class);
        host.app.startService(save.putExtra(EXTRA + "FILENAME", "saved.playlist"));
        host.await("SAVED", () -> received().contains("PLAYLIST_SAVED"));
        assertTrue(host.app.getFileStreamPath("saved.playlist").exists());
        // Once saved, the stored status no longer reads as SAVING.
        assertFalse(Audioplayer_1588575289_598292c0b9_PlaylistManager.isSaving(host.app));

        // A save without a file name is an error with its status.
        host.app.startService(new Intent(action + "SAVE", null, host.app, Audioplayer_1588575289_598292c0b9_PlaylistManager.class));
        host.await("ERROR", () -> received().contains("ERROR"));
        // Index 1, because broadcast 0 is the earlier PLAYLIST_SAVED.
        assertEquals("ERROR_SAVING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        // CANCEL is acted on before it is queued and marks the instance: a load it then runs is reported cancelled.
        Audioplayer_1588575289_598292c0b9_PlaylistManager manager = host.service(Audioplayer_1588575289_598292c0b9_PlaylistManager.class);
        // Calling the instance directly keeps the cancel mark and the load on one object, instead
        // of going through startService and the Host's loop.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 100);
        manager.onHandleIntent(Audioplayer_1588575289_598292c0b9_PlaylistManager.createLoadIntent(host.app, "saved.playlist"));
        // The third broadcast is the one from the cancelled load.
        host.await("the cancelled load", () -> broadcasts.size() == 3);
        assertEquals("CANCELLED_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // The preferences file is named by the action prefix with one trailing dot removed.
        String prefs = Audioplayer_1588575289_598292c0b9_PlaylistManager.getActionPrefix().replaceAll("\\.$", "");
        // Each row holds a stored status, then the expected isLoading, isExpanding and isSaving;
        // for example EXPANDING gives true for all three and SAVED false for all three.
        String[][] cases = { { "LOADING", "true", "false", "false" }, { "EXPANDING", "true", "true", "true" },
                { "SAVING", "false", "false", "true" }, { "SAVED", "false", "false", "false" } };
        for (String[] expected : cases) {
            // commit() writes synchronously, so the queries just after it read the new status.
            host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", expected[0]).commit();
            // The status is the assertion message, and the booleans are compared as strings.
            assertEquals(expected[0], expected[1], "" + Audioplayer_1588575289_598292c0b9_PlaylistManager.isLoading(host.app));
            assertEquals(expected[0], expected[2], "" + Audioplayer_1588575289_598292c0b9_PlaylistManager.isExpanding(host.app));
            assertEquals(expected[0], expected[3], "" + Audioplayer_1588575289_598292c0b9_PlaylistManager.isSaving(host.app));
        }
    }

    @Test
    public void expanderFillsMissingTextsAndACancelledExpansionHasNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Two sources but only one title: the missing title becomes "", and each source is kept as
        // given.
        Playlist playlist = expander.expand(new String[] { "a.mp3", "b.mp3" }, new String[] { "A" }, new String[0], new String[0]).getPlaylist();
        assertArrayEquals(new String[] { "A", "" }, titles(playlist));
        assertEquals("b.mp3", playlist.items.get(1).source);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // A cancel before expand() leaves the result without a playlist.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] { "a.mp3" }, new String[0], new String[0], new String[0]).getPlaylist());
    }
}
