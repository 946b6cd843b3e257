/*
 * Runs playlist work on a background worker thread: it loads a saved playlist, expands the current
 * playlist with tracks from string-array resources, or saves it, one queued intent at a time. The
 * result of a load or expand becomes the shared static current playlist, which later expand and
 * save requests read, so an expand or save expects a playlist set earlier by a load or by
 * setCurrentPlaylist. Each step writes its status to a private SharedPreferences file, so other
 * components can poll it through getStatus and its helpers. Outcomes are sent as local broadcasts.
 * A cancel request sets volatile flags from the main thread, and the worker checks them after each
 * long step.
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

public class Audio361454_PlaylistManager extends IntentService {

    
    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so they reach only
     * receivers registered in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced only
     * after a load or expand succeeds and not cancelled.
     */
    private static Playlist currentPlaylist;
    
    
    /**
     * Keeps the trailing dot; setStatus and getStatus drop that last character to name the
     * preferences file.
     */
    public static String getActionPrefix() {
        
        return "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.";
    }
    
    
    
    /**
     * The field copy feeds broadcastError and the not-loaded broadcast, and the preferences copy
     * is what getStatus reads from other components. commit() writes synchronously, so a status
     * read right after this call already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    
    
    /**
     * Returns UNKNOWN when the preferences file or the STATUS key is missing; otherwise it maps
     * the stored enum name back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    
    /**
     * True while a load or expand runs, per the last status written to preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    
    /**
     * True while a save or expand runs, per the last status written to preferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = getStatus(contextWrapper);
        
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        
        currentPlaylist = playlist;
    }
    
    
    
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
    }
    
    
    
    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age; an intent without
     * this extra would fall back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361454_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    
    
    
    public Audio361454_PlaylistManager() {
        
        // IntentService uses this name for its worker thread.
        super("Audio361454_PlaylistManager");
    }
    
    
    
    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Set here, before any intent is handled, because every later broadcast uses it.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    
    
    @Override
    public void onDestroy() {
        
        // A running save is left to finish, since status SAVING skips this, while a running load
        // is flagged cancelled for the worker to notice.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier intent. The cancelled flag is never
        // set back to false for this instance.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        
        // Also queues the intent for onHandleIntent, including CANCEL, which is then ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMillisecs;
                Playlist loadedPlaylist;
                
                // Set first, so isLoadingOrExpanding reports true during the whole file read.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, one day.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                
                // With a null filename the error broadcast carries only the status, because
                // broadcastError skips null extras.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Checked even when a playlist came back, so a cancel during the load wins,
                // overwrites FRESH with CANCELLED_LOADING and leaves the current playlist
                // unchanged.
                if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        setCurrentPlaylist(loadedPlaylist);
                        
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
                        
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // No playlist came back, so the status set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, tells the receiver why.
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlistIn = null;
                Playlist playlistOut = null;
                String originalPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Resources res = null;
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds on the playlist from an earlier load or expand; without one
                // this branch ends in ERROR_EXPANDING with no id.
                playlistIn = getCurrentPlaylist();
                playlistOut = playlistIn;
                if (playlistOut != null) {
                    originalPlaylistId = playlistOut.id;
                    
                    // The caller must supply all four array resource ids, because 0 is not a valid
                    // resource id and getStringArray would throw for it.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    
                    filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A save is requested only when the filename is not empty; savePlaylist also
                    // turns away a null filename.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // A cancel that arrived before building starts ends the request here with the
                    // original playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOut.id);
                        
                        playlistOut = null;
                        return;
                    }
                    else {
                        if (playlistOut != null) {
                            res = getResources();
                        }
                        if ((playlistOut != null) && (res != null)) {
                            // Kept in a field so a cancel from the main thread can stop the
                            // builder while tracks are added.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlistOut.id, playlistOut.name);
                            if (this.playlistExpander == null) {
                                playlistOut = null;
                            }
                            else {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                
                                // The builder starts from id and name only, so the rest of the
                                // metadata is copied over by hand.
                                this.playlistExpander.description = playlistOut.description;
                                this.playlistExpander.category = playlistOut.category;
                                this.playlistExpander.author = playlistOut.author;
                                this.playlistExpander.genre = playlistOut.genre;
                                
                                // playlistIn still points to the playlist read at the start, while
                                // playlistOut now holds the result of build().
                                playlistOut = this.playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                        else {
                            playlistOut = null;
                        }
                    }
                    
                    // A cancel during addTracks is seen through the builder's own flag; the built
                    // playlist is then dropped and the current one kept.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        
                        return;
                    }
                    
                    if (playlistOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given playlistIn, the playlist from before the
                        // expansion, before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlistIn);
                        
                        if (playlistOut != null) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            setCurrentPlaylist(playlistOut);
                            
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistOut.id);
                            
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the expanded broadcast; savePlaylist then moves the status
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistOut, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                String filename;
                Playlist playlistIn;
                
                // Saves whatever the current playlist is now; savePlaylist sets SAVING again and
                // reports its own outcome.
                setStatus(PlaylistStatus.SAVING);
                
                playlistIn = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                
                savePlaylist(playlistIn, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Action already handled in onStartCommand().
            }
        }
    }
    
    
    
    /**
     * Returns null when the load is cancelled or fails, the file is missing or unreadable, or the
     * file is older than the max age. A cancelled load leaves the status as it was; a failed one
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlistOut = null;
        
        // Stored in the field so onStartCommand or onDestroy can mark it cancelled while load()
        // runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        
        if (this.playlistLoader != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                final long loadTimestamp = System.currentTimeMillis();
                
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (!this.playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // A non-positive maximum age accepts the saved playlist regardless of its age.
                long fileAge = (loadTimestamp - this.playlistLoader.timestamp);
                // With the one-day default, a file stamped 3600000 ms before loadTimestamp has
                // fileAge 3600000, which is within 86400000, so it is FRESH. A stamp later than
                // loadTimestamp gives a negative age and counts as STALE unless the max age is 0
                // or less.
                if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                    playlistOut = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService hears only about a playlist that was accepted as fresh.
                    AudioService.onPlaylistLoaded(playlistOut);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlistOut;
    }
    
    
    
    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlistIn, String filename) {
        
        boolean result = false;
        
        if ((playlistIn != null) && (filename != null) && (!"".equals(filename))) {
            // Status SAVING also makes onDestroy leave this loader alone, so the write is not
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            
            // The new loader wraps the playlist to write and replaces any loader left from an
            // earlier load in the field.
            this.playlistLoader = new Playlist.PlaylistLoader(playlistIn);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    
                    result = true;
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // result becomes true only after save() returns without throwing, so an IOException ends
        // up here as well.
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    
    /**
     * Reads the status from the field, so callers must call setStatus before this; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    
    /**
     * Actions of intents sent to this service; onHandleIntent compares against these four.
     */
    static final String ACTION_CANCEL = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.EXPAND";
    
    /**
     * Actions of the local broadcasts this service sends to listeners.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.ERROR";
    
    // Extras use a prefix without the "Audio361454" part.
    static final String EXTRA_PREFIX = "com.brameria.lagupancepondaagkenangan.PlaylistManager.";
    
    
    
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN for each new instance and mirrors the last value setStatus wrote to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
}
