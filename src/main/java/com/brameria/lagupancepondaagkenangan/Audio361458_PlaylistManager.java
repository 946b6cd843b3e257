/*
 * Loads, expands and saves a playlist in response to intents, and reports each outcome through
 * local broadcasts. LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread in
 * onHandleIntent. A cancel intent is caught earlier, in onStartCommand on the main thread, where
 * it sets flags and cancels the loader and builder held in volatile fields. The latest loaded or
 * expanded playlist sits in a static field, so EXPAND and SAVE work on whatever an earlier LOAD,
 * EXPAND or setCurrentPlaylist left there. Every status change is also written to
 * SharedPreferences, where the static getStatus helpers read it from other components.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361458_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name below; the extra keys use a different
	 * prefix without the Audio361458 segment.
	 */
	private static final String ACTION_PREFIX =
		"com.brameria.lagupancepondaagkenangan.Audio361458.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		"com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by a new loader on every load and every save, so it always refers to the most
	 * recent store operation.
	 */
	private volatile PlaylistLoader playlistStore;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Set only in onStartCommand and cleared nowhere in this class, so later LOAD and EXPAND
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance and is shared by LOAD, EXPAND and SAVE; it
	 * changes only on a successful load or expand, or through the setter.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending load or save is marked cancelled
		// when status is anything other than SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {

				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	public Audio361458_PlaylistManager() {
		// The name given to the superclass labels the worker thread that runs onHandleIntent.
		super("Audio361458_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because intents queued for onHandleIntent would only be
		// reached after earlier work finishes. The cancel intent is still passed to super, so it
		// is later queued and ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; createLoadIntent always passes 0, which
				// turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

				setStatus(PlaylistStatus.LOADING);

				// A missing or empty filename fails before any loader is created, and the error
				// broadcast then carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancelled store ends the load as cancelled, and so does a cancelled
					// expander left from an earlier EXPAND.
					if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// The shared playlist is replaced only here, after a successful,
							// uncancelled load.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without cancelling, so the
						// status extra shows why, for example STALE, NOT_FOUND or ERROR_LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the checks and the copy below all use the same
				// playlist, even if the static field changes meanwhile.
				final Playlist template = currentPlaylist;

				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					final String templateId = template.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here; a null filename passes this test
					// and is then refused by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, template.id);
						return;
					} else if (template != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The new builder takes its id and name from the template, copies the
							// remaining metadata, and gets its tracks from four string arrays
							// looked up by resource ID.
							playlistExpander = new PlaylistBuilder(template.id, template.name);
							if (playlistExpander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = template.description;
								playlistExpander.category = template.category;
								playlistExpander.author = template.author;
								playlistExpander.genre = template.genre;
								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancel that reaches the builder during addTracks or build wins over any
					// playlist the builder returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, templateId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the template, not the expanded playlist that is
						// broadcast below.
						AudioService.onPlaylistExpanded(template);

						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs only after the expanded broadcast and uses the new
						// playlist, which is also the current one now.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, templateId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				setStatus(PlaylistStatus.SAVING);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//We've already handled it in onStartCommand().
			}
		}
	}

	/**
	 * Returns null on every failure and leaves the reason in status, which the caller uses for its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeAllowedMillisecs) {
		Playlist playlist = null;

		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load so that the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillisecs =
						now - playlistStore.timestamp;
					// With the default limit, a file stamped 90,000,000 ms ago has an age above
					// 86,400,000 and counts as STALE. A future timestamp gives a negative age and
					// also counts as stale, and a limit of 0 or less skips the check.
					if (maxAgeAllowedMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeAllowedMillisecs)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the store means onDestroy and a cancel now act on this save, and onDestroy
			// leaves it running while status is SAVING.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					// SAVED is set and broadcast only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// commit writes synchronously, so a getStatus call from another component sees the new
		// value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(
			"com.brameria.lagupancepondaagkenangan.Audio361458.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any request.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.brameria.lagupancepondaagkenangan.Audio361458.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio361458_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio361458_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio361458_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 means a load from this intent never reports STALE, however old the stored
	 * file is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio361458_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status extra reads the current field, so callers set the failure status before calling
	 * this; the filename and id extras are added only when they are not null.
	 */
	private void sendError(String filename, String playlistId) {
			final Intent errorIntent = new Intent();
			errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
			errorIntent.addCategory("android.intent.category.DEFAULT");
			errorIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				errorIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(errorIntent);
	}
}
