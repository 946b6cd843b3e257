/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static currentPlaylist that the rest of the process can read.
 * onStartCommand handles CANCEL on the main thread before the request is queued: it sets a flag
 * and signals the active loader or builder. onHandleIntent dispatches LOAD, EXPAND and SAVE by
 * matching getActionPrefix() plus a suffix. Each status change goes through setStatus, which also
 * writes it to private SharedPreferences so the static helpers can read it from any context.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras.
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
 * An {@link IntentService} subclass for managing the application's audio {@link Playlist}.
 */
public class Audio361455_PlaylistManager extends IntentService {
    /**
     * The current playlist. This gets set through {@link #setCurrentPlaylist(Playlist)},
     * or by the {@link Audio361455_PlaylistManager} when a {@link Playlist} has been
     * successfully loaded or expanded.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. Each
     * new instance starts at UNKNOWN, but the persisted copy in SharedPreferences keeps the last
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the most recent load or save; each call replaces it. onStartCommand
     * and onDestroy read it to mark that operation cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Holds the builder from the most recent expand, kept so a CANCEL arriving on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audio361455_PlaylistManager() {
        super("Audio361455_PlaylistManager");
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value outlives the service instance, which stops once its queue is empty,
        // and stays visible to other callers in the process.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return the intent action filter prefix.
     */
    public static String getActionPrefix() {
        // Action strings are built from this prefix, for example prefix + "action.LOAD". Extra
        // keys use their own fixed prefix ending in "PlaylistManager.extra." and are not built
        // from it.
        return "com.brameria.lagupancepondaagkenangan.Audio361455" +
                        ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a load in progress as cancelled. It does this only when the status is not SAVING,
        // so a save that is under way is not flagged.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                    (playlistStorage.isLoading() || playlistStorage.isSaving())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled only while it is pending or running, so a finished builder is
        // left as it is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives. Handling CANCEL only in
            // onHandleIntent would leave it queued behind the request it is meant to stop.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent and returns
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeInMilliseconds = intent.getLongExtra(
                                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty filename fails at once. A null filename means the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename,
                                maxAgeInMilliseconds);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null. The builder checked here may be left over from an earlier expand.
                if (cancelRequested ||
                                (playlistStorage != null && playlistStorage.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // Loading failed--don't overwrite current playlist
                    // Send broadcast to signal load failed
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING. For example, a file two days old under the one-day default
                    // ends as STALE.
                    notLoadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (loadedPlaylist != null) {

                        // Send broadcast to signal load complete
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, and before the broadcast,
                        // so receivers that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local so that a setCurrentPlaylist call during
                // expansion does not change which playlist is being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four ids as string-array resources. A missing extra
                    // leaves 0, which is not a valid resource id.
                    final int filesResId = intent.getIntExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId = intent.getIntExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId = intent.getIntExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId = intent.getIntExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent.getStringExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still lets this be true when
                    // the flag is set. savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename))
                                    && intent.getBooleanExtra(
                                    "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The builder takes only the id and name. The other metadata is
                                // copied from the source playlist below.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                                playlist.name);
                                if (playlistExpander != null) {
                                    final String[] filenames = r.getStringArray(filesResId);
                                    final String[] displayNames = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(
                                                    descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.category = playlist.category;
                                    expandedPlaylist = playlistExpander
                                                    .addTracks(filenames, displayNames,
                                                                    descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // Checked after build because onStartCommand may call cancel() on the main
                    // thread while the build is running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives playlist, the copy taken before expansion, and
                        // currentPlaylist has not been replaced yet at this point.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            //Send broadcast to signal expansion complete
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                            .setAction(getActionPrefix() +
                                                                       "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                            "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at the moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename                 The filename of the playlist.
     * @param maxAgeInMilliseconds     If the current time less the file date is more than this,
     *                                 do not load. Zero or less means no limit.
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Stays null unless the file is loaded and fresh. Callers tell the other outcomes apart by
        // the status set here.
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is read before load, so the time spent reading the file does not count
                // toward its age.
                long currentTimeInMilliseconds = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // If the reader is cancelled, the status stays LOADING and null is returned; an
                // error reported without throwing sets ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long ageSinceLastModified = currentTimeInMilliseconds - playlistStorage.timestamp;
                    // Example: max 86400000 and a timestamp 3600000 ms in the past give age
                    // 3600000, which is within the limit, so the result is FRESH. A timestamp in
                    // the future gives a negative age, which is STALE unless max is zero or less.
                    if (maxAgeInMilliseconds <= 0 || (ageSinceLastModified >= 0 && ageSinceLastModified <= maxAgeInMilliseconds)) {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStorage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistStorage, so a later onDestroy finds the saver and leaves it
            // alone while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //Send broadcast to signal save complete
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // The return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // File save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both for invalid arguments and for an IOException from save. The filename is
        // included if it is non-null, even when empty.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus currentStatus) {
        this.status = currentStatus;
        // commit writes synchronously, so the stored status is updated before the caller sends its
        // broadcast.
        SharedPreferences sharedPrefs =  this.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", currentStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context, even when no service instance is
     * running. It returns UNKNOWN if no status was ever stored. The stored string must be a
     * PlaylistStatus constant name, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =  contextWrapper.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // True only while an expand request is in progress, going by the last stored status.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // True if the last stored status shows a load or an expand in progress.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // True if the last stored status shows a save or an expand in progress.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Convenience method for creating a {@link Intent} for {@link Audio361455_PlaylistManager},
     * setting the action to {@link Audio361455_PlaylistManager#getActionPrefix()}
     * <code>+ "action.LOAD"</code>,
     * and putting the passed filename and a default max age (0  --> no limit) in the parcelable.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // The intent names this class directly. A max age of 0 turns off the age check, so loads
        // started with this intent never end as STALE.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                        null, context, Audio361455_PlaylistManager.class);
        loadIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                        filename);
        loadIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * STATUS is taken from the current field, so callers set the failure status first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        //Send broadcast to signal an error
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

}
