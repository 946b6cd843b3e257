/*
 * Loads, expands and saves playlists on a background worker thread. It records each step as a
 * status name in private shared preferences and reports results through local broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader and rejects
 * it if it is too old. EXPAND builds a new playlist from string-array resources, reusing the
 * current playlist's metadata. SAVE writes the current playlist. The static current playlist is
 * shared with other classes through the static accessors, and is replaced when a loaded or
 * expanded playlist is broadcast. CANCEL is handled in onStartCommand on the main thread, so it
 * can flag the loader and builder while the worker is still busy with an earlier intent.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio361469_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and can be read or replaced by other
     * classes without a reference to the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * setStatus mirrors every change into preferences, and the static status queries read from
     * there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing resets it,
     * so later LOAD and EXPAND requests handled by the same instance still see it set.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so the main thread sees the loader the worker thread created. A LOAD creates it;
     * saves replace it with a loader wrapping the playlist to write.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Assigned on the worker thread by EXPAND and cancelled from the main thread by CANCEL or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Every result and error broadcast goes through this manager, so receivers must register with
     * the same local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio361469_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio361469_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the broadcast manager exists before any
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not interrupted when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // Stop a load or save that may still be in progress
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL
            // here lets it take effect while onHandleIntent is still working on an earlier
            // request. The intent is still passed to the superclass and queued, where
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_ALBUM_FILE_AGE);
                // A missing or empty file name fails at once with ERROR_LOADING, without touching
                // the loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three cancellation flags counts, including a builder left cancelled by an
                // earlier EXPAND. If the loader was cancelled, loadPlaylist leaves the status at
                // LOADING, and it becomes CANCELLED_LOADING here. If nothing was cancelled and no
                // playlist came back, the status already holds the reason (STALE, NOT_FOUND or
                // ERROR_LOADING), which broadcastNotLoaded sends on.
                if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently loaded playlist
                Playlist expandedPlaylist = null;
                // Stays empty if no playlist is current, so the error broadcast then carries no
                // usable id.
                String expandedPlaylistId = "";
                // The static is read once, so the rest of this branch works on one playlist even
                // if another thread replaces it.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    expandedPlaylistId = originalPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The result is false for an empty name. A missing name still gives true when
                    // the flag is set, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean mustSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the original id and name. Storing it in the
                            // field lets CANCEL or onDestroy cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Copies the remaining metadata, so the expanded playlist differs
                                // from the original only in its tracks.
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.genre = originalPlaylist.genre;
                                // The builder receives the four resource arrays together, and
                                // build() yields the expanded playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so an expanded playlist built before the
                    // cancel is thrown away and not broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original playlist. broadcastExpanded then
                        // makes the expanded one current.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }
                        // The save comes after the broadcast, so a save failure sends an ERROR
                        // broadcast after EXPANDED has already gone out.
                        if (mustSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist is set, so there is nothing to expand and the error
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty file name, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the currently loaded playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No additional action required
            }
        }
    }

    /**
     * Load a playlist from a file
     *
     * @param filename  Name to load
     * @param maxAge    Maximum "age" of the playlist file
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stays null unless the file loads, is not cancelled, and passes the age check. The
        // outcome is left in the status for the caller.
        Playlist playlist = null;
        // Instantiate an object to load from the file
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            // Load the requested playlist
            try {
                // The time is taken before loading, so the time spent reading does not count
                // towards the file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // When the load is cancelled or has an error, null is returned. A failed load is
                // marked ERROR_LOADING here, and a cancelled load is marked by the caller.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // fileAge is 90000000. That is greater than maxAge, so the status becomes
                    // STALE and null is returned. A negative age, from a timestamp in the future,
                    // is also stale. A maxAge of 0 or less skips the check.
                    long fileAge = now - fileLoader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        // Don't use a playlist that's too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Return the loaded playlist
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh load, before the LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both invalid arguments and an IOException fall through to the shared ERROR_SAVING path at
     * the end. Only a successful write returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping this playlist replaces the field, so a CANCEL during the write
            // reaches this loader.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The SAVED broadcast carries only the file name, not the playlist id.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and then writes the name synchronously with commit(). A getStatus call
     * made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so any context can query progress without a service
     * instance. Without a stored value it returns UNKNOWN. The stored string must be a
     * PlaylistStatus constant name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both LOADING and EXPANDING are in-progress states that replace the current playlist when
     * they succeed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefsStatus = getStatus(wrapper);
        return prefsStatus == PlaylistStatus.LOADING || prefsStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefsStatus = getStatus(wrapper);
        return prefsStatus == PlaylistStatus.SAVING || prefsStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 loads the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast loaded playlist details
     *
     * @param playlist Loaded playlist
     * @param filename File name of the loaded playlist
     */
    private void broadcastLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // A successful load replaces the current playlist. The intent carries only the id, and
            // the playlist itself is reached through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast expanded playlist details
     *
     * @param playlist Expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with a load, the expanded playlist becomes the shared current playlist before
            // receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a load error
     *
     * @param filename Filename we were attempting to load
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why no playlist was loaded, for example STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error
     *
     * @param filename   Filename we were attempting to load
     * @param playlistId Id of the playlist we were trying to expand
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each extra is added only when known. Load errors pass a file name, expansion errors pass
        // an id, and a save error passes the file name it tried.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // ---------- Various constants and static methods ----------

    private static final String ACTION_PREFIX = "com.brameria.lagupancepondaagkenangan.Audio361469.";
    /**
     * Shared prefix for intent extra keys. Unlike the action strings, it lacks the Audio361469
     * segment.
     */
    private static final String EXTRA_PREFIX = "com.brameria.lagupancepondaagkenangan.";

    // One day
    private static final long MAX_ALBUM_FILE_AGE = 86400000L;

    /**
     * Every extra key is the prefix plus a class-specific suffix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions this service accepts from callers.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    /**
     * Actions broadcast back to receivers through the local broadcast manager.
     */
    private static final String ACTION_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the status. It is shared by setStatus and
     * getStatus.
     */
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Every action and broadcast string above starts with this value, so receivers can use it to
     * build or match them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }
}
