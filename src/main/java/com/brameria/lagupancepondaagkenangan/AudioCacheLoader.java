/*
 * Runs on the IntentService worker thread, one request at a time: it looks up the named private
 * file, loads it with AudioCacheMap.load, hands the map to AudioCacheService, and reports the
 * outcome by a broadcast whose action ends in the result name.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name
 * with AudioCacheService.putCacheMap, before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the extras of the request (FILENAME and
     * MERGE_AND_DELETE).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND stays only when the file is missing; an existing file always ends as
        // LOADED or ERROR.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // If load throws, putCacheMap is never reached, so nothing is registered from a
                // partly read file.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Sent on every path; for example, a failed read gives the action ending in
        // ".broadcast.ERROR".
        AudioCacheSaver.broadcast(this, "com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast." + result, intent);
    }
}
