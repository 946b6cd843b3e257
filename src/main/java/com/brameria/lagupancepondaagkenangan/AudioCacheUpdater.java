/*
 * Prefers the map AudioCacheService has registered under the file name, so the in-memory copy and
 * the file stay the same. Otherwise it reads the file, or starts an empty map when there is no
 * file. It sets path, downloaded flag and status, then saves once and broadcasts the result with
 * the request's extras. Intents with any other action are dropped without a reply.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: marks KEY downloaded at PATH in
 * the map of AUDIO_CACHE_FILENAME and saves it. AudioCacheService starts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses AudioCacheSaver's notification, so both cache jobs show the same foreground notice.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    /**
     * The map registered under the file name is updated if there is one, so that a later save of
     * it keeps the download; otherwise the file is read, or a new map started. Broadcasts SAVED or
     * ERROR with the extras of the request, which hold KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts an empty map instead of failing; a file that exists but
                // can't be read throws into the ERROR branch.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // All three changes are made before the single save, so the file gets them together.
            map.setPath(key, intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            // e.g. an unreadable file or a failed write sends the action ending in
            // ".broadcast.ERROR", still with the request's extras.
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast." + result, intent);
    }
}
