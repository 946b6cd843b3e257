/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader and,
 * if the file is recent enough, publishes it in the static currentPlaylist. An EXPAND rebuilds
 * that current playlist with tracks read from string-array resources, publishes the result and can
 * then save it. A SAVE writes the current playlist to a file. Each stage change is persisted to
 * shared preferences so other components can query it through the static helpers, while CANCEL is
 * intercepted on the main thread.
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

public class Audio361459_PlaylistManager extends IntentService
{
    /**
     * Last status passed to setStatus; volatile because onStartCommand and onDestroy read these
     * fields on the main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus                 status;
    /**
     * Most recently created loader, replaced by every load and every save; the main thread cancels
     * it by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader        loader;
    /**
     * Builder of the expansion in progress, kept in a field so cancel() can reach it from the main
     * thread while addTracks runs on the worker.
     */
    private volatile Playlist.PlaylistBuilder      expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean                        cancelled;
    /**
     * Static so the playlist outlives the service instance; it carries loaded and expanded
     * playlists to other components and is the input of EXPAND and SAVE.
     */
    private static Playlist                         currentPlaylist;
    private LocalBroadcastManager                   broadcastManager;

    public Audio361459_PlaylistManager ()
    {
        super (Audio361459_PlaylistManager.class.getSimpleName ());
        // Only the in-memory copy starts as UNKNOWN; the persisted status keeps its previous value
        // until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        Audio361459_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist ()
    {
        return Audio361459_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        // Obtained here rather than in the constructor because the service's Context is only
        // usable from onCreate on; every broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy ()
    {
        // A running load is cancelled on teardown, but not while status is SAVING, so the loader
        // used by a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading () ||
                                                                  loader.isSaving  ()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending () ||
                                 expander.isRunning   ()))
            expander.cancel ();
        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent startIntent,
                               int flags,
                               int startId)
    {
        // If intent exists and action is CANCEL, set flag and cancel loader or expander. Called from the main thread.
        if (startIntent != null)
        {
            // Handled here because onHandleIntent takes queued intents one by one, so a CANCEL
            // waiting in the queue would only run after the job it targets had finished.
            if ((ACTION_PREFIX + "action.CANCEL").equals (startIntent.getAction ()))
            {
                this.cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel ();

                // stopSelf without a start id asks the service to stop even while other intents
                // are still queued.
                this.stopSelf ();
            }
        }

        // The superclass still queues this intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand (startIntent,
                                     flags,
                                     startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction ();
            if ((ACTION_PREFIX + "action.LOAD").equals (action))
            {
                setStatus (PlaylistStatus.LOADING);
                Playlist  playlist   = null;
                String    filename   = null;
                long      maxAgeMsecs;

                filename    = intent.getStringExtra (EXTRAS_PREFIX + "extra.FILENAME");
                // Without this extra, files older than one day count as stale; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                maxAgeMsecs = intent.getLongExtra   (EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_FILE_AGE_MILLISECS);

                if (filename == null || "".equals (filename))
                {
                    // Filename is mandatory
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename,
                                    null);
                    return;
                }

                // Returns null when the file is stale, missing, unreadable or the load was
                // cancelled; the status set inside tells these cases apart.
                playlist = loadPlaylist (filename,
                                         maxAgeMsecs);

                // Checked before the null test, so a cancelled load is reported as
                // CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                if (cancelled || (loader   != null && loader.isCancelled ()) ||
                                 (expander != null && expander.isCancelled()))
                {
                    // If process (playlist loading or expansion) has been stoped...
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename,
                                    null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent newIntent = new Intent (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").addCategory (Intent.CATEGORY_DEFAULT);
                        // The loaded playlist is handed over through the static field
                        Audio361459_PlaylistManager.setCurrentPlaylist (playlist);
                        newIntent.putExtra (EXTRAS_PREFIX + "extra.FILENAME",    filename);
                        // Receivers get only the id; they read the playlist itself through
                        // getCurrentPlaylist.
                        newIntent.putExtra (EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast (newIntent);
                    }
                }
                else
                {
                    Intent newIntent = new Intent (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").addCategory (Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING set by loadPlaylist.
                    newIntent.putExtra (EXTRAS_PREFIX +  "extra.STATUS",   status.name ());
                    newIntent.putExtra (EXTRAS_PREFIX +  "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (newIntent);
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);
                Playlist  playlist                        = currentPlaylist;
                if (playlist == null)
                {
                    // Nothing to expand
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null,
                                    null);
                    return;
                }
                // The original is kept for AudioService.onPlaylistExpanded after playlist is
                // replaced by the built one, and the id for error broadcasts.
                Playlist  originalPlaylist                = playlist;
                String    playlistId                      = playlist.id;
                Resources packageResources;
                String[]  fileNames,
                          itemTitles,
                          itemDescriptions,
                          trackTypes;
                String    filename;
                boolean   saveTasks;

                // The four ids name string-array resources whose arrays are passed side by side to
                // addTracks.
                int       filesResID                      = intent.getIntExtra (EXTRAS_PREFIX + "extra.FILES_RES_ID",        0);
                int       titlesResID                     = intent.getIntExtra (EXTRAS_PREFIX + "extra.TITLES_RES_ID",       0);
                int       descriptionsResID               = intent.getIntExtra (EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int       trackTypesResID                 = intent.getIntExtra (EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID",  0);
                filename                                  = intent.getStringExtra (EXTRAS_PREFIX + "extra.FILENAME");
                // Saving after expansion needs the flag and a filename; an empty name turns saving
                // off here, while a null name passes and is then rejected by savePlaylist, which
                // broadcasts ERROR_SAVING.
                saveTasks                                 = !"".equals (filename) ? intent.getBooleanExtra (EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING", false) : false;

                // A cancel that arrived before this point skips reading resources entirely.
                if (cancelled)
                {
                    // Process cancelled
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null,
                                    playlistId);
                    playlist = null;
                    return;
                }
                else
                {
                    packageResources = getResources ();
                    if (packageResources != null)
                    {
                        // Stored in the field before addTracks runs so a CANCEL on the main thread
                        // can stop it mid-build.
                        expander = new Playlist.PlaylistBuilder (playlist.id,
                                                                  playlist.name);
                        if (expander != null)
                        {
                            fileNames        = packageResources.getStringArray (filesResID);
                            itemTitles       = packageResources.getStringArray (titlesResID);
                            itemDescriptions = packageResources.getStringArray (descriptionsResID);
                            trackTypes       = packageResources.getStringArray (trackTypesResID);
                            // The constructor takes only the id and name, so the remaining
                            // metadata is copied here.
                            expander.author      = playlist.author;
                            expander.category   = playlist.category;
                            expander.description = playlist.description;
                            expander.genre    = playlist.genre;
                            playlist         = expander.addTracks (fileNames,
                                                                              itemTitles,
                                                                              itemDescriptions,
                                                                              trackTypes)
                                                               .build ();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // Checked before the success branch so a cancelled expansion is reported as
                // cancelled even if build returned a playlist.
                if (expander != null && expander.isCancelled ())
                {
                    // Process cancelled
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null,
                                    playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // EXPANDED is set before the broadcast; if saving follows, the status moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus (PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, not the built
                    // one.
                    AudioService.onPlaylistExpanded (originalPlaylist);
                    if (playlist != null)
                    {
                        Intent newIntent = new Intent (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").addCategory (Intent.CATEGORY_DEFAULT);
                        // The expanded playlist is handed over through the static field
                        setCurrentPlaylist (playlist);
                        newIntent.putExtra (EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast (newIntent);
                    }

                    if (saveTasks)
                        savePlaylist (playlist, filename);
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null,
                                    playlistId);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals (action))
            {
                setStatus (PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none set or no filename, savePlaylist
                // ends in ERROR_SAVING.
                savePlaylist (currentPlaylist,
                              intent.getStringExtra (EXTRAS_PREFIX + "extra.FILENAME"));
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals (action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a fresh loader and returns the playlist only if loading succeeded and
     * the file age is within the limit; every outcome is recorded with setStatus.
     */
    private Playlist loadPlaylist (String filename,
                                   long   fileMaxAgeMsecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();
        if (loader != null)
        {
            try
            {
                // Example: with a limit of 86,400,000 ms, a timestamp 90,000,000 ms before this
                // time gives STALE and null; a timestamp after it gives a negative age, also
                // STALE; a limit of 0 skips the check.
                long currentTime = System.currentTimeMillis ();
                loader.load (this,
                             filename);
                // A cancelled load returns without changing status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled ())
                    return null;
                if (!loader.hasFailed ())
                {
                    long fileAge = currentTime - loader.timestamp;
                    if (fileMaxAgeMsecs > 0 && (fileAge < 0 || fileAge > fileMaxAgeMsecs)) // File too old or age invalid (<0): mark as stale
                        setStatus (PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService is notified only for playlists that passed the age check.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else
                    setStatus (PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader stored in the loader field, so onDestroy sees it
     * but skips cancelling it while status is SAVING.
     */
    private void savePlaylist (Playlist playlist,
                               String   filename)
    {
        if (playlist != null && filename != null && !"".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader == null)
                return;

            try
            {
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);

                Intent newIntent = new Intent ();
                newIntent.setAction   (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED")
                         .addCategory (Intent.CATEGORY_DEFAULT);
                newIntent.putExtra (EXTRAS_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast (newIntent);
                // Returning here skips the error path below; a null playlist, a null or empty
                // filename and an IOException all fall through to ERROR_SAVING.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename,
                        null);
    }

    /**
     * Updates the field and persists the status name; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences (PREFS_NAME,
                                                              MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit ();
            if (prefEditor != null)
            {
                prefEditor.putString ("STATUS",
                                      status.name ());
                prefEditor.commit    ();
            }
        }
    }

    /**
     * Reads the persisted value, so any component can query status without a service instance;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status      = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences (PREFS_NAME,
                                                                             MODE_PRIVATE);

        if (preferences != null && preferences.contains ("STATUS"))
            status = PlaylistStatus.valueOf (preferences.getString ("STATUS",
                                                                    PlaylistStatus.UNKNOWN.name ()));
        return status;
    }


    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read one stored value, so each answer reflects the last setStatus call, not
     * necessarily a job still running.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus (contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus (contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * The zero max age disables the staleness check, so the file is loaded whatever its age; the
     * caller still has to start the service with this intent.
     */
    static Intent createLoadIntent (Context context,
                                    String  filename)
    {
        Intent loadIntent = new Intent (ACTION_PREFIX + "action.LOAD",
                                        null,
                                        context,
                                        Audio361459_PlaylistManager.class);
        loadIntent.putExtra (EXTRAS_PREFIX + "extra.FILENAME",              filename);
        loadIntent.putExtra (EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * The status extra is always present, while filename and playlist id are added only when
     * non-null, so receivers must allow for missing extras.
     */
    private void broadcastError (String filename,
                                 String playlistId)
    {
        Intent newIntent = new Intent ().setAction   (ACTION_PREFIX + "broadcast.ERROR")
                                        .addCategory (Intent.CATEGORY_DEFAULT);
        newIntent.putExtra (EXTRAS_PREFIX + "extra.STATUS", status.name ());
        if (filename != null)
            newIntent.putExtra (EXTRAS_PREFIX + "extra.FILENAME",    filename);
        if (playlistId != null)
            newIntent.putExtra (EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast (newIntent);
    }

    /**
     * Lets other classes build action strings matching the ones compared in this class.
     */
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    private final static  String  NAME           = "com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager";
    /**
     * Actions are NAME plus a suffix such as "action.LOAD"; extras use a separate prefix, so extra
     * keys never share the action prefix.
     */
    private final static  String  ACTION_PREFIX  = NAME                       + '.';
    private final static  String  EXTRAS_PREFIX  = "com.brameria.lagupancepondaagkenangan.PlaylistManager.";
    /**
     * The same string doubles as the shared preferences file name holding the STATUS key.
     */
    private final static  String  PREFS_NAME     = NAME;
    /**
     * The product, 86,400,000, is computed in int, well within its range, and then widened to
     * long.
     */
    private final static  long    DEFAULT_MAX_FILE_AGE_MILLISECS = 86400 * 1000; // 86400 = one day in seconds
}
