/*
 * Plays one cached track per PLAY request with MediaPlayer. The playlist is a static reference
 * that the two setters replace. onStartCommand bounds-checks the track index and plays only when
 * the named cache holds the track as downloaded. A new request releases the current player first.
 * Completion releases the player and stops the service.
 */
package com.telnevio.suaracolibri;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the playlist manager hands it, from their files in the
 * audio cache. A PLAY intent names the track by its index and the cache file by its name; the
 * track plays once and the service then stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.telnevio.suaracolibri.AudioService.action.PLAY";
    static final String EXTRA_TRACK = "com.telnevio.suaracolibri.extra.TRACK";
    static final String EXTRA_CACHE_FILENAME = "com.telnevio.suaracolibri.extra.AUDIO_CACHE_FILENAME";

    /**
     * Written by the static setters and read in onStartCommand; volatile makes the latest write
     * visible across threads.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Read once, so a swap during the checks cannot change the playlist between bounds
            // check and lookup.
            Playlist current = playlist;
            int track = intent.getIntExtra(EXTRA_TRACK, -1);
            AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_CACHE_FILENAME));
            // A missing playlist, the default index -1 or an unknown cache file plays nothing.
            if (current != null && track >= 0 && track < current.items.size() && cache != null) {
                String source = current.items.get(track).source;
                if (cache.isCached(source)) {
                    play(cache.getFilePath(source));
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // Releasing the old player first lets a new PLAY replace the current track.
        stop();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            // Playback begins in onPrepared once preparation ends.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
