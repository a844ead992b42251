package com.telnevio.suaracolibri;

/**
 * What a track's tags tell beyond its title.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
