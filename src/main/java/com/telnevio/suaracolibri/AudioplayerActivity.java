/*
 * Shows the playlist's tracks with their cache status and drives playback, caching and track info
 * from them. At creation one receiver is registered for the playlist manager's and the cache's
 * broadcasts, AudioCacheService is started and bound, and the manager is asked to load the saved
 * playlist. A PLAYLIST_NOT_LOADED reply makes it expand the playlist from resource arrays instead.
 * Rows read their status from the bound service, so the binding and every cache broadcast redraw
 * them. Track info is read on a worker thread while dialog 3 shows, and ends in dialog 2 or an
 * error toast posted to the UI thread.
 */
package com.telnevio.suaracolibri;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks with their cache status. A tap plays a track, a long
 * press offers its cache actions and its info.
 */
public class AudioplayerActivity extends DashboardActivity {
    /**
     * The id goes into the playlist built in expandPlaylist. The two file names are the saved
     * playlist and the cache file that this screen switches to, saves and plays from.
     */
    static final String PLAYLIST_ID = "1588575289_598292c0b9";
    static final String PLAYLIST_FILENAME = "Audioplayer_1588575289_598292c0b9.playlist";
    static final String CACHE_FILENAME = "Audioplayer_1588575289_598292c0b9.cache";
    private static final String MANAGER_BROADCAST = Audioplayer_1588575289_598292c0b9_PlaylistManager.BROADCAST_ACTION_BASE;
    /**
     * Prefixes completed with an action name, as in CACHE_ACTION + "START".
     */
    private static final String CACHE_BROADCAST = "com.telnevio.suaracolibri.AudioCache.broadcast.";
    private static final String CACHE_ACTION = "com.telnevio.suaracolibri.AudioCache.action.";
    private static final String EXTRA = "com.telnevio.suaracolibri.extra.";

    /**
     * Set by TrackInfoCallback.onStatus on the worker thread and read there once load() returns.
     * The UI thread clears it too, so it is volatile.
     */
    volatile String trackInfoError;
    /**
     * Filled just before each composeInfoText call and shown by dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoSource;
    boolean infoDialogShown;
    private String infoText = "";

    /**
     * Null until the binding connects and after it drops, so each use checks it; until then rows
     * show READY.
     */
    AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver receiver = new Receiver();
    private final ServiceConnection connection = new CacheConnection();

    @Override
    protected boolean hasHiddenActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    protected String[] getDashboardClassNames() {
        return new String[] { "AudioplayerActivity" };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // The receiver is registered before any service is started, so the replies to START and to
        // the load request have somewhere to go.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED" }) {
            filter.addAction(MANAGER_BROADCAST + action);
        }
        for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED" }) {
            filter.addAction(CACHE_BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the cache service keeps running after this screen unbinds.
        startService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1588575289_598292c0b9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop of the screen requests a save of CACHE_FILENAME with ONLY_IF_CHANGED set.
        Intent save = new Intent(CACHE_ACTION + "SAVE_CACHE", null, this, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", CACHE_FILENAME);
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        startService(save);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** No saved playlist: the playlist is built from the app's arrays, then saved. */
    private void expandPlaylist() {
        // A new playlist with this screen's id and name becomes current before the EXPAND request.
        // That request passes the four array resources and saves to PLAYLIST_FILENAME.
        Audioplayer_1588575289_598292c0b9_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
        String extra = Audioplayer_1588575289_598292c0b9_PlaylistManager.EXTRA_BASE;
        Intent expand = new Intent(Audioplayer_1588575289_598292c0b9_PlaylistManager.ACTION_BASE + "EXPAND", null, this,
                Audioplayer_1588575289_598292c0b9_PlaylistManager.class);
        expand.putExtra(extra + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        expand.putExtra(extra + "FILENAME", PLAYLIST_FILENAME);
        expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1588575289_598292c0b9_PlaylistManager.getCurrentPlaylist();
        // A null current playlist leaves the list empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.items);
        }
        adapter.notifyDataSetChanged();
    }

    /** Plays the cached file, or downloads the track and plays it when the download ends. */
    private void play(int position) {
        String uri = tracks.get(position).source;
        // Built before the null check because the same intent serves as the direct request and as
        // the PendingIntent run when a download ends.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK, position);
        play.putExtra(AudioService.EXTRA_CACHE_FILENAME, CACHE_FILENAME);
        if (cacheService == null) {
            return;
        }
        // The downloaded flag alone is not enough: a flagged track whose file is gone is
        // downloaded again.
        if (cacheService.isCached(uri) && new File(cacheService.getFilePath(uri)).exists()) {
            startService(play);
        } else {
            // The position is the request code, so each track keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT only refreshes the extras of that track's earlier one.
            cacheService.startDownload(uri, false, true,
                    PendingIntent.getService(this, position, play, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, (dialog, which) -> onTrackAction(item, which))
                .show();
    }

    private void onTrackAction(AudioItem item, int which) {
        // Positions of track_actions: 0 downloads, 1 cancels the running download, 3 shows info,
        // and any other deletes the cached item. Only download and delete need the bound service.
        if (which == 3) {
            showTrackInfo(item);
        } else if (which == 1) {
            Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, this, FileDownloader.class);
            cancel.putExtra(EXTRA + "FROM_URI", item.source);
            startService(cancel);
        } else if (cacheService != null) {
            if (which == 0) {
                cacheService.download(item.source);
            } else {
                cacheService.deleteItem(item.source);
            }
        }
    }

    /** Shows dialog 3 while the track is read off the main thread, then dialog 2 or a toast. */
    private void showTrackInfo(AudioItem item) {
        trackInfoError = null;
        showDialog(3);
        // A cached track is read from its local file, any other from its uri.
        final String source = cacheService != null && cacheService.isCached(item.source)
                ? cacheService.getFilePath(item.source) : item.source;
        final TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoCallback(this, item));
        // The loader's callbacks arrive on this worker thread, so every UI change is posted back
        // with runOnUiThread.
        new Thread(() -> {
            loader.load(source);
            // Checked only after load() returns, so a reported read or open error yields one
            // toast.
            if (trackInfoError != null) {
                runOnUiThread(new InfoErrorToast(this));
            }
        }).start();
    }

    private void showLoadedTrackInfo(AudioItem item, TrackInfo info) {
        // Both branches post to the UI thread because this runs on the loader's thread.
        if (info.details != null) {
            runOnUiThread(() -> new InfoDialogWithDetails(this, item).onDetails(info.details));
        } else {
            runOnUiThread(new InfoDialogWithoutDetails(this, item));
        }
    }

    /** Composes dialog 2's text from the info fields. */
    private void composeInfoText() {
        // The six fields fill the format's arguments in order; infoExtra is always "" on the shown
        // paths.
        infoText = getString(R.string.track_info_format, infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra,
                infoSource);
    }

    private void clearTrackInfoError() {
        trackInfoError = null;
    }

    /** Drops the previous dialog 2, so showDialog builds it with the new text. */
    private void removeInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate spinner; dialog 2 uses infoTitle and infoText as they stand
        // when it is built.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.track_info_loading));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_NOT_LOADED leads to expanding; the manager's other replies, PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED, redraw the list.
            if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (action.startsWith(MANAGER_BROADCAST)) {
                showPlaylist();
            } else {
                // Every other action is a cache broadcast: an ERROR_MESSAGE extra is toasted and
                // the rows are redrawn to pick up new statuses.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each connection switches the service to this screen's cache file; rows are then
            // redrawn, since before binding they showed READY.
            cacheService.switchCache(CACHE_FILENAME, false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // A READY item flagged as downloaded shows as DOWNLOADED. Labels are picked by
            // ordinal, so cache_status_labels must follow Status's declaration order.
            CacheItem.Status status = CacheItem.Status.READY;
            if (cacheService != null) {
                status = cacheService.getItem(item.source).status;
                if (status == CacheItem.Status.READY && cacheService.isCached(item.source)) {
                    status = CacheItem.Status.DOWNLOADED;
                }
            }
            holder.status.setText(getResources().getStringArray(R.array.cache_status_labels)[status.ordinal()]);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.trackTitle);
            status = row.findViewById(R.id.trackStatus);
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackActions(tracks.get(getAdapterPosition()));
            return true;
        }
    }

    static final class TrackInfoCallback implements TrackInfoLoader.Listener {
        private final AudioplayerActivity activity;
        private final AudioItem item;

        TrackInfoCallback(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Runs on the loader's thread; showLoadedTrackInfo posts the dialog to the UI thread.
            activity.showLoadedTrackInfo(item, info);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only read and open errors keep the message as trackInfoError. All other codes are
            // ignored.
            if (code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_OPEN) {
                activity.trackInfoError = message;
            }
        }
    }

    static final class InfoDialogWithDetails implements TrackDetailsListener {
        private final AudioplayerActivity activity;
        private final AudioItem item;

        InfoDialogWithDetails(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDetails(final TrackDetails details) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
            activity.removeDialog(3);
            activity.clearTrackInfoError();
            activity.infoTitle = item.title;
            // Null details leave artist, album and genre as empty strings in the dialog.
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoGenre = details.genre;
            }
            else {
                activity.infoGenre = (activity.infoAlbum = (activity.infoArtist = ""));
            }
            activity.infoExtra = "";
            activity.infoSource = item.source;
            activity.composeInfoText();
            // Set before showDialog(2), so the flag is already true when the dialog is created.
            activity.infoDialogShown = true;
            activity.removeInfoDialog();
            activity.showDialog(2);
        }
    }

    static final class InfoDialogWithoutDetails implements Runnable {
        private final AudioplayerActivity activity;
        private final AudioItem item;

        InfoDialogWithoutDetails(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfoError();
            // Dropping dialog 2 before the fields change is harmless, as it is rebuilt only when
            // showDialog(2) runs.
            activity.removeInfoDialog();
            activity.infoTitle = item.title;
            activity.infoGenre = (activity.infoAlbum = (activity.infoArtist = ""));
            activity.infoExtra = "";
            activity.infoSource = item.source;
            activity.composeInfoText();
            // Set before showDialog(2), matching the path that has details.
            activity.infoDialogShown = true;
            activity.showDialog(2);
        }
    }

    static final class InfoErrorToast implements Runnable {
        private final AudioplayerActivity activity;

        InfoErrorToast(final AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The spinner is removed first so it does not stay on screen behind the toast.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
