/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService handles
 * downloads. The playlist is either built at once from four parallel resource arrays or, when it
 * is expandable, loaded and expanded by the playlist manager service, whose broadcasts swap the
 * new playlist into the adapter and the playback service. Service broadcasts about state,
 * position, now-playing text and errors update the seek bar, time labels and title, but only while
 * the service plays this same playlist. Context menu actions can set a track as a ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted; they
 * can also share a track, show its info through a progress dialog followed by a result dialog, or
 * manage its cached copy. Shuffle and repeat modes, the list position and the playback state are
 * kept in shared preferences.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why updateAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio361455 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set only when the playback service connects and cleared in onDestroy, so it stays null until
	 * the bind completes; callers check it before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Set when bindService is called and cleared in onStop. Together with serviceBound, it stops
	 * onStart from binding a second time while a bind is still in progress.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. It is replaced by the service's own instance when both are the same
	 * playlist, and by the manager's playlist after a load or an expansion.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state, so the title
	 * survives recreation.
	 */
	private String statusText;

	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Stays -1 until onCreate resolves it. It supplies the app name for share text when no track
	 * text is available.
	 */
	int fallbackNameId = -1;

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These four flags gate the context menu entries and their handlers. All of them start as
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	private boolean playlistExpandable;

	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xdf. applyToolbarColors replaces it with the toolbar theme's text
	 * colour when that resolves.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	/**
	 * True while track info dialog 2 is on screen. When restored as true, onCreate starts playlist
	 * expansion with a max age of 0.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the track info scroll view. onSaveInstanceState saves it and
	 * onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. Saving it lets a recreated activity delay the playlist
	 * load, and lets onPrepareDialog(3) restart the fetch.
	 */
	AudioItem pendingItem;
	AudioInfoTask pendingTask;
	/**
	 * A stream uri equal to this value skips the network lookup in onPrepareDialog and shows empty
	 * info instead. The field is volatile, so a write made on another thread is visible here.
	 */
	volatile String lastBadHtml;

	private boolean blinkOn = false;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private CacheLoadTask cacheControl;
	private CacheStateTask cacheStateTask;

	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;

	/**
	 * Created with the activity, so posted runnables run on its thread. It carries dialog changes
	 * made from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Asks for track 0 to play once both the service and the playlist are ready. onCreate resets
	 * it, and it is cleared once it has been used.
	 */
	private boolean startPlaybackPending;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;

	private boolean retainingInstance;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the settings screen; -1 means nothing is pending. The type also
	 * serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by the
	 * first of onServiceConnected or updateAdapter that can play it.
	 */
	private int autoPlayIndex = -1;

	private int displayRotation = -1;

	/**
	 * A single reused toast, so each new message replaces the text of the one shown before.
	 */
	private Toast toast = null;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Adopts the service's playlist when it is the same one and not empty. A null or empty
		// service playlist gets the activity's instead, while a different non-empty one is left as
		// it is. Pending autoplay then runs, and autoPlayIndex wins over startPlaybackPending.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder that holds a reference to the service, and get()
			// unwraps it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing one instance keeps the list's current index and state identical
						// to the service's.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioAdapter != null)
						{
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Both flags are cleared here, so the autoplay happens once per launch even if the
				// service reconnects.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateIndicators();
		}

		// Only the flag is reset. audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Selects the shared cache file first and then merges this activity's own cache file into
		// it, so the merge targets the selected file.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio361455_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheControl = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null)
			{
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the current-time label. It reschedules
	 * itself every 1000 ms only while the service is playing, and updatePlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, so the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361455_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio361455_activity_title);

		// The stub is replaced by the music controls layout. NO_ID keeps the inflated root's own
		// id, so later lookups by R.id.music_controls can find it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}
		
		// The buttons are looked up only if they are not cached yet, and each gets this activity
		// as its click listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; no null check follows.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1) fallbackNameId = AppUtils.getAppNameResId(this);

		boolean delayLoad = false;
		// delayLoad becomes true when the track info dialog was showing or an info fetch was
		// pending, so the expansion below gets a max age of 0 rather than 86400000 ms (24 h).
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			delayLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) delayLoad = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not autoplay the same
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is not already loading or expanding, the playlist is set up now.
		// Otherwise a request is in progress and its broadcast will deliver the playlist.
		if (!Audio361455_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361455_track_types,
					R.array.Audio361455_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				boolean expand = !showingTrackInfo && !delayLoad;

				loadPlaylist(expand ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the four parallel resource
				// arrays, with the stored shuffle and repeat modes and this class's name as its
				// id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio361455/playlist_828664_647284_361455";
				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio361455_track_files,
						R.array.Audio361455_track_titles,
						R.array.Audio361455_track_descriptions,
						R.array.Audio361455_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();

				updateAdapter();
			}
		}
		else
		{
			// On recreation the bundle already restored needRefresh and playlistExpandable, so
			// they are only computed for a fresh start.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio361455_track_types,
						R.array.Audio361455_track_files);
			}
			// The refresh spinner resumes if an expansion is still running.
			if (Audio361455_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Color.WHITE makes applyToolbarColors take the tint from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Treats Color.WHITE as no explicit colour: the primary tint then comes from the toolbar
	 * theme's text colour if the theme attribute resolves, and otherwise keeps its current value.
	 * The secondary tint blends that theme with the primary tint. Play, pause, previous, next,
	 * title and time labels get the primary tint; shuffle and repeat get the secondary tint.
	 */
	private void applyToolbarColors(int toolbarTextAndIconColor) {
		if (toolbarTextAndIconColor == Color.WHITE) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) primaryTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
		} else {
			primaryTint = toolbarTextAndIconColor;
		}
		secondaryTint = primaryTint;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			secondaryTint = ThemeUtils.blend(ThemeUtils.resolveTheme(this, resId), primaryTint);

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryTint);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextAndIconColor) {
		// A white background is ignored, so the controls keep their background. The text and icon
		// colour is applied in either case.
		if (toolbarBackgroundColor != Color.WHITE) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarTextAndIconColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to the playback service once and registers the three local receivers. Each receiver is
	 * registered only while its field is null, and onStop unregisters it and nulls the field, so
	 * every start and stop pair leaves exactly one registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Player type 0 goes with the bind intent. BIND_AUTO_CREATE creates the service if it
			// is not running yet.
			Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			// LocalBroadcastManager delivers only broadcasts sent within this process.
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// This runs before the bind completes, so it usually just disables the seek bar.
		// onServiceConnected refreshes the UI again.
		updatePlaybackUi();
	}

	/**
	 * For expandable playlists, asks the manager what state it was left in: an EXPANDED state
	 * starts a new expansion, and a SAVED state loads the file if it is at most 86400000 ms (24 h)
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus loadStatus = Audio361455_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (loadStatus == PlaylistStatus.SAVED) loadPlaylist(86400000L);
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

	/**
	 * Stores the list position and the playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * releases the service, the receivers and the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio361455_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound)
		{
			// Both flags are reset, so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again by setTrackTitle and updatePlaybackUi after the next
		// start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// Blinking stops and the time view is made visible, so it is never left hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled, so it cannot post into a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance is true between a configuration change and the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the bundle gets no TrackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist shell holding the folder, modes and id, then asks it to fill
	 * the shell from the four resource arrays and save the result to the JSON file. The result
	 * arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361455_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio361455/playlist_828664_647284_361455";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio361455_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361455_track_files);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361455_track_titles);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361455_track_descriptions);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361455_track_types);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361455_playlist.json");
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the stored list index. Pending autoplay runs only when the service is stopped, or paused
	 * on another playlist, so an ongoing session on this playlist is not interrupted.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361455));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			int listPos = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listPos);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayIndex);
				// autoPlayIndex is consumed even when playback was not started.
				autoPlayIndex = -1;
			}
			else if (startPlaybackPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
			}
			else
			{
				// With nothing pending there is nothing left to clear.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the index in the playlist, takes the item from the adapter and returns if the
	 * adapter has none at that index. It then hands the playlist to the service and starts the
	 * play action with TRACK_INDEX. startService keeps the service running beyond the bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem) adapter.getItem(index);
		if (item == null) return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView makes updatePlaybackUi read the title from the service again.
			titleView = null;

			// If the service is not bound, the same intent also binds it, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, unlike getPreferences, which
	 * holds this activity's list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then persists it with
	 * commit, which writes synchronously. A toast appears only for a non-empty message: the menu
	 * passes null and the button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
	
		if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
	}

	/**
	 * Shuffles the activity playlist when turned on. The service's playlist gets the mode too, but
	 * it is shuffled again only when no activity playlist exists or matchesOrder reports a
	 * different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.matchesOrder(playlist)) servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
	}

	/**
	 * Reads the stored name, defaulting to OFF. Enum.valueOf never returns null and throws on an
	 * unknown name, so the fallback to the playlist's or the service's mode runs only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}

		if (repeatMode == null)
		{
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null) repeatMode = audioService.getRepeatMode();
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the stored shuffle name, defaulting to SEQUENTIAL. Like getRepeatMode, it falls back
	 * to the playlist or the service only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null) shuffleMode = audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row, the playlist's playback state and its current
	 * index. updateAdapter scrolls back to that row.
	 */
	private void savePreferences()
	{
		if (layoutManager == null) return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION means no row is completely visible, so position 0 is stored instead.
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Pins share to the action bar with its icon, or removes it. The refresh item is kept only
	 * when needRefresh is set, and a refresh animation requested earlier is replayed now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the current mode. Any shuffle mode other than SEQUENTIAL
	 * counts as on, and an unknown repeat mode maps to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				boolean isOn = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? false : true;
				MenuItem item = shuffleSubMenu.findItem(isOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int menuResId;
				switch (currentRepeatMode)
				{
					default:
					case OFF:
						menuResId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(menuResId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. The shuffle items are not marked handled, so they also reach
	 * super; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved first, and expandPlaylist then starts the spinner.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Share text prefers the service's now-playing text plus the item uri: text "X" and
			// uri "u" give listening_to("X") followed by " u". The no_track placeholder is
			// skipped. Without a service track, the playlist's current item is used, and the app
			// name is the last fallback.
			case R.id.share:
			{
			    String s = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUri())
					{
						if (s.length() > 0) s = s + " ";
						s = s + item2.uri;
					}
                }
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					s = getListeningText(currentItem);
				}
				if (s.length() == 0) s = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is known and plays the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id encodes the track position. onContextItemSelected reads both back. The ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id, using the item id as the track position. Every listed group
	 * returns true, even when its guarded action did not run.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Sound groups check write-settings permission first, then storage permission;
			// requestWriteSettings continues through onActivityResult.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							String s = getListeningText(trackItem);
							if (s.length() == 0)
								s = getString(R.string.listening_to,
										AppUtils.getAppName(this, fallbackNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			}

            // The item is stored before showDialog(3), because onPrepareDialog reads pendingItem
            // to start the fetch.
            case 6:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						trackItem.source.isLiveStream();
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}

			// Downloads a cacheable, non-live track and plays it afterwards. The play intent
			// carries the track index, playlist id, manager prefix, title and a pending load
			// intent, so the service can reload the JSON playlist.
			case 11:
			{
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream())
					{
						// IdGenerator supplies fresh request codes, so these PendingIntents are
						// not matched with ones created earlier.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", Audio361455_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
						}
						Intent loadIntent = Audio361455_PlaylistManager.createLoadIntent(this, "Audio361455_playlist.json");
						playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Playback starts once the download has completed.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null)
						{
							// A bound cache service is called directly; otherwise the download is
							// started through an intent.
							if (cacheService != null) {
								cacheService.downloadFile(trackItem.uri, false, true, service);
							} else {
								Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
								intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", service);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
                }
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri);
						} else {
							Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}

			case 14:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case 15:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			// Restarting the current track seeks to 0. The stored cache progress is reset for any
			// track, and the list is redrawn only if that reset happened.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
			    if (playlist != null) {
			        AudioItem trackItem = playlist.getItem(itemId);
			        if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
			    break;
			}

            default:
                return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The type doubles as the permission request code. If storage permission is already granted,
	 * the sound is set at once and the pending values are cleared. Otherwise a rationale dialog or
	 * the system prompt follows, and onRequestPermissionsResult continues.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is read when OK is pressed, so the request code
								// matches the type stored above.
								ActivityCompat.requestPermissions(Audio361455.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = (new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * On a grant for code 1, 2 or 3, the pending track becomes that sound type; for example,
	 * ringtone on track 4 gives code 1 and setAsSound(4, TYPE_RINGTONE). The pending values are
	 * cleared afterwards, whether permission was granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks before opening the system write-settings screen for this package with request code 50.
	 * Cancel or dismissal clears the pending values.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = (new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Before API 23 (M) there is no runtime check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
	 * info dialog at the top.
	 */
	void clearTrackInfo() {
		// Drops the finished lookup, so it is neither saved nor restarted, and resets the scroll
		// offset so the next info dialog opens at the top.
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Posts the dialog work through handler, so it runs on the activity's thread whatever thread
	 * calls this. The progress dialog is removed, the fields are filled and dialog 2 is shown
	 * scrolled to the top.
	 */
	void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri counts as not new, and so does a uri equal to lastBadHtml. Any other value is
	 * new.
	 */
	private boolean isNewHtml(String html) {
		if (html == null) return false;
		return !html.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState, and closing it with OK or back clears showingTrackInfo. Dialog 3 is
	 * the progress dialog: cancelling it aborts the task and removes the dialog, so the next
	 * showDialog(3) creates and prepares it again.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =  new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
												int which) {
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

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2, each optional field hides its heading, divider line
	 * and text together when empty, and the title falls back to track_has_no_title. For dialog 3,
	 * it starts the info fetch for pendingItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							textView.setText(trackTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (viewLine != null) viewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (viewLine != null) viewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (viewLine != null) viewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (viewLine != null) viewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it happens after the dialog's content
								// has been laid out.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (viewLine != null) viewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams are queried over the network unless the uri equals lastBadHtml.
					// In that case empty info is shown at once.
					if (item.source.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							AssetInfoLoader task = new AssetInfoLoader(new Audio361455_StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(item.uri);
						}
						else
						{
							onTrackInfoReady(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(new Audio361455_TrackInfoListener(this, item));
							pendingTask = task;
							try
							{
								// Asset paths are prefixed with the playlist folder when the
								// folder is non-empty: folder "F" and uri "a.mp3" open "F/a.mp3".
								String path = item.uri;
								String folder = playlist != null
										? playlist.folder
										: "Audio361455/playlist_828664_647284_361455";
								if (folder != null && !"".equals(folder)) path = folder + "/" + path;
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still ends the flow. The fallback
								// is posted, which removes the progress dialog and shows only the
								// item's title and description.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio361455_TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							// Items that are neither live streams nor assets are read by their uri
							// through LocalInfoTask.
							LocalInfoTask task = new LocalInfoTask(new Audio361455_TrackInfoListener(this, item));
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch. The removal and an error
					// toast are posted because the dialog is still being prepared.
					if (handler != null)
					{
						handler.post(new Audio361455_TrackInfoError(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen moves on to the storage step only if writing is
		// now allowed and a request is still pending. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that a ringtone has telephony. It then
	 * hands the item, folder and type to SetRingtoneService, and each failed check shows its own
	 * toast.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		String ringtoneLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneLabel;
	}

	/**
	 * Builds the share text. For example, title "Song", empty album, artist "Band" and station
	 * "Radio" give "Song (Band, Radio)", followed by " " and the uri when the item has one.
	 * Without a title the uri alone is used, and with neither, listening_to gets an empty string.
	 */
	private String getListeningText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String tag = title;
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast)
				{
					tag = title + " (";
					if (hasAlbum)
					{
						tag += album;
						if (hasArtist)
						{
							tag += ", " + artist;
						}
						if (hasShoutcast)
						{
							tag += ", " + shoutcast;
						}
					}
					else if (hasArtist)
					{
						tag += artist;
						if (hasShoutcast)
						{
							tag += ", " + shoutcast;
						}
					}
					else
					{
						if (hasShoutcast)
						{
							tag += shoutcast;
						}
					}
					tag += ")";
				}

				if (item.hasUri())
				{
					// Here tag starts with a non-empty title, so a space always separates it from
					// the uri.
					s = (tag.length() > 0 ? tag + " " : tag) + item.uri;
				}
				else
				{
					s = tag;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
	 * Previous and next go through the service only when it plays this playlist; otherwise they
	 * just move the local selection and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio361455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio361455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
			}
		}
	}

	/**
	 * Shows the spinner by expanding the refresh item's action view. If the menu does not exist
	 * yet, refreshPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			refreshPending  = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar on every call, since onStop nulls it. The seek bar is enabled only
	 * when the service plays this playlist; its maximum and progress come from the service, and a
	 * duration or position of -1 shows 0:00. The progress updater starts while playing, and the
	 * seek listener is installed again on each call.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null titleView means the title was invalidated, so the service's
					// now-playing text is loaded.
					if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist if it is at most maxAge ms old. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.action.LOAD", null, this, Audio361455_PlaylistManager.class);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361455_playlist.json");
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.action.SAVE", null, this, Audio361455_PlaylistManager.class);
		intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361455_playlist.json");
		Audio361455_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// playVisible is true when playback is running on this playlist. Play is then hidden and
		// pause shown; in every other case the reverse.
		boolean playVisible = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on uses the primary tint and off uses the secondary tint, and any other mode is
	 * drawn as off.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Off uses the plain icon with the secondary tint. One-track uses the repeat-one icon and
	 * all-tracks the plain icon, both with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored. The single toast is created on first use and updated
	 * afterwards.
	 */
	private void showToast(String msg)
	{
		if (msg == null || msg.length() <= 0) return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	private void setTotalTime(String s)
	{
		// Both time views are looked up lazily and cached; a missing view is skipped without
		// error.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(s);
	}
	private void setCurrentTime(String s)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	private void setTrackTitle(String s)
	{
		// statusText is recorded even when no title view exists, so saved state still carries it.
		statusText = s;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(s);
	}

	private boolean isCachedFileAvailable(String path)
	{
		// Maps the cache file name to a path through the service and checks that the file exists.
		// False when the cache service is unbound or the name is empty.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Real stream info, compared by reference with StreamInfo.empty(), gives a title of the item
	 * title, a blank line and the song title: "Radio" and "Hit" give "Radio", newline, newline,
	 * "Hit". A five-line block follows: online state, current and unique listeners, peak, max and
	 * bitrate. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}
			trackShoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null) blinkTimer.start();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands the given playlist to the service and keeps the service's current track selected
		// in it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist))
				{
					// When the service's playlist matches neither the activity's nor the new one,
					// the service keeps its own and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the item is searched in the new playlist, first as an item
					// and then by uri; an item that moved from 3 to 5 is found at 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. After a load or an expansion, the manager's playlist
	 * replaces the activity's, gets the stored modes, is synced with the service and is shown; a
	 * loaded playlist is also saved. NOT_LOADED starts an expansion, and an expansion error only
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// This is decided before the playlist is replaced, because the comparison needs
				// the old one. With no service playlist the update still happens.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio361455_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateIndicators();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio361455_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brameria.lagupancepondaagkenangan.Audio361455.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name it does not know.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes switch the
	 * buttons, the blinking and the progress, then redraw the list; position, now-playing text and
	 * error broadcasts update the seek bar and the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
				intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// On stop, the title is cleared unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing calls updatePlaybackUi, which restarts the one-second progress
					// updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar to 0.
					int position = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, new text is blanked unless the title currently
					// shows no_track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
				if (errorMsg != null) setTrackTitle(errorMsg);
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The activity whose playlist, cache service and audio service are read by the background
		 * pass.
		 */
		Audio361455 activity;

		/**
		 * Reconciles each item on a background thread. A kept item loses keep when caching is off
		 * or its file is gone; an unkept DOWNLOADED item becomes kept if its file exists and is
		 * otherwise reset to NONE. With a service, QUEUED items are downloaded when auto-download
		 * is on and the item is cacheable and not live; PLAYING or STREAMING on a non-current item
		 * becomes STOPPED, and the current item mirrors the player.
		 */
		@Override
		protected final Boolean doInBackground(Void... ignored) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity
							.audioService.getPlaylist());

					// When the service plays another playlist, current is AudioItem.empty().
					// isCurrent is only used together with samePlaylist.
					AudioItem current = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrent = item.matches(current);

							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemKeep(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
											activity.cacheService.setItemKeep(uri, true);
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemKeep(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
											activity.cacheService.setItemKeep(uri, true);
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
