/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by intent action:
 * LOAD reads a file and checks its age, EXPAND builds a larger playlist from the static current
 * playlist plus four string-array resources, and SAVE writes the current playlist to a file. The
 * static currentPlaylist is shared state, set after a successful load or expansion and read by
 * EXPAND and SAVE, so EXPAND and SAVE need it to have been set first. Cancel requests come in
 * through onStartCommand on the main thread and reach the running job through the volatile loader
 * and builder fields. Every status change goes through setStatus, which also saves it to
 * SharedPreferences so other components can query it with the static helpers.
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
public class Audio361461_PlaylistManager extends IntentService
{
    /**
     * Static, so it lives beyond one service instance for as long as the process does; set after a
     * LOAD or EXPAND succeeds and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work; loader is replaced on each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to SharedPreferences; onDestroy reads it to decide whether
     * the loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio361461_PlaylistManager()
    {
        super("Audio361461_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) { Audio361461_PlaylistManager.currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return Audio361461_PlaylistManager.currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result and error broadcast goes through this LocalBroadcastManager, so receivers
        // must register with the same local manager to hear them.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is left alone so the file write can finish; the
        // expander is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is handled here, not in onHandleIntent, because the IntentService queues
            // intents and runs them one at a time, so a queued cancel would only run after the job
            // it should stop. The flag stays set for the rest of this instance's life.
            if (Audio361461_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping the service runs onDestroy, and IntentService then drops any requests
                // still waiting in its queue.
                stopSelf();
            }
        }

        // The intent is still passed on and queued, so a CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio361461_PlaylistManager.ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent passes 0 instead, which turns the age check off in
                // loadPlaylist.
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist pl = loadPlaylist(filename, max_age_milliseconds);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(pl != null)
                    {
                        if (pl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio361461_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(pl);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Something prevented the playlist from loading.
                        // If STATUS is STALE, then notify the calling Activity so that it can handle taking the next step.
                        Intent broadcastIntent = new Intent();
                        // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(Audio361461_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Audio361461_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist call; with none, the
                // request ends with ERROR_EXPANDING and an error broadcast that carries no id.
                final Playlist currentPl = Audio361461_PlaylistManager.currentPlaylist;
                if (currentPl != null)
                {
                    final String plid = currentPl.id;
                    final Playlist expandedPl;
                    // Each missing ID extra defaults to 0, which is not a valid resource, so
                    // callers must supply all four.
                    final int files_res_id = intent.getIntExtra(Audio361461_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(Audio361461_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int desc_res_id = intent.getIntExtra(Audio361461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(Audio361461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio361461_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean willSave = "".equals(filename) ? false : intent.getBooleanExtra(Audio361461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        expandedPl = null;
                        return;
                    }
                    else if (currentPl != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            // A new builder is made for each expansion and kept in the field so a
                            // cancel on the main thread can reach it while addTracks and build
                            // run.
                            this.expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.name);
                            if (expander != null)
                            {
                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(desc_res_id);
                                String[] types = r.getStringArray(types_res_id);

                                // Only the metadata is copied from the current playlist; the
                                // builder itself is created from its id and name.
                                this.expander.description = currentPl.description;
                                this.expander.genre = currentPl.genre;
                                this.expander.author = currentPl.author;
                                this.expander.category = currentPl.category;
                                expandedPl = this.expander.addTracks(files, titles, descriptions, types).build();
                            }
                            else
                            {
                                expandedPl = null;
                            }
                        }
                        else {
                            expandedPl = null;
                        }
                    }
                    else {
                        expandedPl = null;
                    }

                    // This checks the builder's own cancel state; the service-wide flag was
                    // already checked before building started.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                    else if (expandedPl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, because
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(currentPl);
                        if (expandedPl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio361461_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if(willSave)
                        {
                            // Saving runs on the same worker thread right after the expanded
                            // broadcast, so the status then moves from EXPANDED to SAVING and ends
                            // at SAVED or ERROR_SAVING.
                            savePlaylist(expandedPl, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audio361461_PlaylistManager.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist curpl = Audio361461_PlaylistManager.getCurrentPlaylist();
                // curpl may be null if nothing was loaded or expanded yet; savePlaylist turns that
                // into ERROR_SAVING and an error broadcast.
                savePlaylist(curpl, filename);
            }
            else if (Audio361461_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and the data is fresh. Otherwise it returns
     * null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds)
    {
        Playlist loadedPl = (Playlist)null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is read before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled: the status is left unchanged.
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - loader.timestamp;

                    // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before now, the age is more than the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE, and a limit
                    // of 0 or less skips the check.
                    if (max_age_milliseconds > 0 && (age < 0 || age > max_age_milliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPl);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPl;
    }

    /**
     * Reports its outcome itself, sending either the saved broadcast or an error broadcast, so
     * callers do not broadcast after it.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader is stored in the field so that a cancel can reach it; onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio361461_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio361461_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private static final String ACTION_PREFIX = "com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.";

    /**
     * Name of the preferences file that holds the STATUS key written by setStatus.
     */
    private static final String PREFS_NAME = "com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so receivers must read them with
     * these constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Writes the field and the preference together; commit is synchronous, so getStatus in another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written. valueOf would throw on a name that is not a
     * PlaylistStatus constant, but setStatus only ever stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            final String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    /**
     * These helpers read the stored status, not a live service, so they report the last status set
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw){
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a file loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio361461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Carries the current status name. The filename and playlist id are added only when not null,
     * so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String plid)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio361461_PlaylistManager.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio361461_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) { broadcastIntent.putExtra(Audio361461_PlaylistManager.EXTRA_FILENAME, filename); }
        if(plid != null) { broadcastIntent.putExtra(Audio361461_PlaylistManager.EXTRA_PLAYLIST_ID, plid); }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
