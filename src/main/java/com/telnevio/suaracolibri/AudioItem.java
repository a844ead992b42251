package com.telnevio.suaracolibri;

/**
 * One track of a playlist. The source is its uri, which also keys it in the audio cache.
 */
public class AudioItem {
    public final String title;
    public final String source;
    public final String description;
    public final String type;

    public AudioItem(String title, String source, String description, String type) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.type = type;
    }
}
