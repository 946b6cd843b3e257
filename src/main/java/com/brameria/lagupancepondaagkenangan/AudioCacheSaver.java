/*
 * Saves an in-memory cache map to disk as a foreground job and reports the outcome by local
 * broadcast. The map comes from AudioCacheService's registry by the FILENAME extra and is written
 * to the private file of that same name. The result action carries the request's extras, so a
 * receiver can tell which request it answers. The notification and broadcast helpers are shared
 * with AudioCacheUpdater.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 * AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any intent is handled, so the whole write
        // happens in the foreground; AudioCacheUpdater posts under the same notification id.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    /**
     * Broadcasts SAVED, ERROR when the write fails, or CANCELLED when no map is registered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays CANCELLED when AudioCacheService returns no map for the name; nothing is written
        // then.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in SAVED, ERROR or CANCELLED; e.g. a failed write sends the action
        // ending in ".broadcast.ERROR".
        broadcast(this, "com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The notification of the cache services that run in the foreground, on AudioCacheService's
     * channel.
     */
    static Notification notification(Context context) {
        // The channel id has to match the channel AudioCacheService creates, since from API 26 on
        // a notification on a channel that doesn't exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Sends action through LocalBroadcastManager with all the extras of request.
     */
    static void broadcast(Context context, String action, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get e.g. FILENAME or KEY back and can
        // tell which request finished.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
