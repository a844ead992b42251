package com.telnevio.suaracolibri;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the extras it was started with
 * (FILENAME and MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends CancelableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.telnevio.suaracolibri.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            Cancelable flag = new CancelFlag();
            cancelable = flag;
            try {
                map.load(this, filename, flag);
                if (flag.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelable = null;
        }
        broadcastManager.sendBroadcast(reply("com.telnevio.suaracolibri.AudioCacheLoader.broadcast." + result, intent));
    }
}
