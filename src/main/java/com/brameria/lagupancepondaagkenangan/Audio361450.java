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

public class Audio361450
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used as the max age when loading the saved
     * playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate reads the station index from AppUtils.
     */
    int stationIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int backgroundColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBound = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Order matters here: the controls are bound first, and only then are the local and
        // service playlists reconciled and any pending autoplay started.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindPlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service has no list or an empty one, it gets the local list without
                // starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance. Index, modes and state are then shared, and the adapter is pointed
                    // at that instance.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null)
                        pa.setPlaylist(playlist);
                }
                // A track index from the launching intent wins over a plain autoplay request. Both
                // are cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True from the bind call until onStop unbinds, so onStart does not bind twice.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the activity's own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio361450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped with the connection, so nothing keeps waiting on the lost
            // service.
            pendingLoader = null;
        }
    };
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * -1 means no pending ringtone request; it holds 1, 2 or 3 while a permission step is open.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean configChanging;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each tick flips the current time label between visible and invisible; the first tick hides
     * it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once a second. It reposts itself only while the service
     * reports playing, so it ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // -1 means the service has no position; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    // Playlist menu items
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    // Track info dialog
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    AudioInfoTask metadataTask;
    volatile String lastBadHtml;
    // Use this to reference the track info View when the dialog is on screen.
    private View trackInfoView;
    private CacheLoadTask pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent, or -1 for none; it is cleared once played.
     */
    private int autoPlayTrack = -1;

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
        return getString(R.string.Audio361450_activity_title);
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

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361450_activity_title);
        // The inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also becomes true when a track info lookup was in progress. Only the
        // field records whether the dialog itself was showing.
        boolean showingTrackInfo = false;
        if (stationIndex == -1) {
            stationIndex = AppUtils.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The extra is read only on a fresh creation, not on recreation; -1 means no track was
            // requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager service is still running, no new load is requested. On a fresh start
        // only the expandable flag is worked out, and the refresh animation resumes if an
        // expansion is underway.
        if (Audio361450_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio361450_track_types, R.array.Audio361450_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio361450_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio361450_track_types, R.array.Audio361450_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Both the field and the local flag must be false for the one day max age; after a
                // track info dialog or lookup, 0 is passed instead.
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // This file name must match the one in expandPlaylist.
                pb.folder = "Audio361450/playlist_828664_647284_361450";
                pb = pb.addTracks(
                        this,
                        R.array.Audio361450_track_files,
                        R.array.Audio361450_track_titles,
                        R.array.Audio361450_track_descriptions,
                        R.array.Audio361450_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                // playlistId is the class name and is sent as PLAYLIST_ID in the download-and-play
                // intent.
                pb.playlistId = getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad(s) after everything else has been initialized
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no icon color is known yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means no swatch, and the control background is left alone. The icon color is
     * passed on, with -1 again falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * color is an ARGB value, with -1 meaning use the toolbar theme. -1 is also opaque white
     * (0xFFFFFFFF), so white cannot be requested this way.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive color equals the active one, and the shuffle and
        // repeat indicators look the same on or off.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(activeColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffInd = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffInd != null) {
            shuffInd.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repInd = (ImageView) findViewById(R.id.indicator_repeat);
        if (repInd != null) {
            repInd.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totTime = (TextView) findViewById(R.id.time_total);
        if (totTime != null) {
            totTime.setTextColor(activeColor);
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the playback service at most once: both flags guard against a second bind while one
     * is pending or live. The receivers are registered only when absent, matching the
     * unregistering in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.brameria.lagupancepondaagkenangan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver pr = new AudioServiceReceiver();
            if (pr != null) {
                audioServiceReceiver = pr;
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver srr = new SetRingtoneReceiver();
            if (srr != null) {
                setRingtoneReceiver = srr;
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver pr = new PlaylistManagerReceiver();
            if (pr != null) {
                playlistReceiver = pr;
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // This refreshes the controls at once when the service is already connected.
        bindPlaybackUi();
    }

    /**
     * Only for expandable lists: an EXPANDED status triggers a new expansion, and a SAVED one
     * reloads the file with a one day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio361450_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is saved only while the manager is not busy. After unbinding, both binding
     * flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable
                && !Audio361450_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressRunnable stops at its next tick. Clearing titleView makes the
        // title be looked up afresh.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The running track info lookup is cancelled and the pending item dropped before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Set only when the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the track
     * info dialog is showing, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio361450_PlaylistManager.class);
        // The builder gets no resources, only the same file name, owner and modes as the static
        // list in onCreate. That keeps the expanded list identified with the same playlist.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Audio361450/playlist_828664_647284_361450";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();
        Playlist pl = pb.build();
        // The manager's current playlist is set before the EXPAND intent is sent.
        Audio361450_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361450_track_files);
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361450_track_titles);
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361450_track_descriptions);
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361450_track_types);
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361450_playlist.json");
        intent.putExtra(
                "com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio361450));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        // Restore the saved list position.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int i = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // Pending autoplay is resolved only when the service is connected; without it both markers
        // are left for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist tp = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(tp);
                // A pending track is played only when the service is active, or paused on a
                // different playlist. Either way the request is consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist tp = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(tp);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index first, then plays only if the adapter yields an item at that
     * index and the service is connected. With no adapter nothing plays.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = ((AudioItem) adapter.getItem(index));
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The service is started with the play action and TRACK_INDEX, not just bound, so
            // playback goes on after this activity unbinds in onStop.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio361450.this,
                    audioService.getClass());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);
            startService(intent);

            // bindPlaybackUi sets the title only while titleView is null, so clearing it makes the
            // next bind show the new track's title.
            titleView = null; // force the title to be refreshed
            // When not yet bound, the same play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                bindPlaybackUi(); // call this here to take care of title
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.brameria.lagupancepondaagkenangan.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, and stores it in the
     * activity's preferences file. commit writes it before returning, and an empty or null message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The local list is reshuffled when shuffle is turned on. The service's list is shuffled only
     * when matchesOrder reports it differs from the local one, so a shared instance is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !(p.matchesOrder(playlist)) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored name wins and OFF is the default. valueOf throws on a stored name RepeatMode does
     * not define. The fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            m = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default and valueOf throwing on an
     * unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Stores the scroll position in the activity's own preferences, which are separate from the
     * file used by getPrefs. The track and state are stored only with a playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; position 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. An animation requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smi = sm.findItem(id);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem smi = sm.findItem(id);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave consumed false, so super also sees them. Repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                String titleStr = "";
                // For sharing, the service's track comes first: its title, unless it is the
                // no_track string, plus its uri. Next is the local current item, and last the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        titleStr = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUri()) {
                        if (titleStr.length() > 0) {
                            titleStr = titleStr + " ";
                        }
                        titleStr = titleStr + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    titleStr = buildShareText(ai);
                }
                if (titleStr.length() == 0) {
                    titleStr = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                }
                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, titleStr);
                startActivity(si);
                consumed = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        Playlist tp = null;
        if (audioService != null) {
            tp = audioService.getPlaylist();
        }
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(tp));
    }

    /**
     * The group id says what each entry does: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. The item id carries the track index, and onContextItemSelected decodes
     * both.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null
                || !playlist.isValidIndex(itemId)) {
            return;
        }
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    6,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report phone service.
        if (ringtoneMenuEnabled
                && hasPhoneService()) {
            menu.add(
                    1,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(
                    2,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(
                    3,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(
                    4,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no track and goes to super. Otherwise the group id selects the
     * action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int action = item.getGroupId();

        // showDialog(3) opens the progress dialog, and onPrepareDialog starts the lookup for
        // pendingItem.
        if (action == 6) {

            if (playlist != null) {

                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    ai.source.isLiveStream();
                    pendingItem = ai;
                    showDialog(3);
                }
            }

        } else if (action == 1) {

            if (ringtoneMenuEnabled) {
                // Setting a system sound needs the write settings grant first, then the storage
                // permission.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }

        } else if (action == 2) {

            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }

        } else if (action == 3) {

            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }

        } else if (action == 4) {

            if (shareMenuEnabled) {
                Intent si = null;
                if (playlist != null) {

                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        String listeningTo = buildShareText(ai);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(
                                    R.string.listening_to,
                                    AppUtils.getAppName(this, stationIndex));
                        }
                        si = new Intent(Intent.ACTION_SEND);
                        si.setType("text/plain");
                        si.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
                if (si != null) {
                    startActivity(si);
                }
            }

        } else {

            switch (action) {

                // Downloads the track and has the cache service play it afterwards through the
                // PendingIntent. Live streams and items without a stream are ignored.
                case 11: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Otherwise the system could match the play intent to an earlier one
                            // and reuse its extras.
                            final int pendingIntentId = IdGenerator.next();
                            Playlist pl = playlist;
                            final String title = ai.title;
                            Intent playIntent = new Intent(
                                    "com.brameria.lagupancepondaagkenangan.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra(
                                    "com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio361450_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
                            }
                            // The load intent lets whoever fires the play intent reload the
                            // playlist file before playback. It is wrapped in its own
                            // PendingIntent.
                            Intent loadIntent = Audio361450_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio361450_playlist.json");
                            playIntent.putExtra(
                                    "com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));
                            PendingIntent contentIntent =
                                    PendingIntent.getService(
                                            this,
                                            pendingIntentId,
                                            playIntent,
                                            0);
                            if (contentIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with the same uri and the play PendingIntent
                                // as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(ai.uri, false, true, contentIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads without autoplay, with the same live stream rule as group 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brameria.lagupancepondaagkenangan.extra.FROM_URI",
                                        ai.uri);
                                intent.putExtra(
                                        "com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }

                case 14:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause and stop, in group 17 too, act only when the service is playing this
                    // list and the item is playable.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio361450.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio361450.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    if (audioService != null
                            && playlist != null) {
                        boolean changed = false;
                        // The playback position is reset only when this list is playing. The saved
                        // progress for the item is reset whenever the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deleting uses the bound cache service if there is one, otherwise an explicit
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // Delete the cached file.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(ai.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brameria.lagupancepondaagkenangan.extra.FROM_URI",
                                        ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * which is 1, 2 or 3, matching the context menu group. The third maps to setRingtone type 4,
     * and which also serves as the permission request code.
     */
    private void requestRingtonePermission(int which, int itemId) {
        // The request is remembered so it can be finished after an asynchronous permission dialog
        // or the system settings screen returns.
        pendingRequestCode = which;
        pendingTrackIndex = itemId;

        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is asked for only when it is missing. With it granted, the sound
        // is set at once and the pending request is cleared.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user accepts
            // this dialog; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio361450.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, listener, ocl);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            switch (which) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener ocl) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(ocl)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission and map to ringtone types 1, 2
     * and 4. The pending request is cleared whatever the result, and for unrelated codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen for changing system settings for this package, using request code
     * 50. The pending request stays set until onActivityResult sees the outcome.
     */
    private void requestWriteSettingsPermission(int which, int itemId) {
        pendingRequestCode = which;
        pendingTrackIndex = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, listener, ocl);
    }

    /**
     * Below API 23 this right comes with install, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = this;
            canWrite = Settings.System.canWrite(context);
        }
        return canWrite;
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

    /**
     * Called from the lookup listener. The dialog swap is posted to the handler, so it runs on the
     * thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item here means onSaveInstanceState no longer records a lookup
        // that has finished.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new track info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String splitter = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // With a stream name the title has two lines between item title and name. For
                // example, "Song" and "Radio" give "Song", a blank line, then "Radio".
                trackInfoTitle = item.title + splitter + splitter + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListeners =
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners);
            String peakListeners =
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
            String maxListeners =
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners);
            String bitrate =
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
            // Five lines built from the resource strings: status, current and unique listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = status + splitter
                    + currentListeners + splitter
                    + peakListeners + splitter
                    + maxListeners + splitter
                    + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so those sections of dialog 2 stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the lookup progress dialog. trackInfoView is
     * kept for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and discards the progress dialog
                        // so it is rebuilt next time.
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 gets its sections filled from the trackInfo fields, and each empty section's
     * heading, line and text are hidden. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo
                    && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View h = trackInfoView.findViewById(R.id.artist_heading);
                View s = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (s != null) {
                        s.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (s != null) {
                        s.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                s = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (s != null) {
                        s.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (s != null) {
                        s.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                s = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (s != null) {
                        s.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (s != null) {
                        s.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                s = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (s != null) {
                        s.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (s != null) {
                        s.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                s = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (s != null) {
                        s.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to the previous location after layout has taken place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (s != null) {
                        s.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Because pendingItem is restored in onCreate, a lookup cut off by recreation can
            // start again here.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens with empty stream info.
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        metadataTask = new AssetInfoLoader(new Audio361450_StreamInfoListener(this, item));
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio361450_TrackInfoListener(this, item));
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null
                                    ? playlist.folder
                                    : "Audio361450/playlist_828664_647284_361450";
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null
                            // folder leaves the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On a failed open, the task and item are dropped and the dialog is
                            // replaced with the title and description on the next handler turn.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio361450_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        metadataTask = new LocalInfoTask(new Audio361450_TrackInfoListener(this, item));
                        metadataTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is removed and an error shown on a
                // later turn rather than while it is being prepared.
                handler.post(new Audio361450_TrackInfoError(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the write settings screen, the saved request moves on to the storage
        // permission step, but only if the grant was given.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is 1 for ringtone, 2 for notification sound or 4 for alarm sound, as getTypeLabel
     * labels them. It needs mounted external storage and a valid index, and live streams are
     * refused.
     */
    private void setRingtone(int itemId, int type) {
        // Check if external storage is writable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeString = getTypeLabel(type);
                        String text = getString(
                                R.string.unable_to_set_live_stream,
                                typeString);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // A phone is needed for a ringtone.
                        if (!hasPhoneService()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type go to SetRingtoneService;
                            // its outcome comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
            String text = getString(
                    R.string.unable_to_set_no_external_storage,
                    typeString);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            default:
                // Only 1, 2 and 4 are valid; every shown caller passes one of these.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * For example, title "Song", album "A", artist "B", year "1999" and uri "s.mp3" give "Song (A,
     * B, 1999) s.mp3" inside listening_to. Without a title only the uri is used.
     */
    private String buildShareText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                listeningTo = title;
            } else {
                String url = item.uri;
                if (url != null && (url.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }
        // With a null item, or with neither title nor uri, listening_to is formatted around an
        // empty string.
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local list to the service and starts at its current index, or at 0
            // without a list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it plays this list.
                // Otherwise they just move the local index and redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio361450.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    }
                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    }
                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists there is no refresh item, so the start is deferred through
     * startProgressWhenReady and picked up in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a deferred start, so a later menu build shows no animation.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. The title is set only
     * when titleView is null, so callers clear that field to force a refresh.
     */
    private void bindPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                    || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first progress tick is queued one second out, and only while
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags act here. The seek is sent only if this playlist is
                        // still the one playing, and the time label follows the drag either way.
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
     * maxAgeMillis is passed as given: one day in normal use, and 0 from onCreate when track info
     * was on screen or being fetched. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.action.LOAD",
                null,
                Audio361450.this,
                Audio361450_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361450_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The list to save is handed to the manager's current playlist before the SAVE intent is sent,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.action.SAVE",
                null,
                Audio361450.this,
                Audio361450_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME",
                "Audio361450_playlist.json");
        Audio361450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while this playlist is playing, and exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    // Turning shuffle on only recolors the button; the drawable stays as it was.
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.getAttrColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    repeatView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text instead of stacking messages.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Holds the last title given to setTrackTitle, even when no view was found; it is saved and
     * restored with the instance state.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cache file exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * The label is forced visible because the blinker may stop while the label is hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it is in it.
    private void syncServicePlaylist(Playlist loaded) {
        // The service's list is left alone when it is neither the old local list nor the same as
        // the loaded one. In that case the method returns before setPlaylist, so playback of
        // another list goes on untouched.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service still holds a list that matches the old local playlist, the
                // index recovery below is skipped. Only the playback state is copied onto the
                // loaded list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the loaded
                    // list, first by item and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If neither search finds the item, index stays -1 and the loaded list keeps
                    // its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so a paused track still
                // shows as paused after the swap.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // This runs even when the service had no list, so a fresh service always receives the
            // loaded playlist.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache entries of every playlist item in line with the cache setting, the files on
     * disk and what the service is playing. It runs off the main thread and reads the activity's
     * fields through the activity reference, so that reference must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {

        Audio361450 activity;

        @Override
        protected final Boolean doInBackground(Object... obj) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null
                    && activity.audioCacheService != null) {
                final boolean cacheSettingEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, playingItem is AudioItem.empty(). No item
                    // of this list then counts as the playing track, and each stale PLAYING or
                    // STREAMING status is reset below.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlaying = item.matches(playingItem);
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                // A kept entry loses keep once caching is turned off or its file
                                // is gone from disk.
                                if (ci.keep) {
                                    if (!(cacheSettingEnabled && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemKeep(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without keep gains it when caching is on
                                    // and the file exists. Otherwise it drops back to NONE so it
                                    // is no longer shown as downloaded.
                                    if (cacheSettingEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemKeep(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState ds = ci.status;
                                // Queued entries are only restarted when auto download is on, and
                                // never for live streams, which have nothing to download.
                                if (downloadQueued
                                        && ds == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((ds == CacheItem.CacheState.PLAYING
                                        || ds == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlaying)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The item being played gets STREAMING, PLAYING or PAUSED to match the
                            // service. In any other state it is skipped and keeps its status.
                            if (playingThis
                                    && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the keep and downloaded rules run; play statuses
                    // are left alone.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                if (ci.keep) {
                                    if (cacheSettingEnabled && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(key, false);
                                } else {
                                    if (ci.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheSettingEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemKeep(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }
            // The result reports whether any entry changed, so onPostExecute redraws the list only
            // when needed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean cancelled = false;
            if (isCancelled()) {
                cancelled = true;
            }
            // A cancelled task never redraws, even if entries were already changed before cancel.
            if (!cancelled
                    && result
                    && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service is playing this
     * activity's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // STATE must carry the name of an AudioService.PlaybackState; valueOf throws on
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Title may have a value set earlier.
                        // Make sure any old value is removed.
                        if (statusText != null
                                && !statusText.equals(
                                getString(
                                        R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        bindPlaybackUi(); // get current track title
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        // do nothing
                        break;
                }
                // The list is redrawn after every state change so the rows can show the playing
                // item's new state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string instead.
                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Title may have a value already. In that case, we want
                    // to show no title at all, not "No track".
                    if (statusText != null
                            && !statusText.equals(
                            getString(
                                    R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes through with no action. An ERROR without a message leaves
                // the title unchanged.
                String text = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Handles the playlist manager's results for this activity's playlist file.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayback = true;
                // Playback is handed over only if the service has no list or the same list as the
                // old local one. The decision is made before playlist is replaced, and a null
                // service never gets it.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlayback = false;
                }
                // The stored shuffle and repeat modes are applied to the loaded list, overriding
                // whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio361450_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is sync with the service, redraw, icons, save, then the hand-over.
                    // The save passes the adopted list back through the manager's current
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable saved file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a load, except that no save is sent here, because the expand intent
                // asked the manager to save after expanding. The refresh animation stops even when
                // no list came back.
                boolean startPlayback = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio361450_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361450.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define. Only an
                    // expansion error stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
