/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist from string-array resources and can save
 * it, and SAVE writes the current playlist to a file. The static currentPlaylist is what EXPAND
 * and SAVE read, and what a successful LOAD or EXPAND replaces. Each step records its status in
 * shared preferences through setStatus, so other components can query it with the static getStatus
 * helpers, and results go out as local broadcasts. CANCEL is caught in onStartCommand on the
 * calling thread, so it can flag the loader and builder while onHandleIntent is still busy on the
 * worker.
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
 * Background service that loads, expands and saves the playlist, keeps its status in the shared
 * preferences and reports the outcome through local broadcasts.
 */
public class Audio361453_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below begins with this prefix; the extras use a different
	 * one.
	 */
	public static String getActionPrefix() { return "com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager."; }
	/**
	 * Static, so it outlives both a single intent and a single service instance.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; } 
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent and the
	 * main thread reads them in onStartCommand and onDestroy. Status starts at UNKNOWN for each
	 * new instance; only the copy in shared preferences carries over.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true here, so after a CANCEL every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio361453_PlaylistManager() {
		super("Audio361453_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// A load in progress is marked cancelled unless the status is SAVING, so shutting down
		// does not cut a save short.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isLoading() || storage.isSaving()) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) { 
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because this runs at once, while queued
			// intents wait behind the running one. The intent still goes to super, so it is queued
			// and later reaches the empty CANCEL branch.
			if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	} 
	
	@Override protected void onHandleIntent(Intent i) {
		if (i != null){
		 final String action = i.getAction();
		 if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.LOAD".equals(action)) {
			 setStatus(PlaylistStatus.LOADING);
			 final String filename = i.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
			 // The default is 24 hours (86400000 ms); createLoadIntent passes 0, which turns the
			 // age check in loadPlaylist off.
			 final long maxAgeMillisecs = i.getLongExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			 if (filename != null && !"".equals(filename)) {
				 final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				 // Cancellation is tested first, so a cancelled run reports CANCELLED_LOADING even
				 // if a playlist came back.
				 if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
				 } else if (playlist == null) {
					 final Intent notLoadedIntent = new Intent();
					 notLoadedIntent.setAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					 notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					 // This is NOT_FOUND, STALE or ERROR_LOADING.
					 notLoadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS", status.name());
					 notLoadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
					 broadcastManager.sendBroadcast(notLoadedIntent);					 
				 } else if (playlist != null) {
					 final Intent loadedIntent = new Intent();
					 loadedIntent.setAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_LOADED");
					 loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					 // Set before the broadcast so receivers calling getCurrentPlaylist see the
					 // new playlist.
					 currentPlaylist = playlist;
					 loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
					 loadedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					 broadcastManager.sendBroadcast(loadedIntent);					 
				 }
			} else {
				// A null or empty filename fails at once, without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		 } else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
			// playlist partway through this run.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = oldPlaylist.id;
			// All four ids default to 0 when the extra is absent, so callers must supply every
			// array resource.
			final int filesResId = i.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = i.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = i.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int numberOfVotesResId = i.getIntExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = i.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
			// The flag only counts when the filename is not the empty string. A null filename
			// passes this test but is then rejected by savePlaylist's guard, so it ends as
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playList = null;
			final Resources res;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if ((res = getResources()) != null) {
				// The builder is kept in the field so CANCEL and onDestroy can reach it. It takes
				// the old id and name, and the four metadata fields are copied from the old
				// playlist.
				if ((expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name)) != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(numberOfVotesResId);
					final Playlist.PlaylistBuilder currentExpander = expander;
					currentExpander.category = oldPlaylist.category;
					currentExpander.author = oldPlaylist.author;
					currentExpander.description = oldPlaylist.description;
					currentExpander.genre = oldPlaylist.genre;
					playList = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// Checked after build, so a CANCEL that arrives during addTracks or build reports
			// CANCELLED_EXPANDING instead of publishing the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}  else if (playList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the old playlist before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (playList != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playList;
					expandedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID", playList.id);
					broadcastManager.sendBroadcast(expandedIntent);
				 }
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playList, filename);
			}
		 } else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.SAVE".equals(action)) {
			 setStatus(PlaylistStatus.SAVING);
			 // Takes whatever playlist is current; if it is null, savePlaylist reports
			 // ERROR_SAVING.
			 final Playlist playList = currentPlaylist;
			 final String filename = i.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME");
			 savePlaylist(playList, filename);
		 } else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.CANCEL".equals(action)) {
			 ;
		 }
		} 
	}

	/**
	 * Returns a playlist only in the FRESH case; NOT_FOUND, STALE, ERROR_LOADING and cancellation
	 * all return null. A new loader goes into the storage field so CANCEL and onDestroy can mark
	 * it cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playList = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				storage.load(this , filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// This is the age of the saved data at the moment loading began.
					final long loadedAgeMillisecs = loadStart - storage.timestamp;
					// For example, with maxAge 86400000 and data saved 90000000 ms earlier, the
					// age exceeds the limit and the result is STALE. A negative age, meaning a
					// timestamp in the future, is also STALE unless maxAge is 0 or less.
					if (maxAgeMillisecs <= 0 || loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= maxAgeMillisecs) {
						playList = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playList;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts and
	 * returns. A failed guard or an IOException falls through to ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		if (playList != null && filename != null && !"".equals(filename)) {
			 setStatus(PlaylistStatus.SAVING);
			 storage = new Playlist.PlaylistLoader(playList);
			 if (storage == null)
				 return;
			try { 
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
       	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the stored status in step. commit writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences  settings = getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor  settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Reads the stored status and returns UNKNOWN if none was ever written. Stored values come
	 * only from name() in setStatus, so valueOf always gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status rather than an instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Convenience method for creating an intent that will later on trigger the action to load the playlist
	 * 
	 * @param context the context (generally the calling Activity)
	 * @return intent to be used to call startService
	 */
	static Intent createLoadIntent(Context context, String filename) {
	 	final Intent result = new Intent("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.LOAD", null, context, Audio361453_PlaylistManager.class);
	 	result.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
	 	// A max age of 0 makes loadPlaylist accept the file however old it is.
	 	result.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Sends the status current at the time of the call. The filename and playlist id are added
	 * only when they are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

}
