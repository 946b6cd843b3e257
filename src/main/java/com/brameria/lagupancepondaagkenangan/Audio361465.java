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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * One instance handles control button clicks, playlist row taps and context menu requests, because
 * the adapter created in refreshAdapter is given this activity as its click and context menu
 * listener.
 */
public class Audio361465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showAds = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starting value of primaryColor and secondaryColor, kept until applyToolbarColors derives
     * colors from a swatch or from the toolbar theme.
     */
    private final static int DEFAULT_PRIMARY_COLOR = -536870913;

    // Dialog ID's
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog;
     * TRACK_INFO_DIALOG shows the result and WAIT_DIALOG shows progress while its prepare step
     * starts the lookup.
     */
    private final static int WAIT_DIALOG = 3;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means it has not been looked up
     * yet. It feeds the fallback share text.
     */
    private int appNameId = -1;

    // Values for storing cross-orientation data
    private int pendingType = -1;
    /**
     * Request kind and track index that wait on a permission step: kind 1 is ringtone, 2 is
     * notification sound and 3 is alarm sound. Both are -1 when nothing waits, and every path that
     * ends or abandons the request resets both together.
     */
    private int pendingIndex = -1;

    /**
     * Set only when cacheServiceConnection reports a connection; while it is null the context menu
     * cache actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Local broadcasts stay inside this process; all three receivers below are registered and
     * unregistered through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when the
     * field is null, and onStop unregisters it and clears the field, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Root of the track info layout, inflated once by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // values to persist for configuration changes
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog, written by setTrackInfo and saved in
     * onSaveInstanceState so the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Value to persist for configuration changes
    AudioItem pendingItem;
    /**
     * The track whose info lookup is in progress, and the task doing it. pendingItem is saved as a
     * parcelable, so after recreation the restored wait dialog's prepare step starts the lookup
     * again; clearing it stops that from happening.
     */
    AudioInfoTask infoTask;
    /**
     * Volatile so a value written on another thread is seen by the UI thread. hasChangedHtml
     * compares a live stream uri against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; the playlist then
     * comes from manager broadcasts instead of being built in onCreate, and the refresh menu
     * action is kept.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; it is consumed by
     * onServiceConnected or refreshAdapter, whichever runs with both available.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while the playlist is being expanded; null
     * before the menu exists or when the menu dropped the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a startRefresh call made before the menu existed, so onCreateOptionsMenu can start
     * the refresh animation once refreshItem is found; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is requested until the user closes it;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be replaced by the service's own list in
     * onServiceConnected or by the manager's list in PlaylistManagerReceiver, and every
     * replacement is passed on to the adapter.
     */
    private Playlist playlist;

    private CacheLoadTask cacheControl;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so quick successive messages replace each other's text instead of
     * queueing.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists, and saved so the
     * title survives recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * primaryColor tints play, pause, previous, next, the time labels and the title, and marks
     * shuffle or repeat as on; secondaryColor tints the shuffle and repeat icons while they are
     * off.
     */
    private int primaryColor = DEFAULT_PRIMARY_COLOR;
    private int secondaryColor = DEFAULT_PRIMARY_COLOR;

    /**
     * Switches for the context menu entries: populateContextMenu adds an entry only when its
     * switch is set, and onContextItemSelected checks the same switch again.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // For binding to AudioService
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; checking both in onStart stops a second bind request while the first is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on every connection: takes the service object from the binder, updates the
        // controls, then reconciles the on-screen playlist with the service's list and performs
        // any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // audioService was null until now, so the seek bar was disabled; this enables and
            // fills it if the service is playing this activity's list.
            refreshPlayerUi();

            // Blink the current position while playback is paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                // If service already has a playlist, use it.
                Playlist temp = audioService.getPlaylist();
                // A null or empty service list is replaced by this activity's list; a non-empty
                // list that is a different playlist is left alone, so the service keeps playing
                // another screen's tracks until the user starts a track here.
                if ((temp == null) || (temp.size() == 0)) {
                    // Service is not currently managing a playlist. Load list.
                    audioService.setPlaylist(playlist);
                    // Whenever the service receives a list from this activity, its start index is
                    // reset and auto start is turned off, as in playTrack.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Service has a playlist, so if it is the right one, then use it.
                    // otherwise, keep list already loaded.
                    if (playlist.isSamePlaylist(temp)) {
                        // Adopting the service's list lets the screen show the service's current
                        // index and play state; the adapter is rebound to it because it was still
                        // bound to the list built in onCreate.
                        playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Make sure adapter is bound to the correct playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }

                // autoPlayIndex comes from the "AutoPlayTrack" extra of a fresh launch. It is
                // reset to -1 after use so a later reconnection does not start the track again;
                // for example an extra of 3 calls playTrack(3) once and then leaves -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Make sure shuffle and repeat icons are correct for the onscreen and service playlists.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True while cacheService is connected.
     */
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache service is told to select "audio_cache.dat" first and only then to load and
        // merge this activity's own cache file, so the merge works on the selected file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio361465_cache.dat");
        }

        // cacheControl is cleared along with the flag; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Phase of the next blink tick: true means the next tick shows the position, false means it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the current position label between visible and invisible; starting from
     * blinkOn false, the first tick hides it and sets blinkOn, and the second tick shows it again.
     * startBlinking and stopBlinking control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blank or restore the current position based on the blink setting.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the thread that built the activity; track info
     * results are posted through it so dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index from the launch intent that should start playing once the service is bound; -1 means
     * none.
     */
    private int autoPlayIndex = -1;

    /**
     * Polls the service position and reposts itself every PROGRESS_UPDATE_INTERVAL_MS while the
     * service is playing. A position of -1 shows 0:00. The loop ends when playback stops or when
     * onStop clears seekBar, and refreshPlayerUi restarts it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) return;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Only continue to refresh player UI if still playing.
                // refreshPlayerUi will restart updates if player resumes playing.
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(seekBarUpdater, PROGRESS_UPDATE_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Delegates to the shared checker with the "material" parent type.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R
                .array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361465_activity_title);
    }

    /**
     * Supplies the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, and then either builds the playlist from
     * resources or leaves that to the playlist manager. The manager branch depends on the restored
     * flags, so the saved state must be read first. Ads, rotation and control colors are applied
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title according to podcast.
        setToolbarTitle(R.string.Audio361465_activity_title);

        // The control bar sits behind a ViewStub. Once inflated, the stub is replaced in the
        // hierarchy, so a later lookup returns null and the null check skips inflation.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            controlViewStub.setInflatedId(View.NO_ID);
            View inflated = controlViewStub.inflate();
            if (inflated == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButton switches their visibility
        // on every state change; the other buttons only need the click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The view's own size does not depend on its adapter contents, so item changes do not
        // force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value other than -1 means it is already known.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        // True when a track info lookup was pending before recreation; the playlist load is then
        // made lightweight so it does not compete with the restarted lookup.
        boolean needRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here is written under the same name in onSaveInstanceState; renaming
            // one on either side loses that value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the wait dialog was open. The framework restores that managed
            // dialog, and its prepare step starts the lookup for this item again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title text is restored immediately so the control bar shows it before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after a rotation savedInstanceState is
        // non-null, so the autoplay request is not repeated.
        if (intent != null && savedInstanceState == null) {
            // Get index of track to start playing
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the playlist manager is busy, the result of its current work arrives by broadcast,
        // so the playlist is neither built nor loaded here.
        if (!Audio361465_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361465_track_types, R.array.Audio361465_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Expand playlist if it hasn't been saved yet or has expired.
                long duration = DateUtils.DAY_IN_MILLIS;
                // A saved playlist older than one day is reloaded or expanded; for example, a file
                // saved two days ago with the default age is not reused.
                if (showingTrackInfo || needRefresh) {
                    // Make sure any playlist loading is lightweight
                    duration = 0;
                }

                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes PlaylistManagerReceiver call expandPlaylist.
                loadPlaylistFile(duration);
            } else {
                // Resource tracks that need no expansion are built into the playlist here, with
                // the stored shuffle and repeat modes and the class name as playlist id;
                // expandPlaylist uses the same folder, load mode and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio361465/playlist_828664_647284_361465";
                builder = builder.addTracks(this, R.array.Audio361465_track_files, R.array.Audio361465_track_titles, R.array.Audio361465_track_descriptions, R.array.Audio361465_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Only on a fresh start is the expandable flag recomputed; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                // Make sure playlistExpandable is correct
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361465_track_types, R.array.Audio361465_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh animation is restarted here because it does not survive recreation while
            // the manager is still expanding.
            if (Audio361465_PlaylistManager.isExpanding(this)) {
                // Since playlist expanding process restarts when changing screen orientation,
                // make sure progress spinner is animating.
                startRefresh();
            }
        }

        // Make volume keys control audio stream, not the ringer stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads to layout.
        LinearLayout daLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed into contentAdLayout; onDelayedAdLoad repeats this for a delayed load.
        AdHelper.loadInto(this, daLayout);

        // Recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch is known yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady calls again once a swatch exists.
        applyToolbarColors(-1);
    }

    /**
     * Derives primaryColor from the swatch, or from the toolbar theme's text color when the swatch
     * is -1, then derives secondaryColor by blending the theme with primaryColor, and tints the
     * controls. A swatch whose int value is -1 is handled the same as no swatch. With no swatch
     * and no toolbar theme, primaryColor keeps its previous value and secondaryColor equals it.
     */
    private void applyToolbarColors(int swatchPrimary) {
        if (swatchPrimary == -1) {
            // No color swatches. Instead, derive the text color from the toolbar theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchPrimary;
        }

        // Initially use the primary color as the accent color.
        secondaryColor = primaryColor;
        // With no toolbar theme the blend step is skipped and both colors are the same.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // SRC_IN keeps each icon's shape and alpha while replacing its pixels with the tint, so
        // one drawable works for any theme color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the off color; updateShuffleIcon and updateRepeatIcon switch
        // them to primaryColor when a mode is on.
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * The primary swatch colors the control bar background and is remembered in toolbarColor; the
     * accent is passed to applyToolbarColors as its swatch, so an accent of -1 falls back to the
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // Tint the control bar.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    // Returns name of the analytics event category.
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is done or pending, registers the
     * three local receivers that are not yet registered, and refreshes the controls. The service
     * may not be connected yet, in which case the controls stay disabled until onServiceConnected
     * refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media player service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent temp = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
            temp.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            bindService(temp, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The same five actions are the ones AudioServiceReceiver compares against; an action
            // missing here never reaches it.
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
            // Covers every broadcast that PlaylistManagerReceiver distinguishes, including
            // PLAYLIST_SAVED.
            IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are checked on return. An EXPANDED status continues the expansion,
     * and a SAVED status reloads the file if it is older than one day; other statuses leave the
     * list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdHelper.refresh();
            PlaylistStatus status = Audio361465_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expanding already in progress. Keep refreshing list of enclosures.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check if file with saved enclosures needs to be reloaded.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
     * Stores the scroll position and current track so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout daLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, daLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is working on it, then cancels the cache
     * sync, unbinds the service and unregisters all three receivers. Dropping titleView and
     * seekBar makes later calls look them up again and ends the seek bar polling loop. The
     * position label is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving while the manager is busy would compete with its own load or expansion of the
        // same file.
        if (playlistExpandable && !Audio361465_PlaylistManager.isWorking(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; unbindService on a connection that was never bound throws.
        if (serviceBound == true) {
            unbindService(serviceConnection);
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

        // refreshPlayerUi sets the title only while titleView is null, so clearing it lets the
        // next refresh write the current now-playing text.
        titleView = null;

        seekBar = null;

        stopRefresh();

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The service is left running so playback continues after the activity is gone.
     * onSaveInstanceState has already run, so clearing pendingItem does not lose a saved lookup.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Leave service thread running. Service will be shut down when player is stopped.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is handing over state; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved; without one the key is absent and onCreate reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * State is restored in onCreate, so nothing more is needed here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the resource tracks into a playlist and save it
     * as "Audio361465_playlist.json". The empty playlist built here carries folder, modes and id,
     * and reaches the manager through its static setter because the intent carries only resource
     * ids and options. The expanded list comes back through a PLAYLIST_EXPANDED broadcast, which
     * also ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent temp = new Intent("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361465_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361465/playlist_828664_647284_361465";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        Audio361465_PlaylistManager.setCurrentPlaylist(playlist);

        // Tell PlaylistManager which resources to use.
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361465_track_files);
        // The four resource arrays must have matching entries per track, as in addTracks in
        // onCreate.
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361465_track_titles);
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361465_track_descriptions);
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361465_track_types);

        // Get file name
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361465_playlist.json");

        // Tell PlaylistManager to save the newly expanded list when it's finished.
        temp.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(temp);

        // If the menu does not exist yet, startRefresh only records the request.
        startRefresh();
    }

    /**
     * Creates the adapter on first use or rebinds it to the current playlist, scrolls to the
     * stored row, and then performs any pending autoplay once the service is known. Autoplay
     * starts only when the service is stopped, or paused on a different list, so a track already
     * playing is never interrupted; for example, a service paused on this same list leaves the
     * request unused but still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // A new adapter receives this activity as row click and context menu listener, with the
        // audio_list_row_audio361465 row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361465));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePreferences to the activity's private preferences and
        // defaults to row 0.
        SharedPreferences reader = getPreferences(MODE_PRIVATE);
        if (reader != null) {
            int position = reader.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start player service so track will start playing immediately.
                if (audioService.isStopped() || ((audioService.isPaused() == true) && !isCurrentList)) {
                    playTrack(autoPlayIndex);
                }
                // The request is cleared whether or not playback started, so it runs at most once.
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start player service so track will start playing immediately.
                if (audioService.isStopped() || ((audioService.isPaused() == true) && !isCurrentList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Called when user taps a track
    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the local list, then hands the whole list to the service and
     * asks it to play that index. An index the adapter has no item for returns early. If the
     * service object is known but no longer bound, for example after onStop, the same play intent
     * is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The adapter is expected to be set; refreshAdapter creates it as soon as a playlist
        // exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        // With no service object yet, nothing is started; autoPlayIndex and onServiceConnected
        // cover starting playback after binding.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets refreshPlayerUi write the new now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.brameria.lagupancepondaagkenangan.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, stores its name under
     * "REPEAT_MODE" and shows the message if there is one. commit writes synchronously, so the
     * next getRepeatMode call reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to both playlists, shuffling the local one when SHUFFLE is chosen. The
     * service's list is reshuffled only when its order differs from the local list, so if both
     * already hold the same order it is not shuffled twice. The mode name is stored under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.matchesOrder(playlist)) {
                    // Only re-shuffle if list is different.
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Resolves the mode from the stored name first, defaulting to OFF; the playlist, then the
     * service, then OFF are used only when no preferences object is returned. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" name defaulting to SEQUENTIAL, then
     * the playlist, the service and SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Default to sequential playback
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, for example row 7 gives a listIndex of 7 that
     * refreshAdapter later scrolls back to. The play state name and current track index are added
     * only when a playlist exists, and nothing is stored without a layout manager.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. It is stored as 0 so the list reopens at
            // the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Inflates the shared list menu, keeps the share item as an always-shown action or removes it,
     * and keeps the refresh item only when needRefreshAction is set. A refresh requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Use the same menu for apps with and without show options.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // Finding refreshItem here is what allows startRefresh to animate it from now on.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and menu so it can add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches each stored mode every time the menu opens; for example a
     * stored ONE_TRACK repeat mode checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioButton = submenu.findItem(id);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioButton = submenu.findItem(id);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, share and the mode choices. The shuffle choices leave handled false,
     * so they are also passed on to the superclass; the repeat choices count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list, so
                // refreshAdapter can restore it afterwards.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds share text from the service first: the "listening to" text for its
            // now-playing title, followed by a space and the current item's uri. Without a service
            // track, the local current item is described through getShareText. When both give
            // nothing, the app name fills the message, so the share intent always carries some
            // text.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not worth sharing, so
                    // only the uri is used.
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = getShareText(item2);
                    }
                }
                // If text to share is still blank, then use the app
                // name in the message.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode((Playlist.RepeatMode.ONE_TRACK), null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and its playlist is the same playlist shown here; controls
     * and broadcasts use this to decide whether they act on the service or only on the local list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each menu entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and its item id carries the row position, which onContextItemSelected reads
     * back. Invalid positions get no entries at all.
     */
    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio, so the ringtone entry is added only when hasPhone
            // reports one.
            if (allowRingtone && hasPhone()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id used as the track index. Every known group
     * returns true even when its guard skips the action, while unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in populateContextMenu. An id of -1 is passed
        // straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Storing pendingItem before showDialog matters, because the wait dialog's prepare
                // step reads it to start the lookup.
                case 6: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(WAIT_DIALOG);
                    }
                }
                break;
                // Groups 1 to 3 are also the pending request kinds. Write-settings access is
                // checked first, and only then the storage permission, which finally calls
                // setAsRingtone.
                case 1: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            checkWriteSettings(1, index);
                        }
                    }
                }
                break;
                case 2: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            checkWriteSettings(2, index);
                        }
                    }
                }
                break;
                case 3: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            checkWriteSettings(3, index);
                        }
                    }
                }
                break;
                // Describes the row's track, or falls back to the app name; a missing playlist or
                // item shows an error toast instead of sharing.
                case 4: {
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String shareText = getShareText(item2);
                                // If text to share is still blank, then use the app
                                // name in the message.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                default:
                    // Groups 11 to 19 are not added by populateContextMenu. As with groups 1
                    // to 6, the menu item id is taken as the track index.
                    switch (groupId) {
                        // Downloads the track and plays it once the download finishes. Live
                        // streams and tracks that cannot be cached are skipped. The play intent is
                        // wrapped in a PendingIntent and passed to the cache service, directly
                        // when it is connected and otherwise through a DOWNLOAD intent with
                        // autoplay set.
                        case 11: {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem item2 = playlist.getItem(index);
                            if ((item2 != null) && item2.isCacheable() && !item2.source.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps two requests from
                                // being treated as the same PendingIntent, which would make the
                                // later one replace the earlier.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = item2.title;
                                Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", playlist.id);
                                }
                                // The play intent also names the playlist and the manager's action
                                // prefix, and carries a second PendingIntent that loads
                                // "Audio361465_playlist.json", so the service can find the list on
                                // its own.
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", Audio361465_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio361465_PlaylistManager.createLoadIntent(this, "Audio361465_playlist.json");
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent sourceIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (sourceIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item2.uri, false, true, sourceIntent);
                                    } else {
                                        Intent intent2 = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item2.uri);
                                        intent2.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", sourceIntent);
                                        startService(intent2);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        }

                        // Downloads without playing; the same cacheable and non-live checks apply,
                        // and the DOWNLOAD intent sets autoplay to false.
                        case 12: {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem item3 = playlist.getItem(index);
                            if ((item3 != null) && item3.isCacheable() && !item3.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item3.uri);
                                } else {
                                    Intent intent3 = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item3.uri);
                                    intent3.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                                    startService(intent3);
                                }
                            }
                            break;
                        }

                        // Cancelling needs the connected cache service; without it nothing is
                        // sent.
                        case 13: {
                            if ((playlist == null) || (cacheService == null)) {
                                break;
                            }
                            AudioItem item4 = playlist.getItem(index);
                            if (item4 != null) {
                                cacheService.cancelDownload(item4.uri);
                            }
                            break;
                        }

                        // Both groups start the track through playTrack.
                        case 14:
                            playTrack(index);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;

                        case 15:
                            playTrack(index);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;

                        // Pauses only when the row is the current track of the list the service is
                        // playing; for any other row nothing is sent.
                        case 16: {
                            boolean isCurrentTrack = false;
                            if (audioService != null) {
                                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && playlist.isCurrentIndex(index)) {
                                    isCurrentTrack = true;
                                }
                            }

                            if (isCurrentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        }

                        // Stops under the same current-track rule as the pause group.
                        case 17: {
                            boolean isCurrentTrack = false;
                            if (audioService != null) {
                                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && playlist.isCurrentIndex(index)) {
                                    isCurrentTrack = true;
                                }
                            }

                            if (isCurrentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        }

                        // For the current track the player seeks to 0 and the cached progress is
                        // cleared; for any other row only the cached progress is cleared, which
                        // needs the cache service. The list is redrawn only when something was
                        // reset.
                        case 18: {
                            boolean positionReset = false;
                            if ((audioService != null) && (playlist != null)) {
                                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                if (isCurrentTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(index), 0);
                                    }
                                    positionReset = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(index), 0);
                                    positionReset = true;
                                }

                                if (positionReset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }

                        // Deletes the cached copy, directly or through a DELETE intent when the
                        // cache service is not connected.
                        case 19: {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem item5 = playlist.getItem(index);
                            if (item5 != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(item5.uri);
                                } else {
                                    Intent intent4 = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent4.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", item5.uri);
                                    startService(intent4);
                                }
                            }
                            break;
                        }
                        // Unknown groups return here, skipping the return true below.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            return true;
        }
        // An item id of -1 carries no track index.
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either sets the sound at once if storage permission is held, shows
     * an explanation first when the platform asks for one, or requests the permission directly.
     * The request code equals the kind, so onRequestPermissionsResult can tell which sound to set.
     */
    private void checkStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogText = getString(R.string.file_save_permission_request);

                showPermissionDialog(dialogText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when the user confirms, so it is the
                                        // kind stored at the start of this call.
                                        ActivityCompat.requestPermissions(Audio361465.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing forgets the pending request, so
                                        // a later grant cannot act on it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The request code is the pending type, so the callback knows what to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Kinds map to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
                // alarm.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the kinds passed to requestPermissions. An empty result array means
     * the request was cancelled, so nothing is set. The pending request is cleared afterwards in
     * every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to allow system settings changes, which setting a sound needs. Confirming
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * the request from there.
     */
    private void checkWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String dialogText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogText,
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
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API level 23 the permission is granted at install time, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean haveAccess = true;
        if (Build.VERSION.SDK_INT >= 23) {
            haveAccess = Settings.System.canWrite(this);
        }

        return haveAccess;
    }

    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup at once, so saving state from now on does not restart it, and then posts
     * the dialog switch through the handler. showingTrackInfo must be set before showDialog,
     * because onPrepareDialog fills the dialog only while the flag is set.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(WAIT_DIALOG);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a stream, with or without its status. Artist, album and year
     * are always emptied here, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that exact object or null counts as
        // having no status.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // For example, a stream titled "Radio" playing "Tune" gets the title "Radio", two line
            // separators, then "Tune".
            String nl = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (any nonzero online flag is online), current and
            // unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri never counts as changed, and while lastBadHtml is null any other uri does; a uri
     * equal to lastBadHtml gets empty info without a new lookup.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called once per dialog id; the framework keeps the dialog and runs onPrepareDialog before
     * each showing, and removeDialog(WAIT_DIALOG) forces a fresh wait dialog the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflated without a parent because the dialog provides the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Allow dialog to be recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Allow dialog to be recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case WAIT_DIALOG: {
                // Cancelling the wait dialog cancels a running lookup and drops the dialog, so the
                // next request starts clean.
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User wants to cancel request.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(WAIT_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * For track info, each section (heading, separator line, text) is shown only when its text is
     * non-empty. For the wait dialog, this step starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view = null;
                    View header = null;
                    View footer = null;

                    // An empty title still shows the track_has_no_title text instead of a blank
                    // line.
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // setTrackInfo leaves artist, album and year empty, so these sections are
                    // hidden for every lookup that goes through it.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    footer = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    footer = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    footer = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Stream status lines come from setTrackInfo only for streams with status.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    footer = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    footer = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // Posting waits until the dialog has laid out its content, since a
                            // ScrollView clamps a scroll made before its child has a height.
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (footer != null) {
                            footer.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case WAIT_DIALOG:
                // A null pendingItem, for example after the lookup was cancelled, dismisses the
                // wait dialog and shows an error.
                if (pendingItem != null) {
                    // Three lookup paths follow: live streams, packaged assets, and anything else
                    // treated as a local uri.
                    final AudioItem item = pendingItem;
                    if (item.source.isLiveStream()) {
                        // A changed uri gets a fresh stream lookup; an unchanged one goes straight
                        // to onTrackInfoReady with empty info.
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            AssetInfoLoader streamTask = new AssetInfoLoader(new Audio361465_StreamInfoListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoReady(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    // Asset uris are relative to the playlist folder; for example uri "a.mp3" with
                    // the default folder opens "Audio361465/playlist_828664_647284_361465/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio361465_TrackInfoListener(this, item));
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String dirName = playlist != null
                                    ? playlist.folder
                                    : "Audio361465/playlist_828664_647284_361465";
                            if ((dirName != null) && !"".equals(dirName)) {
                                filename = dirName + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the lookup and posts what is already
                            // known about the track.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show what is already known about the track.
                                handler.post(new Audio361465_TrackInfoFallback(this, item));
                            }
                        }
                        break;
                    }
                    // Any other track is read from its uri by a local lookup task.
                    LocalInfoTask localTask = new LocalInfoTask(new Audio361465_TrackInfoListener(this, item));
                    infoTask = localTask;
                    localTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item there is nothing to look up, so an error is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio361465_TrackInfoError(this));
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Code 50 comes back from the write-settings screen. If access is now granted and a request is
     * still pending, it moves on to the storage check; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        // resume setting the ringtone
                        checkStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Phone must be GSM, CDMA, or SIP, for ringtone to be available.
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone request has a phone. Each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back through ringtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsRingtone; any other value throws.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * With a title, artist, album and year are appended in parentheses, followed by the uri; for
     * example title "T", artist "A" and year "Y" with no album give "T (A, Y)" and then a space
     * and the uri. Without a title only the uri is used. The result is always wrapped in the
     * "listening to" text.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasAuthor = (author != null) && (author.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAuthor || hasAlbum || hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Play hands the whole list to the service with the current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this list; otherwise they move the
     * local selection and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing, without checking which list
            // it is.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when no menu exists, so a later menu does not start the
     * animation.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One second between seek bar position polls.
     */
    private static long PROGRESS_UPDATE_INTERVAL_MS = 1000;

    /**
     * Looks up the seek bar again on each call, because onStop clears it. The bar is enabled only
     * when the service plays this list; its maximum is the track duration, position and total time
     * are filled with -1 shown as 0:00, and polling starts while playing. The listener is replaced
     * on each call and seeks only on user drags while this list is playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only after titleView was cleared, so a title set by a
                    // broadcast is not overwritten on every refresh.
                    if (titleView == null) {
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

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, PROGRESS_UPDATE_INTERVAL_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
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

                // The play or pause button follows the service state on each refresh.
                boolean playing = audioService.isPlaying();
                updatePlayButton(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is no older than
     * the given age in milliseconds; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxFileAgeMilliSecs) {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.action.LOAD",
                null, this, Audio361465_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361465_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.action.SAVE",
                null, this, Audio361465_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361465_playlist.json");
        Audio361465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only while the service plays and is playing this list, and play is shown
     * otherwise; for example, while the service plays another screen's list this screen shows
     * play.
     */
    private void updatePlayButton(boolean isPlaying) {
        boolean showStop = false;
        if (isPlaying && isPlayingPlaylist()) {
            showStop = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showStop) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; any other mode restores the
     * shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in secondaryColor; ONE_TRACK shows the
     * single-repeat drawable and ALL_TRACKS the plain one, both ending tinted primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Make sure shuffle and repeat icons reflect the current modes.
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time labels are looked up lazily and then cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state keeps the latest
     * text.
     */
    private void setTrackTitle(String statusMessage) {
        this.statusText = statusMessage;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusMessage);
        }
    }

    /**
     * True only with a connected cache service and a non-empty name whose path from the cache
     * service exists on disk.
     */
    private boolean isFileCached(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Stop blinking and leave the current position visible.
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking marks a paused track; stopBlinking ends it and leaves the position visible.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Shows position 0 and 0:00, looking up the seek bar if onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hand the new playlist to the service, keeping the current track selected if the service is playing from it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. With no service list, the new list is
        // handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one; a match skips the index search.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist is left with the service untouched and not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's own index still points at its current item, that index is
                    // reused; otherwise the current item is searched in the new list by item and
                    // then by uri. For example, a current item found at 6 in the new list makes 6
                    // current there, and a search result of -1 leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied so the rows show the service's state in the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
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
     * LOADED and EXPANDED adopt the manager's playlist with the activity's stored modes, sync it
     * with the service, rebind the adapter and fix the icons. LOADED also saves the file and
     * refreshes the controls; EXPANDED ends the refresh animation. NOT_LOADED starts an expansion,
     * and ERROR ends the animation only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or plays the list that was shown until now.
                boolean isCurrentlyPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list from the manager leaves everything as it was.
                Playlist temp = Audio361465_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    // Use restored list.
                    playlist = temp;

                    // Make sure service is using repeat and shuffle settings from activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // It's easier just to always save the playlist on change,
                    // than check if this happened during an orientation change.
                    savePlaylistFile();

                    // The service is switched to the new list even if syncServicePlaylist skipped
                    // it, as long as it was playing the old one or had no list.
                    if (isCurrentlyPlaying) {
                        // If player is using the old playlist, then make sure it doesn't try to load more files from there.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused track of this list blinks again, since refreshPlayerUi does not
                    // start blinking.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio361465_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    // Use restored list.
                    playlist = temp;

                    // Make sure service is using repeat and shuffle settings from activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (isCurrentlyPlaying) {
                        // If player is using the old playlist, then make sure it doesn't try to load more files from there.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361465.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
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
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentList = isPlayingPlaylist();
            if (!isCurrentList) {
                return;
            }
            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButton(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButton(false);
                        stopBlinking();
                        // A title other than no_track is blanked when playback stops, so the
                        // stopped track's name does not stay on screen.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi sets the duration and restarts position polling for the new
                    // track.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButton(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButton(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped is
                // blanked, unless the title already shows no_track; for example, text that arrives
                // after a stop while the title still names the old track clears the title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist track with the files on disk and with the
     * service's playback state, off the UI thread. The result reports whether any record changed,
     * and onPostExecute then redraws the rows unless the task was cancelled. owner must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio361465 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a cache service nothing is changed and the result is false.
            Playlist ownerPlaylist = owner.playlist;
            boolean needRefresh = false;
            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                // Update cache status of all files.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound service, playing states are also reconciled; without one only the
                // keep flags and DOWNLOADED records are.
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list the empty item is compared instead, and
                    // isCurrentTrack is only acted on together with isCurrentList below.
                    AudioItem currentItem = (isCurrentList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // Each pass checks isCancelled, so cancelling in onStop ends the loop early.
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    // A record marked keep is unmarked when caching is off or
                                    // the file is missing from disk.
                                    if (!(cacheEnabled && owner.isFileCached(cacheItem.fileName))) {
                                        owner.cacheService.setItemKeep(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        // Tell cache service that file is in cache.
                                        owner.cacheService.setItemKeep(url, true);
                                    } else {
                                        // Tell the cache service to clear the status.
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // Remember cache status after file existence has been verified.
                                CacheItem.CacheState cacheStatus = cacheItem.status;

                                // If user has enabled automatic downloading,
                                // and the track has not yet been downloaded,
                                // queue the item up for download.
                                if (autoDownload && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    // If track was being streamed or played, but is no longer doing so,
                                    // set cacheitem status to stopped.
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentList && isCurrentTrack) {
                                // Tell cache adapter which item in cache is current.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the keep flags and DOWNLOADED records are
                    // reconciled. Playing states are left untouched.
                    int size = owner.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    // A kept record whose file is present needs no change and does
                                    // not trigger a redraw.
                                    if (cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemKeep(url, false);
                                } else {
                                    // Records neither kept nor DOWNLOADED are left as they are.
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        // Tell cache service that file is in cache.
                                        owner.cacheService.setItemKeep(url, true);
                                    } else {
                                        // Tell the cache service to clear the status.
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed.
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
