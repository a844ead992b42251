package com.telnevio.suaracolibri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags, from its file or its URL, with the platform's MediaMetadataRetriever.
 * It runs on the calling thread, so callers run it off the main thread.
 */
public class TrackInfoLoader {
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onStatus(String message, int code);
    }

    static final int STATUS_READING = 1;
    static final int ERROR_OPEN = -1;
    static final int ERROR_READ = -3;

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /** Returns false, after an error status, when the track could not be read. */
    public boolean load(String source) {
        listener.onStatus(source, STATUS_READING);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
            } catch (RuntimeException e) {
                listener.onStatus("Unable to open " + source + ": " + e, ERROR_OPEN);
                return false;
            }
            String artist;
            String album;
            String genre;
            try {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                listener.onStatus("Unable to read " + source + ": " + e, ERROR_READ);
                return false;
            }
            boolean none = artist == null && album == null && genre == null;
            listener.onTrackInfo(new TrackInfo(none ? null
                    : new TrackDetails(Playlist.text(artist), Playlist.text(album), Playlist.text(genre))));
            return true;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // released already; nothing more to free
            }
        }
    }
}
