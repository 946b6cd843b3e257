/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through in-process local broadcasts. Load reads a named file through a
 * PlaylistLoader, rejects it when too old, and caches the result in a static field. Expand builds
 * a new playlist from that cached one plus four string-array resources, replaces the cache and can
 * chain into a save. Save writes the cached playlist to a file. Each step records its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * getStatus helpers read; cancel intents are intercepted on the main thread in onStartCommand,
 * which flips the shared flag and the live loader or builder.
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

public class Audio361471_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use EXTRA_PREFIX, which lacks the
	 * Audio361471 segment; receivers must match these exact strings.
	 */
	private static final String
		ACTION_PREFIX = "com.brameria.lagupancepondaagkenangan.Audio361471.PlaylistManager.",
		EXTRA_PREFIX = "com.brameria.lagupancepondaagkenangan.PlaylistManager.",
		PREFS_NAME = "com.brameria.lagupancepondaagkenangan.Audio361471.PlaylistManager",
		ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		PREF_STATUS = "STATUS",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	
	/**
	 * Set in onCreate and used for every broadcast, so results reach only receivers registered in
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread; loader holds whichever loader the latest load or
	 * save created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the cache outlives this service instance and is shared with the package; load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio361471_PlaylistManager()
	{
		super("Audio361471_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist current) { Audio361471_PlaylistManager.currentPlaylist = current; }
	static Playlist getCurrentPlaylist() { return Audio361471_PlaylistManager.currentPlaylist; }
	
	//*********************************
	//public
	//*********************************

	public static String getActionPrefix() { return ACTION_PREFIX; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left running on destroy; only loader work outside SAVING status is
		// cancelled, by setting its state directly.
		if( ! PlaylistStatus.SAVING.equals(this.status) && this.loader != null && ( this.loader.isSaving() || this.loader.isLoading() ) )
		{
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent is null when the system restarts the service without one.
		if( intent != null )
		{
			String action = intent.getAction();
			// Cancel is caught here, before queueing, because onHandleIntent handles one intent at
			// a time; queued behind the running job, it would arrive only after that job ended.
			if( ACTION_CANCEL.equals(action) )
			{
				this.cancelled = true;
				if( this.loader != null )
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if( this.expander != null )
				{
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( ACTION_LOAD_PLAYLIST.equals(action) )
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the age limit is one day; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio361471_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
				
				if( filename == null || "".equals(filename) )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
				
				// Cancellation is checked before the result, so a playlist that finished loading
				// just as cancel arrived is dropped instead of cached.
				if( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if( playlist == null )
				{
					// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else
				{
					if( playlist != null )
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is set before broadcasting, because the intent carries only
						// the id and receivers fetch the playlist through getCurrentPlaylist.
						Audio361471_PlaylistManager.setCurrentPlaylist(playlist); //cache locally
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if( ACTION_EXPAND_PLAYLIST.equals(action) )
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or expand cached; with nothing cached,
				// it ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist playlist = Audio361471_PlaylistManager.getCurrentPlaylist();
				boolean saveAfterExpanding = false;
				
				if( playlist != null )
				{
					String playlistId = playlist.id;
					// Each resource id falls back to 0 when its extra is absent, so callers must
					// supply all four.
					int
						titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
						filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					String file = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving afterwards needs the flag set; savePlaylist itself rejects a null or
					// empty filename with ERROR_SAVING.
					if( ! "".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
					{
						saveAfterExpanding = true;
					}
					
					Playlist expanded = null;
					
					if( this.cancelled )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if( playlist != null )
					{
						Resources res = this.getResources();
						
						if( res != null )
						{
							// The builder is kept in a field so onStartCommand or onDestroy can
							// cancel it mid-build; the playlist metadata is copied from the cached
							// source.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if( this.expander != null )
							{
								String[] titles, files, descriptions, tracktypes;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								tracktypes = res.getStringArray(trackTypesResId);
								
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.genre = playlist.genre;
								
								expanded = this.expander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					
					// Cancellation is checked after build, and it is reported with the source
					// playlist's id.
					if( this.expander != null && this.expander.isCancelled() )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if( expanded != null )
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the source playlist, while the cache and
							// broadcast get the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							
							if( expanded != null )
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio361471_PlaylistManager.setCurrentPlaylist(expanded); //cache locally
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							
							if( saveAfterExpanding )
							{
								this.savePlaylist(expanded, file);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE_PLAYLIST.equals(action) )
			{
				this.setStatus(PlaylistStatus.SAVING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is cached or no filename is given, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio361471_PlaylistManager.getCurrentPlaylist(), file);
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// handled in onStartCommand
			}
		}
	}	
	
	//*********************************
	//private
	//*********************************
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		// A new loader is created for each load and stored in the field, so a cancel can reach it.
		this.loader = new Playlist.PlaylistLoader();

		if( this.loader != null )
		{
			try
			{
				// The time is read before loading, so the file's age is measured from when the
				// load started.
				long curTime = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled load leaves status at LOADING; the caller then sets
				// CANCELLED_LOADING.
				if( this.loader.isCancelled() || this.loader.hasFailed() )
				{
					// nothing to return
					if( !this.loader.isCancelled() )
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// For example, a file stamped two days ago gives ageMs of about 172,800,000,
					// which exceeds the default 86,400,000, so it is STALE. A future timestamp
					// (negative age) is also STALE. A maxAgeMs of 0 or less accepts any age.
					long ageMs = curTime - this.loader.timestamp;
					if( maxAgeMs > 0 && ( ageMs < 0 || ageMs > maxAgeMs ) )
					{
						// ignore stale playlists
						// consider them 'not found'
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String file)
	{
		// Starting at true means invalid arguments fall straight through to the ERROR_SAVING
		// broadcast.
		boolean error = true;
		
		if( playlist != null && file != null && ! "".equals(file) )
		{
			error = false;
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the field with a saving loader, which onDestroy spares because the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if( this.loader != null )
			{
				try
				{
					this.loader.save(this, file);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, file);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		
		if( error )
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast, at the cost of a disk write on each call.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null )
		{
			if( prefs.contains(PREF_STATUS) )
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return Audio361471_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = Audio361471_PlaylistManager.getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = Audio361471_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This builds an intent aimed at this service with a max age of 0, so the file loads whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio361471_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio361471_PlaylistManager.class);
		intent.putExtra(Audio361471_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio361471_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The status extra always carries the current status field, while filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistUUID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if( filename != null ) intent.putExtra(EXTRA_FILENAME, filename);
		if( playlistUUID != null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistUUID);
		this.broadcastManager.sendBroadcast(intent);
	}
}
