/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The result is kept in the static currentPlaylist,
 * which outlives the service instance. Expand and save both read that field, so they act on
 * whatever the last successful load or expand left there. Each step records its status through
 * setStatus, both in a field and in shared preferences, so other components can query progress
 * through the static helpers without binding to the service. Cancel requests are handled on the
 * main thread in onStartCommand, so they can reach a loader or builder while onHandleIntent is
 * still busy with it.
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

public class Audio361457_PlaylistManager extends IntentService
{
   /**
    * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy set
    * its state from the main thread while the worker thread uses it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Holds the last status passed to setStatus. Error and not-loaded broadcasts send its name as
    * EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set from the main thread by a cancel request. The load and expand paths check it after their
    * work, or before it starts.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * Static so that a loaded or expanded playlist survives after this service instance is
    * destroyed.
    */
   private static Playlist currentPlaylist;


   public Audio361457_PlaylistManager()
   {
      super("Audio361457_PlaylistManager");
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here, before any intent reaches onHandleIntent, because every broadcast method
      // uses it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While a save is recorded as in progress, the loader is left alone so the file write is not
      // marked cancelled. In any other status, a loader that is still loading or saving is
      // cancelled.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isLoading() || loader.isSaving()))
         {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so a cancel takes effect at once
      // rather than waiting behind the current job. The cancel intent still goes on to super and
      // reaches onHandleIntent, where it does nothing.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the loader and builder
            // checks.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent.
            // createLoadIntent passes 0 instead, which turns the age check off in loadPlaylist.
            final long maxAgeInMillis =
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               playlist = loadPlaylist(filename, maxAgeInMillis);
               // Cancellation from any of the three sources wins over a result, so a playlist
               // loaded just before a cancel is discarded and never becomes current.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent intent2 = new Intent();
                     intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                     intent2.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast goes out, so receivers can
                     // fetch the new playlist with getCurrentPlaylist.
                     currentPlaylist = playlist;
                     intent2.putExtra(EXTRA_FILENAME, filename);
                     intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(intent2);
                  }
               }
               else
               {
                  // A null playlist without a cancel means loadPlaylist already set the reason,
                  // for example STALE, NOT_FOUND or ERROR_LOADING. That reason is sent as
                  // EXTRA_STATUS.
                  Intent intent3 = new Intent();
                  intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  intent3.addCategory(Intent.CATEGORY_DEFAULT);
                  intent3.putExtra(EXTRA_STATUS, status.name());
                  intent3.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intent3);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on a snapshot of the current playlist. With nothing loaded, it falls
            // through to ERROR_EXPANDING and an error broadcast with neither extra.
            final Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               final String playlistId = playlist.id;
               // All four array ids must be supplied by the sender. The default of 0 is not a
               // valid resource id, so getStringArray would throw on it.
               final int filesResID =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResID =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionSourceResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypeSourceResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this check, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;

               // A cancel that arrived before expansion started ends the request here, before any
               // resources are read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  final Resources resources = getResources();

                  if (resources != null)
                  {
                     // Kept in a field so that a cancel request or onDestroy can stop it while
                     // addTracks is running.
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                     if (expander != null)
                     {
                        String[] filenames =
                           resources.getStringArray(filesResID);
                        String[] names =
                           resources.getStringArray(titlesResID);
                        String[] descriptions =
                           resources.getStringArray(descriptionSourceResId);

                        String[] trackTypes =
                           resources.getStringArray(trackTypeSourceResId);

                        // The builder starts from the loaded playlist's category, author,
                        // description and genre.
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expandedPlaylist =
                           expander.addTracks(filenames, names, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel during addTracks or build is checked first, so a partly built result is
               // not published.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (expandedPlaylist != null)
                  {
                     Intent intent2 = new Intent();
                     intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     intent2.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist becomes current before the broadcast, just as on
                     // load.
                     currentPlaylist = expandedPlaylist;
                     intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(intent2);
                  }
                  // The save runs on the same worker thread after the expanded broadcast.
                  // Receivers therefore get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
                  // error.
                  if (savePlaylistAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. If nothing is current, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // this element is handled in onStartCommand()
         }
      }
   }

   /**
    * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh;
    * otherwise it returns null and leaves the reason in status. The age is measured from a time
    * taken before the load. For example, with a max age of 86,400,000 and a timestamp 25 hours
    * old, fileAge is 90,000,000, which is over the limit, so the result is STALE and null. A
    * timestamp in the future gives a negative age and is also STALE. A max age of zero or less
    * skips the check.
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMillis)
   {
      // Stored in the field before load starts, so a cancel request can mark it during the load.
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null)
      {
         try
         {
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               final long fileAge = now - loader.timestamp;
               if (maxAgeInMillis > 0 &&
                  (fileAge < 0 || fileAge > maxAgeInMillis))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Every failure path ends in ERROR_SAVING and an error broadcast carrying the filename. That
    * covers a null playlist, a null or empty filename, and an IOException. Only a completed save
    * sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean saved = false;
      if (playlist != null)
      {
         if (filename != null && !"".equals(filename))
         {
            setStatus(PlaylistStatus.SAVING);
            // The field now refers to this save, so onDestroy and cancel requests act on the write
            // rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
               try
               {
                  loader.save(this, filename);
                  saved = true;
                  setStatus(PlaylistStatus.SAVED);
                  Intent intent = new Intent();
                  intent.setAction(BROADCAST_PLAYLIST_SAVED);
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intent);
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * commit() writes synchronously, so a getStatus call from another component sees the new value
    * as soon as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      final SharedPreferences preferences =
         getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status has ever been stored in these preferences.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences =
         contextWrapper.getSharedPreferences("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager", MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS"))
      {
         playlistStatus =
            PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return playlistStatus;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio361457_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * The status name is read when the broadcast is sent, so setStatus must be called before each
    * call. Null arguments are left out of the intent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static final String EXTRA_FILENAME = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_STATUS = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_FILES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Actions and broadcasts use the prefix from getActionPrefix. The EXTRA_ keys above use a
    * different prefix.
    */
   static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

   static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

   public static String getActionPrefix()
   {
      return "com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.";
   }
}
