/*
 * Holds a playlist in memory plus two helpers that build one. PlaylistFile writes the playlist to
 * a private app file with DataOutputStream and reads it back with DataInputStream in the same
 * field order. PlaylistExpander builds the track list from parallel string arrays. Each helper
 * keeps a volatile state that another thread may set to CANCELLED; load and expand check it
 * between tracks and then stop early, leaving the state CANCELLED rather than DONE. A loaded
 * PlaylistFile becomes a Playlist through the package constructor, and a Playlist becomes a
 * PlaylistFile for saving through PlaylistFile(Playlist).
 */
package com.telnevio.suaracolibri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the artist, artwork, album and genre they share.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The shared fields start empty; PlaylistFile(Playlist) also maps null to empty through text
     * before they are written.
     */
    public String artist = "";
    public String artwork = "";
    public String album = "";
    public String genre = "";
    /**
     * The list itself is final but its contents may change; each PlaylistFile copies the elements
     * into its own list.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that a PlaylistFile has read. */
    Playlist(PlaylistFile file) {
        this(file.id, file.name);
        artist = file.artist;
        artwork = file.artwork;
        album = file.album;
        genre = file.genre;
        // Only references are copied, so this list and the file's list share the same AudioItem
        // objects.
        items.addAll(file.items);
    }

    /**
     * Maps null to "" for every string that is written or built; DataOutputStream.writeUTF throws
     * on null.
     */
    static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads or writes a playlist in an app file: the save time, the playlist's fields, a count,
     * then each track's title, source, description and type.
     */
    public static class PlaylistFile {
        /**
         * PENDING until load or save starts, RUNNING while it works, then DONE, FAILED, or
         * CANCELLED when another thread wrote that state.
         */
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread cancels by writing CANCELLED here while load runs on a
         * worker.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch at the last save; it is the first field in the file.
         */
        public long timestamp;
        String id = "";
        String name = "";
        String artist = "";
        String artwork = "";
        String album = "";
        String genre = "";
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = text(playlist.id);
            name = text(playlist.name);
            artist = text(playlist.artist);
            artwork = text(playlist.artwork);
            album = text(playlist.album);
            genre = text(playlist.genre);
            items.addAll(playlist.items);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. A cancelled load stops early. */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and throws nothing, so callers tell
            // this from success only through isCancelled.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                artist = in.readUTF();
                artwork = in.readUTF();
                album = in.readUTF();
                genre = in.readUTF();
                // The reads must follow save's field order exactly; a shorter file ends in
                // EOFException, an IOException, and the state becomes FAILED.
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel partway through keeps the tracks read so far in items and skips
                    // finish, so the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates the four arguments left to right, matching the title, source,
                    // description and type order that save writes.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // A failure after a cancel keeps CANCELLED, so callers see the cancel rather than
                // the error.
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
                throw e;
            }
            // finish changes only RUNNING to DONE, so a cancel set after the last track still
            // shows.
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // The save time is taken before writing and stored both in this object and as the
            // file's first field.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file, so the whole playlist is
            // written each time.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(name);
                out.writeUTF(artist);
                out.writeUTF(artwork);
                out.writeUTF(album);
                out.writeUTF(genre);
                // The count comes before the tracks so load knows how many to read; two tracks
                // give 2 followed by eight strings.
                out.writeInt(items.size());
                for (AudioItem item : items) {
                    // Null track fields are written as empty strings, so they read back as ""
                    // rather than null.
                    out.writeUTF(text(item.title));
                    out.writeUTF(text(item.source));
                    out.writeUTF(text(item.description));
                    out.writeUTF(text(item.type));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            finish();
        }

        private void finish() {
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of sources, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile because cancel may be called from another thread while expand runs.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * These may be left null; expand copies them through text.
         */
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final String id;
        private final String name;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Returns itself; getPlaylist then has the tracks, or null when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before it starts builds nothing, and getPlaylist stays null.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            Playlist expanded = new Playlist(id, name);
            expanded.artist = text(artist);
            expanded.artwork = text(artwork);
            expanded.album = text(album);
            expanded.genre = text(genre);
            // The files array sets the track count; shorter titles, descriptions or types arrays
            // give "" for the missing slots, so three files and one title give titles t0, "", "".
            for (int n = 0; n < files.length; n++) {
                if (isCancelled()) {
                    // Tracks built so far are dropped, because playlist is assigned only after the
                    // loop ends.
                    return this;
                }
                expanded.items.add(new AudioItem(at(titles, n), files[n], at(descriptions, n), at(types, n)));
            }
            playlist = expanded;
            // playlist is already set here, so a cancel arriving after the loop leaves the state
            // CANCELLED while getPlaylist returns the full list.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            // Works from any state, DONE included.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
