/*
 * Drives the player screen end to end under Robolectric. Each test builds a fresh Host, serves the
 * stub audio over HTTP and starts AudioplayerActivity, then waits until the activity has its cache
 * service and the list shows three rows. Tests click or long-click rows and let host.await run the
 * started services and the main looper until a download, playback, a dialog or a toast appears.
 * playing() reads the shadow MediaPlayer's data source to tell which file is playing, and tearDown
 * stops the server and destroys the services the Host still holds.
 */
package com.telnevio.suaracolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private AudioplayerActivity activity;
    private RecyclerView list;
    private String[] uris;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serveAudio();
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView);
        // Row clicks need both the bound cache service and three laid-out rows; without this wait
        // getChildAt(1) could still be null.
        host.await("the player", () -> activity.cacheService != null && list.getChildCount() == 3);
        uris = activity.getResources().getStringArray(R.array.playlist_files);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns "" when there is no AudioService, no player or the player is not playing, so await
     * conditions can test isEmpty(); otherwise it returns the DataSource string of the shadowed
     * player.
     */
    private String playing() {
        AudioService audio = (AudioService) host.services.get(AudioService.class);
        return audio != null && audio.player != null && audio.player.isPlaying() ? shadowOf(audio.player).getDataSource().toString() : "";
    }

    @Test
    public void tapDownloadsATrackThatIsNotCachedThenPlaysItsCachedFile() {
        // Gives every media source a 60 000 ms duration and no preparation delay, so the shadow
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        list.getChildAt(1).performClick();
        host.await("the download and its autoplay", () -> !playing().isEmpty());
        String path = activity.cacheService.getFilePath(uris[1]);
        // The player is fed the local cache file's path, not the track's URL.
        assertEquals(DataSource.toDataSource(path).toString(), playing());

        // Taking AudioService out of the map and destroying it makes the second tap start a new
        // instance, since service() creates one for a missing class.
        host.services.remove(AudioService.class).onDestroy();
        list.getChildAt(1).performClick();
        host.await("playing", () -> !playing().isEmpty());
        assertEquals(DataSource.toDataSource(path).toString(), playing());
        // The track is already cached, so the second tap leaves no download pending.
        assertFalse(activity.cacheService.isPending(uris[1]));
    }

    /**
     * Long-clicks the row and picks item 3 of the dialog's list, then waits for either the info
     * dialog or a toast and returns the dialog's message or the toast's text.
     */
    private String trackInfo(int row) {
        list.getChildAt(row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        host.await("the info", () -> activity.infoDialogShown || ShadowToast.getLatestToast() != null);
        return activity.infoDialogShown
                ? ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void trackInfoShowsTheTrackDetailsEmptyDetailsOrAToast() {
        // Downloads track 0 first so a local file exists and metadata can be attached to its path.
        activity.cacheService.download(uris[0]);
        host.await("the download", () -> activity.cacheService.isCached(uris[0]));
        String path = activity.cacheService.getFilePath(uris[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Suara Colibri");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // The title comes from the playlist rather than the added metadata; Album is empty because
        // none was added for it.
        assertEquals("Title: Dawn chorus\nArtist: Suara Colibri\nAlbum: \nGenre: Ambient\n\nSource: " + uris[0], trackInfo(0));

        // infoDialogShown stays true after a dialog, so it is reset before each further call or
        // trackInfo would return at once.
        activity.infoDialogShown = false;
        assertEquals("Title: Midday hum\nArtist: \nAlbum: \nGenre: \n\nSource: " + uris[1], trackInfo(1));

        activity.infoDialogShown = false;
        // Makes the retriever throw for track 2's URL with empty headers, so the activity shows a
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uris[2], new HashMap<>()), new IllegalArgumentException());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), trackInfo(2));
        assertFalse(activity.infoDialogShown);
    }

    @Test
    public void shareOpensAChooserWithTheAppsText() {
        // The options menu exists after setup(); the share item starts a chooser that wraps a send
        // intent.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(R.string.options_menu_share), menu.findItem(R.id.share).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
