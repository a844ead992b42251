package com.telnevio.suaracolibri;

/**
 * What TrackInfoLoader read from a track: its details, or null when its tags name no artist,
 * album or genre.
 */
public class TrackInfo {
    public final TrackDetails details;

    public TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
