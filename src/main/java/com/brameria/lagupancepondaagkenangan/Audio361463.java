/*
 * Drives a playlist screen that lists tracks in a RecyclerView and controls playback through a
 * bound AudioService, while a second bound AudioCacheService tracks downloaded copies of tracks.
 * The playlist is either built in place from resource arrays or requested from
 * Audio361463_PlaylistManager through service intents, and the manager answers with local
 * broadcasts that swap in the new playlist and hand it to the audio service. Playback state comes
 * back the same way: AudioServiceReceiver updates the seek bar, title, play/pause buttons and
 * blinking time, and progressUpdater polls the position once a second while playing. Context-menu
 * actions set ringtones after a write-settings check and a storage-permission check, share track
 * text, or open a track-info dialog whose preparation starts the metadata lookup. Service bindings
 * and receivers are set up in onStart and torn down in onStop, and UI state is carried across
 * recreation through the saved Bundle and two SharedPreferences files.
 */
package com.brameria.lagupancepondaagkenangan;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshAdapter passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Audio361463 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	
	/**
	 * Stays -1 until onCreate resolves it through AppUtils; the share paths use it to put the app
	 * name in the fallback text.
	 */
	int appNameResId = -1;
	
	private final Handler handler = new Handler();
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of the
	 * audio connection callback or refreshAdapter first sees both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records that the refresh spinner was requested while the menu item did not exist yet;
	 * onCreateOptionsMenu replays it, and it is saved in the Bundle so a rotation keeps the
	 * spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager instead of being built in place;
	 * onRestart and onStop only talk to the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service and playlist are both ready; onCreate clears it,
	 * and the connection callback and refreshAdapter clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	
	/**
	 * The track-info fields hold what dialog 2 displays; they go into and come back from the
	 * Bundle so the dialog can be rebuilt with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Declared volatile so reads see the latest write from any thread. isNewBadHtml compares a
	 * live-stream URI against it, and a match makes dialog 3 skip the stream lookup and show empty
	 * info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask pendingLoader;
	private MenuItem refreshItem;
	/**
	 * The running track-info lookup; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo and clearTrackInfo.
	 */
	AudioInfoTask metadataTask;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity knows a lookup was in progress and uses a zero max age when it loads the playlist.
	 */
	AudioItem pendingItem;
	
	/**
	 * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * These views are cached lazily by their setters; onStop nulls trackTitleView and seekBar so
	 * they are looked up again, and a null trackTitleView also makes updateSeekBar rewrite the
	 * title.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Both service references are filled in by the matching ServiceConnection callbacks and may be
	 * null until then; almost every method checks for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so a quick second toggle replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * Starting colours only; applyToolbarColors replaces both from the toolbar theme or from the
	 * colour it is given.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	
	/**
	 * Last text written to the title view. It is saved and restored, and the receivers compare it
	 * with the no_track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	
	protected RecyclerView recyclerView;
	
	/**
	 * The playlist this screen lists; it can be swapped for the service's own instance when both
	 * are the same playlist, so index changes are shared.
	 */
	private Playlist playlist;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	
	/**
	 * Reconciles cache records with the files on disk and with playback state, then refreshes the
	 * list if anything changed. The activity field must be set before execute, because
	 * doInBackground dereferences it without a null check.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		
		Audio361463 activity;
		
		/**
		 * Runs off the main thread and returns whether any cache record was changed; the loop
		 * checks isCancelled on each item so a cancel from onStop ends it early.
		 */
		@Override
		protected Boolean doInBackground(Object[] args) {
			// Only a change makes onPostExecute call notifyDataSetChanged, so an untouched cache
			// costs no list redraw.
			boolean modified = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// storageReady is the cache-enabled setting and networkAvailable the auto-download
				// setting; both are read once per run.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// When another playlist is playing, selectedItem is the empty item, so no item
					// of this playlist matches it and none gets a playback status.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					AudioItem selectedItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isSelected = item.matches(selectedItem);
						
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A kept item loses its keep flag when caching is off or its file is
							// gone; nothing is deleted here.
							if (cacheItem.keep) {
								if (! (storageReady && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemKeep(uri, false);
									modified = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemKeep(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								
								modified = true;
							}
							
							CacheItem.CacheState state = cacheItem.status;
							// Queued items are downloaded only with auto-download on, and only
							// when the item is cacheable and not a live stream.
							if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && ! item.source.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING)
							{
								if (! playingThisPlaylist || ! isSelected) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						
						// The selected item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves the status
						// as it is.
						if (playingThisPlaylist && isSelected) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.keep) {
								if (! (storageReady && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemKeep(uri, false);
									modified = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemKeep(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								
								modified = true;
							}
						}
					}
				}
			}
			
			return new Boolean(modified);
		}
		
		@Override
		protected void onPostExecute(Boolean modified) {
			// A cancelled task leaves the adapter alone, since the activity may already be
			// stopped.
			if (! isCancelled()) {
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null) a.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationSoundMenuEnabled = true;
	private boolean alarmSoundMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	
	/**
	 * On connect it stores the service, then merges its playlist with this screen's and runs any
	 * pending auto-play, since those steps need both sides present.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// The seek bar was disabled while the service was unknown; now it can show position
			// and duration.
			updateSeekBar();
			
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// A paused service starts the blinking time display straight away, as the
			// STATE_CHANGED broadcast for the pause may have come earlier.
			if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, gets this screen's playlist
				// with auto-start off, so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// For the same playlist the screen adopts the service's instance so its
					// current index and state are shared; a different playlist is left playing
					// untouched.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						// The adapter must show the service's playlist items
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit track from the launch intent takes priority over autoPlayPending;
				// either request runs once and is then cleared.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Buttons reflect the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences first.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, and onDestroy nulls
			// it.
			serviceBound = false;
		}
	};
	
	private boolean cacheServiceBound;
	
	/**
	 * Stores the cache service, selects the shared cache file, then merges this screen's own cache
	 * file into it; the merge is done after the selection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio361463_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361463_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isDetailActivity() { return false; }
	
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class must run first, since it sets the content view that the findViewById
		// calls below depend on.
		super.onCreate(savedInstanceState);
		
		// Local broadcasts are used for all three receivers registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio361463_activity_title);
		
		// The controls layout is inflated into the stub; with NO_ID the inflated view keeps the id
		// from its own layout instead of taking one from the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Each button is wired only if the layout has it, so layouts without shuffle or repeat
		// indicators still work.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) b.setOnClickListener(this);
		
		// The layout must contain R.id.recycler; the next call would fail with a
		// NullPointerException otherwise.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once; a value other than -1 means it is already known.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		
		boolean trackInfoPending;
		
		// On recreation, trackInfoPending is true when the info dialog was showing or a lookup was
		// still running; either case makes the playlist load below ask for a zero max age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key spellings here must match those used in onSaveInstanceState, or values come
			// back as null.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title text before the service reconnects, so the bar does not go
				// blank after rotation.
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is idle this screen decides how to get a playlist: ask the manager when
		// the resource arrays describe an expandable playlist, otherwise build it in place.
		if (! Audio361463_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361463_track_types,
				R.array.Audio361463_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, unless track info
				// was showing or pending, in which case 0 is passed instead.
				long maxAge = (! showingTrackInfo && ! trackInfoPending) ? 86400000L : 0L;
				
				loadPlaylist(maxAge);
			} else {
				// In-place build: tracks come from four parallel resource arrays, and the modes
				// come from stored preferences.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// Same folder as in expandPlaylist. Both builders must produce the same folder for one
				// playlist.
				expander.folder = "Audio361463/playlist_828664_647284_361463";
				expander = expander.addTracks(this, R.array.Audio361463_track_files,
					R.array.Audio361463_track_titles,
					R.array.Audio361463_track_descriptions,
					R.array.Audio361463_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// Both builders use this class's name as the playlist id.
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already loading or expanding, so no new request is sent; a fresh
			// start only recomputes the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio361463_track_types,
					R.array.Audio361463_track_files);
			}
			if (Audio361463_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The display rotation is recorded once per creation.
		final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		
		// -1 means: take the colours from the toolbar theme
		applyToolbarColors(-1);
	}
	
	/**
	 * With -1 the text colour comes from the toolbar theme; any other value is used as is.
	 * activeColor is a theme blend of normalColor and tints the shuffle and repeat indicators,
	 * while the other controls use normalColor.
	 */
	private void applyToolbarColors(int color) {
		
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			normalColor = color;
		}
		
		// Without a toolbar theme both colours end up the same.
		activeColor = normalColor;
		
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, theme), normalColor);
		}
		
		// The SRC_IN filter replaces each icon's colour while keeping its shape.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(normalColor);
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(normalColor);
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(normalColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch, so the control background keeps its current colour; the theme colour
		// is applied either way, and -1 there falls back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(themeColor);
	}
	
	/**
	 * Always evaluates to "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read again on each start, so a changed preference takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding blocks a second bindService between the bind call and the connect
		// callback; both flags are reset in onStop.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
			// Player type 0 matches the startIndex = 0 set on the service everywhere else in this
			// class.
			intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created only when null and unregistered and nulled in onStop, so starts
		// and stops stay paired.
		if (audioServiceReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// With no service yet this disables the seek bar; the connect callback calls it again.
		updateSeekBar();
	}
	
	/**
	 * Callers have already stored newPlaylist in the playlist field, so matches compares the
	 * service's playlist with the new one. If the contents differ and it is a different playlist,
	 * the service keeps its own and nothing is assigned.
	 */
	private void assignPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service already holds a
		// playlist that does not match, only a playlist that isSamePlaylist reports as the same is
		// let through.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.matches((Object) playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at that index is the
					// service's current item; otherwise the current item is looked up in the new
					// playlist by identity and then by URI. Example: service index 3 holds another
					// item, indexOf gives -1, indexOfUri gives 5, so the new playlist's current
					// index becomes 5.
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// An index still at -1 is not valid, so the new playlist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied in so savePlaylistState stores what the service is
				// really doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service always ends up with the new playlist here, with startIndex reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	@Override protected void onRestart() {
		super.onRestart();
		
		// Only manager-backed playlists are refreshed: an EXPANDED status re-runs the expansion, a
		// SAVED status reloads with the one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio361463_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	
	@Override protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are written on every pause, before the activity can
		// be stopped or killed.
		savePlaylistState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
		// change retains the instance.
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is handed to the manager for saving unless a save or expansion is already
		// running.
		if (playlistExpandable) {
			if (! Audio361463_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are forgotten so they are looked up again after restart; a null seekBar also stops
		// the progressUpdater chain.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is hidden here; onCreate shows it again when an expansion is still running.
		hideRefreshIcon();

		// The time view is made visible after stopping the blink, so it is not left hidden.
		if (blinkScheduler != null) {
			blinkScheduler.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A running metadata lookup is cancelled so it cannot post its result into a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	private boolean retainingInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the system is keeping this instance across a configuration change; onPause
		// clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Only written while a lookup is running; onCreate reads it to know the lookup had not
		// finished.
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is saved only while the info dialog is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * The manager receives an empty playlist that carries only folder and modes, plus the resource
	 * array ids to fill it. It saves the result and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// The intent is built on the application context, so the manager's work does not hold this
		// activity.
		final Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361463_PlaylistManager.class);
		
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.folder = "Audio361463/playlist_828664_647284_361463";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The empty playlist, carrying folder, modes and id, is handed to the manager through a
		// static setter, since the intent carries only resource ids and the file name.
		Audio361463_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361463_track_files);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361463_track_titles);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361463_track_descriptions);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361463_track_types);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361463_playlist.json");

		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		startService(intent);
		
		showRefreshIcon();
	}

	
	private void refreshAdapter() {
		// Nothing to refresh before onCreate has found the RecyclerView.
		if (recyclerView == null) return;
		
		// The adapter is created once and then only given the new playlist, so the list keeps its
		// adapter across refreshes.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio361463));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			// Restores the first visible row stored by savePlaylistState, 0 when none is stored.
			int previousFirstVisibleItemIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(previousFirstVisibleItemIndex);
			}
		}
		
		// Pending auto-play runs only when the service is stopped, or paused on a different
		// playlist. Example: autoPlayTrack is 2 and the service is paused on this same playlist,
		// so nothing plays, but autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean d = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! d))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean d = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! d))
				{
					playTrackAt(0);
				}
			} else {
				// Neither request is pending, so the flags stay as they are.
				return;
			}
			
			autoPlayPending = false;
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a view that is no longer bound, are ignored.
		if (position < 0) return;
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The local current index changes first, even if the method then returns because there is no
	 * item or no service.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null) return;
		if (audioService == null) return;
		
		// The service gets this screen's playlist with auto-start off, then a play intent naming
		// the track.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		
		// A null title view makes the next updateSeekBar write the new track's title.
		trackTitleView = null;
		
		// When not bound, the same play intent is used to bind, and the connect callback then
		// refreshes the seek bar.
		if (! serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * A named preferences file that holds the repeat and shuffle modes, apart from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The mode is pushed to the service and the local playlist, shown on the button and stored;
	 * commit writes the value at once. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
		String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatButton(repeatMode);
		
		SharedPreferences p = getPreferences2();
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode,
		String toastMessage)
	{
		// Turning shuffle on reshuffles the local playlist; turning it off only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when matchesOrder reports a different
				// order from this playlist, or when there is no local playlist.
				if (playlist != null ? ! p.matchesOrder(playlist) : true) {
					p.shuffle();
				}
			}
		}
		
		updateShuffleButton(mode);
		
		SharedPreferences sp = getPreferences2();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The stored name is parsed with valueOf, which throws IllegalArgumentException on a name that
	 * is not an enum constant. The fallbacks to the playlist, the service and then OFF run only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences p = getPreferences2();
		Playlist.RepeatMode repeatMode = null;
		if (p != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				p.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences p = getPreferences2();
		Playlist.ShuffleMode shuffleMode = null;
		
		if (p != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				p.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION (-1), for example with an empty list, is stored as 0 so the scroll
			// restore stays in range.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						// playbackState must be non-null here, because name() is called on it.
						editor.putString("playerState", playlist.playbackState.name());
						// The current index is stored with the state; -1 is written when no track
						// is current.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned as a toolbar action with its icon when sharing is shown, and
		// removed from the menu otherwise.
		if (shareOptionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		boolean hasRefreshAction = needRefreshAction;
		// refreshItem is kept so showRefreshIcon can turn it into a spinner; a spinner requested
		// before this point is shown now.
		if (hasRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshIcon();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem item1 = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item1 != null) item1.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					
					default:
						break;
				}
				
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shared text prefers the service's now-playing text, ignoring the no_track
		// placeholder, followed by the current item's URI; when the service has no track it
		// describes this playlist's current item, and empty text falls back to the app name.
		case R.id.share: {
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0) {
					if (! s.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, s);
					}
				}
				
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.hasUri()) {
					// Example: now-playing text "T" and URI "u" give "listening to T" formatted by
					// the string resource, then a space, then "u".
					if (title.length() > 0) title += " ";
					title += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = getNowPlayingText(playlist.getCurrentItem());
			}
			
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true; break;
		}
			
		// The shuffle cases leave handled false, so the base class also receives the item and its
		// result is returned.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.repeat_mode_all:
			// The repeat choices act only once a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			// This item only shows a message and does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
			handled = true; break;
			
		case R.id.refresh:
			// The scroll position is saved before the manager replaces the playlist.
			savePlaylistState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true; break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true; break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both sides exist and the service is playing this screen's playlist; the seek
	 * bar, the buttons and the receivers all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Menu.NONE is 0, so the groups added here are 1, 2, 3, 4 and 6, and each item id carries the
	 * row position that onContextItemSelected reads back.
	 */
	@Override public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;
		
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only when hasTelephony reports a phone radio.
			if (ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundMenuEnabled) {
				menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundMenuEnabled) {
				menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * @return true if the context menu item event was consumed, false if not
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		Intent intent = null;
		
		switch (group) {
			// Groups 1 to 3 share one path: with write-settings access the ringtone request goes
			// ahead, otherwise the settings screen is requested first and onActivityResult resumes
			// the request.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			
			case 2:
				if (notificationSoundMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			
			case 3:
				if (alarmSoundMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			
			// Shares the text built by getNowPlayingText for the chosen row; a missing playlist or
			// item shows an error toast and starts nothing.
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String text = getNowPlayingText(item1);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				break;
				
			// Stores the item and shows dialog 3; preparing that dialog is what starts the lookup.
			case 6:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						setPendingItem(item1);
						showDialog(3);
					}
				}
				break;
			
			// Downloads the item with auto-play: the PendingIntent plays the track by index and
			// carries a second PendingIntent that reloads the playlist file; each PendingIntent
			// gets its own request code from IdGenerator.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && ! item1.source.isLiveStream()) {
						final int pendingIntentId = IdGenerator.next();
						
						final Playlist currentPlaylist = playlist;
						final String title = item1.title;
						final Intent autoPlayIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null,
							this, AudioService.class);
	
						autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX",
							Audio361463_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
						}
						
						Intent loadIntent = Audio361463_PlaylistManager.createLoadIntent(this, "Audio361463_playlist.json");
						autoPlayIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent autoPlayPendingIntent =
							PendingIntent.getService(this,
								pendingIntentId, autoPlayIntent, 0);
						
						// When the cache service is bound it is called directly; otherwise an
						// intent carrying the same URI and auto-play PendingIntent starts it.
						if (autoPlayPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item1.uri, false, true, autoPlayPendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
				
			// Plain download without auto-play, either through the bound cache service or by
			// starting it with an intent.
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && ! item1.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item1.uri);
						} else {
							final Intent downloadIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item1.uri);
							downloadIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				
				break;
				
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				
				break;
			
			case 14:
				playTrackAt(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			case 15:
				playTrackAt(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
				
			// Restarting the current track seeks the service to 0; for any row the stored cache
			// progress is also reset to 0 when the cache service is bound, and the list is
			// redrawn.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean modified = false;
					boolean d = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (d) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						modified = true;
					}
					
					if (modified) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) a.notifyDataSetChanged();
					}
				}
				break;
			}
				
			// Deletes the cached copy through the bound service, or by starting it with a delete
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item1.uri);
						} else {
							final Intent deleteIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item1.uri);
							startService(deleteIntent);
						}
					}
				}
				
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Any group handled above counts as consumed, even when its guard skipped the work.
		return true;
	}
	
	/**
	 * The request code and row are kept in fields because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads the row from pendingTrackIndex. Request codes 1, 2
	 * and 3 stand for ringtone, notification and alarm.
	 */
	private void handleRingtoneRequest(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		// Without storage write access the method asks for it, either after a rationale dialog or
		// directly, and returns; the ringtone is set later when the grant arrives.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
		
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain first, then ask again once the user agrees
				final String restrictionMessage = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio361463.this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								pendingRequestCode);
							break;
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// A refusal or any other button clears the pending request, so a later
							// grant cannot act on a stale row.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(restrictionMessage, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestCode);
			}
			
			return;
		}
		
		// With access already granted the ringtone is set at once and the pending request cleared.
		switch (requestCode) {
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// Only the first result is checked, since each request asks for one permission; the
		// pending request is cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Stores the pending request, then explains and opens the system write-settings screen for
	 * this package.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		final String restrictionMessage = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
				
					intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
					// Request code 50 is checked in onActivityResult
					startActivityForResult(intent, 50);
					break;
				}
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(restrictionMessage, clickListener, cancelListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is rechecked with canWrite instead of reading resultCode; when granted,
		// the stored request resumes and goes on to the storage check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean canWriteSettings() {
		// Below API 23 write-settings access needs no runtime grant, so it counts as given.
		if (Build.VERSION.SDK_INT >= 23) {
			if (! Settings.System.canWrite(this)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private void setPendingItem(AudioItem item) {
		pendingItem = item;
	}
	
	/**
	 * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
	 * info dialog at the top.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}
	
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The lookup is finished, so neither the task nor the item may be saved or cancelled
		// later.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			// Dialog work is posted through the handler, so it runs as a message on the handler's
			// queue.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog, so the next lookup builds and prepares a new
					// one.
					Audio361463.this.removeDialog(3);
					if (result != null && result != StreamInfo.empty()) {
						final String newline = System.getProperty("line.separator");
						// With a song title, the item title and the song title are separated by a
						// blank line: "T" and "S" give T, two line separators, then S.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// An online value of 0 reads as offline. Any other value reads as online.
						trackInfoShoutcast =
							getString(
								result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
							+ newline
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
							+ newline
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
							+ newline
							+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						// Without stream info only the item title is shown and the stream section
						// stays hidden.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) calls onPrepareDialog, which fills the view from the fields
					// set above.
					showDialog(2);
				}
			});
		}
	}
	
	private boolean isNewBadHtml(String newHtml) {
		// Null never counts as new, so a null URI leads to the empty-info path.
		return newHtml != null && ! newHtml.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		// Dialog 2 is the info view; OK and cancel both clear showingTrackInfo so it is not
		// rebuilt after rotation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
			});
			dialog = builder.create();
			break;
			
		// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running lookup and
		// removes the dialog, so the next showDialog(3) creates and prepares a fresh one.
		case 3: {
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			
			break;
		}
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists; an
			// empty title shows the no-title string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				boolean has;
				// Each section of heading, divider line and text is shown with its value or hidden
				// as a whole when the value is null or empty; the four sections below repeat this
				// pattern.
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				has = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (has) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				has = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (has) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				has = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (has) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				has = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (has) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				has = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (has) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the text has been laid out;
						// applied earlier, the offset could exceed the content height.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			} else {
				return;
			}
		} else if (id == 3) {
			// Preparing dialog 3 is what starts the metadata fetch. Without a pending item, the
			// dialog removal and an error toast are posted instead.
			final AudioItem item = pendingItem;
			// A missing item posts an error runnable instead of starting a lookup.
			if (item == null) {
				if (handler != null) handler.post(new Audio361463_TrackInfoError(this));
				return;
			} else if (item.source.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					setPendingItem(item);
					AssetInfoLoader mtask = new AssetInfoLoader(new Audio361463_StreamInfoListener(this, item));
					metadataTask = mtask;
					mtask.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, StreamInfo.empty());
				}

				return;
			} else {
				setPendingItem(item);
				// A bundled asset is opened as a file descriptor at folder/uri, with the builder
				// folder as fallback when there is no playlist. Example: folder "F" and uri
				// "a.mp3" give "F/a.mp3"; an empty folder leaves just "a.mp3".
				if (item.isAsset()) {
					AssetInfoTask mtask1 = new AssetInfoTask(new Audio361463_TrackInfoListener(this, item));
					metadataTask = mtask1;
					
					try {
						String filename = item.uri;
						String folder = playlist != null
								? playlist.folder
								: "Audio361463/playlist_828664_647284_361463";
						String path = folder != null && ! "".equals(folder) ? folder + "/" + filename : filename;
						mtask1.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						
						metadataTask = null;
						setPendingItem(null);
						
						if (handler != null) {
							handler.post(new Audio361463_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				
				// Any other non-stream item is read through LocalInfoTask using its URI.
				LocalInfoTask mtask2 = new LocalInfoTask(new Audio361463_TrackInfoListener(this, item));
				metadataTask = mtask2;
				mtask2.execute(new String[] { item.uri });
				
				return;
			}
		} else {
			return;
		}
	}
	
	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and telephony present for the ringtone type. The first that fails shows its toast and
		// nothing is started.
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (! item.source.isLiveStream()) {
						// Notification and alarm sounds can be set on devices without a phone
						// radio; only the ringtone type needs one.
						if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
	 * Builds "title (album, artist, year)" from whichever of those parts are non-empty, adds the
	 * URI, and wraps the result in the listening_to string. Example: title T, album A, no artist,
	 * year Y and uri u give "T (A, Y) u". With no title only the URI is used.
	 */
	private String getNowPlayingText(AudioItem playlistItem) {
		String text = "";
		String title, album, artist, year;
		
		boolean hasAlbum, hasArtist, hasYear;
		
		if (playlistItem != null) {
			title = playlistItem.title;
			if (title != null && title.length() > 0) {
				album = playlistItem.album;
				artist = playlistItem.artist;
				year = playlistItem.year;
	
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (playlistItem.hasUri()) {
					if (title.length() > 0) title += " ";
					title += playlistItem.uri;
				}
				
				text = title;
			} else {
				String uri = playlistItem.uri;
				if (uri != null && uri.length() > 0) {
					text = playlistItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		
		// Play hands the playlist to the service and starts it at the playlist's current index, or
		// 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			
			return;
		}
		
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			return;
		}
		
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			return;
		}
		
		if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local index moves and the list is redrawn.
			boolean d = isPlayingPlaylist();
			if (d) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			return;
		}
		
		if (id == R.id.next) {
			boolean d = isPlayingPlaylist();
			if (d) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			return;
		}
		
		// The shuffle indicator toggles between the two modes and confirms the new one with a
		// toast.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
			return;
		}
		
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
			}
			
			return;
		}
	}
	
	private void showRefreshIcon() {
		// The refresh item's action view serves as the spinner; before the menu exists, the
		// request is remembered and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		// The remembered request is cleared either way, so a hidden spinner does not come back
		// when the menu is created.
		startProgressWhenReady = false;
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up again on every call, and stays disabled unless the service is
		// playing this screen's playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null) {
			seekBar.setEnabled(false);
			return;
		} else if (! isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		
		seekBar.setEnabled(true);
		// A position or duration of -1 is shown as "0:00"; the bar's maximum is the duration in
		// the same units as the position.
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int totalDuration = audioService.getDuration();
			if (totalDuration != -1) {
				setTotalTime(TimeFormatter.format(totalDuration));
			} else {
				setTotalTime("0:00");
			}
			
			if (audioService.isPlaying()) {
				// While playing, progressUpdater is posted to run after 1000 ms and keeps
				// rescheduling itself.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		
		// Only user drags seek, and only while the service plays this playlist; updates made in
		// code arrive with fromUser false and are ignored.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress,
					boolean fromUser) {
				if (! fromUser) return;
				if (audioService != null) {
					if (isPlayingPlaylist()) audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		
		// Reached only with a service, so the buttons follow its playing state.
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * The manager reads the JSON playlist file with the given max age and answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes this screen expand the playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.action.LOAD", null, this, Audio361463_PlaylistManager.class);
		
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361463_playlist.json");
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		
		startService(intent);
	}
	
	private void savePlaylist() {
		final Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.action.SAVE", null, this, Audio361463_PlaylistManager.class);
	
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361463_playlist.json");
		
		// The playlist travels through the manager's static setter, since the intent carries only
		// the file name.
		Audio361463_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playMode) {
		// Pause shows only while playing this screen's playlist; in every other case play shows,
		// so exactly one of the two is visible when both exist.
		boolean currentPlaylist = playMode && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleButton(Playlist.ShuffleMode newShuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (newShuffleMode) {
				// Sequential mode tints the shuffle icon with activeColor and shuffle mode with
				// normalColor, so the colour shows which mode is on.
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatButton(Playlist.RepeatMode newRepeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (newRepeatMode) {
				// OFF uses activeColor, while ONE_TRACK switches to the repeat-one icon; ONE_TRACK
				// and ALL_TRACKS end with normalColor.
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the single shared toast gets the new text.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(final String newTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView == null) return;
		totalTimeView.setText(newTime);
	}
	
	private void setCurrentTime(final String newTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView == null) return;
		currentTimeView.setText(newTime);
	}
	
	private void setTrackTitle(final String newTitle) {
		// statusText is updated even when the view is missing, so the saved title stays current.
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView == null) return;
		trackTitleView.setText(newTitle);
	}
	
	private boolean cachedFileExists(String fileName) {
		// Null or empty file names, or an unbound cache service, count as a missing file.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}
	
	private void startBlinking() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping also forces the time visible, so a blink that was in its hidden phase does not
		// leave it invisible.
		if (blinkScheduler != null && currentTimeView != null) {
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain stops when the service or seek bar is gone, or, at the end, when playback
			// is no longer running.
			if (audioService == null) return;
			if (seekBar == null) return;
			
			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				// A position of -1 is written to the bar as is, with "0:00" as the time text.
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	// Toggles the current time display while paused
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the flag after applying it; it starts false, so the first tick
				// hides the time and the next one shows it.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so this screen
			// never shows someone else's progress.
			boolean isPlayingPlaylist = isPlayingPlaylist();
			
			if (! isPlayingPlaylist) return;
			
			if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
				// The state extra is parsed with valueOf, so it must be an exact PlaybackState
				// name.
				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(extra);
				
				switch (playbackState) {
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
					
				// Preparing shows the new title and the pause button early and resets progress,
				// before the track reports its duration.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping blanks the title unless it already shows the no_track text.
					if (statusText != null &&
						! statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
					
				default:
					break;
				}
				
				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			} else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int value = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			} else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title already shows no_track, so a stopped player keeps an
				// empty bar.
				if (value != null && value.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track)))
					{
						value = "";
					}
				} else {
					value = getString(R.string.no_track);
				}
				
				setTrackTitle(value);
			} else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
				// The error message takes the title's place; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when a service exists and
				// either has no playlist or is already on this screen's playlist, so the new one
				// may be handed over without interrupting a different playlist.
				boolean d = ! (audioService == null
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands over its result through a static getter; a null result leaves
				// the screen unchanged.
				Playlist newPlaylist = Audio361463_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Stored preferences override the modes in the loaded file, so the user's last
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					assignPlaylistToService(playlist);
					
					refreshAdapter();
					
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					
					savePlaylist();
					
					if (d) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is built from the resource arrays
				// instead.
				expandPlaylist();
				
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean d = ! (audioService == null
					|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio361463_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					assignPlaylistToService(playlist);
					
					refreshAdapter();
					
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					
					if (d) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshIcon();
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361463.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be an exact PlaylistStatus name; only an expansion error
				// hides the spinner, and other errors leave the screen as it is.
				final String extra = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						hideRefreshIcon();
						break;
						
					case ERROR_SAVING:
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
}
