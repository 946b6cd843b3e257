/*
 * Runs a started and bindable Android service that holds the audio cache map for the selected
 * cache file and drives separate services that download audio, save cache files, load them and
 * update cache files that are not in memory. It talks to those services only through local
 * broadcasts: onCreate registers four receivers, whose handlers update item states, the
 * pending-download set and the download counter, and then send AudioCache broadcasts back to the
 * app. While any download counted in activeDownloads is running, the service stays in the
 * foreground; when the count drops to zero, unsaved changes are saved and the foreground state is
 * dropped. Saves and loads are keyed by cache file name and guarded by pendingSaveFile and
 * loadingFile, so a request for a name already in flight is skipped. A static table of maps by
 * file name lets a map outlive a file switch and be found by name.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to its receivers on the main thread, so the receiver handlers
 * below and the public methods called on the main thread read and write these fields without
 * locking.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds. Status changes and finished loads stamp lastChangeTime, and a
     * confirmed save stamps lastSaveTime. Example: a change at 1000 and a save at 1200 leave
     * nothing pending; a further change at 1300 makes hasPendingChanges true again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * currentFile names the cache file whose items are in cacheMap, and is empty until a file is
     * selected. pendingSaveFile and loadingFile name the save or load in flight, and are empty
     * when idle.
     */
    private String currentFile = "", pendingSaveFile, loadingFile;
    /**
     * Name of a cache file whose load waits for the running save; each save outcome starts its
     * loader and clears it, and startLoader clears it when it starts that name directly.
     */
    private String queuedFile = "";
    /**
     * Number of downloads holding the foreground notification. downloadFile raises it and the
     * receivers lower it; it is clamped at zero, and reaching zero releases the foreground.
     */
    private int activeDownloads;
    /**
     * Static, so maps stored here outlive a service instance and a file switch. The saver intent
     * carries only a file name, so the map to save is put here under that name first. The table is
     * created lazily on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, it receives every status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheStatusListener externalListener;
    /**
     * Turns the map's delete callbacks into broadcasts: a true flag is sent as DELETED with key
     * and path, a false flag as ERROR with the unable-to-delete message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean exists) {
            if (exists) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is created; onCreate builds a new one if this was cleared or is the
     * EMPTY instance, and attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item state change passes through here. It stamps lastChangeTime so that a later
     * mergeIfChanged or ONLY_IF_CHANGED save sees an unsaved change, then broadcasts STATUS_CHANGE
     * with the state name and the item key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.STATUS", status.name());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on onCreate having
     * run first.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs that are queued or downloading, used to ignore repeat requests and to decide whether a
     * finishing download lowers activeDownloads. Each handler sets it back to null once its last
     * entry is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Sets up the notification channel, makes sure a live map with the status listener attached
     * exists, and registers one receiver each for downloader, saver, loader and updater
     * broadcasts. Each registration is guarded by a null field so it happens once, and onDestroy
     * unregisters and clears them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The download notification built in getNotificationBuilder uses channel id audio_cache,
        // which must exist on API 26 and later; it is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, state changes would not stamp lastChangeTime or reach the
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Every action the downloader reports, with its FROM_URI and AUDIO_CACHE_FILENAME
            // extras, is handled by FileDownloaderReceiver.
            final IntentFilter downloaderFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Save tracking starts idle, so the first startSaver for any name passes its
                // already-saving check.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Load tracking starts idle, so the first startLoader for any name passes its
                // already-loading check.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which handles downloads tagged with a cache file
            // other than the current one.
            final IntentFilter updaterFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only makes sure the service is created and running.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFile when no FILENAME extra is given. DOWNLOAD
     * and DELETE pass FROM_URI to downloadFile and deleteCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.START")) {
        } else if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
            // With no FILENAME extra and no current file, filename stays null or empty and
            // startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save always runs.
            if (!intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            // startLoader ignores an empty name and a name whose load is already running.
            startLoader(filename);
        } else if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, play, autoplayIntent);
        } else if (action.equals("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Saves the current file only when a change came after the last confirmed save. It runs when
     * the last counted download ends and from onDestroy.
     */
    private void mergeIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Unlike mergeIfChanged, this saves whether or not anything changed.
     */
    private void saveCache(final String name) {
        startSaver(name, cacheMap);
    }

    /**
     * Registers the map under key in the static table, then starts AudioCacheSaver with only the
     * file name. Repeat requests for the name already being saved are skipped until the saver
     * broadcasts SAVED, CANCELLED or ERROR and the saver receiver resets pendingSaveFile. Example:
     * two saves of "a" in a row start one saver; a save of "b" meanwhile starts a second one and
     * takes over pendingSaveFile.
     */
    private void startSaver(final String key, final AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            if (!key.equals(pendingSaveFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(key, map);
                saverIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", key);

                pendingSaveFile = key;
                // ContextCompat uses startForegroundService on API 26 and later and startService
                // below that; a service started this way must call startForeground soon after it
                // starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for key unless that name is already loading. The loader receiver
     * clears loadingFile on LOADED for the current file, on CANCELLED, and on FILE_NOT_FOUND or
     * ERROR for that name. A matching queued load is cleared here because it has now started.
     */
    final void startLoader(final String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", key);

                loadingFile = key;
                startService(loaderIntent);

                if (key.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * An empty or null key is ignored, and a null map removes the entry for that key. The table is
     * created on the first call.
     */
    public static void putCacheMap(final String key, final AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for a name never stored, or before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The LOADED reply merges
     * the current items into that file's map and deletes the file. Names already flagged under
     * notfound_ plus the key are skipped, as is the current file. key must not be null.
     */
    public final void loadAndMerge(final String key) {
        if (key.length() > 0) {
            // Skip cache files that were already reported as missing
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
            if (!notFound && !key.equals(currentFile)) {
                final Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", key);
                load.putExtra("com.brameria.lagupancepondaagkenangan.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * If no map is stored under key, a fresh map is made current, stored, and filled by a loader
     * run. Otherwise the stored map gets this service's listeners and becomes current, first
     * absorbing the current items when merge is true. Either way, currentFile becomes key.
     */
    private void switchCache(final String key, final boolean merge) {
        final AudioCacheMap newCacheMap = getCacheMap(key);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            putCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = statusListener;
            // The identity check keeps a map from merging into itself when the stored map is
            // already current.
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFile = key;
    }

    /**
     * Re-selecting the current file does nothing. Switching from a named file stores and saves the
     * old map, then switches without merging. With no file yet selected, it switches with merge,
     * so items gathered before any selection carry into the chosen file. Example: currentFile "a",
     * select "b": store "a", save "a", switchCache("b", false). key must not be null.
     */
    public final void selectFile(final String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (!key.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        putCacheMap(currentFile, cacheMap);
                        saveCache(currentFile);
                    } else {
                        switchCache(key, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached when a named file was saved above, or when cacheMap is null.
            switchCache(key, false);
        }
    }

    private boolean hasPendingChanges() {
        // Strictly greater: equal timestamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Lowers the foreground counter for a download that was not started; on reaching 0, pending
     * changes are saved and the foreground state is released.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        // The clamp keeps the counter from going negative when decrements outnumber increments, so
        // the next download counts up from one again.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            mergeIfChanged();
            // Release the foreground priority
            stopForeground(true);
        }
    }

    /**
     * The set ignores duplicate URIs, so a URI added both on request and on the DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts or reuses a download with no overwrite and no autoplay; the result is that of
     * downloadFile.
     */
    public final boolean download(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Built once on the application context and reused, so progress updates change the same
     * builder that the foreground notification came from.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context ctx = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(ctx, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    // Notification icon
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already downloaded with its file present, or
     * handed to FileDownloader. It returns false when there is no map, the URI is null or empty,
     * or the network is unavailable. Every call past the pending check raises activeDownloads and
     * enters the foreground, and each path that starts no download undoes this with
     * releaseDownloadSlot.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay,
                                      final PendingIntent autoplayIntent) {
        // Not re-downloading...
        if (isPendingDownload(fromUri)) {
            // Returned before the counter goes up, so repeat requests don't add a second count for
            // one download.
            return true;
        }
        // Keep the service in the foreground while downloading
        android.support.v4.app.NotificationCompat.Builder builder = getNotificationBuilder();
        // Clears the file name that an earlier progress update left in the shared builder.
        builder.setContentText("");
        Notification notification = builder.build();
        activeDownloads++;

        // Entering the foreground before the checks means every path below must end in either a
        // started download or releaseDownloadSlot.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite off, a downloaded item whose file still exists is only marked READY
            // and reported as ALREADY_IN_CACHE; it is never added to pendingDownloads. If the flag
            // is set but the file is gone, the code falls through to a new download.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                final String destFile = cacheMap.getPath(fromUri);
                if (new File(destFile).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", destFile);
                    localBroadcastManager.sendBroadcast(intent);
                    releaseDownloadSlot();
                    return true;
                }
            }
            // Without a network the request ends at the releaseDownloadSlot call below and returns
            // false.
            if (NetworkState.isAvailable()) {
                // QUEUED until the downloader broadcasts DOWNLOADING for this URI; cancelDownload
                // acts only in these two states.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                final File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // A new path is made and stored in the map first, so TO_PATH below reads back the
                // stored path.
                final String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file selected now. Replies compare the tag with
                // currentFile to tell whether they belong to the map in memory; a mismatch after a
                // file switch sends the result to AudioCacheUpdater instead.
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides the already-downloaded skip above; the
                // downloader always gets false.
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.brameria.lagupancepondaagkenangan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Stored only after the downloader has been started, so later calls for this URI
                // return early until a reply removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * Sends a CANCEL action to FileDownloader only for items that are QUEUED or DOWNLOADING. The
     * outcome comes back as a CANCELLED broadcast, whose handler sets the state and lowers the
     * download counter.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Needs a map, a non-empty key, an available network and the downloaded flag, and otherwise
     * returns false. Once those hold it returns true, even when the path is empty or the delete is
     * still running. The FileDeleteTask callback clears the flag, sets READY and broadcasts
     * DELETED on true, and broadcasts an error on false.
     */
    public final boolean deleteCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkState.isAvailable() && cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(final boolean exists) {
                                if (exists) {
                                    cacheMap.setDownloaded(key, false);

                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        cacheMap.setDownloaded(key, false);

                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy clears cacheMap, these accessors return defaults: an empty item, false, or
     * an empty path; the setters do nothing.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(final String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public final boolean isDownloaded(final String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Keeping an item is stored as its downloaded flag in the map.
     */
    public final void setItemKeep(final String key, final boolean keep) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, keep);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getItemPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first so that no broadcast reaches a half-destroyed service.
     * Clearing pendingSaveFile before mergeIfChanged means a final save of the current file is not
     * skipped as already running. Listeners are then cut from the map, which may stay in the
     * static table, so its callbacks no longer reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        mergeIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind hands out a new ServiceBinder wrapping this instance, through which clients call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", key);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a cache file finished loading, either directly or through a merge.
     */
    final void broadcastLoaded(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by file name.
     */
    final void broadcastCancelled(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", key);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when there is no text to pass
     * on.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message and the affected key.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores notfound_ plus the key in this class's private preferences, which loadAndMerge checks
     * before asking for that file again. apply writes the change asynchronously.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts for the map in memory when its cache file tag
     * equals currentFile, or when its URI is in the current map. DOWNLOADED replies tagged with
     * another file are also passed to AudioCacheUpdater so that file records the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.AUDIO_CACHE_FILENAME");
            // False for untagged replies and for downloads started before the selected file
            // changed.
            final boolean isFromCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Replies for another cache file whose URI is not in the current map are
                    // dropped.
                    if (!isFromCurrentCache && !cacheMap.isInCache(fromUri)) {
                        return;
                    }
                    final String toPath = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Also records downloads that did not start through downloadFile, so their
                    // DOWNLOADED, CANCELLED or ERROR reply lowers the counter.
                    addPendingDownload(fromUri);

                    final Intent dlBroadcast = new Intent();
                    dlBroadcast.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.DOWNLOADING");
                    dlBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    dlBroadcast.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
                    dlBroadcast.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(dlBroadcast);

                }
            }

            if ("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isFromCurrentCache || cacheMap.isInCache(fromUri)) {
                        final String toPath = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH");

                        // Downloaded flag first, then state; the state change stamps
                        // lastChangeTime, so the flag is part of the next save.
                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired once the file is marked downloaded;
                        // a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Worked out before the URI is removed below, because removing it would
                        // make isPendingDownload false.
                        boolean decreaseActiveDownloads = isFromCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Same release as releaseDownloadSlot: at zero, unsaved changes are saved
                        // and the foreground notification is removed.
                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                mergeIfChanged();
                                // Release the foreground priority
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply tagged with another cache file, even one also in the current map, is
                    // passed to AudioCacheUpdater with a non-empty tag, URI and path; the
                    // updater's SAVED reply comes back to AudioCacheUpdaterReceiver.
                    if (!isFromCurrentCache) {
                        final String name = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && name != null && !name.isEmpty()) {
                            Intent updaterIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every reply extra is copied, AUTOPLAY and AUTOPLAY_INTENT among
                                // them, before KEY and PATH are added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PATH", name);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }


            } else if ("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (!isFromCurrentCache && !cacheMap.isInCache(fromUri)) {
                        return;
                    }

                    // Byte counts default to zero when missing and are narrowed to int for the
                    // progress bar.
                    final long progress = intent.getLongExtra("com.brameria.lagupancepondaagkenangan.extra.PROGRESS_BYTES", 0);
                    final long size = intent.getLongExtra("com.brameria.lagupancepondaagkenangan.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/data/cache/song.mp3" gives
                    // "song.mp3"; a backslash is tried when there is no slash, and a path with
                    // neither separator is shown whole.
                    String filename = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        filename = pos >= 0 ? path.substring(pos + 1) : path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();

                    // Reusing the foreground notification id replaces the notification in place
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }

            } else if ("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (!isFromCurrentCache && !cacheMap.isInCache(fromUri)) {
                        return;
                    }

                    // Cancelled downloads lower the counter under the same pending test used for
                    // DOWNLOADED.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean decreaseActiveDownloads = isFromCurrentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decreaseActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            mergeIfChanged();
                            // Release the foreground priority
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (!isFromCurrentCache && !cacheMap.isInCache(fromUri)) {
                        return;
                    }

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty message goes out in the FILE extra of the ERROR broadcast;
                    // without one, broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean decreaseActiveDownloads = isFromCurrentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decreaseActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            mergeIfChanged();
                            // Release the foreground priority
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Acts only on replies for the name in pendingSaveFile; replies for an older save of another
     * name are ignored. Each outcome clears pendingSaveFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamped when the reply arrives. Example: a change at 100 and SAVED at 150
                    // leave hasPendingChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent saved = new Intent();
                    saved.setAction("com.brameria.lagupancepondaagkenangan.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load queued behind this save starts only now that the save has ended.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            }
        }
    }

    /**
     * Handles loader replies. With MERGE_AND_DELETE (from loadAndMerge) the loaded map absorbs the
     * current items, becomes current, and its source file is deleted and flagged not found. A
     * plain load is accepted only for currentFile. Failures are reported only for the file in
     * loadingFile, and failures of merge loads are not reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");

                if (intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.MERGE_AND_DELETE", false)) {
                    boolean del = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // The merge only happens when a map is stored under the loaded name;
                        // otherwise nothing changes and no LOADED is sent.
                        final AudioCacheMap newCacheMap = getCacheMap(filename);
                        if (newCacheMap != null) {
                            if (newCacheMap != null) {
                                newCacheMap.mapListener = mapListener;
                                newCacheMap.statusListener = statusListener;
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.merge(cacheMap);
                                }
                                cacheMap = newCacheMap;
                                // The merged map is stored under the current name, so it is the
                                // one the next save of currentFile writes.
                                putCacheMap(currentFile, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String pathname = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(final boolean exists) {
                                    }
                                });
                                task.execute(pathname);
                            }
                            // Flagged even after a successful merge, so loadAndMerge never asks
                            // for this file again once it is deleted.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            del = true;
                        }
                    }
                    if (del) {
                        // The merged items count as unsaved, so the next mergeIfChanged writes
                        // them into the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {

                    // loadingFile still holds this name here, so if no map is stored and
                    // switchCache calls startLoader, that call is skipped; loadingFile is cleared
                    // only afterwards.
                    switchCache(filename, true);

                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    // Stamped so the merged result is seen as unsaved.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFile = "";
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");

                if (intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.MERGE_AND_DELETE", false)) {
                    // Flagged so later loadAndMerge calls skip this missing file.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FILENAME");
                // Errors from merge loads are dropped; only a failed load of the file in
                // loadingFile is reported.
                if (!intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads tagged with a cache file other than the
     * current one. SAVED fires autoplay and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each
     * release the download slot when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.PATH");

                    boolean startedForAutoplay = intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                    // The flag and PendingIntent come from the extras copied into the updater
                    // request.
                    if (startedForAutoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // When the URI is not in the current map, the DOWNLOADED handler skips its
                    // counter update and leaves the URI pending, so the slot is released here.
                    // When it is in the map, that handler already removed the URI, and the else
                    // branch only broadcasts.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            mergeIfChanged();
                            // Release the foreground priority
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.KEY");
                // Only pending URIs change the counter, so a URI the DOWNLOADED handler already
                // released is not counted twice.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        mergeIfChanged();
                        // Release the foreground priority
                        stopForeground(true);
                    }
                }

            } else if ("com.brameria.lagupancepondaagkenangan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.KEY");
                // As for CANCELLED, this releases only a URI still pending and sends no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        mergeIfChanged();
                        // Release the foreground priority
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
