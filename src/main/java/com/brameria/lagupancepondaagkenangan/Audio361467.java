/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with per-track actions
 * such as setting a ringtone, sharing, caching and a track details dialog. onCreate either builds
 * the playlist straight from resource arrays or asks Audio361467_PlaylistManager to load or expand
 * a saved copy. That result arrives later as a local broadcast and replaces the shown list.
 * onStart binds the player service and registers broadcast receivers, and onStop unregisters them
 * and unbinds again. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the local and the service playlists.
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

import com.brameria.lagupancepondaagkenangan.AudioService.PlaybackState;
import com.brameria.lagupancepondaagkenangan.Playlist.RepeatMode;
import com.brameria.lagupancepondaagkenangan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements its own click, item click and context menu listener interfaces, so the buttons, the
 * list rows and the row menus all report back to methods of this activity.
 */
public class Audio361467 extends TrackInfoScreen implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's private preferences. savePlaybackState writes all three, while
     * refreshAdapter reads back only the list index, to scroll to the first row that was fully
     * visible at the last pause.
     */
    private static final String ListIndexKey = "listIndex";
    private static final String PlayerStateKey = "playerState";
    private static final String CurrentTrackKey = "currentTrack";

    /**
     * Keys in the shared audio preference file, holding enum constant names. getShuffleMode and
     * getRepeatMode turn them back with valueOf, which throws IllegalArgumentException for a name
     * that no longer exists, so renaming a constant affects stored values.
     */
    private static final String PlaylistModePrefKey = "PLAYLIST_MODE";
    private static final String RepeatModePrefKey = "REPEAT_MODE";

    /**
     * Intent extra with a track index to start once both the playlist and the service are
     * available. onCreate reads it only when there is no saved state, and -1 means no track.
     */
    private static final String AutoPlayTrackKey = "AutoPlayTrack";

    /**
     * Bundle keys for the text shown in the track info dialog. onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated activity can show the same details again.
     */
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";

    /**
     * Bundle key for the last text put in the title view, so a recreated screen shows it before
     * the service reports anything new.
     */
    private static final String StatusTextKey = "StatusText";

    /**
     * Bundle keys for a pending refresh spinner request, for whether the refresh menu item is
     * kept, and for whether the playlist comes from the expanding playlist manager.
     */
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

    /**
     * Bundle key for lastBadHtml, the value isDifferentFromLastHtml compares a live stream's URI
     * against.
     */
    private static final String LastBad7HtmlKey = "LastBad7Html";
    /**
     * Bundle keys for whether the details dialog is up and for the item whose details are still
     * being fetched. A saved pending item counts as restoring track info in onCreate.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts it every time it is shown.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogGettingTrackInfo = 3;

    /**
     * Permission request codes, also used by checkStoragePermission to pick the RingtoneManager
     * type: 1 for ringtone, 2 for notification and 3 for alarm.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue
     * the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids for row context menu items. Each item's id is the playlist position, so
     * onContextItemSelected switches on the group to choose the action and uses the item id as the
     * row.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_OR_PAUSE = 14;
    private static final int CONTEXT_MENU_GROUP_STOP = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_SUSPEND = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_PLAY_OR_PAUSE_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;
    /**
     * MIME type of every share intent built here, since only text with a title and URI is shared.
     */
    private static final String SHARE_INTENT_TYPE = "text/plain";

    private static boolean verbose = true;
    /**
     * One checker shared by every instance of this class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, meaning not set. onCreate fills it from AppUtils.getAppNameResId, and both
     * share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * Last real swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Ringtone request waiting on a permission dialog, the settings screen or a permission result,
     * stored as the request code and the playlist position. Both return to -1 after every outcome,
     * and onActivityResult continues only when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionArg = -1;

    /**
     * Playlist shown in the list. It may be swapped for the service's own instance when both
     * describe the same playlist, or for the playlist manager's current playlist after a load or
     * expand broadcast, so code must not keep an older reference.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    /**
     * Service instances taken from their binders. Both stay null until their connection callback
     * runs, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Cache binding state. cacheListener is cleared when the cache service disconnects.
     */
    private boolean cacheBound;
    private CacheLoadTask cacheListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers are registered in onStart only when null, then unregistered and nulled in onStop,
     * so each start and stop pair registers each of them once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One reusable toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for the main buttons and text, inactiveColor for shuffle
     * and repeat when they are off. applyToolbarColors recomputes both from the theme or a swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the service
     * connects. onStart checks both so a connection still in progress is not bound a second time,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for which entries populateContextMenu adds and which branches onContextItemSelected
     * acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Views found lazily by the setter helpers and cached. onStop nulls trackTitleView and seekBar
     * so the next refresh looks them up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick. It sets the next visibility of the current time view, which
     * makes the time flash while playback is paused.
     */
    private boolean timeVisible = false;

    /**
     * Pending auto-play requests. Whichever of onServiceConnected and refreshAdapter first finds
     * both a playlist and a service consumes them, resetting the index to -1 and the flag to false
     * so a track starts only once.
     */
    private boolean autoPlayFirst;
    private int autoPlayIndex = -1;

    /**
     * Screen rotation captured in onCreate from the default display; -1 until it is read.
     */
    private int displayRotation = -1;

    /**
     * True when the resource arrays describe a playlist that Audio361467_PlaylistManager must
     * expand. It selects the load, refresh and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle. The receiver compares it with the no_track string to
     * decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Contents of the details dialog, filled by onTrackInfoReady and read by onPrepareDialog.
     * trackInfoScrollY is the description's scroll offset, applied again after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, and the task doing it. Both are cleared when the
     * result arrives, when the progress dialog is cancelled or when the activity is destroyed.
     */
    AudioItem pendingItem;
    AudioInfoTask infoTask;

    /**
     * startProgressWhenReady remembers a spinner request made before the refresh menu item
     * existed. needRefreshAction keeps the refresh item in the menu. retainingInstance is set
     * while the activity is kept across a configuration change and cleared in onPause.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;

    /**
     * List of tracks. refreshAdapter sets its adapter once and later only swaps the playlist in
     * it.
     */
    protected RecyclerView recyclerView;
    /**
     * Refresh item found in onCreateOptionsMenu; null when it was removed or does not exist yet.
     * The refresh spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * True while the details dialog is meant to be on screen; both of its dismiss paths set it
     * back to false.
     */
    boolean showingTrackInfo;

    /**
     * Built in a field initializer, so it posts to the thread that constructs the activity, which
     * is the main thread. Track info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the player service. On connect it refreshes the controls, reconciles the local
     * playlist with the service's playlist, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, so methods on it are called directly
            // instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is paused at connect time starts the blinking time display, matching
            // what the receiver does on a Paused broadcast.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service already holds a non-empty list of the same playlist, the activity
            // adopts the service's instance so both share one current index. If the service holds
            // nothing, it gets the local list. A different non-empty service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the intent wins over autoPlayFirst. Both are cleared here so
                // refreshAdapter will not start the track again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even when no playlist exists yet, because the modes come from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file and then loads
     * and merges this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio361467_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. The timer is started
     * for paused playback and stopped on preparing, playing and stopped, and in onStop. Each of
     * those stops also forces the view visible so it is not left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Overridden without calling super, so nothing runs when the user leaves through Home or a
     * similar hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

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
        return getString(R.string.Audio361467_activity_title);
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
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and status state, then either starts a
     * playlist load or builds the playlist directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361467_activity_title);

        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout instead of taking the stub's id. If inflation returns nothing, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub){
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (null == viewStub.inflate()) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need this activity as their click listener.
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

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip resizing itself when items change. The layout
        // manager is kept in a field so the scroll position can be saved and restored.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance, since -1 marks it as unset.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Dialog state is restored first, because restoringTrackInfo feeds the load timeout chosen
        // below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            // A lookup still pending when the activity was saved counts as restoring track info,
            // even when no dialog was shown.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            // The saved status text is shown right away instead of waiting for the service's next
            // broadcast.
            statusText = savedInstanceState.getString(StatusTextKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        } else {
            restoringTrackInfo = false;
        }

        // Intent extras count only on a fresh start. After recreation the auto-play has already
        // happened, so it is not replayed.
        Intent i = getIntent();
        if (i != null && savedInstanceState == null) {
            autoPlayIndex = i.getIntExtra(AutoPlayTrackKey, -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no second request is sent, and the
        // result arrives through PlaylistManagerReceiver. The expandable flag is computed only on
        // a fresh start, because a restored value was read above.
        if (Audio361467_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361467_track_types, R.array.Audio361467_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio361467_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved file with a maximum age. The age is
            // 0 while track info is showing or being restored, and otherwise 86,400,000 ms, that
            // is 24 × 60 × 60 × 1000 for one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361467_track_types, R.array.Audio361467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long timeout;
                if (showingTrackInfo || restoringTrackInfo) {
                    timeout = 0L;
                } else {
                    // one day
                    timeout = 86400000L;
                }
                loadPlaylist(timeout);
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays, with
                // the stored shuffle and repeat modes and the class name as playlist id, and is
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio361467/playlist_828664_647284_361467";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio361467_track_files, R.array.Audio361467_track_titles, R.array.Audio361467_track_descriptions, R.array.Audio361467_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad content is loaded into its slot here, and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the text color of the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Computes the two control tints and applies them. A color of -1 means the text color of the
     * toolbar theme; any other value is used as is. The inactive tint is a blend of the theme with
     * the active tint, or equals the active tint when the theme attribute is missing.
     */
    private void applyToolbarColors(int color){
        int attr;

        if (color == -1) {
            attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
            }
        } else {
            activeColor = color;
        }
        // Inactive starts equal to active, so it stays correct if the theme lookup below yields no
        // attribute.
        inactiveColor = activeColor;

        attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, attr), activeColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them for their current mode.
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }

    /**
     * Called when a toolbar swatch is available. The controls' background changes only for a real
     * color, not -1, but the tints are recomputed either way from the given default color, which
     * shadows the field of the same name.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != linearLayout){
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(defaultColor);
    }

    /**
     * Builds the event key: the lowercased literal followed by _event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service and registers the receivers, each only if not already done, then
     * refreshes the controls from the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again. The intent carries the START action and player type 0,
            // and BIND_AUTO_CREATE creates the service when it is not running.
            serviceBinding = true;
            Intent i = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts go through LocalBroadcastManager, so only intents sent inside this
        // app reach the receiver. The filter lists the five player actions that
        // AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            i.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            i.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            i.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        // Listens for the result and error actions of the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, i);
            }
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts, which carry the results of loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, i);
            }
        }

        // Uses whatever service reference is held now; the connection callback refreshes the
        // controls again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date. It is
     * expanded again if the manager reports EXPANDED, or reloaded with a one-day maximum age if it
     * reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio361467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // one day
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
     * Saves the visible row, playback state and current track on every pause, and marks that no
     * configuration retain is in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds,
     * unregisters the receivers, drops cached views, and stops the spinner and the blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so requests do not
        // overlap.
        if (playlistExpandable) {
            if (!Audio361467_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these views makes the next updatePlaybackUi look them up again and rewrite the
        // title. It also ends the progressUpdater chain, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // The time view is forced visible so the blinking does not leave it hidden.
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels the pending details lookup so its result is not delivered to a destroyed screen, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the dialog flags and details text, the refresh state and the status
     * text. onCreate restores them under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GettingTrackInfoKey, pendingItem);
        }

        outState.putString(LastBad7HtmlKey, lastBadHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
                }
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

        outState.putString(StatusTextKey, statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expand of the playlist in Audio361467_PlaylistManager. It hands the manager an
     * empty playlist with the same folder, modes and id, passes the ids of the four resource
     * arrays and the save file name, asks for a save afterwards, and starts the spinner. The
     * result arrives as PLAYLIST_EXPANDED or as an error broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361467_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361467/playlist_828664_647284_361467";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio361467_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361467_track_files);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361467_track_titles);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361467_track_descriptions);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361467_track_types);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361467_playlist.json");
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and runs a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, which keeps the same
        // adapter instance on the RecyclerView.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361467));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when
        // nothing is saved.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int pos = savedState.getInt(ListIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing or paused in this playlist is not restarted. For example, with
        // the service paused on this same playlist, no track starts and the index is still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean diffPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && diffPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean diffPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && diffPlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayFirst is cleared whenever the playlist and the service both exist, even if
            // no track started.
            autoPlayFirst = false;
        }
    }

    /**
     * Row tap handler; a negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of a row. It moves the local cursor, hands the playlist to the service and
     * sends a play intent with the index. Nothing is sent when the adapter has no item at that
     * position or the service is not connected yet.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", pos);

            startService(i);

            // Clearing the view reference makes updatePlaybackUi write the new title instead of
            // keeping the old one.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind, so the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, read and written by the mode
     * methods.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallbacks to the playlist, the service
     * and OFF apply only when the preferences object itself is null, since valueOf never returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeStr = settings.getString(RepeatModePrefKey, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode but for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeStr = settings.getString(PlaylistModePrefKey, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode. commit writes synchronously, so the next getRepeatMode reads the new value.
     * Menu callers pass null text to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(RepeatModePrefKey, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator and stores
     * the mode. The local list is reshuffled on each switch to SHUFFLE.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when there is no local list, or when
            // matchesOrder reports that its order differs from the local one.
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matchesOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PlaylistModePrefKey, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, plus the
     * playlist's playback state name and current index. Nothing is written when the layout manager
     * is null.
     */
    private void savePlaybackState() {
        int visiblePos = 0;
        if (layoutManager != null) {
            visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION) {
                visiblePos = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(ListIndexKey, visiblePos);
                    if (playlist != null) {
                        editor.putString(PlayerStateKey, playlist.playbackState.name());
                        editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. The share action stays only when enabled, and the refresh item only
     * when needRefreshAction is set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass call finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens. Any mode other than SEQUENTIAL checks the shuffle-on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode keep the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu items. Anything not marked handled is passed to the superclass,
     * including both shuffle items, which leave handled false after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the refreshed list can return
                // to it.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share: {
                // Share text prefers the service's now-playing text and current URI. Without a
                // track it falls back to the local current item, and with neither to the app name.
                // For example, now-playing text T with URI a.mp3 gives the listening_to text for
                // T, then a space, then a.mp3.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }

                // Empty text falls back to the app name found through defaultColor.
                if (nowPlayingText.length() == 0) {
                    String colorName = AppUtils.getAppName(this, defaultColor);
                    nowPlayingText = getString(R.string.listening_to, colorName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(SHARE_INTENT_TYPE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                handled = true;
            }
            break;

            // Only a fixed message is shown; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            // Repeat changes count as handled only when a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Sends the stop action to the service. The item counts as handled even when the
            // service is not connected.
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist reports that
     * the service holds this playlist. It gates previous, next, the seek bar, the play and pause
     * buttons, and every player broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean is = false;
        if (audioService != null && playlist != null) {
            is = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return is;
    }

    /**
     * Fills the row menu. Each item's id is the row position and its group is the action. Nothing
     * is added for a missing playlist or an out-of-range position, and the ringtone entry appears
     * only on devices with a phone radio.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // A missing item gets a generic header and no track info entry.
        if (item == null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && isPhoneCapable()) {
            contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the row action chosen from the context menu, using the item id as the playlist
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Items with id -1 are not row actions and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // The pending item is set before showDialog, because onPrepareDialog for
                        // DialogGettingTrackInfo reads it to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(DialogGettingTrackInfo);
                    }
                }
            }
            break;

            // Ringtone, notification and alarm share one flow. Without write-settings access the
            // settings screen comes first, and onActivityResult then continues with the storage
            // permission check, which finally calls startSetRingtone.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_ALARM, position);
                    } else {
                        checkWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE_ALARM, position);
                    }
                }
            }
            break;

            // Shares one row's text built by buildNowPlayingText, with the app name as fallback.
            // When the playlist or the item is missing it shows an error toast instead.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);

                            if (nowPlayingText.length() == 0) {
                                String colorName = AppUtils.getAppName(this, defaultColor);
                                nowPlayingText = getString(R.string.listening_to, colorName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(SHARE_INTENT_TYPE);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Play now, for a cacheable item that is not a live stream. It wraps a play intent in
            // a PendingIntent; the intent carries the position, playlist id, manager prefix, title
            // and a playlist load PendingIntent. It then asks the cache service to download the
            // file and fire that PendingIntent, directly when bound or through a DOWNLOAD intent
            // otherwise.
            case CONTEXT_MENU_GROUP_PLAY_OR_PAUSE_NOW: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; PendingIntents that differ only in their extras would
                            // otherwise resolve to one existing instance.
                            final int requestId = IdGenerator.next();

                            final Playlist aPlaylist = playlist;
                            final String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);

                            if (aPlaylist != null) {
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", aPlaylist.id);
                            }
                            String prefix = Audio361467_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", trackTitle);
                            }

                            Intent intent = Audio361467_PlaylistManager.createLoadIntent(this, "Audio361467_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                            // A null PendingIntent means the play step cannot be scheduled, so the
                            // user gets an error toast instead.
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, pi);
                                } else {
                                    Intent ci = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", selectedItem.uri);
                                    ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                    ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", pi);
                                    startService(ci);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;

            // Downloads a cacheable item that is not a live stream, without auto-play, through the
            // bound service or a DOWNLOAD intent with AUTOPLAY set to false.
            case CONTEXT_MENU_GROUP_CACHE: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent ci = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", selectedItem.uri);
                                ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                                startService(ci);
                            }
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_STOP_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;

            // Both the play and the stop groups start playback of the row through playTrack.
            case CONTEXT_MENU_GROUP_PLAY_OR_PAUSE: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_MENU_GROUP_STOP: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and suspend act only when the row is the current item of the playlist the
            // service is playing; they send the pause or the stop action.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_SUSPEND: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
            }
            break;

            // Rewind seeks to 0 when the row is the current track of the service's playlist. In
            // either case it resets the cached progress to 0 when the cache service is bound. The
            // list is redrawn only if something changed.
            case CONTEXT_MENU_GROUP_REWIND: {
                boolean needsRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent ci = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            ci.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", selectedItem.uri);
                            startService(ci);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the storage permission for a ringtone request. The request code and row are stored
     * first, so the dialog, the permission result or onActivityResult can finish the request. When
     * the permission is already granted, the matching ringtone type is set at once and the stored
     * request is cleared.
     */
    private void checkStoragePermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionArg = arg;

        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, a dialog comes first, and only OK
            // requests the permission, using the stored code. Cancel, dismiss or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(
                                                Audio361467.this,
                                                new String[]{storagePermission},
                                                permissionRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionArg = -1;
                                    }
                                    break;

                                    default: {
                                        permissionRequestCode = -1;
                                        permissionArg = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionArg = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt is shown directly, and the result comes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{storagePermission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE_RINGTONE: {
                    startSetRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case PERMISSION_REQUEST_CODE_SET_RINGTONE_NOTIFICATION: {
                    startSetRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case PERMISSION_REQUEST_CODE_SET_RINGTONE_ALARM: {
                    startSetRingtone(arg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            permissionRequestCode = -1;
            permissionArg = -1;
        }
    }

    /**
     * Shows an OK and Cancel dialog. Both buttons share one listener, which tells them apart by
     * its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonOnClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonOnClick)
                .setNegativeButton(android.R.string.cancel, buttonOnClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Finishes a ringtone request after the system prompt when the first result is granted, using
     * the row stored in permissionArg. An empty result array, as when the request is interrupted,
     * counts as denied. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_CODE_SET_RINGTONE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_CODE_SET_RINGTONE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        permissionRequestCode = -1;
        permissionArg = -1;
    }

    /**
     * Explains why write-settings access is needed; OK then opens the system screen for this
     * package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes from there. Cancel or
     * dismiss clears the pending request.
     */
    private void checkWriteSettingsPermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionArg = arg;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionArg = -1;
                            }
                            break;

                            default: {
                                permissionRequestCode = -1;
                                permissionArg = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionArg = -1;
                    }
                }
        );

    }

    /**
     * Before API 23 the check does not exist and access counts as granted; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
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
     * Delivers fetched details for an item. It can be called from a background callback, so it
     * clears the task at once and posts the dialog work to the main handler. The posted work
     * removes the progress dialog, fills the details fields and shows the details dialog.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogGettingTrackInfo);

                    // StreamInfo.empty() and null both mean no stream details; the dialog then
                    // shows only the title and item description.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, item A and song B give A, two line separators, then B.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream details text joins five localized lines with the line
                        // separator: online or offline status, current and unique listeners, peak,
                        // maximum, and bitrate. Any nonzero value counts as online.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows the title-only result without a lookup.
     */
    private boolean isDifferentFromLastHtml(String trackUrl) {
        boolean isDifferent = false;
        if (trackUrl != null) {
            isDifferent = !trackUrl.equals(lastBadHtml);
        }

        return isDifferent;
    }

    /**
     * Details layout, inflated once in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState; null until the details dialog is first created.
     */
    private View trackInfoView;

    /**
     * Creates a dialog by id. The managed dialog mechanism calls this once per id until
     * removeDialog is called, and calls onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogTrackInfo: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so saved state does not bring
                                // the dialog back.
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
            }
            break;

            case DialogGettingTrackInfo: {
                final ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;

                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one. With no task running, only the
                        // dialog's own dismissal happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DialogGettingTrackInfo);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Fills or starts a dialog each time it is shown, which is why the details lookup is started
     * here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DialogTrackInfo: {
                // Nothing is filled when the dialog is not meant to be up or its view is missing.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txtView.setText(trackInfoTitle);
                    } else {
                        txtView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden otherwise, so missing values leave no empty headings. The
                // same pattern repeats for album, year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so it runs after
                        // layout, when the scroll view knows its content height.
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
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Starts the details lookup for pendingItem. With no item pending, an error runnable
            // is posted. A live stream gets a stream info download, unless its URI equals
            // lastBadHtml, in which case the empty result is shown. An asset gets a task over its
            // file descriptor, and any other item a task over its local URI.
            case DialogGettingTrackInfo: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    final Handler h = handler;
                    if (h != null) {
                        h.post(new TrackInfoErrorRunnable(this));
                    }
                } else if (item.source.isLiveStream()) {
                    final String trackUrl = item.uri;
                    if (isDifferentFromLastHtml(trackUrl)) {
                        pendingItem = item;

                        AssetInfoLoader task = new AssetInfoLoader(new TrackInfoDownloadListener(this, item));
                        infoTask = task;
                        task.execute(trackUrl);
                    } else {
                        onTrackInfoReady(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoDialogListener(this, item));
                        infoTask = task;

                        try {
                            String uri = item.uri;
                            // An asset URI is prefixed with the playlist folder, or with the
                            // default folder when there is no playlist; an empty folder leaves the
                            // URI unchanged. For example, folder F and URI a.mp3 give F/a.mp3.
                            String folder = playlist != null
                                    ? playlist.folder
                                    : "Audio361467/playlist_828664_647284_361467";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException when the path is not a readable asset
                            // entry. The catch clears the pending state and shows the title-only
                            // dialog.
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            final Handler h = handler;
                            if (h != null) {
                                h.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(new TrackInfoDialogListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    /**
     * On return from the write-settings screen with access granted, the stored ringtone request
     * continues with the storage check; without access the request is dropped. Both stored values
     * must be set for it to continue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionArg != -1) {
                        checkStoragePermission(permissionRequestCode, permissionArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionArg = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when there is no telephony manager; otherwise any phone type other than
     * none counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            isPhoneCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhoneCapable;
    }

    /**
     * Starts the ringtone service for a row and a RingtoneManager type. It needs mounted external
     * storage, a playlist, a valid row and an item that is not a live stream, and it refuses the
     * ringtone type on devices without a phone radio. Each failure shows its own toast.
     */
    private void startSetRingtone(int arg, int type) {
        boolean mediaMounted = false;

        String extStorageDirectory = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageDirectory)) {
            mediaMounted = true;
        }

        if (mediaMounted) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(arg)) {
                    selectedItem = playlist.getItem(arg);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        String mediaType = getMediaTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = isPhoneCapable();
                        if (!phoneCapable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the type, and
                            // reports through the broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
            String mediaType = getMediaTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized label for the three RingtoneManager types used here; any other value
     * throws IllegalArgumentException.
     */
    private String getMediaTypeLabel(int mediaType) {
        String label;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }

        return label;
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in brackets separated
     * by commas, then a space and the URI, all passed into the listening_to text. For example,
     * title T, artist A, no album, year 1990 and URI a.mp3 give T (A, 1990) a.mp3. Without a title
     * the URI is used alone, and a null item passes an empty string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String nowPlayingTitle = "";

        if (nowPlayingItem != null) {
            String trackTitle = nowPlayingItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = nowPlayingItem.artist;
                String trackAlbum = nowPlayingItem.album;
                String trackYear = nowPlayingItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The bracket is opened only when at least one detail exists, and commas go only
                // between details that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }

                if (nowPlayingItem.hasUri()) {
                    if (trackTitle.length() > 0) {
                        nowPlayingTitle = trackTitle + " " + nowPlayingItem.uri;
                    } else {
                        nowPlayingTitle = trackTitle + nowPlayingItem.uri;
                    }
                } else {
                    nowPlayingTitle = trackTitle;
                }
            } else {
                String nowPlayingUrl = nowPlayingItem.uri;
                if (nowPlayingUrl != null && nowPlayingUrl.length() > 0) {
                    nowPlayingTitle = nowPlayingItem.uri;
                }
            }

        }

        nowPlayingTitle = getString(R.string.listening_to, nowPlayingTitle);

        return nowPlayingTitle;
    }

    /**
     * Handles the control buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the playlist to the service and plays the local current index, or 0
            // without a playlist, as player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                i.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the list is redrawn, and no playback
            // starts.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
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
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            final RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. When the item does not exist yet,
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists, and always drops a remembered start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache records with the files on disk and with the player's
     * state for each playlist row, reporting whether anything changed. It reads activity fields
     * from the worker thread and checks isCancelled before each row, so onStop can stop it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer instance captured at construction; the worker reads the playlist and both services
         * through it.
         */
        Audio361467 activity = Audio361467.this;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isDownloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    String itemId;
                    AudioItem currentItem;
                    // The current item is taken from the service only for the same playlist;
                    // otherwise it is the empty item, so no row counts as current.
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    CacheItem cacheItem;
                    CacheItem.CacheState status;
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            itemId = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isInCache(itemId)) {
                                cacheItem = activity.cacheService.getCacheItem(itemId);
                                // A kept record loses its keep flag when its file is missing, and
                                // also whenever caching is disabled.
                                if (cacheItem.keep) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getItemPath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemKeep(itemId, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        boolean fileExists = false;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getItemPath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemKeep(itemId, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                status = cacheItem.status;
                                // Queued items are downloaded now when auto-download is on and the
                                // item is cacheable and not a live stream. Playing or streaming
                                // records that are not the current item of this playlist become
                                // STOPPED.
                                if (isDownloading && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current row's record takes the player's state: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped player
                            // leaves it unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks for kept and downloaded records run.
                    String itemId;
                    CacheItem cacheItem;
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            itemId = item.uri;
                            if (activity.cacheService.isInCache(itemId)) {
                                cacheItem = activity.cacheService.getCacheItem(itemId);
                                if (cacheItem.keep) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getItemPath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemKeep(itemId, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        boolean fileExists = false;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getItemPath(filePath);
                                            File file = new File(fullPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemKeep(itemId, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(needsUpdate);
        }

        /**
         * Redraws the list only when a change was reported and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    /**
     * Refreshes the seek bar, the times, the title and the play or pause buttons from the service.
     * All of them stay disabled or untouched unless the service is playing this playlist.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so its progress uses the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when trackTitleView is null, which onStop and
                    // playTrack arrange.
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int pos = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int len = audioService.getDuration();
                    if (len != -1) {
                        setTotalTimeText(TimeFormatter.format(len));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted one second later and then keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks the service only while it plays this playlist, and the time text
                // follows the thumb either way. Progress changes made in code do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
     * Asks the playlist manager to load the saved playlist file, accepting a saved copy no older
     * than the given number of milliseconds. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long getResultsWithin) {
        Intent i = new Intent("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.LOAD", null, this, Audio361467_PlaylistManager.class);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361467_playlist.json");
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", getResultsWithin);
        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.action.SAVE", null, this, Audio361467_PlaylistManager.class);
        i.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361467_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, because the intent carries only the file name.
        Audio361467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    /**
     * Updates the seek bar and time once a second while playing. The chain ends when the service
     * is gone, the seek bar reference is null or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shows pause only while playing this playlist and play otherwise, so exactly one of the two
     * is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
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

    /**
     * SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other mode
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the single-repeat icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one toast, so quick toggles replace its text rather than queueing several messages;
     * empty or null text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Finds and caches the total time view on first use before setting its text.
     */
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
     * Stores the text in statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over with no position or state change.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the local one, the new list is accepted
                // only if isSamePlaylist reports it as the same playlist. Otherwise the method
                // returns and the service keeps its list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or points at a different item
                    // than the one the service is playing. In that case the playing item is looked
                    // up in the new list, first by item and then by URI. For example, a playing
                    // item at index 3 in the old list and 5 in the new one ends up as index 5.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; onReceive takes
     * no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * onReceive takes no action on any intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name.
                PlaybackState newState = PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the position to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything from the service, which also restarts the
                    // progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped resets the position and buttons, stops the blinking and clears the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so each row's state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar to the reported position, defaulting to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty title; for
                // example, a title of Song after a stop is blanked instead of updated.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                // Errors that carry a message appear in the title line.
                String message = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded or expanded playlists replace the local
     * one, a missing saved copy triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local one. It is true when the service has no list or holds
                // that playlist.
                boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and applied to the new list, so the stored
                // choices survive a reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio361467_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so a pending auto-play in
                    // refreshAdapter checks against the updated service list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service restarts the blinking time after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio361467_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after every expand broadcast, even when the manager has no
                // current playlist.
                stopRefreshAnimation();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, stopping the spinner; loading and
                // saving errors are ignored.
                String statusStr = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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
