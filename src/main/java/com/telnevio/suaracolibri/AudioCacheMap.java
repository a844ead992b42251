/*
 * Keeps the audio cache's items in an insertion-ordered map bounded by a capacity, and stores them
 * in an app-private file. Each setter reaches its item through item(), which creates a missing
 * item and passes it through put(). So any write can evict the oldest entries, hand their
 * downloaded files to FileDeleteTask and report the result through deleteCallback. Item access is
 * synchronized on the map, while load and save do their file work outside the lock. The directory
 * is one static value shared by every map.
 */
package com.telnevio.suaracolibri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items keyed by uri, oldest first. Past the capacity the oldest item is dropped and
 * its file deleted. The map is kept in an app file: a count, then each item's key, file name,
 * path, downloaded flag and state.
 */
public class AudioCacheMap {
    /**
     * Called only for evicted items whose file existed, with the item's key, the path handed for
     * deletion and whether it was deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String itemKey, String path, boolean isSuccess);
    }

    /** Stands for no cache at all; nothing is ever added to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded files go; AudioCacheService sets it when it starts, as the map has no Context. */
    private static volatile String directory = "";

    DeleteCallback deleteCallback;
    /**
     * Called while the map's lock is held, on each setStatus and setProgressAndStatus.
     */
    AudioCacheManager.StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion order makes the first entry the oldest; putting an existing key again keeps its
     * place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String cacheDirectory) {
        directory = cacheDirectory;
    }

    public String getDirectory() {
        return directory;
    }

    /** A name of the uri's last segment, prefixed with the uri's hash so two uris never share it. */
    public String createFileName(String uri) {
        // Query and fragment are stripped first, so ".../a.mp3?x=1" and ".../a.mp3" give the same
        // last segment; the hash prefix still differs because it is taken from the full uri.
        String name = AudioCacheService.extractFileName(uri.replaceFirst("[?#].*$", ""));
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my song.mp3" becomes "my_song.mp3". A negative hash prints as eight hex digits.
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() without adding it, so reading never evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means only that the downloaded flag is set; the file itself is not checked.
        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? filePath(item) : "";
    }

    private static String filePath(CacheItem item) {
        // An explicit path wins. Otherwise the file name is resolved against the shared directory,
        // so directory "/d" and name "x.mp3" give "/d/x.mp3"; with neither, the result is "".
        if (item.path.length() > 0) {
            return item.path;
        }
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * A new item goes through put(), so a full map evicts its oldest entry. With capacity 0, as in
     * EMPTY, the new item is evicted at once and the caller writes to an item the map no longer
     * holds.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // The iterator is made after the put and walks from the oldest entry; its remove() keeps
        // the walk valid. With capacity 2 holding a and b, putting c gives size 3, so a is removed
        // and evicted.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            evict(entry.getKey(), entry.getValue());
        }
    }

    private void evict(final String key, CacheItem item) {
        final String path = filePath(item);
        // Items without a downloaded, existing file leave the map without any disk change.
        if (item.downloaded && path.length() > 0 && new File(path).exists()) {
            final DeleteCallback callback = deleteCallback;
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (callback != null) {
                        callback.onDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /** Takes the other map's items that this one lacks or holds without a downloaded file. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock, then processed without it.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem mine = items.get(entry.getKey());
            // An incoming item replaces a local one only when it is downloaded and the local one
            // is not. New keys go to the end and can evict the oldest, and the same CacheItem
            // objects end up held by both maps.
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Replaces the items with the file's; a cancelled load leaves them as they were. */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        // Reading into a separate map means a failed or cancelled read leaves the items untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                if (cancelable != null && cancelable.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, rethrown as IOException,
                // and a truncated file throws EOFException. Progress and status are not stored, so
                // loaded items keep a new CacheItem's values.
                item.state = CacheItem.State.valueOf(in.readUTF());
                loaded.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        synchronized (this) {
            // Items pass through put(), so a file with more items than the capacity keeps only the
            // newest and evicts the rest.
            items.clear();
            for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items to the file; a cancelled save leaves the file as it was. */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        // Serialized to memory under the lock and written afterwards, so a cancel returns before
        // the file is opened.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelable != null && cancelable.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
            }
        }
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }
}
