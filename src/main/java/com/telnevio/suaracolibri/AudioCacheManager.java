package com.telnevio.suaracolibri;

/**
 * What the audio cache offers for its items, keyed by the track's uri.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemProgress(String uri, int progress);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemDownloadFlag(String uri, boolean flag);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
