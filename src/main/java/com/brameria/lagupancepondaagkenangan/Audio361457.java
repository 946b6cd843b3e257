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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the PlaylistAdapter
 * constructor for those roles, and the track indexes it receives are the adapter's positions.
 */
public class Audio361457 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing; it is saved
     * and restored under "StatusText" and compared with the no_track string when the service stops
     * or changes its now-playing text.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Obtained in playerConnection from the binder, kept after a disconnect and cleared only in
     * onDestroy, so callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the download and delete menu actions
     * send start intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so a non-null field means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the tracks must be loaded or expanded by the playlist manager instead of built
     * from resources; it decides whether onRestart reloads and whether onStop saves, and survives
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false, so only later code can request it.
     */
    private boolean playFromStart;
    /**
     * Set when the platform retains state for a configuration change; onPause clears it again.
     */
    private boolean configChanging;

    // playlist-related
    private Playlist playlist;
    /**
     * Background pass that reconciles cache records with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask pendingLoader;

    /**
     * Refresh menu entry whose action view is expanded while the playlist manager expands the
     * list; null before the menu is built or when refreshNeeded was false and the entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu expands the
     * refresh item as soon as it finds it; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh entry in the options menu; false removes it there. Saved and restored as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Must exist in the layout, since several methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // track info
    private View trackInfoView;
    /**
     * True while the track info dialog is up; its OK button and its cancel listener clear it. It
     * is saved, and a recreated activity that was showing info loads an expandable playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied when its description row is filled.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2; loadTrackInfo fills them, each is saved and restored with the
     * instance state, and an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up; saved as "GettingTrackInfo" so the lookup can
     * restart after recreation, and cleared once results arrive, the lookup fails, or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running background lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    AudioInfoTask pendingTask;
    /**
     * Live stream URI for which onPrepareDialog skips the metadata fetch and shows empty stream
     * info at once; saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 for ringtone, notification or
     * alarm, the same value doubling as the permission request code; -1 in either field means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Default only; onStart replaces it with the stored player type on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * -1 means unset; onCreate fills it from AppUtils.getAppNameResId, and both share actions pass
     * it to AppUtils.getAppName when they have no track text.
     */
    int fallbackColor = -1;

    private TextView trackTitleView;
    /**
     * Created on first use and then reused, so a new message replaces the one already showing
     * instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Both start equal; applyControlColors replaces them, highlight for buttons, title and times,
     * dim for inactive shuffle and repeat indicators.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * onStart binds only when both are false; serviceBinding marks a bind request in flight and is
     * cleared together with serviceBound in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All start enabled; they decide which entries populateContextMenu adds and which groups
     * onContextItemSelected acts on, and shareActionEnabled keeps the share action in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blinking time text, flipped on every blink tick.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup results
     * run on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Screen rotation read from the default display at creation; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start; -1 means none, and it is
     * consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connection the playlist is handed over or adopted and
     * pending auto-play is applied.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef reference yields the service object
            // itself, which works only when the service runs in this process.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times and buttons right away so they reflect playback that was
            // already running before the bind.
            updateControls();
            // A service that is already paused starts the blinking time text, as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // hand our playlist to the service, or adopt the service's copy if it is the same list
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty list in the service is adopted only when it is the same playlist, so
                // rows show the service's current track and state; a different non-empty list is
                // left alone. When the service has no list or an empty one, this activity's list
                // is handed to it. Example: service empty, local list of 10 tracks, so the service
                // receives the 10-track list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same pair of calls follows every setPlaylist in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play takes priority over playFromStart; both are cleared after use so a
                // later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart)
                {
                    playTrackAt(0);
                    playFromStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache data file, then merges this activity's own cache data file
            // into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio361457_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Any pending cache loader is dropped together with the binding.
            pendingLoader = null;
        }
    };

    // toggles the current time text while paused or preparing
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Two ticks make one blink: with the flag false the text is hidden and the flag
                // set, and the next tick shows it and clears the flag. Nothing toggles until
                // setCurrentTime has found the view.
                if (progressBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Posted on the seek bar once a second; each run copies the service position into the seek bar
     * and time text and reposts itself only while the service is playing, so it stops on its own
     * after a pause or stop and updateControls has to start it again. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio361457_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return  false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The empty body replaces the inherited implementation without calling it.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which has to hold the music_controls stub, the recycler and the ad
        // layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; onStart registers the three receivers with
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio361457_activity_title);

        // inflate main playback controls
        ViewStub v = (ViewStub)this.findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; with the inflated id set to NO_ID the inflated
        // root keeps the id from its own layout. A null result hides the stub.
        if (v != null)
        {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null)
                v.setVisibility(View.GONE);
        }

        // set up OnClickListener for playback controls
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        // Buttons are looked up only if not cached yet; updatePlayPauseButtons repeats the same
        // lazy lookup.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonPrev = (ImageButton)this.findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);

        ImageButton buttonNext = (ImageButton)this.findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);

        ImageButton buttonShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
            buttonShuffle.setOnClickListener(this);

        ImageButton buttonRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
            buttonRepeat.setOnClickListener(this);

        // Fixed size tells RecyclerView that item changes do not alter the list's own size, so it
        // can skip relayout of the container.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 only on first creation of this instance; the value is later handed to
        // AppUtils.getAppName.
        if (fallbackColor == -1)
            fallbackColor = AppUtils.getAppNameResId(this);

        // restore saved state
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A restored pendingTrack also counts as restoring track info, so a dialog that was
            // still loading is treated like one that was showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        //get intent properties
        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not auto-play again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFromStart = false;

        // While the manager is loading or expanding, no new request is sent: a fresh start only
        // works out whether the list is expandable, and an expansion in progress shows the refresh
        // progress. The result arrives through PlaylistManagerReceiver once onStart has registered
        // it.
        if (Audio361457_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio361457_track_types, R.array.Audio361457_track_files);

            if (Audio361457_PlaylistManager.isExpanding(this))
                this.showRefreshItem();
        }
        else
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio361457_track_types, R.array.Audio361457_track_files);
            if (playlistExpandable)
            {
                this.refreshNeeded = true;
                // Fresh start: maximum age 86400000 ms, which is 24 hours. When a track info
                // dialog was showing or loading before recreation, 0 is passed instead.
                this.loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes and this class's name as playlist id, and
                // shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio361457/playlist_828664_647284_361457";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio361457_track_files, R.array.Audio361457_track_titles, R.array.Audio361457_track_descriptions, R.array.Audio361457_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.playlistId = this.getClass().getName();
                playlist = loadedBuilder.build();
                this.refreshPlaylistView();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Display rotation is captured once; a null display leaves it at -1.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyControlColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyControlColors(-1);         //force fallback
    }

    /**
     * Works out highlightColor and dimColor and tints the controls: highlight for play, pause,
     * previous, next, the title and both time texts, dim for the shuffle and repeat indicators.
     * With primaryColor -1 the highlight comes from the toolbar theme's text color and stays as it
     * was when no toolbar theme is set. The dim color blends the theme with the highlight, or
     * equals the highlight without a theme. The indicators are retinted later by
     * updateShuffleIndicator and updateRepeatIndicator according to the current modes.
     */
    private void applyControlColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            // no custom color, take it from the toolbar theme if there is one
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        }
        else
            highlightColor = primaryColor;

        dimColor = highlightColor;
        // Looked up again because the first lookup is scoped to the -1 branch; an explicit color
        // still blends with the theme for the dim color.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarTheme), highlightColor);

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(highlightColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(highlightColor);

        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(highlightColor);
    }

    /**
     * A primaryColor of -1 leaves the control bar background alone; the contrast color, or -1 for
     * the theme fallback, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            // The music_controls view is cast to LinearLayout, so when found it must be one.
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControls != null)
                playbackControls.setBackgroundColor(toolbarColor);
        }

        applyControlColors(contrastColor);
    }

    private static String getEventKey()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Re-reads the player type, binds the player once per start, registers the three receivers and
     * refreshes the controls; a change to the stored player type takes effect the next time the
     * activity comes to the front.
     */
    @Override
    protected void onStart()
    {
        Intent intent;

        super.onStart();

        // set up audio players
        playerType = PodcastPreferences.getPlayerType(this);

        // start service and bind to it
        if (!this.serviceBound && !this.serviceBinding)
        {
            // Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a
            // second request before the connection callback sets serviceBound. PLAYER_TYPE 0 goes
            // with the START action.
            this.serviceBinding = true;
            intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each filter lists exactly the actions its receiver compares against, plus the
            // default category.
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // seekBar and the title view were nulled in onStop, so this fetches them again and, when
        // already bound, refreshes them from the service.
        updateControls();
    }

    /**
     * Only expandable lists react: ads are refreshed, then an EXPANDED status expands the list
     * again and a SAVED one loads it with a 24-hour maximum age; any other status sends nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!this.playlistExpandable)
            return;

        AdHelper.refresh();
        PlaylistStatus status = Audio361457_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylistWithMaxAge(86400000L);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves list position and playback state on every pause, not only before the activity
        // finishes.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save the expanded playlist unless the playlist manager is still busy with it
        if (this.playlistExpandable && !Audio361457_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // remove cache refresh task
        if (cacheRefreshTask != null)
        {
            // Cancelling stops the pass at its next isCancelled check and suppresses the adapter
            // refresh in onPostExecute.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbind if bound
        if (serviceBound)
        {
            // Unbinds only when bound; serviceBinding is reset here too so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // clean up broadcast receivers
        if (audioServiceReceiver != null)
        {
            // Unregistering pairs with the registration in onStart, so broadcasts are not
            // delivered to a stopped activity.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clean up views
        trackTitleView = null;
        // With seekBar null, handlers that check it skip updates until onStart; the title view
        // nulled above makes the next updateControls reload the title from the service.
        seekBar = null;
        hideRefreshItem();

        // Stops the blink and shows the time text so it is not left hidden when the activity
        // returns.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // stop track info task
        if (pendingTask != null)
        {
            // A lookup still running is cancelled and forgotten together with its track.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        // release resources
        audioService = null;
        // Base teardown runs after the service reference has been dropped; unbinding already
        // happened in onStop.
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the configuration change before delegating to the base implementation.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog and saved only while track info is showing;
     * otherwise no offset is saved and onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save pending track
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            //get ScrollView from inflated view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion in the playlist manager: an empty playlist carrying the folder, modes
     * and this class's id becomes the manager's current playlist, then the EXPAND action passes
     * the four resource array ids, the JSON file name and a save-after-expanding flag. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and the refresh progress stays up until one of them
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio361457_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361457/playlist_828664_647284_361457";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();

        // Set before the intent is sent, so it is already in place when the manager handles the
        // request.
        Audio361457_PlaylistManager.setCurrentPlaylist(builder.build());
        //perform expanding request
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361457_track_files);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361457_track_titles);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361457_track_descriptions);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361457_track_types);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361457_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler below does not
        // save, unlike the PLAYLIST_LOADED one.
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, scrolls back to the row stored by savePlaybackState, then applies pending
     * auto-play. A requested track plays only if the service is stopped, or paused on a different
     * playlist. Example: service paused in this same list, so autoPlayTrack is dropped and the
     * paused position kept; service stopped, so the track at autoPlayTrack starts.
     */
    private void refreshPlaylistView()
    {
        // set up adapter with current playlist
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio361457));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        //restore old position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // start playing
        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist preferredList = audioService.getPlaylist();
                final boolean alreadyPlayingPlaylist = (playlist.isSamePlaylist(preferredList));
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !alreadyPlayingPlaylist))
                    playTrackAt(autoPlayTrack);
                // Cleared whether or not it played, so the request is used only once.
                autoPlayTrack = -1;
            }
            else if (playFromStart)
            {
                final Playlist preferredList = this.audioService.getPlaylist();
                final boolean alreadyPlayingPlaylist = (playlist.isSamePlaylist(preferredList));
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !alreadyPlayingPlaylist))
                    playTrackAt(0);
            }
            else
                return;
            // Reached only after one of the two branches ran; the bare return above leaves
            // playFromStart untouched when neither was requested.
            playFromStart = false;
        }
    }

    /**
     * Negative positions are ignored; any other index is played as given.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track the playlist's current one, then starts it in the service: the playlist is
     * handed over and the play action with TRACK_INDEX goes through startService, so playback
     * outlives the binding. The track must be available from the adapter; without an adapter,
     * track or service nothing is sent. When not yet bound, the same intent is used to bind and
     * onServiceConnected finishes the update; otherwise controls refresh now.
     */
    private void playTrackAt(int trackIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : (AudioItem)null);
        if (track != null && this.audioService != null)
        {
            // play
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Nulling the title view makes updateControls reload the title for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                this.updateControls();
        }
    }

    /**
     * An app-wide named preference file holds the shuffle and repeat modes; getPreferences, used
     * for the list position, is specific to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then stores
     * its name with a synchronous commit; a non-empty message is shown as a toast, and menu
     * selections pass null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE, then does the same to the
     * service's list. A service list already in the same order as the freshly shuffled local one
     * is left as is, otherwise it gets its own shuffle. SEQUENTIAL only changes the mode fields,
     * without restoring any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        if (this.audioService != null)
        {
            Playlist currentService = this.audioService.getPlaylist();
            if (currentService != null)
            {
                currentService.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        (this.playlist != null ? !currentService.matchesOrder(this.playlist) : true) )
                    currentService.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    /**
     * The stored name wins, with OFF as default when nothing is stored; the playlist, service and
     * OFF fallbacks are reached only when getPrefs returns null. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else
            {
                if (this.audioService != null)
                    mode = this.audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored name first with SEQUENTIAL as default, the other sources
     * only without preferences, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else
            {
                if (this.audioService != null)
                    mode = this.audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // remembers list position, playback state and current track
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row, or 0 when none is, for refreshPlaylistView to scroll
            // back to; nothing is written without a layout manager.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            //save data on SharedPreferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);

                    if (this.playlist != null)
                    {
                        // Playback state and current index are stored in this activity's own
                        // preferences next to the list position.
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Share becomes a permanent action when enabled and is removed otherwise; refresh stays only
     * when refreshNeeded, then becomes refreshMenuItem and expands at once if showRefreshItem was
     * called before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retVal;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending)
                this.showRefreshItem();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and false for its own items.
        retVal = super.onCreateOptionsMenu(menuInflater, menu, false);

        return retVal;
    }

    /**
     * Checks the submenu entries that match the stored modes every time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int resourceID = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = sub.findItem(resourceID);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null)
            {
                int resourceID = R.id.repeat_mode_off;
                // Each repeat mode picks its radio item; an unlisted mode keeps repeat_mode_off.
                switch (this.getRepeatMode())
                {
                    case OFF: resourceID = R.id.repeat_mode_off;break;
                    case ONE_TRACK: resourceID = R.id.repeat_mode_single;break;
                    case ALL_TRACKS: resourceID = R.id.repeat_mode_all;break;
                }
                MenuItem item = sub.findItem(resourceID);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices act only with a playlist, shuffle choices always, and stop only with a bound
     * service. Refresh saves the scroll state, then re-expands the playlist. Items left unmarked,
     * which include both shuffle choices and repeat choices without a playlist, are also offered
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionHandled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    actionHandled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }break;

            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    actionHandled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }break;

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    actionHandled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }break;

            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }break;

            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }break;

            case R.id.goto_current_track:
            {
                // Only reports that there is no current track; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
            }break;

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                actionHandled = true;
            }break;

            case R.id.share:
            {
                // With a service track, the text is the listening_to string for the now-playing
                // title unless that is empty or the no_track text, followed by the track URI after
                // a space. Example: title "Song", URI "u" gives the listening_to text for "Song"
                // then " u"; a no_track title gives just "u". Without a service track the
                // playlist's current item is formatted, and empty text falls back to the app name.
                String text = "";
                boolean isMusicPlaying = (this.audioService != null ? this.audioService.hasTrack() : false);
                if (isMusicPlaying)
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        text = this.getString(R.string.listening_to, title);

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentTrack.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = this.playlist.getCurrentItem();
                    text = this.formatNowPlaying(currentTrack);
                }

                if (text.length() == 0)
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, fallbackColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                actionHandled = true;
            }break;

            case R.id.refresh:
            {
                savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                actionHandled = true;
            }break;
        }

        // Anything not marked handled here is offered to the base class.
        return (actionHandled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when the service exists and holds the same playlist as this activity; broadcast
     * handlers and controls use it to ignore playback of other lists.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Adds entries for one track, with its index as the item id that onContextItemSelected reads
     * back: group 6 for info when the item exists, 1 for ringtone on phone-capable devices, 2
     * notification, 3 alarm and 4 share, each behind its enable flag. A missing playlist or
     * invalid index adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int id)
    {
        AudioItem item = null;

        if (this.playlist == null)
            return;
        if (!this.playlist.isValidIndex(id))
            return;

        item = this.playlist.getItem(id);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.ringtoneMenuEnabled && isPhoneCapable())
            contextMenu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (this.notificationMenuEnabled)
            contextMenu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (this.alarmMenuEnabled)
            contextMenu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (this.shareMenuEnabled)
            contextMenu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. Groups 1 to 4, 6 and 11
     * to 19 are handled here, any other group goes to the base class, and an item id of -1 skips
     * dispatch. Every matched group counts as handled even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = null;
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int itemGroupId = item.getGroupId();
            int trackIndex = itemId;
            Intent intent = null;
            switch (itemGroupId)
            {
                // Queued download of cacheable, non-live items only; a bound cache service
                // downloads directly, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case 12: //download queue
                {
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                                this.audioCacheService.download(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }break;

                case 11: //download and play
                {
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            // Two request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since PendingIntents with equal intents and
                            // equal request codes are treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
                            // It names the track index, player type 0, this playlist's id and the
                            // manager's action prefix, the title when known, and a PendingIntent
                            // that reloads the playlist from its JSON file through the playlist
                            // manager.
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", Audio361457_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
                            Intent loadIntent = Audio361457_PlaylistManager.createLoadIntent(this, "Audio361457_playlist.json");
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent postDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows an error toast instead of starting the
                            // download.
                            if (postDownloadIntent != null)
                            {
                                if (this.audioCacheService != null)
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, postDownloadIntent);
                                else
                                {
                                    intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", postDownloadIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }break;

                // Cancelling needs a bound cache service; otherwise nothing is sent.
                case 13:    //cancel downloading
                {
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                            this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }break;

                // Plain play and stream take the same path.
                case 14: //play
                {
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                }break;

                case 15: //stream
                {
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                }break;

                // Pause and stop act only when the service plays this list and the selected row is
                // its current track; other rows are ignored.
                case 16: //pause
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(service);
                    }
                }break;

                case 17: //stop
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(service);
                    }
                }break;

                // Resets the saved position of a track: the service seeks to 0 if it is the
                // current track, and a bound cache service stores progress 0 for its URI. When
                // neither applies, the break skips the adapter refresh. Example: another track and
                // no cache service, nothing changes; the current track and no cache service, the
                // seek happens and the rows redraw.
                case 18: //reset playing position to 0
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isCacheAdapter = (this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex));
                        if (isCacheAdapter)
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                        }

                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        else if (!isCacheAdapter)
                            break; //no change to adapter, don't refresh

                        //refresh adapter
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }break;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // not bound.
                case 19: //delete
                {
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                                this.audioCacheService.deleteCache(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }break;

                // Ringtone, notification and alarm need the write-settings grant first; with it
                // the flow moves on to the storage permission, without it the write-settings
                // dialog runs and onActivityResult resumes the flow.
                case 1: //ringtone
                {
                    if (this.ringtoneMenuEnabled)
                    {
                        if (this.canWriteSettings())
                            this.requestFileSavePermission(1, trackIndex);
                        else
                            this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }break;

                case 2: //notification
                {
                    if (this.notificationMenuEnabled)
                    {
                        if (this.canWriteSettings())
                            this.requestFileSavePermission(2, trackIndex);
                        else
                            this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }break;

                case 3: //alarm
                {
                    if (this.alarmMenuEnabled)
                    {
                        if (this.canWriteSettings())
                            this.requestFileSavePermission(3, trackIndex);
                        else
                            this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }break;

                // Remembers the track and shows the progress dialog; onPrepareDialog starts the
                // lookup that later opens the info dialog.
                case 6: //info
                {
                    if (this.playlist != null)
                        audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        this.pendingTrack = audioItem;
                        showDialog(3);
                    }
                }break;

                case 4: //share
                {
                    if (this.shareMenuEnabled)
                    {
                        if (this.playlist != null)
                        {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Uses formatNowPlaying, or the app name when empty; the share
                                // intent is started only if it was built, and missing item or
                                // playlist shows a toast instead.
                                String text = this.formatNowPlaying(audioItem);
                                if (text.length() == 0)
                                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, fallbackColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                        handled = true;
                    }
                }break;

                default:
                return super.onContextItemSelected(item);
            }
            // Reached for every handled group.
            handled = true;
        }
        return (handled ? handled : super.onContextItemSelected(item));
    }

    /**
     * Stores the request, then asks for storage permission when missing, with an explanation
     * dialog first if the platform suggests one. The ringtone type is the request code, so
     * onRequestPermissionsResult knows which sound to set. With permission already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void requestFileSavePermission(final int ringtoneType, final int trackIndex)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //show our message
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button)
                    {
                        // Both dialog buttons share this listener: OK requests the permission, the
                        // other button drops the pending request.
                        switch(button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored type as request code, since the dialog answers
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio361457.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                            }break;

                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // we already have permission
            switch (ringtoneType)
            {
                case 1:
                {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }break;

                case 2:
                {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }break;

                case 3:
                {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                }break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One OK/cancel dialog for both permission explanations; both buttons go to clickListener,
     * while back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog alert = (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm and set the sound only when
     * the first result is granted; other codes go to the base class. The pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; codes 1 to 3
     * are used only for runtime permissions here.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Explains the need, then opens the system screen for this package's write-settings grant; the
     * result returns to onActivityResult, which continues with requestFileSavePermission.
     * Declining or dismissing drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen directly for this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }break;

                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }

        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            retVal = Settings.System.canWrite(this);

        return retVal;
    }


    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * The dialog work is posted to handler, so it runs on the main thread whatever thread calls
     * this. Pending state is cleared first, so a recreation in between does not restart the
     * lookup. The runnable removes the progress dialog, builds title and stream text, blanks
     * artist, album and year, keeps the description, resets the scroll and shows dialog 2.
     */
    void loadTrackInfo(final AudioItem trackInfo, final StreamInfo streamInfo)
    {
        // clear pending task and track
        pendingTask = null;
        pendingTrack = null;

        // stop dialog and display info
        if (handler != null)
            handler.post
                    (
                            new Runnable()
                            {
                                public final void run()
                                {
                                    String newLine;
                                    removeDialog(3);
                                    // A null result or the StreamInfo.empty() instance, compared
                                    // by reference, gives just the track title and no stream
                                    // section.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                                    {
                                        trackInfoTitle = trackInfo.title;
                                        trackInfoShoutcast = "";
                                    }
                                    else
                                    {
                                        newLine = System.getProperty("line.separator");

                                        // Example: track "Radio" with song "Tune" gives "Radio",
                                        // two line separators, then "Tune"; an empty song title
                                        // leaves just "Radio".
                                        if (streamInfo.getSongTitle().length() > 0)
                                            trackInfoTitle = trackInfo.title + newLine + newLine + streamInfo.getSongTitle();
                                        else
                                            trackInfoTitle = trackInfo.title;

                                        // A non-zero online flag shows the online text, and zero
                                        // shows offline. Each following line adds one statistic,
                                        // separated by the platform line separator.
                                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                        trackInfoShoutcast += newLine;
                                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                                        trackInfoShoutcast += newLine;
                                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                                        trackInfoShoutcast += newLine;
                                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                                        trackInfoShoutcast += newLine;
                                        trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                                    }
                                    // Artist, album and year are blanked, so their rows are hidden
                                    // in the dialog.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = trackInfo.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewHtml(trackInfo.uri);
                                }
                            }
                    );
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI or a match gives false.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs: 2 holds the inflated track info layout with an OK button, 3
     * is an indeterminate progress dialog. Closing the info dialog either way clears
     * showingTrackInfo. Cancelling the progress dialog, when a lookup is pending, cancels it and
     * removes the dialog so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Kept in trackInfoView so onPrepareDialog can fill these rows and
                // onSaveInstanceState can read the scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }

                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }

                        )
                        .create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                        (
                                new DialogInterface.OnCancelListener()
                                {
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        // cancel task
                                        if (pendingTask != null)
                                        {
                                            pendingTask.cancel(true);
                                            pendingTask = null;
                                            pendingTrack = null;
                                            removeDialog(3);
                                        }
                                    }
                                }

                        );
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: for 2 it fills rows from the track info fields,
     * for 3 it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled when the dialog shows without track info or before its view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                int setVisibility;

                // set title
                TextView control = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (control != null)
                {
                    // An empty or null title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        control.setText(trackInfoTitle);
                    else
                        control.setText(this.getString(R.string.track_has_no_title));
                }

                // set artist
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                control = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for each row: heading, divider and text are shown
                // together when the value is non-empty and hidden together otherwise. Example: an
                // artist of "" hides all three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    setVisibility = View.VISIBLE;
                else
                    setVisibility = View.GONE;
                if (heading != null)
                    heading.setVisibility(setVisibility);
                if (line != null)
                    line.setVisibility(setVisibility);
                if (control != null)
                {
                    if (setVisibility == View.VISIBLE)
                    {
                        control.setText(trackInfoArtist);
                        control.setVisibility(View.VISIBLE);
                    }
                    else
                        control.setVisibility(View.GONE);
                }

                // set album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                control = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    setVisibility = View.VISIBLE;
                else
                    setVisibility = View.GONE;
                if (heading != null)
                    heading.setVisibility(setVisibility);
                if (line != null)
                    line.setVisibility(setVisibility);
                if (control != null)
                {
                    if (setVisibility == View.VISIBLE)
                    {
                        control.setText(trackInfoAlbum);
                        control.setVisibility(View.VISIBLE);
                    }
                    else
                        control.setVisibility(View.GONE);
                }

                // set year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                control = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    setVisibility = View.VISIBLE;
                else
                    setVisibility = View.GONE;
                if (heading != null)
                    heading.setVisibility(setVisibility);
                if (line != null)
                    line.setVisibility(setVisibility);
                if (control != null)
                {
                    if (setVisibility == View.VISIBLE)
                    {
                        control.setText(trackInfoYear);
                        control.setVisibility(View.VISIBLE);
                    }
                    else
                        control.setVisibility(View.GONE);
                }

                // set shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                control = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    setVisibility = View.VISIBLE;
                else
                    setVisibility = View.GONE;
                if (heading != null)
                    heading.setVisibility(setVisibility);
                if (line != null)
                    line.setVisibility(setVisibility);
                if (control != null)
                {
                    if (setVisibility == View.VISIBLE)
                    {
                        control.setText(trackInfoShoutcast);
                        control.setVisibility(View.VISIBLE);
                    }
                    else
                        control.setVisibility(View.GONE);
                }

                // set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                control = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    setVisibility = View.VISIBLE;
                else
                    setVisibility = View.GONE;
                if (heading != null)
                    heading.setVisibility(setVisibility);
                if (line != null)
                    line.setVisibility(setVisibility);
                if (control != null)
                {
                    if (setVisibility == View.VISIBLE)
                    {
                        control.setText(trackInfoDescription);
                        control.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch and is posted so
                        // it runs after the new text has been laid out; scrolling earlier would be
                        // limited to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post
                                    (
                                            new Runnable()
                                            {
                                                public final void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }

                                    );
                        }
                    }
                    else
                        control.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // get pending track
            AudioItem trackInfo = pendingTrack;
            // With a track, the lookup depends on its kind; without one, an error runnable is
            // posted to the handler.
            if (trackInfo != null)
            {
                // live streams: fetch the stream metadata
                if (trackInfo.source.isLiveStream())
                {
                    // A live stream URI equal to lastBadHtml skips the fetch and shows the info
                    // with empty stream data right away.
                    if (this.isNewHtml(trackInfo.uri))
                    {
                        // start task
                        pendingTrack = trackInfo;
                        AssetInfoLoader loader = new AssetInfoLoader(new Audio361457_StreamInfoListener(this, trackInfo));
                        pendingTask = loader;
                        loader.execute(trackInfo.uri);
                    }
                    else
                        // load it directly
                        loadTrackInfo(trackInfo, StreamInfo.empty());
                }
                else
                {
                    // reset pending track
                    pendingTrack = trackInfo;

                    // if Android asset, use asset task to handle on background thread (can be slow)
                    if (trackInfo.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Audio361457_TrackInfoListener(this, trackInfo));
                        pendingTask = task;
                        try
                        {
                            String trackUri = trackInfo.uri;
                            // Asset paths are relative to the playlist folder, or to the default
                            // folder without a playlist. Example: URI "a.mp3" becomes the folder,
                            // a slash and "a.mp3"; an empty or null folder leaves the URI
                            // unchanged.
                            final String folder = playlist != null
                                    ? playlist.folder
                                    : "Audio361457/playlist_828664_647284_361457";
                            if (folder != null && !"".equals(folder))
                                trackUri = folder + "/" + trackUri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which lands in the catch below.
                            task.execute(getAssets().openFd(trackUri));
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            // Pending state is cleared so the failed lookup is neither saved nor
                            // restarted.
                            pendingTask = null;
                            pendingTrack = null;
                            // show the track's own title and description instead
                            if (handler != null)
                                handler.post(new Audio361457_TrackInfoFallback(this, trackInfo));
                        }
                    }
                    else
                    {
                        // start local task
                        LocalInfoTask task = new LocalInfoTask(new Audio361457_TrackInfoListener(this, trackInfo));
                        pendingTask = task;
                        // Non-asset tracks are looked up by their URI in a background task.
                        task.execute(trackInfo.uri);
                    }
                }
            }
            else if (handler != null)
                // clear dialog and tell the user
                handler.post(new Audio361457_TrackInfoError(this));
        }
    }

    /**
     * Return from the write-settings screen: with the grant and a complete pending request the
     * flow continues to the storage permission; without the grant the request is dropped. The base
     * class always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
                    this.requestFileSavePermission(this.pendingRingtoneType, this.pendingTrackIndex);
            }
            else
            {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a device without a telephony
     * service counts as capable.
     */
    private boolean isPhoneCapable()
    {
        boolean retVal = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            retVal = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return retVal;
    }

    /**
     * Needs mounted external storage, which means readable and writable, plus a playlist, a valid
     * index and a non-live source, then hands the item, its folder and the type to
     * SetRingtoneService. Each failed check shows its own toast, with the sound type's name
     * filling the storage and live stream messages.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
                if (audioItem != null)
                {
                    if (!audioItem.source.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (this.isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Localized name for the three RingtoneManager types; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String retVal = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retVal = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return retVal;
    }

    /**
     * Builds share text: title, then artist, album and year in parentheses joined by ", ", then
     * the URI after a space if the item has one, all wrapped in the listening_to string. Example:
     * title "T", artist "A", year "Y", URI "u" gives "T (A, Y) u". Without a title only the URI is
     * used; a null item gives the listening_to text with an empty value.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String detailsText = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    detailsText = " (";
                    if (haveArtist)
                    {
                        detailsText += artist;
                        if (haveAlbum)
                            detailsText += ", " + album;
                        if (haveYear)
                            detailsText += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        detailsText += album;
                        if (haveYear)
                            detailsText += ", " + year;
                    }
                    else if (haveYear)
                        detailsText += year;
                    detailsText += ")";
                    title += detailsText;
                }

                if (item.hasUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Transport buttons: play starts the playlist's current index, pause and stop forward to the
     * service, previous and next use the service when it plays this list and otherwise move the
     * local cursor and redraw the rows, and the indicators toggle shuffle and cycle repeat, each
     * with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands the local playlist to the service before sending the play action;
                    // without a service the button does nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index, or 0 without a playlist, selects the track.
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev)
            {
                // go to previous location
                final boolean isPlayingPlaylist = this.isServicePlayingPlaylist();
                if (isPlayingPlaylist)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                final boolean isPlayingPlaylist = this.isServicePlayingPlaylist();
                if (isPlayingPlaylist)
                {
                    // go to next location
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view, or records the request when the menu is not built
     * yet so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
        }
        else
            this.refreshProgressPending = true;
    }

    /**
     * Collapses the refresh action view if present and drops any recorded request.
     */
    private void hideRefreshItem()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshProgressPending = false;
    }

    /**
     * Refreshes the seek bar from the service: enabled only when the service plays this list,
     * maximum set to the duration, progress and time texts to the position, with -1 shown as
     * "0:00". The title is reloaded only when trackTitleView is null, and progressUpdater is
     * restarted while playing. Without a seek bar in the layout nothing happens.
     */
    private void updateControls()
    {
        // get controls
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // check if service is playing
        if (this.audioService != null && this.isServicePlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (this.audioService.hasTrack())
            {
                // get and set duration
                seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");
                if (this.audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // set seekbar to call service when it changes
            seekBar.setOnSeekBarChangeListener
                    (
                            new SeekBar.OnSeekBarChangeListener()
                            {
                                // User drags update the time text; the service seeks only while it
                                // still plays this list.
                                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                {
                                    if (fromUser && audioService != null)
                                    {
                                        if (isServicePlayingPlaylist())
                                            audioService.seekTo(progress);
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }

                                public final void onStartTrackingTouch(SeekBar seekBar){}

                                public final void onStopTrackingTouch(SeekBar seekBar){}
                            }
                    );

            // check if service is playing
            final boolean playing = this.audioService.isPlaying();
            // Buttons follow the service's playing state.
            this.updatePlayPauseButtons(playing);
        }
        else
            // disable seek bar
            seekBar.setEnabled(false);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.action.LOAD", null, this, Audio361457_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361457_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The current playlist is placed in the manager before the SAVE request is sent, so it is
     * there when the request is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.action.SAVE", null, this, Audio361457_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361457_playlist.json");
        Audio361457_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Of play and pause, one is shown and the other gone: pause only when playing and the service
     * holds this list. Buttons are looked up lazily if not cached.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean showPause = (playing && this.isServicePlayingPlaylist());

        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Reconciles cache records with files and playback in the background. For each playlist item
     * in the cache, a DOWNLOADED item without keep is kept if caching is on and its file exists,
     * or reset to NONE; a kept item whose file is gone or caching is off loses keep. With a
     * service, queued items start downloading when auto-download is on, stale PLAYING or STREAMING
     * items become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. The activity
     * field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio361457 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshAdapter = false;
            // Without a playlist or bound cache service the pass changes nothing and reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                int itemCount;

                // get settings
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // get status of playlist and current item
                AudioItem currentItem;
                boolean isPlayingPlaylist;
                if (activity.audioService != null)
                {
                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, isCurrentItem does not affect the
                    // outcome, since each use below also depends on isPlayingPlaylist.
                    currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop ends the pass quickly.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentItem = (audioItem.matches(currentItem));

                        // if we already have this item in cache, make sure cache status is correct
                        if (activity.audioCacheService.isInCache(uri))
                        {
                            // get cache item properties
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // a downloaded item is kept while its file is available, otherwise its status is reset
                            if (!cacheItem.keep)
                            {
                                if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Example: caching enabled, a non-empty fileName and the file
                                    // exists, so the record is marked keep; any failed condition
                                    // resets its status to NONE. Both change the rows, so a
                                    // refresh is requested.
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    refreshAdapter = true;
                                }
                            }

                            // if cache keep status is true but cached file is no longer available, don't keep it
                            else
                            {
                                if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                {
                                    activity.audioCacheService.setItemKeep(uri, false);
                                    refreshAdapter = true;
                                }
                            }

                            // start downloading items that were waiting for auto download
                            final CacheItem.CacheState status = cacheItem.status;
                            if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            }

                            // if this item isn't busy anymore, remove playing/streaming status
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // Example: the service moved on to another track, so the old row's
                                // PLAYING status becomes STOPPED.
                                if (!isPlayingPlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }
                        }

                        // if this is current item, mark item as playing/streaming/paused
                        if (isPlayingPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                refreshAdapter = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                refreshAdapter = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the keep and file checks run; playback statuses are
                    // left as they are.
                    itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;

                        // if we already have this item in cache, make sure cache status is correct
                        if (activity.audioCacheService.isInCache(uri))
                        {
                            // get cache item properties
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // a downloaded item is kept while its file is available, otherwise its status is reset
                            if (!cacheItem.keep)
                            {
                                if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    refreshAdapter = true;
                                }
                            }
                            else
                            {
                                // if cache keep status is true but cached file is no longer available, don't keep it
                                if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                {
                                    activity.audioCacheService.setItemKeep(uri, false);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask returning Object; onPostExecute unboxes
            // it.
            return new Boolean(refreshAdapter);
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean adapterRefresh = ((Boolean)result).booleanValue();
            if (!this.isCancelled())
            {
                if (adapterRefresh)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * View lookups are cached on first use; a missing view makes these setters do nothing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * SHUFFLE keeps the current drawable in the highlight color; SEQUENTIAL and anything else
     * reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * highlight color; OFF and anything else show the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators match what getShuffleMode and
     * getRepeatMode return.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // carries the service's current track over to a newly loaded copy of its playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's list differs from the local one but is the same playlist as the new
        // one, its current index is kept if it still points at the service's current item;
        // otherwise that item is searched in the new list, first as an item, then by URI. A
        // service list of another playlist ends the sync early. Example: service index -1, current
        // item at 5 in the new list, so 5 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    int serviceTrack = serviceList.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceTrack = newPlaylist.indexOf(currentItem);
                            if (serviceTrack == -1)
                                serviceTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            serviceTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceTrack))
                        newPlaylist.setCurrentIndex(serviceTrack);
                }
                // Playback state is copied whenever the service has a list, including when the
                // lists already match.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles manager replies: LOADED and EXPANDED take the manager's current playlist, apply
     * stored modes, sync the service and redraw; NOT_LOADED falls back to a full expansion; ERROR
     * may end the refresh progress, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, since afterwards isSamePlaylist
                // would compare against the new list; also true when the service has no list.
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio361457.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio361457.this.getShuffleMode();

                Playlist newPlaylist = Audio361457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Stored modes override whatever the loaded list carries.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //keep audio service in sync
                    Audio361457.this.syncServicePlaylist(playlist);

                    Audio361457.this.refreshPlaylistView();
                    Audio361457.this.updateModeIndicators();
                    // A loaded list is saved back; the EXPANDED branch below does not save.
                    Audio361457.this.savePlaylist();

                    //refresh playlist
                    if (playingPlaylist)
                    {
                        // If the service was on this list or had none, it receives the new list
                        // again after the sync.
                        audioService.setPlaylist(Audio361457.this.playlist);
                        audioService.startIndex = 0;
                    }

                    Audio361457.this.updateControls();

                    // A paused service on this list resumes the blinking time text after the list
                    // is swapped.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                Audio361457.this.expandPlaylist();
            else if ("com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio361457.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio361457.this.getShuffleMode();

                Playlist newPlaylist = Audio361457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //keep audio service in sync
                    Audio361457.this.syncServicePlaylist(playlist);

                    Audio361457.this.refreshPlaylistView();
                    Audio361457.this.updateModeIndicators();

                    //refresh playlist
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(Audio361457.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends on every PLAYLIST_EXPANDED, even when the manager has no playlist
                // to hand over.
                Audio361457.this.hideRefreshItem();
            }
            else if (!"com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brameria.lagupancepondaagkenangan.Audio361457.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a PlaylistStatus name, and valueOf throws for an unknown one; only
                // ERROR_EXPANDING ends the refresh progress, while loading and saving errors
                // change nothing here.
                String statusText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            Audio361457.this.hideRefreshItem();
                        }break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Mirrors the service's broadcasts in the controls and ignores every broadcast while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // only react to broadcasts about our own playlist
            if (!isServicePlayingPlaylist())
                return;

            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action))
            {
                // get state and player
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE"));
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, or valueOf throws. Preparing shows
                // the new title and the pause button and resets the time; Stopped resets the time,
                // shows play and blanks the title; Paused shows play and blinks the time; Playing
                // refreshes the controls, which restarts the progress updater.
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(Audio361457.this.audioService.getNowPlayingText());

                        // The pause button shows as soon as preparation starts.
                        updatePlayPauseButtons(true);

                        // stop blinking progress text
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // reset progress and current time
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        // get controls
                        if (Audio361457.this.seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // reset progress and current time
                        if (Audio361457.this.seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking progress text
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        String noTrackText = Audio361457.this.getString(R.string.no_track);
                        // The title is blanked only when it is not already the no_track text.
                        // Example: status "Song A" becomes ""; a no_track status stays.
                        if (Audio361457.this.statusText != null && !Audio361457.this.statusText.equals(noTrackText))
                            setTrackTitle("");
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // blink progress text
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;

                    case Playing:
                    {
                        // updateControls reposts progressUpdater, which stops itself whenever
                        // playback is not running.
                        updateControls();
                        updatePlayPauseButtons(true);

                        // stop blinking progress text
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                }
                // Redraws the rows so each reflects the new playback state.
                RecyclerView.Adapter adapter = Audio361457.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio361457.this.seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string; while the service is stopped and the
                // title is not no_track, the new text is blanked instead. Example: stopped, title
                // "Song A", text "Song B" gives "".
                String text = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = Audio361457.this.getString(R.string.no_track);
                else if (Audio361457.this.audioService != null &&
                        Audio361457.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio361457.this.statusText != null &&
                        !Audio361457.this.statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }

            else if (!"com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; TRACK_CHANGED and other actions change nothing
                // here.
                String errorMessage = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
        }
    }

}
