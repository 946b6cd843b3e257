/*
 * Drives a music screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService and keeps the controls, seek bar and status text in step with what that service
 * reports. The playlist is either built straight from resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio361461_PlaylistManager, whose results arrive as local
 * broadcasts. The fields playlist and audioService are the shared state: the service connection,
 * the receivers, the menu handlers and the button clicks all read and replace them. onStart binds
 * the service and registers the receivers, and onStop unbinds, unregisters and saves, so
 * broadcast-driven updates only run between the two. Long-press menus set ringtones after
 * permission round trips, share tracks, manage cached downloads and show track info fetched by
 * background tasks.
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
import android.content.res.AssetManager;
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
 * Implements three listeners itself: onClick serves the transport and mode buttons wired in
 * onCreate, onItemClick starts the tapped row, and populateContextMenu builds the long-press menu,
 * whose group id picks the action and whose item id carries the row position.
 */
public class Audio361461 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share text uses it to look up
     * the app name.
     */
    int appCode = -1;
    /**
     * Background color taken from the toolbar swatch; it is only written when a swatch color other
     * than -1 arrives, and it is then painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Request code and row of a ringtone, notification or alarm action that is waiting on a
     * permission answer. The code is the context group id (1, 2 or 3), and -1 in both fields means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text given to setStatusText; it is kept so it can be saved across recreation and
     * compared with the no_track string when the player stops.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Color for active controls and on states; applyHighlightColors replaces it with the swatch
     * text color or the toolbar theme's text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Color for off-state indicators; applyHighlightColors blends the toolbar theme with
     * activeColor to get it, or copies activeColor when there is no toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding turns true as soon as
     * bindService is called. onStart checks both so that a bind still waiting for its callback is
     * not started twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder on connection; it is null until then and after onDestroy, so every use
     * guards against null. onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean showShareOption = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Visibility that the next blink tick applies to the current time; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; track info results from
     * background work come back through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
     * either by updatePlaylistDisplay or when the service connects, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is started once a playlist and the service
     * are both present; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
     * built directly from resource arrays; it is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set in onCreate from the layout; playTrack, the click handler and the receivers call
     * getAdapter on it directly.
     */
    protected RecyclerView             recycler;
    protected LinearLayoutManager      layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built or when the
     * refresh item was removed, and then showRefreshProgress only records startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before refreshItem existed; onCreateOptionsMenu starts
     * the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that the
     * manager expands.
     */
    private boolean needRefreshAction;
    private Playlist playlist; // The current playlist
    /**
     * Bound cache service; while it is null, cache actions fall back to intents sent through
     * startService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheControl;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * seekBar and trackTitle are set to null in onStop so they are looked up again after the
     * activity returns; timeCurrent and timeTotal are looked up once and then kept.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    /**
     * While the player is paused the timer runs this repeatedly, showing and hiding the current
     * time in turn. Code that stops the timer sets the view back to VISIBLE, because the timer may
     * stop on a hidden tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is up; its OK button or a cancel clears it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved with the state, reapplied after the
     * description text is set, and reset to 0 for each newly fetched result.
     */
    int trackInfoScrollY;
    /**
     * Values shown in dialog 2; a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch was under way, so it is saved in
     * the state and makes onCreate treat the screen as restoring.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    AudioInfoTask infoTask;
    /**
     * Declared volatile so a value written off the main thread is seen by shouldFetchStreamInfo,
     * which skips the stream lookup for a URI equal to it.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio361461.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361461_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Order matters here. The controls are inflated before the buttons are looked up, the recycler
     * and layout manager exist before any playlist is shown, and saved state is read before the
     * playlist load is chosen, because the load's maximum age depends on whether track info was
     * showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoringState; // True if track info was showing or being fetched

        setToolbarTitle(R.string.Audio361461_activity_title);

        // Inflates the music controls layout into the stub; with NO_ID the inflated root keeps the
        // id from its own layout instead of taking the stub's id.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // play and pause are kept in fields because updatePlayPauseButtons later toggles their
        // visibility; the other buttons only need a click listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's size does not depend on its adapter contents, which lets item changes
        // skip a full relayout.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appCode == -1) {
            appCode = AppUtils.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote; the keys must match that method exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch also counts as restoring, even if the dialog itself was not up.
            if (trackInfoItem != null) {
                restoringState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back on the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringState = false;
        }

        Intent intent = getIntent();
        // Extras are only read on a fresh start; after recreation autoPlayTrack stays -1, so the
        // requested track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist
        autoPlayFirst = false;
        // A new load starts only when the manager is not already loading or expanding; otherwise
        // the manager's own broadcast delivers the playlist.
        if (!Audio361461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio361461_track_types, R.array.Audio361461_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes 24 × 60 × 60000 = 86,400,000 ms as the maximum age of the
                // saved playlist file; a restore, or a screen with track info pending, passes 0.
                loadPlaylist((!showingTrackInfo && !restoringState) ? 24L * 60L * 60000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // saved shuffle and repeat modes and the class name as playlist id, the same id
                // that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio361461/playlist_828664_647284_361461";
                Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this,
                R.array.Audio361461_track_files, R.array.Audio361461_track_titles,
                R.array.Audio361461_track_descriptions, R.array.Audio361461_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistDisplay(); // Update the display
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio361461_track_types, R.array.Audio361461_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is forced on so that an expansion started by an earlier instance still
            // shows progress; it is hidden when PLAYLIST_EXPANDED or an expanding error arrives.
            if (Audio361461_PlaylistManager.isExpanding(this)) {
                showRefreshProgress(); // Force spinner on
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

        // Note current Activity display rotation
        Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set activity highlight colors
        applyHighlightColors(-1);
    }

    /**
     * Picks activeColor from the swatch text color, or from the toolbar theme when the argument is
     * -1, and then derives inactiveColor from the theme. Play, pause, previous, next, the title
     * and both times get activeColor; shuffle and repeat start at inactiveColor until the
     * indicator updates recolor them by mode. With neither a swatch nor a toolbar theme,
     * activeColor keeps its previous value.
     */
    private void applyHighlightColors(int swatchTextColor) {
        // Use the swatch text color if available; fall back to the toolbar theme color if not.
        if (swatchTextColor != -1) {
            activeColor = swatchTextColor;
        } else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(inactiveColor,
            android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(inactiveColor,
            android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch color of -1 leaves the controls background as it is; the text color is always
     * passed on, so -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyHighlightColors(swatchTextColor);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three receivers each time the activity becomes visible.
     * The null checks keep a receiver from being registered twice, and onStop nulls them so the
     * next onStart registers fresh ones.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent =
            new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, Audio361461.this, AudioService.class);
            playerIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioService only becomes
            // available in playerConnection's onServiceConnected.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
            new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects audioService is null, so this disables the seek bar until
        // the connection calls it again.
        updateSeekBar(); // Make sure the UI is in sync
    }

    /**
     * Only expandable playlists refresh on return. EXPANDED status runs the expansion again and
     * SAVED reloads the file with a one-day maximum age; any other status leaves things alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio361461_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60000L);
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
     * Stores the scroll position so updatePlaylistDisplay can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters. The cached seekBar and
     * trackTitle are dropped, so progress polling stops and the views are found again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio361461_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();

        // The timer may stop on a hidden tick, so the time is made visible again.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrent != null) {
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * super runs.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The scroll position is taken from the live dialog
     * only while it is showing; otherwise TrackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Only written when non-null; a missing key restores as null, which onCreate reads as no
        // pending fetch.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A builder
     * without tracks carries the folder, modes and playlist id to the manager through
     * setCurrentPlaylist, which has to run before startService. SAVE_AFTER_EXPANDING makes the
     * manager write the result to the json file. The outcome arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio361461_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361461/playlist_828664_647284_361461";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio361461_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio361461_track_files);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio361461_track_titles);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio361461_track_descriptions);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio361461_track_types);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361461_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, reusing the adapter after the first call, and scrolls to the row
     * saved by saveListPosition. It then handles autoplay. A requested track plays if the service
     * is stopped, or paused on another playlist; for example, a service paused on this same
     * playlist keeps its pause and the request is dropped. Without a requested track, track 0
     * plays only when autoPlayFirst is set. If the service is not connected yet nothing plays
     * here, and onServiceConnected runs the same request later.
     */
    private void updatePlaylistDisplay() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361461));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Private preferences of this activity; the index is 0 when nothing was saved yet.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Autoplay the requested track if the player is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    // Start the selected track index
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track played, so the request is used once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Audio361461.this.playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the local playlist. Then, if the adapter yields an item and the service
     * is connected, it hands the service the playlist and sends the service's play action with
     * TRACK_INDEX; without a connected service nothing plays. trackTitle is dropped so the next
     * update looks the view up again, and the same intent is used to bind if the service is not
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every time the service is given a list or told to play, startIndex is set to 0
                // and auto-start is turned off, here and elsewhere in this class.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent =
                new Intent(audioService.getPlayAction(), null, Audio361461.this, audioService.getClass());
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitle = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // Make sure the UI is in sync
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Mode preferences live in a named file, so REPEAT_MODE and PLAYLIST_MODE are shared with
     * anything that opens that name, unlike getPreferences, which is per activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the name
     * with commit, which writes synchronously. A null or empty message shows no toast, which is
     * how menu selections change the mode quietly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Works like setRepeatMode, for shuffle. Turning shuffle on reshuffles the local list. The
     * service's list is reshuffled too, unless matchesOrder reports that it matches the local one
     * that was just shuffled. Turning shuffle off only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service's list takes the mode even when the local playlist is null, and in that
            // case it is shuffled on its own.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.matchesOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The priority of the repeat mode is as follows:
        //
        // 1. Preferences
        // 2. Active playlist
        // 3. Active player
        // 4. Default (OFF)

        Playlist.RepeatMode repeatMode = null;
        // valueOf never returns null, so the fallbacks below only apply when no preferences object
        // is returned; a stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The priority of the shuffle mode is as follows:
        //
        // 1. Preferences
        // 2. Active playlist
        // 3. Active player
        // 4. Default (SEQUENTIAL)

        Playlist.ShuffleMode shuffleMode = null;
        // Works like getRepeatMode, with SEQUENTIAL as the stored default.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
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

    private void saveListPosition() {
        // Save the index of the top-visible list item, the player state and the index of
        // the currently selected track.
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list; 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name beside the selected index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh action stays only for manager-backed playlists, and a spinner requested before the
     * menu existed is started now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the on item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Maps the repeat mode to its radio item; for example ONE_TRACK checks
                // repeat_mode_single. The initial value covers a mode not listed in the switch.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(repeatMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Keeps the scroll position and then asks the manager to rebuild; PLAYLIST_EXPANDED
            // later refreshes the list and hides the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Audio361461.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Audio361461.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist and pass no toast text.
                if (playlist != null) {
                    Audio361461.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Audio361461.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Audio361461.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // With a track loaded, the share text is the now-playing text, unless it equals the
            // no_track string, followed by the item's URI if it has one. For example, now-playing
            // "Song" and URI "song.mp3" give listening_to formatted with "Song", a space, and then
            // "song.mp3". Without a track, getShareText of the selected item is used, and when
            // everything is empty the app name fills listening_to.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Add the Now Playing text
                    String info = audioService.getNowPlayingText();
                    if (info != null && info.length() > 0 &&
                    !info.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, info);
                    }
                    // Add the URI if it's not a bundled resource file
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    // Not playing anything; just use the selected item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                }
                // If nothing is playing or selected, just use the app name
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Sends the service its stop action; the item counts as handled even without a
            // service.
            case R.id.stop:
                // Stop the currently playing audio
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio361461.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Menu items encode the action in the group id and the row in the item id, and
     * onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share. An invalid position yields an empty menu, and the ringtone entry also needs a
     * telephony device.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    // Track info is only offered when the item exists.
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareContextEnabled) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. An item id of -1 belongs to
     * other menus and goes to super, as do unknown groups. Every handled group returns true, even
     * when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {

            // Groups 1 to 3 take the same path. Without the "modify system settings" right the
            // user is first sent to that screen; with it, storage permission is checked next, and
            // the group id travels along as the request code.
            case 1: { // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            }

            case 2: { // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            }

            case 3: { // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            }

            // Shares the long-pressed row rather than what is playing; a missing playlist or item
            // shows an error toast instead of sharing.
            case 4: { // Share link
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            // If nothing is selected, just use the app name
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                AppUtils.getAppName(this, appCode));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual lookup, and showStreamInfo or the listeners later put up dialog 2.
            case 6: { // Display track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the track into the cache and plays it when the download ends. The play
            // intent carries the position, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the saved playlist file. Each PendingIntent gets its own
            // request code from IdGenerator.next(), because PendingIntents with the same request
            // code and equal intents count as one.
            case 11: { // Cache and play

                if (playlist != null) {
                    // You can only cache and stream a cache item; cannot cache and play a live stream
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null,
                        Audio361461.this, AudioService.class);
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID",
                                localPlaylist.id);
                        }
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio361461_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio361461_PlaylistManager.createLoadIntent(
                            Audio361461.this, "Audio361461_playlist.json");
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio361461.this, IdGenerator.next(),
                        loadIntent, 0));
                        PendingIntent audioPendingIntent = PendingIntent.getService(
                        Audio361461.this, requestCode, audioIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
                        // set.
                        if (audioPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, audioPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                "com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT",
                                audioPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio361461.this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same download as above without autoplay; live streams and non-cacheable items are
            // ignored without a message.
            case 12: { // Cache file

                if (playlist != null) {
                    // You can only cache and stream a cache item; cannot cache a live stream
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                            "com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Stop downloading
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14: { // Play track
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: { // Play track
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop only act when this row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio361461.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio361461.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // On the service's current track, this seeks to 0 and resets the stored progress. On
            // any other row only the cached progress is reset, which needs the cache service. The
            // list is redrawn when either happened.
            case 18: { // Rewind to the start

                boolean itemMoved = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        itemMoved = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        itemMoved = true;
                    }
                    if (itemMoved) {
                        // Update the recycler view
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                            "com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            cacheIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Stores the pending action and then makes sure WRITE_EXTERNAL_STORAGE is granted. If the
     * system wants a rationale, a dialog explains first and its OK asks with pendingRequestCode;
     * otherwise the request goes out at once. Either way the answer comes to
     * onRequestPermissionsResult with the same code. When permission is already granted the sound
     * is set now: code 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3 gives TYPE_ALARM,
     * and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Audio361461.this,
        "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio361461.this,
            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio361461.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the pending action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(Audio361461.this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
            return;
        }

        switch (requestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes equal the context group ids. An empty grantResults, as on an interrupted
     * request, or a denial does nothing. The track comes from pendingTrackIndex, because the
     * permission callback only returns the code. Pending values are cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
        switch (requestCode) {
            // Set the ringtone.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            // Set the notification sound.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            // Set the alarm sound.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow "modify system settings". OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes the pending action if the right was
     * granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below API level M there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Dialog 2 shows fetched track info and keeps its inflated view in trackInfoView; dialog 3 is
     * the spinner shown while the lookup runs. When a task is running, cancelling dialog 3 stops
     * it and removes the dialog, so the next showDialog builds it fresh. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break; // Track info
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio361461.this.removeDialog(3);
                        }
                    }
                });
                break; // Getting track info (spinner)
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the trackInfo fields
     * each time and dialog 3 starts a new lookup each time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title string instead of being
                        // hidden.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved scroll offset is applied after the view has
                            // taken in the new text, not before.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get and parse track info
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream starts an AssetInfoLoader on its URI unless that URI matches
                // lastBadHtml, in which case empty info is shown straight away.
                if (audioItem.source.isLiveStream()) {
                    if (shouldFetchStreamInfo(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        AssetInfoLoader streamInfoTask =
                        new AssetInfoLoader(new Audio361461_StreamInfoListener(this, audioItem));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showStreamInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // Bundled assets are opened as a file descriptor under the playlist folder.
                    // For example, folder "Audio361461/playlist_828664_647284_361461" and uri
                    // "a.mp3" open "Audio361461/playlist_828664_647284_361461/a.mp3"; a null or
                    // empty folder leaves the uri as it is.
                    if (audioItem.isAsset()) {
                        // Asset track
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio361461_TrackInfoListener(this, audioItem));
                        infoTask = assetInfoTask;
                        try {
                            String audioFile = audioItem.uri;
                            String pathFile = playlist != null
                                    ? playlist.folder
                                    : "Audio361461/playlist_828664_647284_361461";
                            if (pathFile != null && !"".equals(pathFile)) {
                                audioFile = pathFile + "/" + audioFile;
                            }
                            AssetManager assetManager = getAssets();
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; the catch then drops the pending fetch and posts
                            // Audio361461_TrackInfoFallback to the main thread.
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(audioFile);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;

                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio361461_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Local file
                        LocalInfoTask localFileInfoTask =
                        new LocalInfoTask(new Audio361461_TrackInfoListener(this, audioItem));
                        infoTask = localFileInfoTask;
                        localFileInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, the error runnable is posted to the main thread.
                if (handler != null) {
                    handler.post(new Audio361461_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch and posts the dialog swap to the main thread. Null or empty info
     * shows only the item title. Otherwise the song title goes under the station title with a
     * blank line between them, and the server fields fill the shoutcast block. An online value
     * of 0 reads as offline, any other value as online.
     */
    void showStreamInfo(AudioItem audioItem, StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem finalItem = audioItem;
            final StreamInfo finalInfo = streamInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with StreamInfo.empty(), the value passed when the
                    // fetch was skipped.
                    if (finalInfo != null && finalInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // For example, item "Radio One" with song "Tune" gives "Radio One", two
                        // line separators, then "Tune"; an empty song title leaves only the item
                        // title.
                        if (finalInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newLine + newLine +
                            finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString((finalInfo.online != 0) ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners,
                        finalInfo.currentListeners,
                        finalInfo.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners,
                        finalInfo.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners,
                        finalInfo.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate,
                        finalInfo.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(finalItem.uri);
                }
            });
        }
    }

    /**
     * A null URI never fetches; a null lastBadHtml allows every non-null URI.
     */
    private boolean shouldFetchStreamInfo(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Request code 50 is the write-settings screen. If the right is now granted and an action is
     * still pending, the flow continues with the storage check; otherwise the pending action is
     * dropped. Other codes pass to super untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User did not enable the "modify system settings" permission; nothing to do but exit
                // gracefully.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices without
     * a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for the ringtone type, each failure with its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its broadcasts
     * are the ones SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot be used as a ringtone
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for anything other than the three RingtoneManager types that setRingtone is called
     * with.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    /**
     * Builds "title (details) uri" and formats it with listening_to. Details join artist, album
     * and year with ", " and skip empty ones; for example, title "Song", artist "A", no album,
     * year "1999" and uri "s.mp3" give "Song (A, 1999) s.mp3". With no title the URI alone is
     * used, and with neither an empty string is formatted.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the available details in parentheses after the title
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
                shareText = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play, pause and stop need a connected service. Previous and next go to the service while it
     * plays this playlist; otherwise they only move the local selection and redraw the list,
     * without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio361461.this, audioService.getClass());
                    // Plays the selected row, or index 0 when there is no playlist.
                    int trackIndex = (playlist != null)
                    ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                    Audio361461.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio361461.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isStreamCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                    Audio361461.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isStreamCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    Audio361461.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh action view; before the menu exists it
     * only sets startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu build does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when the service is connected and isSamePlaylist matches the service's list with
     * ours; most updates from the service are gated on this.
     */
    private boolean isStreamCurrent() {
        return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * On connection this syncs the seek bar, starts blinking if paused, and reconciles playlists.
     * If the service has a non-empty list with the same identity, the activity adopts the
     * service's object so both share one selection; if the service has none or an empty one, it
     * receives ours; a different non-empty list is left alone. Pending autoplay then runs, and the
     * indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Make sure the UI is in sync
            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                        recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    // Start the selected track index
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value and serviceBinding
        // stays as it was.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service selects "audio_cache.dat" and merges in
     * "Audio361461_cache.dat"; disconnection drops cacheControl.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio361461_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Asks the manager to read "Audio361461_playlist.json" if it is no older than the given age;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.action.LOAD", null,
            this, Audio361461_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361461_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, which has to be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.action.SAVE", null,
            this, Audio361461_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361461_playlist.json");
        Audio361461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. When the
     * service's list does not match and has another identity, the service is left alone. For the
     * same identity, the service's current item is found in the new list, first as an item and
     * then by URI; for example, a service on item X at index 3 selects index 5 if X now sits
     * there. The playback state is copied across before the list is handed over, and a service
     * with no list simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the item that the service is playing in the new playlist
                    int serviceSelectedPos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the one the service
                    // says is current.
                    if (serviceSelectedPos == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(serviceSelectedPos),
                    audioService.getCurrentItem())) {
                        AudioItem selectedAudioItem = audioService.getCurrentItem();
                        if (selectedAudioItem != null) {
                            serviceSelectedPos = newPlaylist.indexOf(selectedAudioItem);
                            if (serviceSelectedPos == -1) {
                                serviceSelectedPos = newPlaylist.indexOfUri(selectedAudioItem.uri);
                            }
                        } else {
                            serviceSelectedPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceSelectedPos)) {
                        newPlaylist.setCurrentIndex(serviceSelectedPos);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound and the named cache file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this
     * activity's playlist, so playback of another list does not move these controls. State changes
     * also redraw the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean streamIsCurrent = isStreamCurrent();
            if (streamIsCurrent) {
                if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                    intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the position to 0:00, shows play, stops blinking and
                        // clears a set status unless it is no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar =
                                (SeekBar) Audio361461.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar restarts once-a-second progress polling while playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused blinks the current time until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored while seekBar is null, which it is after onStop until updateSeekBar
                    // looks it up again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, new text is blanked when the
                    // current status is set and is not no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    // Update the now-playing text or a static string
                    setStatusText(nowPlayingText);
                } else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                    // Error messages replace the status text; a null message changes nothing.
                    String errorMessage =
                    intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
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
     * Receives the manager's results. isCurrent is computed before playlist is replaced, so it
     * tells whether the service was on the old list or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            if ("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isCurrent = (audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored repeat and shuffle modes, is synced into the
                // service, shown, and saved back.
                Playlist m_playlist =
                Audio361461_PlaylistManager.getCurrentPlaylist();
                if (m_playlist != null) {
                    playlist = m_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistDisplay(); // Update the display
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist(); // Save the playlist

                    // Handed to the service again only if the service was on the old list or had
                    // none.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar(); // Force update the UI

                    // If the player is paused, blink out the song position until play is pressed
                    if (audioService != null) {
                        if (isStreamCurrent()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt; expandPlaylist shows the spinner.
                expandPlaylist(); // Expand the playlist
                return;
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without the save, because this activity requests
                // expansion with SAVE_AFTER_EXPANDING, and without the seek bar update and paused
                // blink; the spinner is hidden even when no playlist came back.
                isCurrent = (audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist m_playlist =
                Audio361461_PlaylistManager.getCurrentPlaylist();
                if (m_playlist != null) {
                    playlist = m_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistDisplay(); // Update the display
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress(); // Hide the spinner
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361461.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error hides the spinner; load and save errors are left
                    // without a message.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress(); // Hide the spinner
                            break;
                        default:
                            // Nothing to do here
                            break;
                    }
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it active; every other mode resets the
     * icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF is the plain icon dimmed, ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS
     * the plain icon in activeColor, so color alone separates OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Change to 1-track drawable
                    repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Change to all-track drawable
                    repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                    ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the text instead of queuing several toasts.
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
     * Looks the view up once and keeps it.
     */
    private void setTotalTime(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    /**
     * Stores the text for state saving even when the view is missing.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(statusText);
        }
    }

    /**
     * Finds the seek bar again on each call. It is enabled only when the service plays this
     * playlist; then the maximum is the track duration, position and total time are shown (a -1
     * from the service shows 0:00), and polling starts if playing. The change listener forwards
     * only user drags to the service. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Find the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean streamIsCurrent = isStreamCurrent();
            if (audioService != null && streamIsCurrent) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null) {
                        String status = audioService.getNowPlayingText();
                        setStatusText(status);
                    }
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isStreamCurrent()) {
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the position every 1000 ms while the service reports playing; it stops rescheduling
     * once playback ends, the service is gone, or seekBar was nulled in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio361461.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isStreamCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the cache settings and the player's
     * state on a background thread, and returns whether anything changed so onPostExecute can
     * redraw the list. owner has to be set before execute, since doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio361461 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize the audio cache statuses with the current playlist items and the
            // current audio player state.
            boolean playListUpdated = false;
            Playlist localPlaylist = owner.playlist;
            if (localPlaylist != null && owner.cacheService != null) {
                // Rules per cached track: keep survives only while isCacheEnabled holds and the
                // file exists, and a DOWNLOADED entry becomes keep under the same condition or
                // falls back to NONE. When isAutoDownloadEnabled holds, QUEUED cacheable non-live
                // tracks are downloaded.
                boolean conserveCache = CacheSettings.isCacheEnabled();
                boolean lastFiveCached = CacheSettings.isAutoDownloadEnabled();
                // Get the currently playing audio item
                if (owner.audioService != null) {
                    boolean isCurrentTrackListIndex;
                    AudioItem currentAudioItem;
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item and no row is given a play state.
                    isCurrentTrackListIndex = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    currentAudioItem = (isCurrentTrackListIndex) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int c = owner.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioFileName = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                            if (owner.cacheService.isInCache(audioFileName)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioFileName);
                                if (cacheItem.keep) {
                                    if (!(conserveCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemKeep(audioFileName, false);
                                        playListUpdated = true;
                                    }
                                } else if (cacheItem.status ==
                                CacheItem.CacheState.DOWNLOADED) {
                                    if (conserveCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemKeep(audioFileName, true);
                                    } else {
                                        owner.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                    playListUpdated = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (lastFiveCached && status ==
                                CacheItem.CacheState.QUEUED) {
                                    // You can only cache a cacheable item; you cannot cache a live stream
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else {
                                    // PLAYING or STREAMING entries for anything other than the
                                    // service's current track are marked STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING
                                    ||
                                    status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentTrackListIndex ||
                                        !isCurrentAudioItem) {
                                            owner.cacheService.setItemStatus(audioFileName,
                                            CacheItem.CacheState.STOPPED);
                                            playListUpdated = true;
                                        }
                                    }
                                }
                            }

                            // The track the service holds gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its status as it
                            // is.
                            if (isCurrentTrackListIndex && isCurrentAudioItem) {
                                // The player is working with this item; update the status to
                                // PLAYING, STREAMING or PAUSED.
                                boolean isPlaying = owner.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = owner.audioService.isStreaming();
                                    if (isStreaming) {
                                        owner.cacheService.setItemStatus(audioFileName,
                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(audioFileName,
                                        CacheItem.CacheState.PLAYING);
                                    }
                                    playListUpdated = true;
                                } else {
                                    boolean isPaused =
                                    owner.audioService.isPaused();
                                    if (isPaused) {
                                        owner.cacheService.setItemStatus(audioFileName,
                                        CacheItem.CacheState.PAUSED);
                                        playListUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and DOWNLOADED rules apply; play states are
                    // not touched.
                    int c = owner.playlist.size();
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioFileName = audioItem.uri;
                            if (owner.cacheService.isInCache(audioFileName)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioFileName);
                                if (cacheItem.keep) {
                                    if (!(conserveCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemKeep(audioFileName, false);
                                        playListUpdated = true;
                                    }
                                } else if (cacheItem.status ==
                                CacheItem.CacheState.DOWNLOADED) {
                                    if (conserveCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemKeep(audioFileName, true);
                                    } else {
                                        owner.cacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                    playListUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
            }
            // Return an indication of whether the cache statuses were modified
            // so that the display can be updated through the adapter.
            return new Boolean(playListUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws; otherwise the whole list refreshes when any entry
            // changed.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updated && owner.recycler != null) {
                    // Update the display through the adapter item mapping
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
