package com.telnevio.suaracolibri;

/**
 * Receives a track's details, or null when it has none.
 */
public interface TrackDetailsListener {
    void onDetails(TrackDetails details);
}
