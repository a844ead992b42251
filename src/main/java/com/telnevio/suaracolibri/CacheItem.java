package com.telnevio.suaracolibri;

/**
 * One track in the audio cache. Status is what is happening to it now; state, the downloaded flag
 * and the file are what the cache file keeps.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public enum State { NONE, DOWNLOADED }

    public String fileName = "";
    public String path = "";
    public boolean downloaded;
    public State state = State.NONE;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
