/*
 * Shows a list of audio tracks with a play/pause/seek bar and drives a bound AudioService through
 * play, pause, stop, next and previous intents, redrawing from the local broadcasts it sends back.
 * The list is built from resource arrays or, when Playlist.isExpandable says so, by
 * Audio361454_PlaylistManager, whose load and expand broadcasts swap in a new Playlist and pass it
 * to the service. Binding and receiver registration happen in onStart and are undone in onStop.
 * Autoplay requests wait until both playlist and service exist. Long-press menus set ringtones
 * after permission checks, share text, manage cached downloads and open a track-info dialog filled
 * by background tasks.
 */
package com.brameria.lagupancepondaagkenangan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brameria.lagupancepondaagkenangan.AudioService.PlaybackState;
import com.brameria.lagupancepondaagkenangan.CacheItem.CacheState;
import com.brameria.lagupancepondaagkenangan.Playlist.AdvanceReason;
import com.brameria.lagupancepondaagkenangan.Playlist.LoadMode;
import com.brameria.lagupancepondaagkenangan.Playlist.RepeatMode;
import com.brameria.lagupancepondaagkenangan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as the item-click and
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistView passes this activity
 * three times to the adapter constructor.
 */
public class Audio361454 extends AndromoActivity 
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * this activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Each receiver field is non-null only between onStart and onStop. onStart registers a
	 * receiver only while its field is null, and onStop unregisters it and nulls the field, so
	 * repeated onStart calls do not register a second copy.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Taken from the binder in playerConnection and set to null only in onDestroy, so after onStop
	 * it can still point at the service while serviceBound is false; most callers test it for null
	 * first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
	 * as bindService is called, so onStart does not bind a second time while the first connection
	 * is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Filled by cacheConnection. While audioCacheService is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
	 * intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheLoadTask cacheClient;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list shown and played. It is replaced by the PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * handlers, and onServiceConnected swaps in the service's own instance when isSamePlaylist
	 * reports a match, after which both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
	 * refreshPlaylistView or onServiceConnected first sees both playlist and service consumes it
	 * by resetting it to -1, in refreshPlaylistView even when the service is busy and the track is
	 * not started.
	 */
	private int autoPlayTrack = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId, and the share
	 * code passes it to AppUtils.getAppName for the default message.
	 */
	int themeColor = -1;
	
	/**
	 * Contents of the track-info dialog. They are written to the instance-state bundle and read
	 * back in onCreate, so an open dialog is rebuilt with the same text and scroll position after
	 * the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being looked up; non-null means a lookup is in flight. It is
	 * parcelled into the saved state, and when it comes back onCreate treats the dialog as
	 * showing.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running lookup task. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by fetchTrackInfo and clearTrackInfo.
	 */
	AudioInfoTask metadataTask;
	/**
	 * Volatile, so a write made on another thread is seen by the UI thread. isNewHtml compares a
	 * live stream's uri with it, and on a match onPrepareDialog skips starting AssetInfoLoader and
	 * shows empty stream info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
	 * it. Kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once playlist and service are both ready; onCreate resets it
	 * to false on every creation.
	 */
	private boolean startPlaybackOnConnect;
	private boolean retainingConfig;
	
	/**
	 * refreshMenuItem is set only when needRefreshAction keeps the refresh item in the menu.
	 * startProgressWhenReady records a progress request made before the menu existed, so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * All five flags start true. The first four gate entries in the long-press menu and their
	 * handlers; showShareAction decides whether the share item stays in the app bar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationSoundMenuEnabled = true;
	private boolean alarmSoundMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Flipped on every blinker tick: the tick shows the time when it was true and hides it when it
	 * was false.
	 */
	private boolean blinkState = false;
	
	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks before setTimeCurrentText has looked up the view do nothing, so blinking
			// begins only once a time has been shown.
			if (timeCurrentView != null) {
				if (blinkState) {
	            	timeCurrentView.setVisibility(View.VISIBLE);
	            } else {
	            	timeCurrentView.setVisibility(View.INVISIBLE);
	            }    
				blinkState = !blinkState;
			}
     	}
	});
	
	// Handlers
	private final android.os.Handler handler = new android.os.Handler();   
	
	// Display
	private int displayRotation = -1;

   ////////////////////////////////////////////////////////////////////////////
   // Overridden methods - AndromoActivity
   ////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched first because every receiver registered in onStart and unregistered in onStop
		// goes through this one instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio361454_activity_title);
		
		// The control bar lives in a ViewStub. Passing View.NO_ID keeps whatever id the inflated
		// layout's root declares instead of assigning one; if the stub is absent nothing is
		// inflated, and the button lookups below simply find nothing.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// playButton and pauseButton are cached in fields because setPlayButtonsVisible toggles
		// them later; the other buttons are looked up only to attach onClick.
		if (playButton == null) {
	   	   playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
	   	   pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
	   
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
		// it can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}
		// This local shadows the field. It is true when the dialog was open or a lookup was
		// pending, and then loadPlaylist gets a maximum age of 0 instead of one day (24*60*60*1000
		// = 86,400,000 ms).
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
            // The key spelling must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// statusText is pushed into the title view at once, so the control bar shows the last
			// text before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
			   setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Extras are read only on a fresh launch; after recreation savedInstanceState is non-null,
		// so a rotation does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackOnConnect = false; 
		
		// If the manager is not already loading or expanding, this creation chooses how to obtain
		// the playlist; otherwise a result broadcast is already on its way and only the refresh
		// state is restored.
		if (!Audio361454_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio361454_track_types, R.array.Audio361454_track_files);
			// Expandable lists arrive asynchronously from the manager; the refresh action is kept
			// so the user can force a new expansion.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || pendingAudioItem != null ? 0 : 24*60*60*1000);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// shuffle and repeat taken from the saved preferences, and shown right away.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.folder = "Audio361454/playlist_828664_647284_361454";
				Playlist.PlaylistBuilder trackExpander = expander.addTracks(this, R.array.Audio361454_track_files, 
				   R.array.Audio361454_track_titles, R.array.Audio361454_track_descriptions, 
				   R.array.Audio361454_track_types);
				trackExpander.loadMode = LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
		   // On recreation these flags came from the bundle, so they are recomputed only on a
		   // fresh start.
		   if (savedInstanceState == null) {
		   	playlistExpandable = 
		   		Playlist.isExpandable(this, R.array.Audio361454_track_types, R.array.Audio361454_track_files);
		   	needRefreshAction = playlistExpandable;
		   }
		   // While an expansion runs, the refresh item shows progress; if the menu is not built
		   // yet, showRefreshProgress defers the request.
		   if (Audio361454_PlaylistManager.isExpanding(this)) {
		   	showRefreshProgress();
		   }
		}
		
		// Let the device volume buttons adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the current rotation setting
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// A null display leaves displayRotation at -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
		   displayRotation = display.getRotation();
		}
        // -1 asks applyColorTheme to derive the colours from the toolbar theme instead of using a
        // swatch colour.
        applyColorTheme(-1);
	}
	
	/**
	 * Sets normalColor and activeColor and tints the controls: shuffle and repeat get activeColor,
	 * everything else normalColor. -1 is the sentinel for deriving from the theme; since -1 is
	 * also 0xFFFFFFFF, opaque white passed here is read as that sentinel.
	 */
	private void applyColorTheme(int toolbarClickColor) {
		if (toolbarClickColor == -1) {
	       int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	       if (colorTheme != 0) {
			   normalColor = ThemeUtils.getTextColor(
				  ThemeUtils.resolveTheme(this, colorTheme));
	       }
		} else {
			normalColor = toolbarClickColor;
		}
    	activeColor = normalColor;
    	// activeColor stays equal to normalColor when no toolbar theme is defined; otherwise it is
    	// the theme blended with normalColor.
    	int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (colorTheme != 0) {
    		activeColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, colorTheme), normalColor);
    	}
    	ImageView imageView = (ImageView) findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(normalColor);
    	}
    	textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(normalColor);
    	}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
    	imageView = (ImageView) findViewById(R.id.indicator_shuffle);
       	if (imageView != null) {
    		imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
       	}
    	imageView = (ImageView) findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
    		imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	textView = (TextView) findViewById(R.id.time_total);
    	if (textView != null) {
    		textView.setTextColor(normalColor);
    	}
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchClickColor, int toolbarControlColor) {
		// -1 means no swatch colour: the bar background is repainted only for a real colour, while
		// the control tint is reapplied either way.
		if (toolbarSwatchClickColor != -1) {
			toolbarSwatchColor = toolbarSwatchClickColor;
			LinearLayout tappable = (LinearLayout) findViewById(R.id.music_controls);
			if (tappable != null) {
				tappable.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColorTheme(toolbarControlColor);
	}
	
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void onStart() {
	   super.onStart();

	   playerType = PodcastPreferences.getPlayerType(this);

       // Bind to the playback service.
       if (!serviceBound && !serviceBindRequested) {
    	  serviceBindRequested = true;
    	  Intent serviceIntent = 
    		 new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
    	  // Player type 0 matches the startIndex of 0 that this screen assigns to the service
    	  // everywhere else.
    	  serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
          // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
          // playerConnection.onServiceConnected.
          bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
       }
       
       if (audioServiceReceiver == null) {
       	// Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
       	// process reach these receivers.
       	IntentFilter intentFilter = 
             new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
          intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
          intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
           intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
           intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
       	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
       	if ((audioServiceReceiver = new AudioServiceReceiver()) != null) {
           	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
       	}
       }
       
       // Outcomes of SetRingtoneService, which setRingtone starts.
       if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = 
             new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
          intentFilter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

          if ((setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
             localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
          }
       }
       
       // Results of the playlist manager's load, expand and save work, plus its error reports.
       if (playlistManagerReceiver == null) {
       	IntentFilter intentFilter = 
             new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_LOADED");
       	intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       	intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.ERROR");
       	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

       	if ((playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
       	   localBroadcastManager.registerReceiver(
       		   playlistManagerReceiver, intentFilter);
       	}
        }
       
	   // Refreshes with whatever service reference is held; onServiceConnected refreshes again
	   // once binding completes.
	   refreshPlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are resynchronised on return: an EXPANDED status triggers a
		// fresh expansion, and a SAVED one a reload with a one-day maximum age.
		if (playlistExpandable) {
		   AdHelper.refresh();

		   PlaylistStatus status = Audio361454_PlaylistManager.getStatus(this);
		   if (status == PlaylistStatus.EXPANDED) {
		   	expandPlaylist();
		   } else if (status == PlaylistStatus.SAVED) {
		   	loadPlaylist(24*60*60*1000);
		   }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

   @Override
   public void onBackPressed() {
   	super.onBackPressed();
   }
   
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   protected void onPause() {
   	super.onPause();
      
   	// Saves the list scroll row and playback position each time the screen loses focus, so
   	// refreshPlaylistView can scroll back to that row.
   	savePlayerState();
   	retainingConfig = false;
   }
	
	@Override
	public void onDelayedAdLoad() {
	   super.onDelayedAdLoad(); 
      AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
   protected void onStop() {
      super.onStop();
      
      // The save is skipped while the manager is already saving or expanding.
      if (playlistExpandable && !Audio361454_PlaylistManager.isSavingOrExpanding(this)) {
   		savePlaylist();
   	}
      // Cancelling stops the sync loop at its next isCancelled check, and no redraw follows.
      if (cacheSyncTask != null) {
      	cacheSyncTask.cancel(true);
      	cacheSyncTask = null;
      }
      // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
      // until onDestroy.
      if (serviceBound) {
      	unbindService(playerConnection);
      	serviceBound = false;
      	serviceBindRequested = false;
      }
      if (audioServiceReceiver != null) {
      	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      	audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
      	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      	playlistManagerReceiver = null;
      }
      
      // Nulling trackTitleView lets the next refreshPlayerControls push the service's now-playing
      // text again, since it sets the title only when this field is null; seekBar is looked up
      // afresh there too.
      trackTitleView = null;
      seekBar = null;
      
      hideRefreshProgress();

      // A paused screen may be blinking. Stopping it here leaves the time visible, and
      // onServiceConnected restarts the blink if the service is still paused.
      if (progressBlinker != null) {
         progressBlinker.stop();
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
         }
      }
   }
	
	@Override
   protected void onDestroy() {
   	if (metadataTask != null) {
   		metadataTask.cancel(true);
   		metadataTask = null;
   	}
   	pendingAudioItem = null;
   	
   	// The service reference is dropped here rather than in onStop, so a stopped but not destroyed
   	// screen still holds it.
   	audioService = null;
      
   	super.onDestroy();
   }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation; onPause resets the flag to false.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        
        // The item is saved only while a lookup is pending; onCreate reads a missing key as null.
        if (pendingAudioItem != null) {
          outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        } 
        outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is saved only while the dialog is open and inflated; otherwise the key
    	// is absent and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    		trackInfoScrollY = view.getScrollY();
    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    	}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    

   ////////////////////////////////////////////////////////////////////////////
   // New methods
   ////////////////////////////////////////////////////////////////////////////
    private void expandPlaylist() {
		// Builds a Playlist configured with only folder, modes and id, parks it in the manager as
		// its current playlist, then asks the manager to expand the four resource arrays and save
		// the result to the JSON file. The expanded list is picked up when PlaylistManagerReceiver
		// receives PLAYLIST_EXPANDED.
		Intent playlistManagerIntent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio361454_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.folder = "Audio361454/playlist_828664_647284_361454";
		playlistExpander.loadMode = LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
     	Audio361454_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361454_track_files);
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361454_track_titles);
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361454_track_descriptions);
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361454_track_types);
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361454_playlist.json");
		playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		// The progress is hidden by the PLAYLIST_EXPANDED handler, by an ERROR_EXPANDING status,
		// or by onStop.
		showRefreshProgress();
    }
    
    /**
     * Binds the current playlist to the list, restores the saved scroll row, and then carries out
     * a pending autoplay once both playlist and service are available.
     */
    private void refreshPlaylistView() {

       if (recyclerView == null) {
        return;
       }
       
       // The adapter is created once and later handed each new playlist, so the RecyclerView keeps
       // the same adapter across reloads.
       if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, 
         	   R.layout.audio_list_row_audio361454)
         	   );
       } else {
    	      PlaylistAdapter adapter = 
             (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
           adapter.setPlaylist(playlist);
          }
       }
        
       // Set the list index
       SharedPreferences preferences = getPreferences(MODE_PRIVATE);
       if (preferences != null) {
          // listIndex is the first fully visible row written by savePlayerState, or 0 when nothing
          // was saved.
          int listIndex = preferences.getInt("listIndex", 0);

          if (layoutManager != null) {
             layoutManager.scrollToPosition(listIndex);
          }
       }
                
   	if (playlist == null || audioService == null) {
   		// Not bound to the service yet.
   	} else if (autoPlayTrack >= 0) {
   	   // A requested track starts only when the service is stopped, or paused on a different
   	   // playlist; playback of this playlist is left alone. The request is consumed either way, so
   	   // it does not fire on a later refresh.
   	   boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
   	   if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
			playTrack(autoPlayTrack);
		}
   	   autoPlayTrack = -1;
   	   startPlaybackOnConnect = false;
   	} else if (startPlaybackOnConnect) {
		   // Same rule for the start-on-connect request, which starts from track 0.
		   boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		   if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
		   	playTrack(0);
		   }
		   startPlaybackOnConnect = false;
    }
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored before any state changes.
		if (index < 0) {
			return;
		}
		playTrack(index);
		  
		String eventName = getEventName();
		String paramName = getActivityTitleForAnalytics();
	}   

   /**
    * Selects the row, hands the playlist to the service and starts the track by intent. The
    * playlist's current index changes first, so when the adapter has no item or the service is not
    * connected the selection moves without playback starting.
    */
   private void playTrack(final int index) {
   	if (playlist != null) {
   	   playlist.setCurrentIndex(index);
   	}
   	AudioItem audioItem = null;
   	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   	if (adapter != null) {
   	   audioItem = (AudioItem) adapter.getItem(index);
   	}
		if (audioItem == null) {
			return;
		} else if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
   	audioService.startIndex = 0;
		audioService.setAutoStart(false);	
		
		Intent serviceIntent = 
	    	   new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);
	    	startService(serviceIntent);
	    	
		// Nulling the cached title view makes refreshPlayerControls write the new now-playing
		// text.
		trackTitleView = null;
		// Not bound yet: bind with the same intent, and onServiceConnected refreshes the controls;
		// when bound, refresh now.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerControls();
		}
   }
   
   private SharedPreferences getPlayerPreferences() {
      // One preferences file holds REPEAT_MODE and PLAYLIST_MODE for this screen.
      return getSharedPreferences(
         "com.brameria.lagupancepondaagkenangan.AudioActivity", MODE_PRIVATE);
   }
   
   /**
    * Applies the mode to the service and the local playlist, retints the button and persists the
    * name with commit, which writes synchronously. Menu choices pass null text and show no toast;
    * the repeat button passes a message.
    */
   private void setRepeatMode(RepeatMode repeatMode, String toastText) {
   	if (audioService != null) {
   	    audioService.setRepeatMode(repeatMode);
   	}
   	if (playlist != null) {
   	   playlist.repeatMode = repeatMode;
   	}
   	updateRepeatButton(repeatMode);
   	
       SharedPreferences playerPrefs = getPlayerPreferences();
       if (playerPrefs != null) {
          SharedPreferences.Editor editor = playerPrefs.edit();
          if (editor != null) {
             editor.putString("REPEAT_MODE", repeatMode.name());
             editor.commit();
          }
       } 
       
       if (toastText != null && toastText.length() > 0) {
       	showToast(toastText);
       }
   }
   
   /**
    * Shuffles the local playlist, then updates the service's playlist, which is shuffled only when
    * there is no local list or matchesOrder reports false. When both fields refer to the same
    * Playlist, as after onServiceConnected adopts the service's instance, the first shuffle has
    * already reordered it.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
	if (playlist != null) {
	   playlist.shuffleMode = shuffleMode;
	   if (shuffleMode == ShuffleMode.SHUFFLE) {
	   	playlist.shuffle();
	   }
	}
	Playlist audioItems = null;
	if (audioService != null) {
		audioItems = audioService.getPlaylist();
	}
	if (audioItems != null) {
	   audioItems.shuffleMode = shuffleMode;
	   if (shuffleMode == ShuffleMode.SHUFFLE) {
		if (playlist == null || !audioItems.matchesOrder(playlist)) {
	      audioItems.shuffle();
		  }
	   }
	}
   	updateShuffleButton(shuffleMode);
   	
       SharedPreferences playerPrefs = getPlayerPreferences();
       if (playerPrefs != null) {
          SharedPreferences.Editor editor = playerPrefs.edit();
          if (editor != null) {
             editor.putString("PLAYLIST_MODE", shuffleMode.name());
             editor.commit();
          }
       } 
       
       if (toastText != null && toastText.length() > 0) {
       	showToast(toastText);
       }
   }
   
   /**
    * Reads the saved name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
    * name that is not a RepeatMode constant and never returns null, so the fallback chain below
    * runs only when getPlayerPreferences returns null.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences playerPrefs = getPlayerPreferences();
      if (playerPrefs != null) {
         repeatMode = RepeatMode.valueOf(
            playerPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
         	repeatMode = playlist.repeatMode; 
         } else if (audioService != null) {
       	  repeatMode = audioService.getRepeatMode();
         } else {
         	repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }
   
   /**
    * Same lookup for shuffle: SEQUENTIAL by default, with the same valueOf behaviour for unknown
    * names.
    */
   private ShuffleMode getShuffleMode() {
   	ShuffleMode shuffleMode = null;
       SharedPreferences playerPrefs = getPlayerPreferences();
       if (playerPrefs != null) {
      	 shuffleMode = ShuffleMode.valueOf(
              playerPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
       }
       if (shuffleMode == null) {
         if (playlist != null) {
         	shuffleMode = playlist.shuffleMode; 
         } else if (audioService != null) {
       	  shuffleMode = audioService.getShuffleMode();
         } else {
         	shuffleMode = ShuffleMode.SEQUENTIAL;
         }
       }
       return shuffleMode;
   }
   
   /**
    * Writes the list row and, when a playlist exists, its playback state name and current index to
    * getPreferences, this activity's own file, separate from the player preferences that hold the
    * modes.
    */
   private void savePlayerState() {
      SharedPreferences preferences = null;
      SharedPreferences.Editor editor = null;

      if (layoutManager != null) {
         // NO_POSITION means no row is fully visible, for example an empty list or a row taller
         // than the screen. It is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
   		if (listIndex == RecyclerView.NO_POSITION) {
   			listIndex = 0;
   		}
         preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
               	editor.putString("playerState", playlist.playbackState.name());
               	editor.putInt("currentTrack", playlist.getCurrentIndex());
            	}
               editor.commit();
            }
         }
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////
   // Options menu
   ////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
       	// Share becomes an always-visible app-bar action when enabled; the refresh item is kept
       	// only while needRefreshAction is set.
       	MenuInflater menuInflater = getMenuInflater();
       	  
       	// Adds menu items to the app bar.
       	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
           MenuItem menuItem = menu.findItem(R.id.share);
           if (menuItem != null) {
              menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              menuItem.setIcon(R.drawable.ic_share_black_24dp);
           }
        } else {
           menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A progress request made while the menu did not exist is honoured now that the
        	// refresh item is available.
        	if (startProgressWhenReady) {
        	   showRefreshProgress();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

    	boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		
        return result;
	}

   /**
    * Runs each time the menu is shown, so the checked shuffle and repeat items follow the saved
    * preferences rather than the menu's last state.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the proper shuffle mode menu item
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null) {
            int checkedMenuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
               R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem subMenuItem = subMenu.findItem(checkedMenuItemId);
            if (subMenuItem != null) {
               subMenuItem.setChecked(true);
            }
         }
      }
   
        
      // Check the proper repeat mode menu item
      MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
           SubMenu subMenu = menuItem.getSubMenu();
           if (subMenu != null) {
          // OFF and any other value check the off item.
          int checkedRepeatModeId = R.id.repeat_mode_off; 
          RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
         	case ONE_TRACK:
         		checkedRepeatModeId = R.id.repeat_mode_single;
         	 	break;
         	case ALL_TRACKS:
         		checkedRepeatModeId = R.id.repeat_mode_all;
         	 	break;
         	default:
         		checkedRepeatModeId = R.id.repeat_mode_off;
         	 	break;
          }
          MenuItem subMenuItem = subMenu.findItem(checkedRepeatModeId);
          if (subMenuItem != null) {
             subMenuItem.setChecked(true);
          }
           }
        }
        
      return super.onPrepareOptionsMenu(menu);
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   	boolean itemSelected = false;

   	switch (item.getItemId()) {
			case R.id.share:
            // Share text with a loaded service track: listening_to formatted with its now-playing
            // title (skipped when that is the no_track text), then a space and the item's uri.
            // Example: title Song A and uri u give the formatted Song A text followed by " u".
            // Without a service track, the local current item goes through getListeningToText.
            String cast = "";
            if (audioService != null && audioService.hasTrack()) {
			   String title = audioService.getNowPlayingText();
			   if (title != null && title.length() > 0 && 
				   !title.equals(getString(R.string.no_track))) {
		          cast = getString(
		             R.string.listening_to, title);
			   }
			   AudioItem audioItem = audioService.getCurrentItem();
			   if (audioItem != null && audioItem.hasUri()) {
			   	if (cast.length() > 0) {
			   	   cast += " ";
			   	}
			   	cast += audioItem.uri;
			   }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			   cast = getListeningToText(playlist.getCurrentItem());
            }
			             
            if (cast.length() == 0) {
               // The default message text
               cast = getString(
                  R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
   			// Share the link
   			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
   			sharingIntent.setType("text/plain");
   			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, cast);	
   			startActivity(sharingIntent);
   			
			itemSelected = true;		
    		break;
    	case R.id.stop:
    		if (audioService != null) {
    		   Intent serviceIntent = 
    			  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    		   startService(serviceIntent);
    		}
    		
			itemSelected = true;		
    		break;
    	case R.id.goto_current_track:
    		// This item only reports that there is no current track.
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		
			itemSelected = true;		
    		break;
        case R.id.refresh:
            // Player state is saved before the expansion so the list row survives the reload.
            savePlayerState();
        	expandPlaylist();

 		   String eventName = getEventName();
 		   String paramName = getActivityTitleForAnalytics();
			itemSelected = true;		
        	break;
    	// The shuffle items leave itemSelected false, so the base class also receives them.
    	case R.id.shuffle_mode_on:
    	   setShuffleMode(ShuffleMode.SHUFFLE, null);
    	   break;
    	case R.id.shuffle_mode_off:
    	   setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    	   break;
    	// Repeat items are handled only with a playlist; without one they fall through to the base
    	// class.
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    	     setRepeatMode(RepeatMode.OFF, null);
			itemSelected = true;		
    		}
    		break;
    	case R.id.repeat_mode_single:
   	   if (playlist != null) {
       	     setRepeatMode(RepeatMode.ONE_TRACK, null);
			itemSelected = true;
   		}
    		break;
    	case R.id.repeat_mode_all:
   	   if (playlist != null) {
       	     setRepeatMode(RepeatMode.ALL_TRACKS, null);
			itemSelected = true;		
   		}
    		break;
			default:
				break;
		}
		return itemSelected || super.onOptionsItemSelected(item);
	}
    
	
	private boolean isPlayingPlaylist() {
		// True only when a service is connected and isSamePlaylist matches the local playlist with
		// the service's; several controls act on the service only then.
		return audioService != null && playlist != null && 
		   playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
   /**
    * Each entry's group id is the action code and its item id the row position;
    * onContextItemSelected decodes both. Codes added here: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share.
    */
   @Override
   public final void populateContextMenu(ContextMenu menu, int position) {
   	// Invalid positions add nothing, so no menu entries appear.
   	if (playlist == null || !playlist.isValidIndex(position)) {
   		return;
   	}
   	AudioItem audioItem = playlist.getItem(position);
   	if (audioItem != null) {
   		// Set the context menu header
   		menu.setHeaderTitle(audioItem.title);

   		// Add the Track Info context menu option
   		menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info); 
   	} else {
   		menu.setHeaderTitle(R.string.audio_context_menu_title);
   	}
   	// Ringtones are offered only on devices with telephony.
   	if (ringtoneMenuEnabled && isPhoneCapable()) {
   	   // Add the Set Ringtone context menu option
   	   menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);	
   	}
   	if (notificationSoundMenuEnabled) {
       // Add the Set Notification Sound context menu option
   	   menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);	      
   	}
   	if (alarmSoundMenuEnabled) {
       // Add the Set Alarm Sound context menu option
   	   menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
   	}
   	if (shareMenuEnabled) {
       // Add the Share context menu option
   	   menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
   	}
	}
   
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An id of -1 goes straight to the base class; otherwise the id is the row position.
		if (id != -1) {
			int itemIndex = id;
			int option = item.getGroupId();
			// Track info: remember the item and show the progress dialog; onPrepareDialog starts
			// the actual lookup for pendingAudioItem.
			if (option == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex); 
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					} 
				}
			} else 
				if (option == 1) {
					if (ringtoneMenuEnabled) {
		        	   if (canWriteSettings()) {
						   checkWritePermissionAndSet(option, itemIndex);
					   } else {
						   requestSettingsPermission(option, itemIndex);
					   }
					}
				} else if (option == 2) {
					if (notificationSoundMenuEnabled) {
		        	   if (canWriteSettings()) {
						   checkWritePermissionAndSet(option, itemIndex);
					   } else {
						   requestSettingsPermission(option, itemIndex);
					   }
					}
				} else if (option == 3) {
					if (alarmSoundMenuEnabled) {
		        	   if (canWriteSettings()) {
						   checkWritePermissionAndSet(option, itemIndex);
					   } else {
						   requestSettingsPermission(option, itemIndex);
					   }
					}
				} else if (option == 4) {
					// Share: text from getListeningToText for that row, falling back to the
					// app-name message; a missing item or playlist shows an error toast and starts
					// no intent.
					if (shareMenuEnabled) {
   						Intent sharingIntent = null;
						String listeningToText = "";
						if (playlist != null) {
				   	    AudioItem audioItem = playlist.getItem(
				   	    	itemIndex);
				   	    if (audioItem != null) {
							listeningToText = getListeningToText(audioItem);
							if (listeningToText.length() == 0) {
			                   // The default message text
		                       listeningToText = getString(
		                          R.string.listening_to, AppUtils.getAppName(this, themeColor));
							}
   						   sharingIntent = 
							   new Intent(android.content.Intent.ACTION_SEND);
						       sharingIntent.setType("text/plain");
						       sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
							   listeningToText);	
				   	    } else {
	           		       Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				   	    }
						} else {
 					       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
		        	}
				} else if (option == 11) {
					if (playlist != null) {
					   AudioItem audioItem = playlist.getItem(itemIndex);
					   if (audioItem != null && audioItem.isCacheable() && 
					   	  !audioItem.source.isLiveStream()) {
						   final int requestCode = IdGenerator.next();
	                       Playlist playlistCopy = playlist;
						   String trackTitle = audioItem.title;
	
						   Intent serviceIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", 
							   null, this, AudioService.class);
						   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", itemIndex);
						   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
						   if (playlistCopy != null) {
							   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", playlistCopy.id);
						   }
						   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", 
							  Audio361454_PlaylistManager.getActionPrefix());
						   // A title extra is added only when non-empty.
						   if (trackTitle != null && !trackTitle.isEmpty()) {
							   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", trackTitle);
						   }
						   Intent playlistManagerIntent = Audio361454_PlaylistManager.createLoadIntent(this, 
							  "Audio361454_playlist.json");
						   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", 
							  PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
						   PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						   if (autoPlayIntent != null) {
							   // With the cache service bound the download is requested directly;
							   // otherwise AudioCacheService is started with the same uri,
							   // autoplay flag and pending intent as extras.
							   if (audioCacheService != null) {
					               audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
							   } else {
								   // Download the file and auto-play
								   Intent downloadIntent = 
									   new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
									   AudioCacheService.class);
								   downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
								   downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
								   downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", autoPlayIntent);
					               startService(downloadIntent);
							   }
					   		   String eventName = getEventName();
							   String paramName = getActivityTitleForAnalytics();
						   } else {
			           		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						   }
					   }
				    }
				} else if (option == 12) {
					if (playlist != null) {
					   AudioItem audioItem = playlist.getItem(itemIndex);
					   if (audioItem != null && audioItem.isCacheable() && 
					   	   !audioItem.source.isLiveStream()) {
						   String uriString = audioItem.uri;
						   if (audioCacheService != null) {
							   audioCacheService.download(uriString);
						   } else {
							   // Download the file without auto-play
							   Intent serviceIntent = 
								  new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
								  AudioCacheService.class);
							   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", uriString);
							   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
				               startService(serviceIntent);
						   }
						}
				    }
				} else if (option == 13) {
					if (playlist != null && audioCacheService != null) {
					   AudioItem track = playlist.getItem(itemIndex);
					   if (track != null) {
						   String uriString = track.uri;
					    	audioCacheService.cancelDownload(uriString);
					   }
				    }
				} else if (option == 14) {
				   // Play the selected track
				   playTrack(itemIndex);
					
				   String eventName = getEventName();
				   String paramName = getActivityTitleForAnalytics();
				} else if (option == 15) {
				   // Play the selected track
				   playTrack(itemIndex);
					
				   String eventName = getEventName();
				   String paramName = getActivityTitleForAnalytics();
				} else if (option == 16) {
					if (audioService != null && playlist != null && 
					   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					   audioService.startIndex = 0;
					   audioService.setAutoStart(false);
						
					   Intent serviceIntent = 
						  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	               startService(serviceIntent);
					}
				} else if (option == 17) {
					if (audioService != null && playlist != null && 
					    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					   audioService.startIndex = 0;
					   audioService.setAutoStart(false);
						
					   Intent serviceIntent = 
						   new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					   startService(serviceIntent);
					}
				} else if (option == 18) {
					boolean resetBookmark = false;
					if (audioService != null && playlist != null) {
					  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					    audioService.startIndex = 0;
					    audioService.setAutoStart(false);
						  audioService.seekTo(0);
						
					    if (audioCacheService != null) {
						    audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
					    }
					    resetBookmark = true;
					   } else if (audioCacheService != null) {
						  audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
					    resetBookmark = true;
					   }
					}
					if (resetBookmark) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (option == 19) {
					if (playlist != null) {
					   AudioItem audioItem = playlist.getItem(itemIndex);
					   if (audioItem != null) {
						   String uriString = audioItem.uri;
						   if (audioCacheService != null) {
							   audioCacheService.deleteCache(uriString);
						   } else {
							   // Delete the cached file
							   Intent serviceIntent = 
								  new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), 
								  AudioCacheService.class);
							   serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", uriString);
				               startService(serviceIntent);
						   }
						}
				   }
				} else {
					return super.onContextItemSelected(item);
				}
			
			// Every recognised option reports the event as handled, even when a null playlist or
			// service meant nothing was done.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
    }
       
    private void checkWritePermissionAndSet(int option, int itemIndex) {
       // The option and row are stored before asking, because the permission callback only
       // receives the request code; every outcome, including that callback, resets both to -1.
       pendingPermissionRequest = option;
       pendingPermissionResult = itemIndex;
    	
	   if (ContextCompat.checkSelfPermission(this, 
	   	  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the explanation dialog comes first
			// and OK then triggers the request; otherwise the request is made directly with the
			// option as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
			            @Override
			            public final void onClick(DialogInterface dialog, int which) {
			                switch (which) {
			                case DialogInterface.BUTTON_POSITIVE:
				               ActivityCompat.requestPermissions(Audio361454.this, 
						       	  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						       	  pendingPermissionRequest);
					   	   break;
			                case DialogInterface.BUTTON_NEGATIVE:
				               pendingPermissionRequest = -1;
				               pendingPermissionResult = -1;
			                   break;
			                default:
				               pendingPermissionRequest = -1;
				               pendingPermissionResult = -1;
			            		break;
			                }
			            }
					},
					new DialogInterface.OnCancelListener() {
			            @Override
			            public final void onCancel(DialogInterface dialog) {
			               pendingPermissionRequest = -1;
			               pendingPermissionResult = -1;
			            }
					});
		    } else {
	           ActivityCompat.requestPermissions(this, 
	           	  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, option);
		    }
	    } else {
		  // Set the ringtone, notification, or alarm
          switch (option) {
	         // Permission already held: set the sound now. Options 1, 2 and 3 map to the ringtone,
	         // notification and alarm types.
	         case 1:
		        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
		        break;
	         case 2:
		        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        break;
	         case 3:
		        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
		        break;
	         default:
		        break;
          }
          pendingPermissionRequest = -1;
          pendingPermissionResult = -1;
	   }
    }
    
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing by back or an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, clickListener)
	        .setNegativeButton(android.R.string.cancel, clickListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], 
    	int[] grantResults) {
		// Request codes 1 to 3 are the menu options, and the row index comes from
		// pendingPermissionResult. A denial or an empty result array sets nothing. Other codes go
		// to the base class, and the pending fields are cleared in all cases.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
			}
		    break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
			}
		    break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
			}
		    break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }
    
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    
	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install time, so there is nothing to check.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	private void requestSettingsPermission(int option, int itemIndex) {
       // Pending option and row survive the trip to the system settings screen; the positive
       // button leaves them set for onActivityResult.
       pendingPermissionRequest = option;
       pendingPermissionResult = itemIndex;
       
	   showPermissionRationale(getString(R.string.write_settings_permission_request), 
	    	new DialogInterface.OnClickListener() {
	            @Override
	            public final void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                case DialogInterface.BUTTON_POSITIVE:
			           // Launch activity to request permission
					   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					   intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
					   // Request code 50 is matched in onActivityResult.
					   startActivityForResult(intent, 50);
			           break;
	                case DialogInterface.BUTTON_NEGATIVE:
		               pendingPermissionRequest = -1;
		               pendingPermissionResult = -1;
	                   break;
	                default:
		               pendingPermissionRequest = -1;
		               pendingPermissionResult = -1;
	            		break;
	                }
	            }
			},
			new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialog) {
	               pendingPermissionRequest = -1;
	               pendingPermissionResult = -1;
	            }
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a fresh canWriteSettings check decides, not the result code. On success the stored
		// option continues to the storage permission step.
		if (requestCode == 50) {
			// Check if the WRITE_SETTINGS permission request was accepted
           if (canWriteSettings()) {
        	   if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
				   // Set the ringtone, notification, or alarm
				   checkWritePermissionAndSet(pendingPermissionRequest, pendingPermissionResult);
        	   }
           } else {
	            pendingPermissionRequest = -1;
	            pendingPermissionResult = -1;
           }
        }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneCapable() {
    	   // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE excludes the
    	   // device.
    	   TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
           return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	private void setRingtone(final int index, final int type) {
   		// Requires mounted external storage, a valid row and an item that is not a live stream,
   		// and refuses a ringtone on a device without telephony; each failure shows its own toast.
   		// The work runs in SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts the
   		// receiver registered in onStart listens for.
   		String state = Environment.getExternalStorageState();
   		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
			   AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null; 
			   if (audioItem != null) {
		           if (audioItem.source.isLiveStream()) {
				      Toast.makeText(this, 
				    	 getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
				    	 Toast.LENGTH_LONG).show();
		           } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
		         	  Toast.makeText(this, 
					     R.string.unable_to_set_ringtone_on_wifi,
					     Toast.LENGTH_LONG).show();
		           } else {
			          Intent serviceIntent = new Intent(this, 
			    	   SetRingtoneService.class);
			          serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", audioItem);
			          serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", type);
			 
						startService(serviceIntent);
		           }
				} else {
	           	  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
		   	  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
   		} else {
         Toast.makeText(this, 
         	getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
         	Toast.LENGTH_LONG).show();
   		}
    }
	
    private String getRingtoneTypeName(int type) {
       // Only the three RingtoneManager types used by setRingtone are named; any other value
       // throws IllegalArgumentException.
       switch (type) {
       case RingtoneManager.TYPE_RINGTONE:
       	return getString(R.string.ringtone);
       case RingtoneManager.TYPE_NOTIFICATION:
       	return getString(R.string.notification_sound);
       case RingtoneManager.TYPE_ALARM:
       	return getString(R.string.alarm_sound);
       default:
       	throw new IllegalArgumentException("Invalid type: " + type);
       }
    }
    
    // Builds "title (artist, album, year)" followed by the link when the item has one.
    private String getListeningToText(AudioItem audioItem) {
    	String text = "";
    	if (audioItem != null) {
    		String title = audioItem.title;
    		if (title != null && title.length() > 0) {
    			String artist = audioItem.artist;
    			String album = audioItem.album;
    			String year = audioItem.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// Only present fields appear, comma separated. Example: title Song, no artist,
    			// album Best, year 1999 gives Song (Best, 1999); with no details the title stays
    			// bare.
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = title + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum) {
    						details = details + ", " + album;
    					}
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasAlbum) {
    					details = details + album;
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasYear) {
    					details = details + year;
    				}
    				title = details + ")";
    			}
    			// A uri is appended after a space, so Song (Best, 1999) with uri u becomes Song
    			// (Best, 1999) u before being wrapped in listening_to.
    			text = audioItem.hasUri() ? 
    				(title.length() > 0 ? title + " " : title) + audioItem.uri : title;
    		} else {
    			// Without a title the uri alone is used; with neither, or a null item,
    			// listening_to is formatted with an empty string.
    			String uri = audioItem.uri;
    			if (uri != null && uri.length() > 0) {
    				text = audioItem.uri;
    			}
    		}
    	}
    	return getString(R.string.listening_to, text);
    }
    
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		// Play hands the local playlist to the service and starts its current index, or index
    		// 0 when there is no playlist.
    		if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				Intent serviceIntent = 
    					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", 
    					playlist != null ? playlist.getCurrentIndex() : 0);
    				serviceIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
    				startService(serviceIntent);
    				
    				String eventName = getEventName();
    				String paramName = getActivityTitleForAnalytics();
    			}
    		} else if (id == R.id.pause) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.prev) {
    			// The service can only be controlled while it plays this playlist
    			if (isPlayingPlaylist()) {
    				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			} else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.next) {
    			// The service can only be controlled while it plays this playlist
    			if (isPlayingPlaylist()) {
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			} else if (playlist != null) {
    				playlist.advance(AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.indicator_shuffle) {
    			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(ShuffleMode.SHUFFLE, 
    					getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(ShuffleMode.SEQUENTIAL, 
    					getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat) {
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
    			// toast.
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
    				case OFF:
    					setRepeatMode(RepeatMode.ONE_TRACK, 
    						getString(R.string.repeating_current_song));
    					break;
    				case ONE_TRACK:
    					setRepeatMode(RepeatMode.ALL_TRACKS, 
    						getString(R.string.repeating_all_songs));
    					break;
    				case ALL_TRACKS:
    					setRepeatMode(RepeatMode.OFF, 
    						getString(R.string.repeat_is_off));
    					break;
    				default:
    					break;
    			}
    		}
    	}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
   	@Override
   	public void onReceive(Context context, Intent intent) {
   		String action = intent.getAction();
   		if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action)) {
   		} else if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action)) {
   		}
   	}
	}

    /**
     * Applies playlist manager results. For loaded and expanded lists the saved repeat and shuffle
     * modes are reapplied, the list is attached to the service and redrawn; a list the manager
     * could not load is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			String id;
			if ("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the one this screen had, and the later setPlaylist call is made only in
				// those cases.
				boolean attachedToService = audioService != null && 
				   (audioService.getPlaylist() == null || 
				    audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist gets this screen's saved modes rather than whatever it
				// carried.
				RepeatMode audioItemRepeatMode = getRepeatMode();
				ShuffleMode playlistShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio361454_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
	   			playlist = loadedPlaylist;
	   			playlist.repeatMode = audioItemRepeatMode;
	   			playlist.shuffleMode = playlistShuffleMode;
				attachPlaylistToService(playlist);
				refreshPlaylistView();
				updateShuffleButton(getShuffleMode());
	        	updateRepeatButton(getRepeatMode());
	        	// The freshly loaded list is written back through the manager.
	        	savePlaylist();
					if (attachedToService) {
						audioService.setPlaylist(playlist);
   		   			audioService.startIndex = 0;
					}
				refreshPlayerControls();

				// If this playlist is paused in the service, the time display resumes blinking.
				if (audioService != null && isPlayingPlaylist() && 
				audioService.getPlaybackState() == PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
         	}
         }
			}
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: fall back to a full expansion.
				expandPlaylist();
		 	} else if ("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachedToService = audioService != null && 
				   (audioService.getPlaylist() == null || 
				    audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode audioItemRepeatMode = getRepeatMode();
				ShuffleMode playlistShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio361454_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
	   			playlist = expandedPlaylist;
	   			playlist.repeatMode = audioItemRepeatMode;
	   			playlist.shuffleMode = playlistShuffleMode;
				attachPlaylistToService(playlist);
				refreshPlaylistView();
				updateShuffleButton(getShuffleMode());
	        	updateRepeatButton(getRepeatMode());
					if (attachedToService) {
						audioService.setPlaylist(playlist);
   		   			audioService.startIndex = 0;
					}
            	}
	        // Progress is hidden whether or not a playlist arrived.
	        hideRefreshProgress();
		 	} else if (!"com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) 
		 		&& "com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.broadcast.ERROR".equals(action)) {
	   	   		id = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
				if (id != null) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant. Only ERROR_EXPANDING hides the refresh progress; load
				// and save errors leave the screen as it is.
				status = PlaylistStatus.valueOf(id);
      		 switch (status) {
      		 case ERROR_SAVING:
      			return;
      		 case ERROR_LOADING:
      			return;
      		 case ERROR_EXPANDING:
      			hideRefreshProgress();
      			break;   
      		 default:
      			break;
			 }
				}
			}
		}
   }
    
    // Hands the given playlist to the service, keeping the current track in step with what the service plays.
    private void attachPlaylistToService(Playlist newPlaylist) {
    	// Nothing happens without a service or a new playlist. When the service has no playlist,
    	// the new one is handed over unchanged.
    	if (audioService != null && newPlaylist != null) {
    		Playlist audioItems = audioService.getPlaylist();
    		if (audioItems != null) {
    			Playlist.prepare();
    			// The comparison uses the playlist field, which both callers have already set to
    			// newPlaylist. When the service's list does not match it, newPlaylist must at
    			// least pass isSamePlaylist, or nothing is attached.
    			if (!audioItems.matches(playlist)) {
    				if (!audioItems.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service's current index is trusted only while its item agrees with the
    				// service's current item; otherwise that item is looked up in the new list
    				// with indexOf, then indexOfUri. Example: the service plays an item at index 3
    				// of its old list; if the new list holds it at 5, newPlaylist's current index
    				// becomes 5. An index of -1 leaves the new selection alone.
    				int currentTrack = audioItems.getCurrentIndex();
    				// Do the service's current item and current track still match?
    				if (currentTrack == -1 || 
    					!AudioItem.areSame(audioItems.getItem(currentTrack), audioService.getCurrentItem())) {
    					AudioItem currentAudioItem = audioService.getCurrentItem();
    					if (currentAudioItem != null) {
    						currentTrack = newPlaylist.indexOf(currentAudioItem);
    						if (currentTrack == -1) {
    							currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
    						}
    					} else {
    						currentTrack = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(currentTrack)) {
    					newPlaylist.setCurrentIndex(currentTrack);
    				}
    			}
    			// The playback state is copied whenever the service already had a playlist and
    			// attachment was not abandoned.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
    /**
     * Background pass that reconciles the cache entry of each playlist row with its file on disk
     * and with what the service is playing, returning true when the list should be redrawn.
     * activity must be set before execute, since doInBackground dereferences it without a check;
     * onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
    	Audio361454 activity;
    	
    	@Override
    	protected final void onCancelled() {
    	}
  
    	@Override
   	 	protected final Object doInBackground(Object[] params) {
    		boolean updateView = false;
    		if (activity.playlist != null && activity.audioCacheService != null) {
    			
    			// updateModifiedFile mirrors the cache-enabled setting and updateNewFile the
    			// auto-download setting.
    			boolean updateModifiedFile = CacheSettings.isCacheEnabled();
    			boolean updateNewFile = CacheSettings.isAutoDownloadEnabled();
        	   
    			if (activity.audioService != null) {
    				boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    				// When the service plays another playlist, AudioItem.empty() stands in for the
    				// current track.
    				AudioItem currentAudioItem = playingPlaylist ? 
    					activity.audioService.getCurrentItem() : AudioItem.empty();
    				int itemCount = activity.playlist.size();
    				for (int i = 0; i < itemCount && !isCancelled(); i++) {
    					AudioItem audioItem = activity.playlist.getItem(i);
    					if (audioItem != null) {
    						String uriString = audioItem.uri;
    						boolean matchesCurrentTrack = audioItem.matches(currentAudioItem);
    						if (activity.audioCacheService.isInCache(uriString)) {
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
    							// A kept entry loses its keep flag when caching is off, its file
    							// name is empty, or the file is gone from disk.
    							if (cacheItem.keep) {
    								if ((!updateModifiedFile || activity.audioCacheService == null || 
    									cacheItem.fileName == null || 
    									cacheItem.fileName.length() <= 0 || !new File(
    									activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setItemKeep(uriString, false);
    									updateView = true;
    								}
    							} else if (cacheItem.status == CacheState.DOWNLOADED) {
    								if ((!updateModifiedFile || activity.audioCacheService == null || 
    									cacheItem.fileName == null || 
    									cacheItem.fileName.length() <= 0 || !new File(
    									activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setItemStatus(uriString, CacheState.NONE);
    								} else {
    									activity.audioCacheService.setItemKeep(uriString, true);
    								}
    								updateView = true;
    							}
    							CacheState cacheState = cacheItem.status;
    							// Queued entries are downloaded when auto-download is on, except
    							// live streams and items that are not cacheable. Entries marked
    							// PLAYING or STREAMING that are not the service's current track of
    							// this playlist are set to STOPPED.
    							if (updateNewFile && cacheState == CacheState.QUEUED) {
    								if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
    									activity.audioCacheService.download(audioItem.uri);
    								}
    							} else if (cacheState == CacheState.PLAYING || 
    								cacheState == CacheState.STREAMING) { 
    								if (!playingPlaylist ||
    									!matchesCurrentTrack) {
    									activity.audioCacheService.setItemStatus(uriString, CacheState.STOPPED);
    									updateView = true;
    								}
    							} 
    						}
    						// The current track's entry then takes the service's live state:
    						// STREAMING or PLAYING while playing, PAUSED while paused; other
    						// states leave it as it is.
    						if (playingPlaylist) {
    							// Update the audio service state
    							if (matchesCurrentTrack) {
    								if (activity.audioService.isPlaying()) {
    									if (activity.audioService.isStreaming()) {
    										activity.audioCacheService.setItemStatus(uriString, CacheState.STREAMING);
    									} else {
    										activity.audioCacheService.setItemStatus(uriString, CacheState.PLAYING);
    									}
    									updateView = true;
    								} else if (activity.audioService.isPaused()) {
    									activity.audioCacheService.setItemStatus(uriString, CacheState.PAUSED);
    									updateView = true;
    								}
    							}
    						}
    					}
    				}
    			} else {
    				// Without a service only the file checks run; playback states are left as they
    				// are.
    				int itemCount = activity.playlist.size();
    				for (int i = 0; i < itemCount && !isCancelled(); i++) {
    					AudioItem audioItem = activity.playlist.getItem(i);
    					if (audioItem != null) {
    						String uriString = audioItem.uri;
    						if (activity.audioCacheService.isInCache(uriString)) {
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
    							if (cacheItem.keep) {
    								if ((!updateModifiedFile || activity.audioCacheService == null || 
    									cacheItem.fileName == null || 
    									cacheItem.fileName.length() <= 0 || !new File(
    									activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setItemKeep(uriString, false);
    									updateView = true;
    								}
    							} else if (cacheItem.status == CacheState.DOWNLOADED) {
    								if ((!updateModifiedFile || activity.audioCacheService == null || 
    									cacheItem.fileName == null || 
    									cacheItem.fileName.length() <= 0 || !new File(
    									activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setItemStatus(uriString, CacheState.NONE);
    								} else {
    									activity.audioCacheService.setItemKeep(uriString, true);
    								}
    								updateView = true;
    							}
    						}
    					}
    				}
    			}
            } else if (activity.playlist != null) {
            	AudioCacheService cacheService = activity.audioCacheService;
            }
    		return updateView;
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		boolean updateView = ((Boolean)result).booleanValue();
            // A cancelled task does not redraw, and the adapter is refreshed only when some entry
            // changed.
            if (!isCancelled()) {
                if (updateView && activity.recyclerView != null) {
                   RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                   if (adapter != null) {
                      adapter.notifyDataSetChanged();
                   }
                }
            }
    	}
     }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
   	
    /**
     * Applies service broadcasts to the control bar, but only while the service plays this
     * screen's playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isPlayingPlaylist()) {
    			return;
    		}
    		if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
    			intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
    			// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
    			// name IllegalArgumentException.
    			switch (PlaybackState.valueOf(state)) {
    			// Preparing shows the new title, shows pause, stops blinking and resets bar and
    			// time to zero.
    			case Preparing:
    				   if (audioService != null) {
    				   	setTrackTitle(audioService.getNowPlayingText());
    				   }
    				setPlayButtonsVisible(true);
    				if (progressBlinker != null && timeCurrentView != null) {
    				   progressBlinker.stop();
    			       timeCurrentView.setVisibility(View.VISIBLE);
    				}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setTimeCurrentText("0:00");
    				break;
    			// Playing refreshes the whole bar, which restarts the once-a-second progress tick.
    			case Playing:
    				refreshPlayerControls();
    				setPlayButtonsVisible(true);
    				if (progressBlinker != null && timeCurrentView != null) {
    				   progressBlinker.stop();
    			       timeCurrentView.setVisibility(View.VISIBLE);
    				}
    				break;
    			// Paused shows the play button and starts blinking the time.
    			case Paused:
    				setPlayButtonsVisible(false);
    				if (progressBlinker != null) {
    				    progressBlinker.start();
    				}
    				break;
    			case Stopped:
    				if (seekBar == null) {
    			   	   seekBar = (SeekBar) findViewById(R.id.seekbar);
    			    }
    			    if (seekBar != null) {
    			    	seekBar.setProgress(0);
    			    }
    				setTimeCurrentText("0:00");
    				setPlayButtonsVisible(false);
    				if (progressBlinker != null && timeCurrentView != null) {
    				   progressBlinker.stop();
    			       timeCurrentView.setVisibility(View.VISIBLE);
    				}
    				// On stop the title is blanked unless it already shows the no_track text.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
     				   setTrackTitle("");
    				}
    				break;
    			default:
    				break;
    			}
    			// The list is redrawn after every state change so each row reflects the service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    			   adapter.notifyDataSetChanged();
    			}
    		} else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
    			// Position broadcasts are ignored until refreshPlayerControls has found the seek
    			// bar.
    			if (seekBar != null) {
    			   int seekPosition = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
    			   seekBar.setProgress(seekPosition);
    			   setTimeCurrentText(TimeFormatter.format(seekPosition));
    			}
    		} else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String text = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
    			// Empty text becomes the no_track string; while the service is stopped and the
    			// title holds real text, the title is blanked instead.
    			if (text == null || text.length() == 0) {
    				text = getString(R.string.no_track);
    			} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
    				statusText != null && !statusText.equals(getString(R.string.no_track))) {
    				text = "";
    			}
 			   setTrackTitle(text);
    		} else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    			       setTrackTitle(errorMessage);
    			}
    		}
    	}
    }
    
    /**
     * Asks the manager to read the JSON file, passing maxAgeMillis as the maximum age;
     * PlaylistManagerReceiver handles the resulting broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent playlistManagerIntent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.LOAD", 
    	   null, this, Audio361454_PlaylistManager.class);
    	playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361454_playlist.json");
    	playlistManagerIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(playlistManagerIntent);
    }
    
    private void savePlaylist() {  
    	Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361454.PlaylistManager.action.SAVE", null, this, Audio361454_PlaylistManager.class);
    	intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361454_playlist.json");
    	// The intent carries only the file name, so the playlist to write is handed over through
    	// the manager's static setter before the service starts.
    	Audio361454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void showRefreshProgress() {
    	// Without a menu item yet, the request is remembered and carried out by
    	// onCreateOptionsMenu; only one of the two paths takes effect per call.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    		return;
    	}
    	startProgressWhenReady = true;
    }
    
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
	
	/**
	 * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
	 * info dialog at the top.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingAudioItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Called with a lookup result. Pending state is cleared at once so a later save does not
	 * restart the lookup, and the dialog work is posted to the main-thread handler.
	 */
	void fetchTrackInfo(final AudioItem audioItem, final StreamInfo result) {
		metadataTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
        			@Override
        			public final void run() {
		     			removeDialog(DIALOG_GETTING_TRACK_INFO); 
		     			        
		     				// A null result, or the exact StreamInfo.empty() instance (compared
		     				// by reference), leaves only the track's own title.
		     				if (result == null || result == StreamInfo.empty()) {
		     					trackInfoTitle = audioItem.title;
		                    trackInfoShoutcast = "";
		     				} else {
							// For stream results the title gets a blank line and the song title
							// appended, so Radio and Tune give Radio, an empty line, Tune. The
							// status block lists online state, current and unique listeners, peak,
							// maximum and bitrate, one per line, using the platform line
							// separator.
							String systemEol = System.getProperty("line.separator");
		        				if (result.getSongTitle().length() > 0) {
		        				trackInfoTitle = audioItem.title +  systemEol + 
			        			    systemEol + result.getSongTitle();
		        				} else {
			 					trackInfoTitle = audioItem.title;
		        				}
		        					trackInfoShoutcast = getString(result.online != 0 ? 
			        					   R.string.metadata_status_online : R.string.metadata_status_offline) + systemEol + 
			        			   getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + systemEol + 
			        		       getString(R.string.metadata_peak_listeners, result.peakListeners) + systemEol + 
			        		       getString(R.string.metadata_max_listeners, result.maxListeners) + systemEol + 
			                    getString(R.string.metadata_bitrate, result.bitrate); 
		     				}
		     			
		                	// Album, artist and year are blanked, so those sections are hidden;
		                	// the description comes from the playlist item.
		                	trackInfoAlbum = "";
		                	trackInfoArtist = "";
		                	trackInfoYear = "";
	                    trackInfoDescription = audioItem.description;
		             
	                    trackInfoScrollY = 0;
			     		   showingTrackInfo = true;
		                showDialog(DIALOG_TRACK_INFO);
	                    isNewHtml(audioItem.uri);
        			}
		       });
		   }
	}
	
	/**
	 * A null uri counts as not new, so such a stream is not looked up.
	 */
	private boolean isNewHtml(String newValue) {
	    return newValue != null && !newValue.equals(lastBadHtml);
	}
	
	/**
	 * Dialogs are built once per id and reused until removeDialog. The track-info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it, and OK and cancel
	 * both mark the dialog closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Audio361454.this); 
			   trackInfoView = 
		       inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				     .setTitle(R.string.track_info_dialog_title)
			   	   .setView(trackInfoView)
				     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            @Override
			            public final void onClick(DialogInterface dialog, int which) {
			               showingTrackInfo = false;
			            }
				     })
					  .setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public final void onCancel(DialogInterface dialog) {
			               showingTrackInfo = false;
			            }
				     })
			         .create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running lookup and removes the dialog, so
			// the next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	@Override
		    	public final void onCancel(DialogInterface dialog) {
		    		if (metadataTask != null) {
		    			metadataTask.cancel(true);
		    			metadataTask = null;
		    			pendingAudioItem = null;
		    			removeDialog(DIALOG_GETTING_TRACK_INFO);
		    		}
			    }
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Fills the dialogs each time showDialog runs, including the automatic re-show after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section, with its heading, divider and text, is shown only when its field is
			// non-empty and hidden otherwise; an empty title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		                textView.setText(trackInfoTitle);
	                } else {
	                	textView.setText(getString(R.string.track_has_no_title));
	                }
				}
				View artistHeadingLabel = 
				   trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = 
				   trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingLabel != null) {
						artistHeadingLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				    	textView.setText(trackInfoArtist);
				    	textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingLabel != null) {
						artistHeadingLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				    	textView.setVisibility(View.GONE);
					}
				}
				View albumHeadingLabel = 
				   trackInfoView.findViewById(R.id.album_heading);
				View albumLine = 
				   trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingLabel != null) {
						albumHeadingLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				    	textView.setText(trackInfoAlbum);
				    	textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingLabel != null) {
						albumHeadingLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				    	textView.setVisibility(View.GONE);
					}
				}
				View yearHeadingLabel = 
				   trackInfoView.findViewById(R.id.year_heading);
				View yearLine = 
				   trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingLabel != null) {
						yearHeadingLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				    	textView.setText(trackInfoYear);
				    	textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingLabel != null) {
						yearHeadingLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				    	textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingLabel = 
				   trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = 
				   trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingLabel != null) {
						shoutcastHeadingLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				    	textView.setText(trackInfoShoutcast);
				    	textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingLabel != null) {
						shoutcastHeadingLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				    	textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingLabel = 
				   trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = 
				   trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingLabel != null) {
						descriptionHeadingLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				    	textView.setText(trackInfoDescription);
				    	textView.setVisibility(View.VISIBLE);
				    	// The scroll is posted so it runs after layout; scrolling before the
				    	// content is measured would have no height to move within.
				    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
				    		scrollView.post(new Runnable() { 
			        			@Override
			        			public final void run() { 
			        		   	   scrollView.scrollTo(0, trackInfoScrollY); 
			        			} 
					    });
						}
					}
				} else {
					if (descriptionHeadingLabel != null) {
						descriptionHeadingLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				    	textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Starts the lookup for the pending item. Because this also runs when the progress
			// dialog is restored after recreation, a pending lookup is started again there.
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				// Live streams are queried by uri unless it equals lastBadHtml, in which case the
				// dialog opens at once with StreamInfo.empty().
				if (audioItem.source.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						// Start a task to get and display the track info in an alert dialog. 
						AssetInfoLoader metadataRequestTask = 
							new AssetInfoLoader(new Audio361454_StreamInfoListener(this, audioItem));
						metadataTask = metadataRequestTask;
						metadataRequestTask.execute(audioItem.uri);
					} else {
						fetchTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingAudioItem = audioItem;
					// Bundled assets are opened as a file descriptor under the playlist folder.
					// Example: uri song.mp3 with no playlist gives
					// Audio361454/playlist_828664_647284_361454/song.mp3; an empty folder leaves
					// the uri unchanged.
					if (audioItem.isAsset()) {
						AssetInfoTask task = 
							new AssetInfoTask(new Audio361454_TrackInfoListener(this, audioItem));
						metadataTask = task;
						try {
							String assetName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio361454/playlist_828664_647284_361454";
							if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog shows the title and description alone.
							task.execute(getAssets().openFd(assetName));
						} catch (IOException e) {
							// Asset could not be opened for reading.
							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Audio361454_TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						// Other items are read by LocalInfoTask from their uri.
						LocalInfoTask task = 
							new LocalInfoTask(new Audio361454_TrackInfoListener(this, audioItem));
						metadataTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// No pending item: post the error runnable instead of starting a task.
				if (handler != null) {
					handler.post(new Audio361454_TrackInfoError(this));
				}
			}
			break;
		}
	}
    
	private Toast toast = null;
    /**
     * One Toast is reused, so repeated taps update a single toast rather than creating a new one
     * each time; null or empty text shows nothing.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
    		}
    	}
    }
	
	/**
	 * Defaults until applyColorTheme runs; activeColor copies normalColor's initial value because
	 * its initialiser runs after normalColor's.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = normalColor;
	private int toolbarSwatchColor;
	
	private void setPlayButtonsVisible(boolean playing) {
		// Pause is shown only when playing and the service is playing this playlist; otherwise
		// play is shown, so exactly one of the two is visible once both are found.
		boolean isPodcastPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
	   	   playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPodcastPlaying) {
	     		playButton.setVisibility(View.GONE);
	        } else {
	     		playButton.setVisibility(View.VISIBLE);
	        }
		}
		if (pauseButton == null) {
	   	   pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPodcastPlaying) {
	     		pauseButton.setVisibility(View.VISIBLE);
	        } else {
	     		pauseButton.setVisibility(View.GONE);
	        }
		}
	}
	
	/**
	 * SEQUENTIAL tints the shuffle icon activeColor; SHUFFLE tints it normalColor and keeps the
	 * current drawable.
	 */
	private void updateShuffleButton(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
		   switch (shuffleMode) {
		   case SEQUENTIAL:
		      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		      imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		      break;
		   case SHUFFLE:
			 imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		      break;
		   default:
		      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		      imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		      break;
		   }
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon. OFF is tinted activeColor, while ONE_TRACK and
	 * ALL_TRACKS end tinted normalColor.
	 */
	private void updateRepeatButton(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (imageView != null) {
	       switch (repeatMode) {
	       case OFF:
      		   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		       imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	   break;
	       case ONE_TRACK:
      		   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		       imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	   break;
	       case ALL_TRACKS:
      		   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      		   imageView.setColorFilter(ThemeUtils.getAttrColor(
      			  this, R.attr.colorPrimary));
		       imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	   break;
	       default:
     		   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		       imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	           break;
	       }
	    }
	}
	
	/**
	 * Self-rescheduling tick: it updates bar and time from the service position and posts itself
	 * again after 1000 ms only while the service is playing, so a pause ends the chain. A position
	 * of -1 shows 0:00, and SeekBar clamps the negative progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
	   @Override
	   public final void run() {
		  if (audioService != null) {
			 if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
				   seekBar.setProgress(position);
				   setTimeCurrentText(TimeFormatter.format(position));
				} else {
				   seekBar.setProgress(position);
				   setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
				   seekBar.postDelayed(progressUpdater, 1000);
				}
			 }
		  }
	   }
	};

    /**
     * Re-reads the seek bar and enables it only when the service plays this playlist. With a
     * loaded track it sets maximum, position and total time from the service, shows 0:00 for an
     * unknown (-1) value, and starts the progress tick while playing.
     */
    private void refreshPlayerControls() {

      seekBar = (SeekBar) findViewById(R.id.seekbar);
    	
      if (seekBar != null) {
         if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
         } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               
               // The title is written only when the cached view is null, which is why playTrack
               // and onStop clear it.
               if (trackTitleView == null) {
            	   setTrackTitle(audioService.getNowPlayingText());
               }
               
			   int position = audioService.getPosition();
			   if (position != -1) {
			      seekBar.setProgress(position);
			      setTimeCurrentText(TimeFormatter.format(position));
			   } else {
			   	seekBar.setProgress(0);
			   	setTimeCurrentText("0:00");
			   }
			   int duration = audioService.getDuration();
			   if (duration != -1) {
			      setTimeTotalText(TimeFormatter.format(duration));
			   } else {
			   	setTimeTotalText("0:00");
			   }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               } 
            } else {
               seekBar.setProgress(0);
            }
            
            // User drags seek the service only for this playlist, and the time label follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            	@Override
            	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            		if (fromUser && audioService != null) {
            	        if (isPlayingPlaylist()) {
            		       audioService.seekTo(progress);
            		    }
				        setTimeCurrentText(TimeFormatter.format(progress));
                    }
            	}

            	@Override
            	public final void onStartTrackingTouch(SeekBar seekBar) {
            	}

            	@Override
            	public final void onStopTrackingTouch(SeekBar seekBar) {
            	}

            });
            
            setPlayButtonsVisible(audioService.isPlaying());
         }

      }
   }
    
    private ServiceConnection playerConnection = new ServiceConnection() {
   	
      // Gets the service from the binder, refreshes the bar and resumes blinking if paused, then
      // reconciles playlists: a service without tracks gets this screen's list, and a service on
      // the same playlist lends its instance so both share one object. Pending autoplay requests
      // run last.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
      	audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         
         refreshPlayerControls();                     

         if (audioService.getPlaybackState() == PlaybackState.Paused) {
  			  if (progressBlinker != null) {
                progressBlinker.start();
			  }
         }
    	   	
    	   	// Check if the playlists are "equivalent" and update the current track if necessary.
    	   	if (playlist != null && audioService != null) {
               Playlist serviceAudioItems = audioService.getPlaylist();
               if (serviceAudioItems == null || 
            	   serviceAudioItems.size() == 0) {
                  // An empty service playlist is replaced by this screen's list, with auto-start
                  // off.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
               } else if (playlist.isSamePlaylist(serviceAudioItems)) {
                  // Adopting the service's instance makes index and state changes on either side
                  // visible to the other.
                  playlist = serviceAudioItems;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
    	            
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
     		   	   adapter.setPlaylist(serviceAudioItems);	
                  }
               }
               
               // Queue up auto-playback, if requested.
               if (autoPlayTrack >= 0) {
        			// Unlike refreshPlaylistView, this starts the requested track without checking
        			// what the service is already doing.
        			playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
        			startPlaybackOnConnect = false; 
               } else if (startPlaybackOnConnect) {
        			playTrack(0);
        			startPlaybackOnConnect = false; 
               }
    	   	}
         
         updateShuffleButton(getShuffleMode());
         updateRepeatButton(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Only the bound flag changes; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
    };   
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder binder) {
    		audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
    		cacheBound = true;
    		// The shared cache file is selected first, then this screen's own cache file is merged
    		// into it.
    		audioCacheService.selectFile("audio_cache.dat");
    		audioCacheService.loadAndMerge("Audio361454_cache.dat");
    	}
    	
    	@Override
    	public final void onServiceDisconnected(ComponentName arg0) {
    		cacheBound = false;
    		cacheClient = null;
    	}
    };
    
    private void setTrackTitle(String text) {
    	// statusText keeps the text for onSaveInstanceState and for the comparisons in
    	// AudioServiceReceiver.
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    	   trackTitleView.setText(text);
    	}
    }
    
    /**
     * Views are cached on first use; timeCurrentView is also the view the blinker toggles.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private void setTimeCurrentText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    	   timeCurrentView.setText(text);
    	}
    }
    
    private TextView timeTotalView;
    private void setTimeTotalText(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    	   timeTotalView.setText(text);
    	}
    }
}
