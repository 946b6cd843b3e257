package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio361473_PlaylistManager extends IntentService {

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Used to load and save playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to expand playlists from resources.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Status of the playlist manager.
     */
    private volatile PlaylistStatus status;

    /**
     * Set to true when loading or expanding the playlist must stop.
     */
    private volatile boolean cancelled = false;

    /**
     * Sends the playlist broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audio361473_PlaylistManager() {
        super("Audio361473_PlaylistManager");
        // This starting value is only held in the field. It is not stored in preferences until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Remembers a freshly loaded or expanded playlist.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service instance and is shared with
        // any later one in the same process.
        currentPlaylist = playlist;
    }

    /**
     * Retrieves the current playlist, if any.
     *
     * @return the current playlist or null if there is no playlist yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone, so destroying the service does not mark
        // a write as cancelled. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue one intent at a time on a worker thread. A CANCEL is therefore
        // acted on here at once instead of waiting behind the load or expansion it is meant to
        // stop.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Nothing in this class sets the flag back to false, so once a CANCEL arrives, every
            // later LOAD or EXPAND handled by this instance reports a cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a local file, expands the current playlist from
     * resources specified in the received Intent, or saves the current playlist,
     * depending on the action of the intent. The results are sent back as local
     * broadcasts.
     *
     * @param intent an intent indicating the action required and carrying its parameters
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // This literal equals the FILENAME constant, so intents built with that key are
                // read here.
                final String fname =
                        intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit defaults to one day. createLoadIntent always
                // passes 0, which turns the limit off.
                final long maxAge =
                        intent.getLongExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                Playlist playlist;

                // A missing or empty file name fails without a loader ever being created.
                if (fname == null || "".equals(fname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname,null);
                } else {
                    playlist = loadPlaylist(fname, maxAge);
                    // A cancellation from any source counts: the flag set by CANCEL, the loader
                    // just used, or an expander left over from an earlier expansion on this
                    // instance.
                    if (! cancelled
                            && (loader == null || ! loader.isCancelled())
                            && (expander == null || ! expander.isCancelled())) {
                        Intent broadcastIntent;

                        if (playlist != null) {

                            /*
                             * Broadcasts the loaded playlist to be used
                             * within the application.
                             */
                            broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            /* Remember the current playlist. */
                            setCurrentPlaylist(playlist);

                            /* Fills the intent with needed data */
                            broadcastIntent.putExtra(FILENAME, fname);
                            broadcastIntent.putExtra(PLAYLIST_ID,
                                    playlist.id);

                            /* Send the Intent to local receivers. */
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {

                            /* Reports that no playlist could be loaded, with the reason. */
                            broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, fname);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Returning here keeps the cancellation report below from being sent as
                        // well.
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fname,null);
                }

            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                /*
                 * Expands the current playlist from resources specified in the received intent.
                 */
                Playlist playlist, currentPlaylist = Audio361473_PlaylistManager.currentPlaylist;
                // This takes a snapshot of the current playlist. The static field is replaced
                // later, once the expansion succeeds.
                String curPlaylistId = (currentPlaylist != null) ? currentPlaylist.id : null,
                        fname = null;
                // Resource ids default to 0 when an extra is missing. Resources.getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                int    filesResId = 0,
                        titlesResId = 0,
                        descrsResId = 0,
                        typesResId = 0;

                if (currentPlaylist != null) {

                    boolean saveAfterExpanding = false;

                    filesResId =
                            intent.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrsResId =
                            intent.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId =
                            intent.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fname =
                            intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name still passes this test, and
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    saveAfterExpanding =
                            (! "".equals(fname))
                                    &&
                                    intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        String[] files, titles, descrs, typeNames;

                        if (resources != null) {

                            expander =
                                    new Playlist.PlaylistBuilder(currentPlaylist.id,
                                            currentPlaylist.name);

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descrs = resources.getStringArray(descrsResId);
                                typeNames = resources.getStringArray(typesResId);
                                expander.description =
                                        currentPlaylist.description;
                                expander.author =
                                        currentPlaylist.author;
                                expander.category =
                                        currentPlaylist.category;
                                expander.genre =
                                        currentPlaylist.genre;

                                playlist = expander.addTracks(files, titles, descrs, typeNames).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancellation takes priority, so a playlist built while a CANCEL arrived is
                    // discarded rather than broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,curPlaylistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is handed the old playlist, before the expanded one
                        // replaces it.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();

                            /*
                             * Broadcasts the replacement of the playlist to be used within the
                             * application.
                             */
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            /* Fills the intent with needed data */
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                            /* Sends the Intent to local receivers. */
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expansion broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, fname);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String fname =
                        intent.getStringExtra(FILENAME);

                // If there is no current playlist, this ends in ERROR_SAVING.
                savePlaylist(Audio361473_PlaylistManager.getCurrentPlaylist(), fname);

            } else if (CANCEL.equals(action)) {

                /*
                 * Already handled in onStartCommand which is called before this point (onHandleIntent)
                 */
            }
        }
    }

    /**
     * Handles action LOAD
     *
     * @see #LOAD
     */
    private Playlist loadPlaylist(String fname, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The current time is taken before reading, so time spent reading does not count
                // toward the age. For example, with a timestamp 90,000 ms before now and maxAge
                // 60,000, the age is 90,000 and the playlist is STALE.
                long now = System.currentTimeMillis();

                loader.load(this,fname);
                // A cancelled or failed read returns null with the status set to ERROR_LOADING.
                // The caller replaces it with CANCELLED_LOADING after a cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off. A negative age, meaning a
                    // timestamp in the future, counts as stale.
                    if (maxAge > 0
                            &&
                            (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // remembers it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist to a local file.
     *
     * @see #SAVE
     */
    private void savePlaylist(Playlist playlist, String fname) {
        // A null playlist or a null or empty name goes straight to ERROR_SAVING. With a null name,
        // the error broadcast carries no FILENAME.
        if (playlist != null && fname != null && ! "".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means the SAVING check in onDestroy covers this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,fname);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, fname);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error report below. An IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fname, null);
    }

    /**
     * Keeps the status of the Playlist Manager.
     *
     * @param st the status to change the status to
     */
    private void setStatus(PlaylistStatus st) {
        // The field supplies the status for broadcasts. The preferences copy lets the static
        // getters read the status without a service instance.
        status = st;
        // This file name must match the one used in getStatus.
        final SharedPreferences prefs = this.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(STATUS, status.name());
            // commit writes synchronously, so the new value is stored before the next step runs.
            editor.commit(); // Persists this new value
        }
    }

    /**
     * Retrieves the status of the Playlist Manager.
     *
     * @param ctx any Contextual object
     *
     * @return the status of the Playlist Manager
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN is returned until the first setStatus call in the process's data.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a constant
            // of the enum.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates whether the playlist is being expanded.
     *
     * @param ctx any Contextual object
     *
     * @return true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // This reflects the last stored status, not whether the service is actually running.
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist is being loaded or expanded.
     *
     * @param ctx any Contextual object
     *
     * @return true if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist is being saved or expanded.
     *
     * @param ctx any Contextual object
     *
     * @return true if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an intent pre-filled with action LOAD and field values.
     *
     * @param ctx          any Contextual object
     * @param playlistFile the name of a file with playlist data, to be loaded
     *
     * @return the pre-filled intent
     */
    static Intent createLoadIntent(Context ctx, String playlistFile) {
        Intent loadIntent;
        // This intent names the component explicitly, so it always reaches this service.
        loadIntent = new Intent(LOAD, null /* uri*/ , ctx, Audio361473_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, playlistFile);
        // 0 turns off the staleness check, unlike the one-day default used when the extra is
        // omitted.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcasts an error.
     *
     * @param playlistFile the name of a file with playlist data being loaded or saved
     * @param playlistId   the id of the playlist being expanded
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling, so it is never null here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra(FILENAME, playlistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Retrieves the prefix shared by the intent actions of the Playlist Manager.
     *
     * @return the action prefix
     */
    public static String getPrefix() {
        // The action strings share this prefix. The extra keys use a different prefix and do not.
        return "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.";
    }

    /**
     * The intent action specifying the Intent is for loading a playlist from a local file.
     *
     * Valid parameters are:
     *
     * {@link #FILENAME}
     * {@link #MAX_AGE_MILLISECS}
     */
    private static final String LOAD = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.action.LOAD";

    /**
     * The intent action specifying the Intent is for saving the current playlist as a local file.
     *
     * Valid parameters are:
     *
     * {@link #FILENAME}
     */
    private static final String SAVE = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.action.SAVE";

    /**
     * The intent action specifying the Intent is for expanding the current playlist from
     * string array resources, optionally saving it afterwards.
     */
    private static final String EXPAND = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.action.EXPAND";

    /**
     * The intent action cancelling a running load or expansion.
     */
    private static final String CANCEL = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.action.CANCEL";

    /**
     * The intent action specifying the intent is broadcast when a playlist gets loaded.
     *
     * Among other things, the intent will look like this:
     *
     * <ul>
     * <li> intent.action = {@link #PLAYLIST_LOADED}
     * </li>
     * <li>intent.{@link #FILENAME} contains the name of the loaded file.
     * </li>
     * <li>intent.{@link #PLAYLIST_ID} contains the identification of the loaded playlist.
     * </li>
     * </ul>
     */
    private static final String PLAYLIST_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The intent action specifying the intent is broadcast when a playlist gets saved.
     *
     * Among other things, the intent will look like this:
     *
     * <ul>
     * <li> intent.action = {@link #PLAYLIST_SAVED}
     * </li>
     * <li>intent.{@link #FILENAME} contains the name of the saved file.
     * </li>
     * </ul>
     */
    private static final String PLAYLIST_SAVED = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The intent action specifying the intent is broadcast when a playlist gets expanded.
     *
     * intent.{@link #PLAYLIST_ID} contains the identification of the expanded playlist.
     */
    private static final String PLAYLIST_EXPANDED = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The intent action specifying the intent is broadcast when a playlist does not load.
     *
     * intent.{@link #EXTRA_STATUS} contains the status of the manager and
     * intent.{@link #FILENAME} the name of the file.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The intent action specifying the intent is broadcast when a playlist does not load, save
     * or expand, because of an error or a cancellation.
     *
     * Among other things, the intent will look like this:
     *
     * <ul>
     * <li> intent.action = {@link #ERROR}
     * </li>
     * <li>intent.{@link #EXTRA_STATUS} contains the status of the manager.
     * </li>
     * <li>intent.{@link #FILENAME}, if present, contains the name of the file concerned.
     * </li>
     * <li>intent.{@link #PLAYLIST_ID}, if present, contains the identification of the playlist concerned.
     * </li>
     * </ul>
     */
    private static final String ERROR = "com.brameria.lagupancepondaagkenangan.Audio361473.PlaylistManager.broadcast.ERROR";

    /**
     * The name of file identifying the playlist to be loaded, saved or expanded.
     */
    private static final String FILENAME = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME";

    /**
     * The unique id of the playlist loaded or expanded.
     */
    private static final String PLAYLIST_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The maximum age in milliseconds of a loaded playlist before it is considered stale;
     * zero or less means no limit.
     */
    private static final String MAX_AGE_MILLISECS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status of the Playlist Manager sent with failure broadcasts.
     */
    private static final String EXTRA_STATUS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS";

    /**
     * Keys used for SharedPreferences
     */
    private static final String STATUS = "STATUS";
}
