/*
 * Runs playlist work on the IntentService worker thread, chosen by the intent action: LOAD reads a
 * saved playlist file and checks its age, EXPAND builds a playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so other components can poll it
 * through the static getStatus, isBusy and isWorking helpers. Results go out as local broadcasts
 * carrying the status, file name or playlist id. The loaded or expanded playlist is kept in the
 * static currentPlaylist, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks after loading or expanding.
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

/**
 * Audio361465_PlaylistManager is used to load, expand or save a Playlist in a
 * separate thread.
 * 
 * The status of the current operation is stored in a SharedPreference.
 * 
 * The service uses broadcasts to inform the caller when an operation is
 * complete, and if it is successful.
 */
public class Audio361465_PlaylistManager extends IntentService
{
	/**
	 * Also the SharedPreferences file name for the status, and the base of ACTION_TAG and
	 * getActionPrefix.
	 */
	public static final String TAG =
		"com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager";

	private static final String ACTION_TAG =
		TAG + ".action";
	private static final String ACTION_LOAD =
		ACTION_TAG + ".LOAD";
	private static final String ACTION_EXPAND =
		ACTION_TAG + ".EXPAND";
	private static final String ACTION_SAVE =
		ACTION_TAG + ".SAVE";
	private static final String ACTION_CANCEL =
		ACTION_TAG + ".CANCEL";

	/**
	 * Extras use their own base, which lacks the Audio361465 segment that TAG and BROADCAST_TAG
	 * have.
	 */
	private static final String EXTRA_TAG =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra";
	public static final String EXTRA_FILENAME =
		EXTRA_TAG + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_TAG + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_TAG + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_TAG + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_TAG + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_TAG + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_TAG + ".MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS =
		EXTRA_TAG + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_TAG + ".PLAYLIST_ID";

	private static final String BROADCAST_TAG =
		"com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast";
	public static final String BROADCAST_ERROR =
		BROADCAST_TAG + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_TAG + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_TAG + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_TAG + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_TAG + ".PLAYLIST_SAVED";

	private static final String PREF_STATUS =
		"STATUS";

	/**
	 * Static, so it is shared across service instances and outlives each one; EXPAND and SAVE
	 * operate on whatever it holds when their intent runs.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; broadcasts read it, so it must be set before
	 * one is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio361465_PlaylistManager()
	{
		super("Audio361465_PlaylistManager");
	}

	/**
	 * Sets the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not marked cancelled while status is SAVING, so an in-progress save is
		// left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread even while
			// onHandleIntent is busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent, CANCEL included; there it falls to the empty
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours and applies only when the extra is
				// absent; createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													  86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// still runs until the loader stops.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					} else {
						if (playlist != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that read
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The caller must supply all four ids: a missing one reads as 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test; savePlaylist then rejects it, giving
					// ERROR_SAVING and an error broadcast after EXPANDED.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					final Playlist expandedPlaylist;
					// A cancel that arrived before building returns early with CANCELLED_EXPANDING
					// and no other broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// The builder takes id and name from the current playlist, then its
							// description, genre, category and author, and addTracks receives the
							// four parallel arrays.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.expander == null) {
								expandedPlaylist = null;
							} else {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypeArrayId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.category = playlist.category;
								expander.author = playlist.author;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						expandedPlaylist = null;
					}
					// A builder cancelled from onStartCommand or onDestroy wins over any built
					// result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the playlist from before expansion;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see it before
						// SAVED or the save error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing was loaded or expanded this is null, and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads the current Playlist from the specified file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Returns null unless the file loads without cancel or failure and is within maxAge. A
		// cancel leaves the status at LOADING.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load. Example: maxAge 86400000 with a file timestamp
				// two days before now gives age 172800000, which is over maxAge, so STALE and
				// null. A timestamp after now gives a negative age and is also STALE. maxAge 0 or
				// below accepts any age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Saves the specified Playlist with the specified name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Success returns early; a null playlist, a null or empty filename, or an IOException
		// falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so onDestroy's checks now look at this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status code and stores it in the preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences =
			getSharedPreferences(TAG, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus from another component sees the value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current status from the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
			context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// setStatus stores enum names, and valueOf maps them back to the constants.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns true if the current status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the current status is LOADING or EXPANDING.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		// EXPANDING counts as both busy and working; LOADING is only busy and SAVING only working.
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the current status is SAVING or EXPANDING.
	 */
	static boolean isWorking(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an Intent for loading the specified Playlist.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audio361465_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the age check, so this load accepts a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts an error status with the specified file name and playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Sends the current status field, so every caller sets the status first.
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Gets the action prefix for PlaylistManager.
	 */
	static public String getActionPrefix() { return TAG + '.'; }
}
