/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a file into a Playlist and checks its
 * age. EXPAND builds a new playlist from the current one plus track data from string-array
 * resources, and can then save it. SAVE writes the current playlist. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query progress
 * through the static helpers. The static current playlist carries a loaded playlist to a later
 * EXPAND or SAVE. A CANCEL intent is handled on arrival in onStartCommand.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brameria.lagupancepondaagkenangan.Playlist.PlaylistBuilder;
import com.brameria.lagupancepondaagkenangan.Playlist.PlaylistLoader;
import com.brameria.lagupancepondaagkenangan.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for handling playlist-related asynchronous requests */
public class Audio361450_PlaylistManager extends IntentService {
	// Action names for all playlist-related commands
	private static final String ACTION_PREFIX	= "com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.";
	/**
	 * Result broadcasts use this prefix plus one of the suffixes below, so a receiver must
	 * register for the full string, e.g. ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String LOCAL_BROADCAST_PREFIX
												= ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";

	// Extra names
	private static final String EXTRA_PREFIX	= "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME	= EXTRA_PREFIX + "FILENAME";
	/**
	 * Age limit for LOAD; when the extra is absent it defaults to one day, while createLoadIntent
	 * passes 0 to disable the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS	= EXTRA_PREFIX + "STATUS";
	/**
	 * These four ids name the string arrays read during EXPAND; each defaults to 0 when absent, so
	 * callers must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Preferences holding the persisted status
	private static final String PREFS_NAME		= "com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager";
	/**
	 * setStatus writes the enum name under this key and getStatus parses it back.
	 */
	private static final String PREF_STATUS		= "STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Static, so a playlist loaded by one request is still there for a later EXPAND or SAVE,
	 * including one handled by a new service instance.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Mirrors the persisted status; broadcastError reports it and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and the main thread uses them to cancel work in
	 * progress.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader fileStore;
	private volatile PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;

	/** Default constructor */
	public Audio361450_PlaylistManager() {
		super("Audio361450_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any file loading
		if (status != PlaylistStatus.SAVING &&
				fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
			// A running load is marked cancelled, but not while the status is SAVING, so a save
			// already under way is left to finish.
			fileStore.state = LoadState.CANCELLED;
		}
		// Cancel any playlist expansion
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Checked here, on the main thread, so cancellation takes effect at once instead of
			// waiting behind queued requests; the intent is still passed to super and later
			// reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was returned, and it includes a builder
					// cancelled during an earlier expansion in this instance.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if(playlist != null) {
					        Intent i = new Intent();
							i.setAction(LOCAL_BROADCAST_PREFIX + PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist sees it.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						return;
					} else {
				        Intent i = new Intent();
						i.setAction(LOCAL_BROADCAST_PREFIX + PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
						return;
					}
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

		        // EXPAND needs a playlist from an earlier LOAD; without one it reports
		        // ERROR_EXPANDING with neither a filename nor an id.
		        Playlist playlist = getCurrentPlaylist();
		        String playlistId = null;
		        if (playlist != null) {
			        playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
		        Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename this is still true, because "".equals(null) is false;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean save = !"".equals(filename);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				save = save && saveAfterExpanding;
				if (cancelled) {
				// Expansion was cancelled before it started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if(r != null) {
						// The new playlist keeps the source playlist's id and name. The other
						// metadata is copied below.
						builder = new PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null) {
							// The four arrays are passed together to addTracks in this order:
							// paths, titles, descriptions, track types.
							String[] paths = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.genre = playlist.genre;
							newPlaylist = builder.addTracks(paths, titles, descriptions, trackTypes).build();
						}
					}
				}

				// builder.cancel() from the main thread during the build ends here, and the built
				// playlist is discarded.
				if (builder != null && builder.isCancelled()) {
				// Expansion was cancelled while building
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, not newPlaylist, and this call
					// comes before newPlaylist becomes current.
					AudioService.onPlaylistExpanded(playlist);

					if(newPlaylist != null) {
				        Intent i = new Intent();
						i.setAction(LOCAL_BROADCAST_PREFIX + PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (save)  {
						// Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or
						// ERROR broadcast.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load the playlist from a file
	 * @param filename the name of the file
	 * @param maxAge the maximum allowed age of the playlist in milliseconds;
	 * zero or less disables the age check
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long ageMillis;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while the read
		// runs.
		fileStore = new PlaylistLoader();
		if(fileStore != null) {
			try {
				long loadTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled read returns null and leaves the status as it was; a failed one sets
				// ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					ageMillis = loadTime - fileStore.timestamp;
					// For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before
					// loadTime, ageMillis exceeds maxAge and the result is STALE with a null
					// playlist. A timestamp after loadTime gives a negative age and is also STALE.
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
					// Playlist file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before it is returned to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!fileStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist to a file
	 * @param playlist the playlist
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load; since the status is already SAVING,
			// onDestroy will not cancel it.
			fileStore = new PlaylistLoader(playlist);
			if (fileStore == null) {
				// Unable to save playlist
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent i = new Intent();
				i.setAction(LOCAL_BROADCAST_PREFIX + PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning here skips the error path; only a rejected argument or an IOException
				// reaches ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persist playlist construction status
	 * @param aStatus the status
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field is set before persisting, so a broadcast sent right after reports the new
		// value. commit() writes to storage before it returns, so getStatus called from another
		// component sees the change at once.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)	{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Retrieve the persisted status
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Determines if a playlist is expanding
	 * @param context the context
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored preference, so any ContextWrapper can ask without a reference to the
		// running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a playlist is loading or expanding
	 * @param context the context
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a playlist is saving or expanding
	 * @param context the context
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a load intent without an age limit
	 * @param filename the name of the file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Audio361450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist and overrides the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcast error
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
		// Every failure uses this one action. EXTRA_STATUS tells receivers which failure occurred,
		// e.g. CANCELLED_LOADING or ERROR_SAVING, and the filename and id extras are present only
		// when they are known.
		i.setAction(LOCAL_BROADCAST_PREFIX + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
