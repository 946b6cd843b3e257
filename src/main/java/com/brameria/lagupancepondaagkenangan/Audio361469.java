/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, next and previous intents, while broadcasts from that service keep the seek bar,
 * time labels and title up to date. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved as a JSON file by Audio361469_PlaylistManager, which
 * answers through PlaylistManagerReceiver. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist file, unbinds and unregisters them, so those two calls
 * must stay paired. Shuffle and repeat modes live in shared preferences and are copied into both
 * this screen's playlist and the service's playlist. Context menu entries lead to sharing, track
 * info dialogs, cache downloads and a permission chain that ends in SetRingtoneService.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as its own row click and context menu listener for PlaylistAdapter and as the click
 * listener for every transport button, so all user input reaches the handlers in this class.
 */
public class Audio361469 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity with the key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker adSlotHolder = new AndromoActivity.ParentChecker();

    	/**
    	 * Cancelled with interruption allowed and cleared in onStop, so no refresh outlives a
    	 * stopped screen.
    	 */
    	private CacheRefreshTask cacheRefreshTask;
    	private AudioServiceReceiver audioServiceReceiver;
    	private SetRingtoneReceiver setRingtoneReceiver;
    	private PlaylistManagerReceiver playlistManagerReceiver;
    	/**
    	 * All three receivers are registered and unregistered through this LocalBroadcastManager,
    	 * so they only hear broadcasts sent inside the app process through the same manager; it
    	 * must be obtained in onCreate before onStart registers anything.
    	 */
    	private LocalBroadcastManager localBroadCastMgr;
    	/**
    	 * One Toast kept for the life of the screen; showToast changes its text and shows it
    	 * again.
    	 */
    	private Toast toast = null;
    	/**
    	 * Blink phase of the current time label; each blinkRunner tick shows or hides the label by
    	 * this flag and then flips it.
    	 */
    	private boolean blinkOn = false;
    	private TextView timeCurrentView;
    	private SeekBar seekBar;
    	private AudioCacheService audioCacheService;
    	private boolean cacheBound;
    	private CacheLoadTask playlistTask;
    	/**
    	 * On connect it takes the cache service from the binder's serviceRef, marks it bound, then
    	 * selects the shared cache file before merging this screen's own cache file into it;
    	 * disconnect drops the bound flag and the playlist task.
    	 */
    	private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();

                cacheBound = true;
                // The shared cache file is selected first so that the merge of the screen specific
                // file that follows has a target.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio361469_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                cacheBound = false;
                playlistTask = null;
            }
        };

    /**
     * Made by the activity's constructor on the main thread, so runnables posted from track info
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int lastRotation = -1;
    /**
     * Track to start once both the playlist and the service are ready; -1 means none. It comes
     * from the "AutoPlayTrack" extra only on a fresh start and is reset to -1 by whichever of
     * audioConnection or refreshAdapter acts on it first.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for track 0 to be played once both playlist and service exist, when no explicit
     * autoPlayIndex is set; cleared in the same places as autoPlayIndex.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity hands over state for a configuration change and cleared again
     * in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * This screen's playlist; may be null until a resource build or a manager broadcast provides
     * it, and may be replaced by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    @Override
    protected boolean isParentReachable() {
        return adSlotHolder.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361469_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty body, so the base class handling of onUserLeaveHint is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control bar, wires every button to onClick, restores the track info and status
     * fields from a saved bundle, and then either builds the playlist from resources or asks the
     * playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadCastMgr = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361469_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated root keeps the id from its own layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; both there and here the lookup happens only while the field is null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat buttons are kept as locals only; later code finds
        // them again by id when it needs them.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // No null check here, so the audio_main layout must contain R.id.recycler; fixed size lets
        // RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor stays -1 until first resolved, so this lookup runs only once per instance.
        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        // True when the saved state shows the track info dialog was open or a lookup was still
        // running; it later forces a playlist load with a maximum age of 0.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // A non-null saved item means a lookup was in flight when the state was saved, so the
            // dialog counts as requested.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoRequested = true;

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title shown in the control bar; setTrackTitle writes it back into
            // statusText as well.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Both flags are read back so the refresh item and its animation match what they were
            // before recreation.
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Extras are read only on a fresh start; a recreated screen has a bundle, so the autoplay
        // request is not replayed after a rotation.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen chooses the source;
        // otherwise a manager job is already running and its broadcast will deliver the playlist.
        if (!Audio361469_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable reports whether the track list must go through the manager and its
            // file. When false, the playlist is built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio361469_track_types,
                    R.array.Audio361469_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the largest age of a saved playlist file that the load
                // may use; when the info dialog is showing or was requested, 0 is passed instead.
                long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist in memory from the four parallel resource arrays under the
                // fixed asset folder, with modes taken from preferences and the class name as
                // playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio361469/playlist_828664_647284_361469";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio361469_track_files,
                        R.array.Audio361469_track_titles,
                        R.array.Audio361469_track_descriptions,
                        R.array.Audio361469_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();
                // Creating the adapter here is the non-expandable path's only step; expandable
                // playlists reach refreshAdapter through the manager broadcast.
                refreshAdapter();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flag and refresh need are
            // computed here; on recreation they were restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361469_track_types,
                        R.array.Audio361469_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh item may not exist yet, in which case startRefreshAnimation only records
            // progressPending for onCreateOptionsMenu.
            if (Audio361469_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyColorTheme to read the text colour from the toolbar theme instead of using
        // a given accent.
        applyColorTheme(-1);
    }

    /**
     * -1 means not yet resolved; onCreate fills it once and the share text later passes it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Kept until applyColorTheme replaces it with a theme or accent colour.
     */
    private int toolbarColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * Works out two colours and paints the controls: toolbarColor for play, pause, previous, next,
     * title and both time labels, and iconTintColor for the shuffle and repeat indicators. With -1
     * the toolbar theme's text colour is used; otherwise the given accent. iconTintColor starts
     * equal to toolbarColor and is blended through the theme when one resolves.
     */
    private void applyColorTheme(int accentColor) {
        if (accentColor == -1) {
            int themeId =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so toolbarColor keeps its
            // previous value.
            if (themeId != 0) {
                Resources.Theme styleId =
                        ThemeUtils.resolveTheme(this, themeId);
                toolbarColor =
                        ThemeUtils.getTextColor(styleId);
            }
        } else {
            toolbarColor = accentColor;
        }

        // If the theme does not resolve below, the indicators simply share toolbarColor.
        iconTintColor = toolbarColor;
        int themeId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Resources.Theme styleId =
                    ThemeUtils.resolveTheme(this, themeId);
            iconTintColor = ThemeUtils.blend(styleId, toolbarColor);
        }

        ImageView playButton =
                (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton =
                (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);

        TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(toolbarColor);

        ImageView prevButton =
                (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
         ImageView nextButton =
                (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

         TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(toolbarColor);
    }

    private int toolbarSwatchColor;

    /**
     * Called by the base class once a toolbar swatch is known; a swatch of -1 leaves the control
     * bar background alone, but the theme colours are reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyColorTheme(accentColor);
    }

    private static String eventName() {
        // Always yields "audio_event", since the literal is lowercased before the suffix is added.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connect it stores the service, refreshes the playback UI, starts blinking when paused,
     * reconciles this screen's playlist with the service's, runs any pending autoplay and repaints
     * the mode buttons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service makes the time label blink as soon as the screen binds, even before
            // any state broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinkRunner != null)
                    blinkRunner.start();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same non-empty playlist, so this screen
                // adopts the service's instance and both share one object; the service holds
                // nothing, so it receives this screen's playlist; or it holds another non-empty
                // playlist, which stays untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 with autostart off is set every time a playlist is handed
                        // over in this class, so handing a playlist over never starts playback by
                        // itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay runs only here or in refreshAdapter, whichever first has both a
                // playlist and a service; the flags are cleared so it happens once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes the current time label blink while playback is paused; it is started on Paused and
     * stopped, with the label forced visible, on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Shows the label when blinkOn is true and hides it otherwise, then flips the
                // flag, so successive ticks alternate.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * serviceBinding blocks a second bindService call while a bind is still pending; both flags
     * are cleared together after unbinding in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Polls the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posStr = TimeFormatter.format(position);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on every start, so a change made in preferences applies next
        // time the screen is shown.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running; the START
        // action and player type 0 travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls the fields after
        // unregistering, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadCastMgr.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadCastMgr.registerReceiver(setRingtoneReceiver, ringtoneFilter);

        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadCastMgr.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }

        // Runs before the bind finishes; audioConnection calls it again once the service is
        // connected.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status starts a fresh expansion,
     * and a SAVED status reloads the file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio361469_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * The list position is written on every pause, so refreshAdapter can scroll back to it after
     * the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentLayout);
    }

    /**
     * Undoes onStart in the same order of concerns: saves the playlist file, cancels the cache
     * task, unbinds, unregisters every receiver, drops view references and stops both animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The file is not written while the manager is saving or expanding; that job writes or
        // reports the file itself.
        if (playlistExpandable && !Audio361469_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            // serviceBinding is reset with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadCastMgr.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadCastMgr.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadCastMgr.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null trackTitleView makes updatePlaybackUi fetch the now playing text again on the
        // next refresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // The label is forced visible so it is not left hidden by the last blink tick.
        if (blinkRunner != null) {
            blinkRunner.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels a running track info lookup and drops the service reference kept since onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back, with the same spellings, including "LastBad7Html"
     * and "StartProgressWhenActionReady"; any renamed key must be changed in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist skeleton (folder, modes, playlistId) goes through the manager's static current-playlist
     * slot, which must be set before startService. The resource array ids and the file name travel
     * in the intent. SAVE_AFTER_EXPANDING makes the manager write the file when done, and the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio361469_PlaylistManager.class);

        // The skeleton holds no tracks; the array ids in the intent supply them, and folder and
        // playlist id match the resource path in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361469/playlist_828664_647284_361469";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio361469_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361469_track_files);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361469_track_titles);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361469_track_descriptions);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361469_track_types);

        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361469_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager runs asynchronously, so the animation starts right away and is stopped when
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls to the row saved by
     * savePlaylistState, and runs any pending autoplay. Autoplay plays only when the service is
     * stopped, or paused on a different playlist; for example a service paused on this same
     * playlist is left paused, yet the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio361469);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own preference file, separate from the getPrefs file
        // that holds the modes; "listIndex" defaults to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isShared = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isShared))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isShared = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isShared))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist's current index, then, only if the adapter has an item there and the
     * service exists, hands the playlist over and starts the service's play action with the track
     * index. Without a bound service it binds again, and audioConnection later refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null)
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Forces updatePlaybackUi to read the new track's title on its next run.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then stores the enum
     * name under REPEAT_MODE with a synchronous commit; a toast appears only for a non-empty
     * message, so menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getRepeatMode parses this with valueOf, so a stored name must stay a constant of
                // RepeatMode or reading it throws IllegalArgumentException.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * This screen's playlist is reshuffled on every switch to SHUFFLE. The service playlist is
     * reshuffled unless matchesOrder reports true for this screen's playlist; with no playlist
     * here it is always reshuffled. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        // Setting SEQUENTIAL only changes the mode; no reordering is undone here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare against, so the service
                // playlist is always shuffled.
                boolean needsShuffle =
                        playlist != null ? !servicePlaylist.matchesOrder(playlist) : true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode, so
                // constant names must not change.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shared preference file that holds both modes; it is separate from the per-activity file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity",
                        Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the stored repeat mode, OFF when the key is absent; the playlist, then the service,
     * then OFF are used only if no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatString =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when the key is absent, with the same fallback
     * order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeString =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is
     * fully visible, for example in an empty list. That case is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Playback state and current track are stored only when a playlist exists; the
                    // list index is stored in either case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh by their flags, and remembers
     * the refresh item so the refresh animation can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Now that the item exists, an animation asked for earlier through progressPending is
        // started.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL counts as on, and a repeat mode of OFF or any unlisted
     * value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;

                MenuItem selected = shuffleMenu.findItem(menuItemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selected = repeatMenu.findItem(menuItemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text comes from the service when it has a track, else from the playlist's
            // current item, else names the app. For example title "X" with URI "u" gives the
            // listening_to text of "X", then a space and "u"; the no_track placeholder title is
            // left out.
            case R.id.share:
                String toShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            toShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUri()) {
                        if (toShare.length() > 0)
                            toShare += " ";
                        toShare += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (toShare.length() == 0)
                    toShare = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);

                handled = true;
                break;
            // The list position is saved before the expansion, so refreshAdapter can restore it
            // when PLAYLIST_EXPANDED rebuilds the rows.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast msg =
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                msg.show();
                handled = true;
                break;
            // Both shuffle entries leave handled false, so the base class also receives them
            // through the return below.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise they too fall through
                // to the base class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index, kept across the
     * permission dialog and the Settings round trip; -1 means nothing pending, and every path that
     * ends the chain resets both.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;
    /**
     * Root view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved, restored, and reset to 0 whenever a new lookup
     * result is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when tracks must come through the manager and its file; it decides the code paths in
     * onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this screen's,
     * whatever the play state; service actions and broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu: each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected decodes. Invalid positions or a missing
     * playlist add nothing; the ringtone entry appears only on phones.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info and is offered only when the row has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the track index written by populateContextMenu; -1 goes straight to
        // the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        AudioItem item;

        int group = menuItem.getGroupId();
        switch (group) {
            // Groups 1 to 3 start the permission chain. For example a ringtone on track 4 without
            // settings access: requestSettingsPermission(1, 4), the Settings screen,
            // onActivityResult with code 50, requestStoragePermission(1, 4), and finally
            // setAsRingtone(4, TYPE_RINGTONE).
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else
                        requestSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else
                        requestSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else
                        requestSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String toShare = buildNowPlayingText(item2);
                            if (toShare.length() == 0)
                                toShare = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download with autoplay: builds a PLAY intent with track index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file, wraps it in a
            // PendingIntent, and passes it to the bound cache service, or to a DOWNLOAD intent
            // when the cache service is not bound.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID",
                                    currentPlaylist.id);

                        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361469_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);

                        // Loads the same file name that loadPlaylist and savePlaylistToFile use.
                        Intent loadIntent =
                                Audio361469_PlaylistManager.createLoadIntent(this, "Audio361469_playlist.json");
                        // Request codes come from IdGenerator.next() so each download gets its
                        // own PendingIntent. PendingIntent matching ignores extras, so reusing a
                        // request code with flags 0 would return the earlier intent with its old
                        // track index.
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestId, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, sent straight to the bound cache service or as a
            // DOWNLOAD intent; live streams and uncacheable items are skipped.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service holds this playlist and the selected row is its current
            // track; any other row is ignored.
            case 16:
                boolean selectedIsLoaded = false;
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    selectedIsLoaded = true;
                }
                if (selectedIsLoaded) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stops under the same rule as pause: same playlist and the selected row is the
            // current track.
            case 17:
                boolean selectedIsPlaying = false;
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    selectedIsPlaying = true;
                }
                if (selectedIsPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarts a track: for the current track of the service's playlist it seeks to 0 and
            // resets cached progress; for any other row it resets only the cached progress, which
            // needs a bound cache service. Rows are redrawn only when something changed.
            case 18:
                boolean selectedIsPaused = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                    0);
                        selectedIsPaused = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                0);
                        selectedIsPaused = true;
                    }
                    if (selectedIsPaused) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or sends a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(item.uri);
                        else {
                            Intent deleteIntent =
                                    new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group, even one whose checks failed, consumes the selection.
        return true;
    }

    /**
     * Records the pending action, then either asks for storage permission, showing a rationale
     * dialog first when the system suggests it, or acts at once when permission is already held.
     * The request code equals the action code, so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(int permissionRequestCode,
                                          int trackIndex) {
        pendingPermissionA = permissionRequestCode;
        pendingPermissionB = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestString =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequestString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons: positive requests the
                                // permission with the stored code, while negative or any other
                                // button clears the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio361469.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingPermissionA);
                                        break;
                                    default:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, permissionRequestCode);
            }
        } else {
            // Permission already held, so the action runs now and the pending fields are cleared;
            // no result callback will come.
            switch (permissionRequestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionA = -1;
            pendingPermissionB = -1;
        }
    }

    /**
     * Both buttons share one click listener and tell themselves apart by the button id, while
     * cancelling by back or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the request code back to a ringtone type and uses the stored track index; grantResults
     * is empty when the request was interrupted, which counts as a refusal. Codes other than 1 to
     * 3 go to the base class, and the pending fields are always cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    /**
     * Stores the pending action and asks, through a confirm dialog, to open the system page that
     * grants settings write access for this package; the answer returns in onActivityResult with
     * request code 50.
     */
    private void requestSettingsPermission(int permissionRequestCode,
                                           int trackIndex) {
        pendingPermissionA = permissionRequestCode;
        pendingPermissionB = trackIndex;
        String permissionRequestString =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequestString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                });
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned without a check.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);

        return granted;
    }

    /**
     * Last stream URI recorded as not giving usable info; a live stream whose URI equals it gets
     * empty info without a new lookup. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info lookup is pending; non-null at save time makes onCreate treat the dialog as
     * requested.
     */
    AudioItem pendingItem;
    AudioInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; cleared by its OK button or by cancelling it, and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state, then on the UI thread replaces progress dialog 3 with info dialog
     * 2. For title "A" and stream song "B" the title becomes "A", two line separators, then "B";
     * stream results add online status, listeners, peak, maximum and bitrate lines. Artist, album
     * and year are blanked so onPrepareDialog hides their rows.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null or empty result shows just the item title, and the empty stream text
                    // hides the stream section.
                    if (result == null
                            || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl =
                                System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title
                                    + nl + nl + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero online value reads as online.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast += nl
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null input gives false.
     */
    private boolean hasChangedHtml(String html) {
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    /**
     * Dialogs are managed by id: 2 shows track info and 3 is the indeterminate progress shown
     * during a lookup. Each is created once and refilled by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so the next request creates a fresh one; with no running task nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the title and hides the artist, album, year, stream and description
     * rows whose text is empty. For dialog 3 it starts the lookup that fits the item, so preparing
     * the progress dialog is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoView2 =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the no-title string in place of a blank line.
                    if (trackInfoView2 != null)
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackInfoView2.setText(trackInfoTitle);
                        else
                            trackInfoView2.setText(getString(R.string.track_has_no_title));

                    View labelView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView =
                            trackInfoView.findViewById(R.id.artist_line);
                    View trackView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.VISIBLE);
                        if (trackView != null) {
                            ((TextView) trackView).setText(trackInfoArtist);
                            trackView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.GONE);
                        if (trackView != null)
                            trackView.setVisibility(View.GONE);
                    }

                    labelView =
                            trackInfoView.findViewById(R.id.album_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.album_line);
                    trackView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.VISIBLE);
                        if (trackView != null) {
                            ((TextView) trackView).setText(trackInfoAlbum);
                            trackView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.GONE);
                        if (trackView != null)
                            trackView.setVisibility(View.GONE);
                    }

                    labelView =
                            trackInfoView.findViewById(R.id.year_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.year_line);
                    trackView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.VISIBLE);
                        if (trackView != null) {
                            ((TextView) trackView).setText(trackInfoYear);
                            trackView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.GONE);
                        if (trackView != null)
                            trackView.setVisibility(View.GONE);
                    }

                    labelView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    trackView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.VISIBLE);
                        if (trackView != null) {
                            ((TextView) trackView).setText(trackInfoShoutcast);
                            trackView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.GONE);
                        if (trackView != null)
                            trackView.setVisibility(View.GONE);
                    }

                    labelView =
                            trackInfoView.findViewById(R.id.description_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.description_line);
                    trackView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.VISIBLE);
                        if (trackView != null) {
                            ((TextView) trackView).setText(trackInfoDescription);
                            trackView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; only
                            // the description branch restores the saved offset.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (separatorView != null)
                            separatorView.setVisibility(View.GONE);
                        if (trackView != null)
                            trackView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up by URI unless the URI equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.source.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;

                            AssetInfoLoader task =
                                    new AssetInfoLoader(new Audio361469_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{
                                    item.uri
                            });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        AudioInfoTask metadataTask;
                        if (item.isAsset()) {
                            metadataTask =
                                    new AssetInfoTask(new Audio361469_TrackInfoListener(this, item));
                            trackInfoTask = metadataTask;
                            try {
                                AssetFileDescriptor assetFileDescriptor;
                                String assetFilename = item.uri;
                                // The asset path joins folder and file name: folder
                                // "Audio361469/playlist_828664_647284_361469" and uri "song.mp3"
                                // open "Audio361469/playlist_828664_647284_361469/song.mp3"; an
                                // empty folder leaves the uri as is.
                                String assetFolder = playlist != null
                                        ? playlist.folder
                                        : "Audio361469/playlist_828664_647284_361469";
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetFilename = assetFolder + "/" + assetFilename;
                                assetFileDescriptor = getAssets().openFd(assetFilename);
                                metadataTask
                                        .execute(new AssetFileDescriptor[]{
                                                assetFileDescriptor
                                        });
                            } catch (IOException ioe) {
                                // On a failed open the lookup state is cleared and a fallback
                                // runnable is posted to the handler so the dialog still gets an
                                // answer.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio361469_TrackInfoFallback(this, item));
                            }
                        } else {
                            // Non-asset, non-stream items are read by LocalInfoTask using the item
                            // URI.
                            metadataTask =
                                    new LocalInfoTask(new Audio361469_TrackInfoListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{
                                    item.uri
                            });
                        }
                    }
                } else if (handler != null)
                    handler.post(new Audio361469_TrackInfoError(this));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the chain after the Settings screen: with access granted, a still pending action
        // moves on to the storage permission step; without it the action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionA != -1 && pendingPermissionB != -1)
                    requestStoragePermission(pendingPermissionA, pendingPermissionB);
            } else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the path
     * the cache service gives for the name exists on disk.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        Audio361469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // Cached files are kept only while CacheSettings.isCacheEnabled() is true.
                // Queued downloads start only while CacheSettings.isAutoDownloadEnabled() is true.
                boolean cacheUpdateAllowed = CacheSettings.isCacheEnabled();
                boolean cacheDownloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // With a service present the loop also matches play states; without one only the
                // kept and downloaded rules run.
                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playingPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(cacheUpdateAllowed && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUpdateAllowed && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.status;

                                // Queued items start downloading only while auto download is on
                                // and the track is cacheable and not live; a PLAYING or STREAMING
                                // mark on anything other than the service's current track of this
                                // playlist becomes STOPPED.
                                if (cacheDownloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream())
                                        activity.audioCacheService.download(playlistItem.uri);
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change when stopped.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // continue skips the changed flag for items that already match
                                    // the rules.
                                    if (cacheUpdateAllowed && activity.isCachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemKeep(uri,
                                            false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheUpdateAllowed && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records
     * progressPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared whether or not an item exists, so a stopped animation is not
     * replayed when the menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Hands a freshly loaded playlist to the service and carries the service's position over to
     * it. Position is carried only when the service's playlist is not matches this screen's
     * playlist. If it also fails isSamePlaylist with the loaded one, the method returns and leaves
     * the service untouched. A service with no playlist simply receives the loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceCurrentPlaylist =
                    audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.prepare();
                if (!serviceCurrentPlaylist.matches((Object) playlist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's own index is trusted only if it points at the same item as the
                    // service's current track; otherwise the track is found in the loaded playlist
                    // by item, then by URI. For example index 3 holding another item, with the
                    // track found at 5, moves the loaded playlist to 5.
                    int serviceTrackIndex = serviceCurrentPlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(serviceCurrentPlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentServiceTrack =
                                audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            serviceTrackIndex = loadedPlaylist.indexOf(currentServiceTrack);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex =
                                        loadedPlaylist.indexOfUri(currentServiceTrack.uri);
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(serviceTrackIndex))
                        loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                }

                // The loaded playlist copies the service's playback state so saved state and UI
                // read it correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The loaded playlist replaces the service's in every case that reaches this line,
            // with startIndex reset.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist becomes this screen's playlist with
     * the persisted modes, is synced into the service and shown; NOT_LOADED starts an expansion;
     * an ERROR with ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();

            boolean isCurrent;
            if ("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isCurrent = false;
                if (audioService != null) {
                    // isCurrent is computed before the playlist field is replaced, so it compares
                    // the service against the previous playlist; a service with no playlist also
                    // counts.
                    isCurrent = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio361469_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // After a load the playlist is written back so the file keeps the synced
                    // state; the expanded path skips this because SAVE_AFTER_EXPANDING already
                    // made the manager save it.
                    savePlaylistToFile();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blink, as in audioConnection.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState =
                                audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                            if (blinkRunner != null)
                                blinkRunner.start();
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrent = false;
                if (audioService != null) {
                    isCurrent = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio361469_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Cached lookups; code that sets trackTitleView to null forces the title to be fetched again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeTotalView;
    /**
     * Last title shown, saved and restored with the screen; the Stopped and now playing handlers
     * compare it with the no_track string.
     */
    private String statusText;

    /**
     * Picks the indicator icon and tint for a repeat mode: OFF shows the repeat icon in
     * iconTintColor, ONE_TRACK the repeat-one icon in toolbarColor, and ALL_TRACKS the repeat icon
     * in toolbarColor, so active modes stand out from off.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatDrawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOneDrawable =
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOneDrawable);
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllDrawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatAllDrawable);

                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultDrawable);
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL or any other value shows the shuffle icon in iconTintColor; SHUFFLE only
     * recolours the current icon with toolbarColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleDrawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(defaultDrawable);
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when the service is playing this screen's playlist and play otherwise; for
     * example a service playing a different playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = false;
        if (isPlaying) {
            if (isPlayingPlaylist())
                playingPlaylist = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast's text is replaced, so quick repeated
     * taps update one toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes the transport buttons. Play hands over the playlist and starts from its current
     * index, or 0 without a playlist. Previous and next go to the service when it holds this
     * playlist; otherwise they only move the local playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrackIndex = 0;
                if (playlist != null)
                    currentTrackIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent playIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent playIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toast =
                        getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
            } else {
                String toast =
                        getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    String toast =
                            getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                    break;
                case ONE_TRACK:
                    // The toast variable declared in the OFF case is in scope for the whole switch
                    // block, so later cases assign it without declaring it again.
                    toast  = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                    break;
                case ALL_TRACKS:
                    toast  = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toast);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Each text setter finds its view once and keeps it; setTrackTitle also records statusText,
     * which is saved with the screen.
     */
    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Finds the seek bar again and enables it only when the service holds this playlist; then sets
     * range, position and both time labels, starts the polling loop while playing, and attaches a
     * listener that seeks only on user drags. Otherwise the bar stays disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is filled from the service only when the view reference was
                    // dropped, so a title already shown is not overwritten here.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position of -1 shows the bar at 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posStr = TimeFormatter.format(position);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String durStr = TimeFormatter.format(duration);
                        setTotalTimeText(durStr);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Changes made by code, like the polling loop, are ignored; user drags
                        // seek only while the service holds this playlist, though the time label
                        // follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.action.LOAD",
                        null, this, Audio361469_PlaylistManager.class);

        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361469_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The manager's static slot must hold this playlist before startService, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent =
                new Intent("com.brameria.lagupancepondaagkenangan.Audio361469.PlaylistManager.action.SAVE",
                        null, this, Audio361469_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361469_playlist.json");
        Audio361469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to service broadcasts only while the service holds this playlist. State changes
     * switch the buttons, the blink and the progress display, position changes move the seek bar,
     * title changes update the control bar and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr =
                        intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf rejects null or
                // unknown names with an exception.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;
                    case Playing:
                        // A full refresh also restarts the progress polling loop, since that loop
                        // only reposts while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it is missing or already the
                        // no_track text, which is kept.
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row shows its current play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(posStr);
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; while stopped, a real title is blanked unless
                // the bar already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Builds "listening to" text, e.g. title "T", album "A", artist "R" gives "T (A, R)", and
     * artist "R" with year "Y" gives "T (R, Y)". An item with a URI appends a space and its URI. Without
     * a title only the URI is used, and a null track leaves the text empty before it is wrapped.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album with year but no artist gives "T (A, Y)"; year alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title
                                    + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", "
                                    + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title + ", "
                                    + year;
                        }
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (track.hasUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }

                nowPlayingText = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = track.uri;
            }
        }

        // The result is always wrapped in listening_to, even when the inner text stays empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Counts a device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager at all it answers true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        boolean isPhone = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                isPhone = false;
        }

        return isPhone;
    }

    /**
     * Checks that external storage is mounted, that the index names an item, that the item is not
     * a live stream and that a ringtone is only set on a phone; it then hands item, folder and
     * type to SetRingtoneService. Each refusal shows a toast naming the sound type.
     */
    private void setAsRingtone(int trackIndex,
                               int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(trackIndex))
                    currentItem = playlist.getItem(trackIndex);

                if (currentItem != null) {
                    if (currentItem.source.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM",
                            currentItem);
                    ringtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName =
                        getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName =
                        getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName =
                        getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Feature switches, all true here: the first four decide which context menu entries appear and
     * which handlers act, and shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Replaced in onStart from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set when audioConnection connects, kept after disconnect and unbinding, and set to null only
     * in onDestroy.
     */
    private AudioService audioService;
}
