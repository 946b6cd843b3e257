package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously manages a playlist.
 * <p>
 * Loading, expanding and saving a playlist can take time, so they are
 * done in this IntentService, one request at a time. The caller sends
 * each request as an Intent with startService().
 * <p>
 * The outcome of each operation is reported through local broadcasts.
 * The service also keeps its current status (one of the PlaylistStatus
 * values) in shared preferences, so the caller can poll it with
 * getStatus().
 * <p>
 * The caller can cancel an operation by invoking startService() on an
 * Intent containing the CANCEL action.
 */

public class Audio361449_PlaylistManager extends IntentService
{

    /**
     * Creates the service and sets its name for debugging.
     */
    public Audio361449_PlaylistManager() 
    {
        super("Audio361449_PlaylistManager");
    }

    /**
     * Static so it outlives one service instance; set here after a successful load or expand, and
     * read by the next expand or save.
     */
    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled on destroy, but not while status is SAVING, so a save
        // in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((builder != null) &&
            (builder.isRunning() || builder.isPending())) {
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intercepts cancel requests immediately, so they aren't queued.
     *
     * Cancel operations will be given priority over pending
     * operations (those still on the Android system's intent queue).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the operation
        // now in onHandleIntent. The cancelled flag is never cleared, so every later load or
        // expand on this instance ends as cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) 
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null) 
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one operation at a time. The Android system queues the
     * operations and invokes onHandleIntent() on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; createLoadIntent sends 0, which turns off the age check in
                // loadPlaylist.
                final long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L); // one day
                // A null or empty path fails here without creating a loader.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                Playlist p = loadPlaylist(filePath, maxAgeMillis);
                // Checked after loading, so a playlist loaded in spite of a cancel is dropped and
                // currentPlaylist keeps its old value.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                } else if (p != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, filePath);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(i);
                } else {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filePath);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(
                        PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource ID extra defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four IDs must be supplied.
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test; savePlaylist then reports ERROR_SAVING after
                // the EXPANDED broadcast.
                final boolean saveAfterExpanding = 
                    !"".equals(filePath) &&
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(
                        PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        //
                        // Copy the old playlist's fields to the
                        // expanded playlist.
                        //
                        builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (builder != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.description = oldPlaylist.description;
                            builder.author = oldPlaylist.author;
                            builder.category = oldPlaylist.category;
                            builder.genre = oldPlaylist.genre;
                            expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a build cancelled midway reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(
                        PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the old playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                    // Saving comes after the EXPANDED broadcast, so receivers see the expansion
                    // before any SAVED or error broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filePath);
                } else {
                    setStatus(
                        PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist p = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the saved playlist, or null when it is missing, unreadable, cancelled, failed or
     * stale. Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancel leaves it as it
     * was.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis)
    {
        // A new loader each time, kept in the field so a cancel or onDestroy can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                final long currMillis = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // With the one-day default, a file saved 90000000 ms ago (25 hours) is stale
                    // and one saved 3600000 ms ago is fresh. A saved time in the future gives a
                    // negative age and is also stale; a max age of 0 or less accepts any age.
                    final long fileAgeMillis = currMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) &&
                        ((fileAgeMillis < 0) || 
                         (fileAgeMillis > maxAgeMillis))) {
                        // Saved playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Saved playlist is good; recover it.
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The default return value will indicate load failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException f) {
                f.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes p to filePath and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null or
     * empty path, or an IOException ends in ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist p, String filePath)
    {
        if ((p != null) && (filePath != null) && !("".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filePath);
                broadcaster.sendBroadcast(i);
                return;
            } catch (IOException f) {
                f.printStackTrace();
            }
        } 
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Kept in the field for broadcasts and in preferences for getStatus(); commit() writes
     * synchronously, so a poll right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the stored name
     * is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null &&
            settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so a saved playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio361449_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Sends the current status field, so callers set the error status first.
     */
    private void broadcastError(String filePath, String playlistId) {
        // Signal that an operation on the playlist failed.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null)
            i.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on a worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    private static final String PACKAGE_PREFIX = "com.brameria.lagupancepondaagkenangan.Audio361449.PlaylistManager.";

    /**
     * Extras use a different prefix from actions; senders and receivers must use these constants
     * rather than building keys by hand.
     */
    private static final String EXTRA_PREFIX = "com.brameria.lagupancepondaagkenangan.PlaylistManager.";

    public static String getActionPrefix() { return PACKAGE_PREFIX; }
    /**
     * The action to be used in Intents sent asynchronously to this 
     * service to request loading of a playlist.
     */
    public static final String ACTION_LOAD =
        PACKAGE_PREFIX + "action.LOAD";

    /**
     * The action to be used in Intents sent asynchronously to this
     * service to request expansion of an existing playlist.
     */
    public static final String ACTION_EXPAND =
        PACKAGE_PREFIX + "action.EXPAND";

    /**
     * The action to be used in Intents sent asynchronously to this
     * service to request saving of an existing playlist.
     */
    public static final String ACTION_SAVE =
        PACKAGE_PREFIX + "action.SAVE";

    /**
     * The action to be used in Intents sent asynchronously to this
     * service to cancel a load or expand operation in progress.
     */
    public static final String ACTION_CANCEL =
        PACKAGE_PREFIX + "action.CANCEL";

    /**
     * The action to be used in local broadcast Intents sent by this
     * service after a playlist has been successfully loaded.
     *
     * An Intent of this type also includes EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID for retrieval by receivers.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The action to be used in local broadcast Intents sent by this
     * service after a playlist has been successfully saved.
     *
     * An Intent of this type also includes EXTRA_FILENAME
     * for retrieval by receivers.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The action to be used in local broadcast Intents sent by this
     * service after a playlist has been unsuccessfully loaded.
     *
     * An Intent of this type also includes EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action to be used in local broadcast Intents sent by this
     * service after a playlist has been successfully expanded.
     *
     * An Intent of this type also includes EXTRA_PLAYLIST_ID
     * for retrieval by receivers.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action to be used in local broadcast Intents sent by this
     * service after it encounters an error.
     *
     * An Intent of this type also includes EXTRA_STATUS and, when
     * known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR =
        PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The key for saving the name of a playlist file in an Intent's
     * extras, and for retrieving it.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * The key for saving the maximum age of a playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The key for saving the playlist ID in an Intent's extras,
     * and for retrieving it.
     */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The key for saving a PlaylistStatus string in 
     * an Intent's extras, and for retrieving it.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    /**
     * The key for saving the resource ID of a string array of files.
     */
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * The key for saving the resource ID of a string array of
     * track titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * The key for saving the resource ID of a string array of
     * track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * The key for saving the resource ID of a string array of
     * track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The key for saving a boolean flag which, if set to true, indicates
     * that the playlist should be saved after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_FILENAME =
        "com.brameria.lagupancepondaagkenangan.Audio361449.PlaylistManager";
}
