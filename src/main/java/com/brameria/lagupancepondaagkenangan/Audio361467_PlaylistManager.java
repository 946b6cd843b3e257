/*
 * Runs playlist commands (load from file, expand with track data from resources, save to file) one
 * at a time on the worker thread of an IntentService. Each command is reported back through local
 * broadcasts. The latest status is also written to SharedPreferences, so other components can ask
 * for it through the static helpers without holding the service. A static current playlist links
 * the commands: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so a
 * playlist must be loaded or set before those commands do anything useful. CANCEL is caught on the
 * main thread and sets flags that the worker checks after each step.
 */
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

//This is a background service. It receives commands using intents.
public class Audio361467_PlaylistManager extends IntentService {

    /**
     * Incoming command actions. The service matches them against the intent's action in
     * onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.CANCEL";
    /**
     * Result actions. They are sent through LocalBroadcastManager, so they reach only receivers
     * registered in this app's process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by command intents and result broadcasts; FILENAME and PLAYLIST_ID appear
     * in both directions.
     */
    private static final String EXTRA_FILENAME = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key that hold the name of the latest PlaylistStatus, read back by
     * getStatus.
     */
    private static final String PREFERENCES_MAME = "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager";
    private static final String PREF_STATUS_NAME = "STATUS";

    /**
     * Holds the loader for LOAD and, later, the saver for SAVE. It is volatile because
     * onStartCommand and onDestroy read and cancel it on the main thread while onHandleIntent runs
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set by a CANCEL command; nothing in this class resets it, so every later LOAD or EXPAND on
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    //The currently loaded playlist.
    private static Playlist currentPlaylist = null;

    //Status of the loading, expanding or saving.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //---Constructors.---

    public Audio361467_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio361467_PlaylistManager");
    }

    //---Public methods.---

    //Allow others to set the current playlist.
    static void setCurrentPlaylist( Playlist currentPlaylist) {
        // The field is static, so the playlist outlives any one service instance; EXPAND and SAVE
        // use whatever was set last, here or by a successful command.
        Audio361467_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //---Events.---

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless the status is SAVING, which lets an
        // in-progress save finish; an active or pending builder is cancelled outright.
        if( status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if( expandTask != null && (expandTask.isRunning() || expandTask.isPending())) expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass without inspection.
        if( intent != null) {
            //Handled here rather than in onHandleIntent, so it is not queued behind a running command.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if( loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if( expandTask != null) expandTask.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass and is queued for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    //---Intents.---

    /**
     * Starting this service with intent is the public API to handle actions. Any new intent will be
     * queued up, and started in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus( PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //One day.
                // A null or empty filename fails at once; with null, the error broadcast carries
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is only checked after loadPlaylist returns. If any of the three
                    // sources reports it, a playlist that did load is dropped and currentPlaylist
                    // keeps its old value.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if( playlist != null) {
                            if( playlist != null) {
                                Intent updateIntent = new Intent();
                                updateIntent.setAction( ACTION_PLAYLIST_LOADED);
                                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                updateIntent.putExtra(EXTRA_FILENAME, filename);
                                updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(updateIntent);
                            }
                        } else {
                            // The status extra gives the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, also when the loader failed.
                            Intent updateIntent = new Intent();
                            updateIntent.setAction( ACTION_PLAYLIST_NOT_LOADED);
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            updateIntent.putExtra(EXTRA_STATUS, status.name());
                            updateIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(updateIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING);
                // Reads the static field once, so a setCurrentPlaylist call during the build does
                // not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if( playlist != null) {
                    //Save this for later broadcasting.
                    String playlistId = playlist.id;

                    // All four array IDs are needed: a missing extra leaves 0, which
                    // getStringArray cannot resolve and answers with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveIt = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // Checked once before building; a CANCEL that arrives during the build is
                    // picked up afterwards through expandTask.isCancelled().
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if( res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it.
                            // The builder starts from the old id and name, and the next lines copy
                            // the remaining metadata.
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expandTask != null) {
                                String[] filesIds = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandTask.category = playlist.category;
                                expandTask.author = playlist.author;
                                expandTask.description = playlist.description;
                                expandTask.genre = playlist.genre;
                                // addTracks gets the four resource arrays in this order, and
                                // build() returns a new playlist; the old one stays unchanged.
                                expandedPlaylist = expandTask.addTracks(filesIds
                                , titles
                                , descriptions
                                , trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder discards its result even if build() returned a playlist;
                    // currentPlaylist is not touched.
                    if (!(expandTask != null && expandTask.isCancelled())) {
                        if( expandedPlaylist != null) {
                            setStatus( PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion, not
                            // expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent updateIntent = new Intent();
                                updateIntent.setAction( ACTION_PLAYLIST_EXPANDED);
                                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                updateIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(updateIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or ERROR.
                            if (saveIt) {
                                //Save only after a successful expansion.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING);
                            // Uses the id captured before the build, so the error names the
                            // playlist that was being expanded.
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader is cancelled or
     * failed. The status records which one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL or onDestroy can mark it cancelled
        // mid-read.
        loadTask = new Playlist.PlaylistLoader();
        if( loadTask != null) {
            try {
                // Taken before the read, so the time spent loading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();

                loadTask.load(this, filename);
                if( !loadTask.isCancelled() && !loadTask.hasFailed()) {
                    //A max age of 0 or less disables the age check.
                    long ageMilliSecs = now - loadTask.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: max
                    // 86,400,000 ms and a file loaded 25 hours ago gives an age of 90,000,000, so
                    // it is STALE.
                    if( maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus( PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist; every other path leaves it null.
                        playlist = loadTask.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if( loadTask.hasFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND and not as a generic load error.
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The successful save returns early. Every other path (null playlist, null or empty
        // filename, IOException) falls through to ERROR_SAVING and an error broadcast.
        if( playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING);
            // Replaces the loader in loadTask with one wrapping the playlist. While the status is
            // SAVING, onDestroy leaves it running.
            loadTask = new Playlist.PlaylistLoader( playlist);
            if( loadTask == null) return;
            try {
                loadTask.save( this, filename);
                setStatus( PlaylistStatus.SAVED);
                Intent updateIntent = new Intent();
                updateIntent.setAction( ACTION_PLAYLIST_SAVED);
                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                updateIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(updateIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pmPrefs = getSharedPreferences(PREFERENCES_MAME, MODE_PRIVATE);
        if( pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if( editor != null) {
                editor.putString(PREF_STATUS_NAME, status.name());
                // commit() writes synchronously on the calling thread (usually the worker), so a
                // getStatus call made right after sees the new value.
                editor.commit();
            }
        }
    }

    //STATIC methods.
    static PlaylistStatus getStatus( ContextWrapper wrapper) {
        // Works from any ContextWrapper, even when the service is not running. It returns the last
        // stored value, so if the process ended mid-command the value stays at, for example,
        // LOADING.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pmPrefs = wrapper.getSharedPreferences(PREFERENCES_MAME, MODE_PRIVATE);
        if( pmPrefs != null) {
            //No stored status means UNKNOWN.
            if( pmPrefs.contains(PREF_STATUS_NAME)) {
                // Only setStatus writes this key, always with an enum constant's name, so valueOf
                // gets a name it can resolve.
                result = PlaylistStatus.valueOf( pmPrefs.getString( PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * This and the next two helpers each read the preferences again through getStatus, so two
     * calls may see different values.
     */
    static boolean isExpanding( ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == getStatus( wrapper);
    }

    static boolean isLoadingOrExpanding( ContextWrapper wrapper) {
        PlaylistStatus status = getStatus( wrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding( ContextWrapper wrapper) {
        PlaylistStatus status = getStatus( wrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Builds an explicit intent for startService that targets this class. A max age of 0 turns off
     * the age check, so a file loads however old it is.
     */
    static Intent createLoadIntent( Context context, String filename) {
        Intent loadIntent;
        loadIntent = new Intent(ACTION_LOAD, null /*Uri*/, context, Audio361467_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //No age check.
        return loadIntent;
    }

    //---Others.---

    private void broadcastError(String filename, String playlistId) {
        // The status extra is whatever was set last, so each caller sets the status before calling
        // this.
        Intent updateIntent = new Intent();
        updateIntent.setAction( ACTION_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id extras are optional, so receivers must handle either being absent.
        if( filename != null) updateIntent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null) updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(updateIntent);
    }

    /**
     * The start shared by every command and broadcast action name declared above. The extra keys
     * use a different start and do not match it.
     */
    public static String getActionPrefix() {
        return "com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.";
    }
}
