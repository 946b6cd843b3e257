/*
 * Lists one bundled playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, with a seek bar, play and pause, previous and next, and shuffle and repeat
 * controls. The list either comes from Audio361453_PlaylistManager, which loads, expands and saves
 * it as Audio361453_playlist.json and answers through local broadcasts, or is built directly from
 * the bundled track arrays. onCreate builds the views and requests the list, onStart binds the
 * player and registers three receivers, and onStop saves the list, unbinds and unregisters them
 * again. The playlist field, audioService and the stored mode preferences are shared by all
 * handlers, and once connected the activity may hold the very same Playlist object as the service.
 * Track context menus set ringtones after a chain of settings and storage permission checks, start
 * cache downloads, and open a progress dialog (3) that turns into a track info dialog (2).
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */

public class Audio361453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean preferenceDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; the share fallbacks later pass it
     * to AppUtils.getAppName to build the app-name text.
     */
    int appColor = -1;
    /**
     * Holds the last toolbar colour that was not white, which is also painted as the music
     * controls' background.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the title and time text, and for the shuffle and
     * repeat icons while their mode is on. It keeps this starting value until applyToolbarColors
     * finds a toolbar theme or is given an app colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. applyToolbarColors first sets
     * it to the accent, then blends it with the toolbar theme when one exists.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, and the Stopped handling compares it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    /**
     * True from the moment bindService is called until onStop unbinds. It covers the gap before
     * onServiceConnected sets serviceBound, so onStart never issues a second bind while one is
     * pending.
     */
    private boolean serviceBindingStarted = false;
    /**
     * Player reference resolved in onServiceConnected. A disconnect leaves it set and only
     * onDestroy clears it, so most actions test it for null and quietly do nothing without it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Cache service reference from cacheConnection. Download and delete actions call it directly
     * when set and fall back to intents otherwise; cancelling a download and resetting progress
     * need it set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) waiting for a permission step, or -1
     * when none is pending. It and pendingTrackIndex are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row to set as a sound once the pending permission step succeeds, or -1 when nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made elsewhere takes effect
     * the next time the activity is shown.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast for mode messages, created on the first showToast call.
     */
    private Toast toast = null;
    /**
     * Switches for the set-as-sound and share entries. populateContextMenu checks them to offer an
     * entry, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When true the share item is pinned as an always-shown action with its icon; when false it is
     * removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the bundled track arrays describe a list the manager must expand. It picks between
     * asking the manager and building the list in place, decides the restart and stop behaviour,
     * and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then. The flag is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
     * start and is restored from the saved state after rotation.
     */
    private boolean needRefreshAction;
    /**
     * When set, track 0 is played as soon as both the playlist and the service exist, by
     * refreshPlaylistView or onServiceConnected. onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Phase of the blink: on the next tick the time label is shown when this is true and hidden
     * when false, and then the flag flips.
     */
    private boolean blinkVisible = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Created with the activity, so it posts to the thread that created it. showTrackInfo and the
     * onPrepareDialog fallbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Every receiver here is registered on this local manager, so only broadcasts sent through
     * LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, or -1 for none. It is
     * consumed once, by refreshPlaylistView or onServiceConnected, and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The track list. Later code reads it and its adapter without null checks, so audio_main must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // For RecyclerView
    /**
     * Refresh item of the options menu while the refresh action is present, otherwise null. The
     * start and stop methods use it when set and fall back to the flag alone when not.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the adapter. After onServiceConnected it can be the same object the
     * service plays, so changes to its index, modes or state are seen by both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheHelper;
    /**
     * Looked up again by updatePlaybackUi and the Stopped handler; onStop sets it to null, which
     * is also what ends the progressRunnable chain.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and toggled by blinkTimer while paused. onStop does not reset
     * it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. Setting it to null, as onStop and playTrack do, makes the next
     * updatePlaybackUi fetch the now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are found lazily and kept; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361453_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the controls and list, restores the dialog and title fields from a saved state, then
     * gets a playlist one of three ways: it waits for a manager load already running, asks the
     * manager to load the saved file, or builds the list in place from the bundled arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything else uses it, because onStart registers all three receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361453_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
        // finds the controls as R.id.music_controls, so that layout's root needs that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; an inflate that returns null
            // leaves the stub hidden instead.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields start null on a new instance; once found here they are kept and reused
        // by updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all go to onClick, which tells them apart by view id;
        // a button missing from the layout is simply not wired.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so the RecyclerView can skip measuring
        // itself again on each change.
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; savePlaybackState and refreshPlaylistView use this same
        // manager to save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app colour has been read yet.
        if (appColor == -1)
        {
            appColor = AppUtils.getAppNameResId(this);
        }

        // Becomes true when the saved state holds a showing dialog 2 or a pending lookup for
        // dialog 3.
        boolean needTrackInfo = false;

        // The saved state is restored before the playlist decision below, because a pending
        // track-info dialog changes the maximum age passed to loadPlaylist.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means dialog 3 was waiting for metadata, which also counts as
            // track info to restore.
            if (trackInfoItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before the player service has connected.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get extra data included in the Intent, if any
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means the intent asks for no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // On creation pendingAutoPlay is reset, which leaves autoPlayTrack as the only auto-play
        // request.
        pendingAutoPlay = false;

        // If the manager is already loading, for example after rotation, no second load is
        // started. Its broadcast will deliver the list.
        if (!Audio361453_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine from the bundled track arrays whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361453_track_types, R.array.Audio361453_track_files);

            if (playlistExpandable)
            {
                // The refresh action is kept whenever the list is expandable.
                needRefreshAction = true;
                long maxAge = 0;
                // When a track-info dialog is to be restored, maxAge stays 0.
                if (!showingTrackInfo && !needTrackInfo)
                {
                    // With no track info to show, a saved playlist may be up to a day old
                    maxAge = 86400000; // 24 * 60 * 60 * 1000 = 1 day, in milliseconds
                }
                // Example: a fresh start with no dialog asks for a saved list up to 86400000 ms
                // old, while a rotation with dialog 2 open passes 0.
                loadPlaylist(maxAge);
            }
            else
            {
                // Playlists that cannot be expanded are built right here from the bundled arrays,
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Keep this folder identical to the one in expandPlaylist, so both code paths describe
                // the same playlist.
                builder.folder = "Audio361453/playlist_828664_647284_361453";
                // The four arrays given here are the same ones expandPlaylist sends to the
                // manager, so both paths draw on the same bundled resources.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio361453_track_files, R.array.Audio361453_track_titles, R.array.Audio361453_track_descriptions, R.array.Audio361453_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is this class's name, as in expandPlaylist, so a list built here and one
                // from the manager carry the same id.
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();

                // On a new instance audioService is still null here, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start. After rotation the saved values
            // restored above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361453_track_types, R.array.Audio361453_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its spinner back on this new instance; a plain load
            // does not start it.
            if (Audio361453_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // If user presses volume up or down button, control volume level of music
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once per creation into displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Color.WHITE tells applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE means no app colour was chosen. The accent is then the theme's primary colour,
     * or stays at its earlier value if no toolbar theme exists. inactiveColor falls back to the
     * accent.
     */
    private void applyToolbarColors(int appSelectedColor)
    {
        if (appSelectedColor == Color.WHITE)
        {
            // Example: with a toolbar theme the accent becomes that theme's text colour. With no
            // theme (id 0) the accent keeps its earlier value, which on a first call is the
            // field's starting value.
            int paletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, paletteId));
            }
        }
        else
        {
            accentColor = appSelectedColor;
        }
        inactiveColor = accentColor;
        // The theme is looked up again here because the first lookup only happens on the white
        // branch.
        int paletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteId != 0)
        {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, paletteId), accentColor);
        }
        // Every control is optional: a view missing from the layout is skipped instead of failing.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The title and both time labels take the accent as text colour, while the buttons take it
        // as a SRC_IN tint over their icons.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in inactiveColor. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Takes a toolbar colour and an app-selected colour, paints the controls' background, and then
     * retints every control through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int appSelectedColor)
    {
        // A white toolbar colour leaves the controls' background as it is.
        if (toolbarColor != Color.WHITE)
        {
            this.toolbarColor = toolbarColor;
            // The controls root must have id music_controls and be a LinearLayout, or this cast
            // fails.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even for a white toolbar, so the tints are refreshed in every case.
        applyToolbarColors(appSelectedColor);
    }

    /**
     * Always returns "audio_event": the category "Audio" in lower case followed by "_event".
     */
    private static String buildEventName()
    {
        final String eventCategory = "Audio";
        return eventCategory.toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the player once, registers the three receivers, and refreshes the controls from
     * whatever audioService currently holds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound only turns true in onServiceConnected. serviceBindingStarted stops a second
        // bindService while the first is still pending.
        if (!serviceBound && !serviceBindingStarted)
        {
            serviceBindingStarted = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. onStop unregisters it and sets it to null,
        // which re-arms these checks.
        if (audioServiceReceiver == null)
        {
            // Player broadcasts for AudioServiceReceiver, which ignores them unless the service
            // plays this activity's list.
            final IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Results of SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Results of this activity's playlist manager: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy. After a restart, this update runs against the
        // previous reference until the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Runs before onStart on a return from the stopped state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked again on restart: EXPANDED is expanded again,
        // SAVED is reloaded with a one-day limit, and any other status is left alone.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // Check playlist status to initiate actions needed to ensure the proper playlist is active
            // and available
            PlaylistStatus status = Audio361453_PlaylistManager.getStatus(this);
            // Example: status EXPANDED sends a new EXPAND request and starts the spinner; SAVED
            // sends LOAD with a 86400000 ms limit.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000); // 24 * 60 * 60 * 1000 = 1 day, in milliseconds
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Registered in onStart and set back to null in onStop, so a non-null value means it is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while dialog 2 is meant to show. Its two closing listeners clear it,
     * onSaveInstanceState saves it, and onPrepareDialog(2) fills the views only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Texts for dialog 2. An empty or null value hides the matching section, except the title,
     * which falls back to track_has_no_title.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's scroll view: saved on rotation, restored by a posted scrollTo,
     * and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched. Non-null means dialog 3 is pending; it is saved as
     * GettingTrackInfo and makes onCreate treat the state as track info to restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    AudioInfoTask trackInfoTask;
    /**
     * URL recorded after a failed stream lookup; a live stream whose URI equals it is not fetched
     * again. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can restore the scroll position later.
        savePlaybackState();
        // retainingInstance is cleared on every pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the expandable list, cancels cache work, unbinds the player, unregisters the receivers
     * and drops the views that updatePlaybackUi refreshes, so the next onStart begins from a clean
     * state.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // No second save is queued while one is still running.
        if (playlistExpandable)
        {
            if (!Audio361453_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            // cancel(true) also lets the loop in doInBackground stop at its next isCancelled
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Setting it to null also makes updatePlaybackUi reload the now-playing title from the
        // service on its next run.
        trackTitleView = null; // No longer valid
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady, so a menu built after returning
        // does not spin for work that already ended.
        stopRefreshAnimation();

        // Stopped halfway through a blink the label could be hidden, so it is made visible again.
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
        // A pending metadata load is cancelled, so it does not go on after the activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending lookup item is dropped together with its task.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, the refresh flags and the status text under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The lookup item is only written while one is pending; otherwise onCreate reads null for
        // GettingTrackInfo and restores no pending lookup.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog is showing. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        // Every key written here must match the one onCreate reads, including "LastBad7Html".
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ask the playlist manager service to expand the playlist and start the refresh animation
     */
    private void expandPlaylist()
    {
        // Built with the application context, so the request does not refer to this activity.
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361453_PlaylistManager.class);
        // Same folder, id and modes as the in-place build in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio361453/playlist_828664_647284_361453";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The skeleton playlist (id and modes) is published before startService. Its intent is
        // handled later on the main thread, so the list is already in place.
        Audio361453_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361453_track_files);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361453_track_titles);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361453_track_descriptions);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361453_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the download load intent.
        // Keep all four the same.
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361453_playlist.json");
        // Asks the manager to write the file once the expansion is done.
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only sets startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list view, scrolls to the row saved by savePlaybackState,
     * and performs a pending auto-play once both the playlist and the service exist.
     */
    private void refreshPlaylistView()
    {
        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null) return;
        // The adapter is created once. Later calls only swap its playlist, which keeps the
        // RecyclerView's state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361453));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity, which keeps listIndex apart from the shared
        // mode file of getAudioPreferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // "listIndex" is written by savePlaybackState. With nothing saved, the list starts at
            // the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // Example: a saved listIndex of 12 scrolls so that row 12 is visible again after
                // returning.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only starts when the service is stopped, or paused on a different playlist. A
        // paused track from this same playlist is never restarted over the user's pause.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another list, plays the requested
                // track; one paused on this list, or playing anything, starts nothing.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when nothing was started, so the intent extra
                // acts once and not again on every refresh.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            // pendingAutoPlay is cleared only when both playlist and service exist. Otherwise it
            // stays set for onServiceConnected to act on.
            pendingAutoPlay = false;
        }
    }

    /**
     * A tap on a row plays that row's track.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions come from rows that are no longer bound, and are ignored.
        if (position < 0) return;
        playTrack(position);
        final String eventName = buildEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to the row, hands the whole list to the service and sends a play
     * intent for that index. Without a service or an adapter item nothing is sent.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local cursor moves first, so the playlist given to the service below already
            // points at the chosen track.
            playlist.setCurrentIndex(position);
        }
        // recyclerView is read without a null check, so this must not run before onCreate has
        // found it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
        {
            // If the adapter returns no item for the position, nothing is sent to the service.
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            // The service takes the whole list, and the chosen row travels as TRACK_INDEX.
            // startIndex goes back to 0 and auto-start is off on every explicit play.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Like every control intent here, it uses the service's own action string and class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the view makes the next updatePlaybackUi fetch the new track's title.
            trackTitleView = null; // No longer valid
            // Only reached when audioService outlived a disconnect. The play intent doubles as the
            // bind intent.
            if (!serviceBound)
            {
                serviceBindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A shared preference file with a fixed name, holding REPEAT_MODE and PLAYLIST_MODE. Unlike
     * getPreferences it is not tied to this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list, the indicator and the stored
     * preference, in that order. A null or empty message, as from the options menu, gives no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum constant name. getRepeatMode parses it with valueOf, so
                // stored names must stay equal to the constants.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator and
     * stores the mode. SHUFFLE reorders the lists at once; SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Called on every SHUFFLE request, so choosing shuffle again while already
                // shuffled reorders the local list once more.
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // The service's list is shuffled separately only when matchesOrder says it
                    // does not already share the local order. This avoids a second, different
                    // shuffle when both share one order.
                    if (playlist != null)
                    {
                        if (!servicePlaylist.matchesOrder(playlist))
                        {
                            servicePlaylist.shuffle();
                        }
                    }
                    else
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the constant name, which getPlaylistMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Get playlist repeat mode from preferences
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            // getString returns the default when the key is absent, so repeatMode is null only if
            // no preferences object exists. The fallback chain below covers that case.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Example: with no preferences object and a loaded playlist set to ALL_TRACKS the result
        // is ALL_TRACKS; with neither playlist nor service it is OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get playlist play mode from preferences
     *
     * @return Playlist play mode
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            // Same parsing as getRepeatMode: stored names must match ShuffleMode constants.
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Example: with no preferences object and no playlist the service's mode is used, and with
        // no service either the result is SEQUENTIAL.
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Save the top visible track position in the playlist view, the player state
     * and the current track.
     */
    private void savePlaybackState()
    {
        // Nothing is saved before onCreate has built the layout manager.
        if (layoutManager == null)
        {
            return;
        }
        // Only a fully visible row counts. Example: with row 3 half off the top and row 4 fully
        // shown, 4 is stored.
        int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is fully visible, as with an empty list or a row
        // taller than the view. It is stored as 0.
        if (firstVisibleTrack == RecyclerView.NO_POSITION)
        {
            firstVisibleTrack = 0;
        }
        // These keys go to the activity's own preferences, separate from the file
        // getAudioPreferences uses for modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleTrack);
                if (playlist != null)
                {
                    // The local list's playback state and index are stored beside the scroll row,
                    // under playerState and currentTrack.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes before returning, so refreshPlaylistView can read listIndex
                // straight after.
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is present. With it null, the
        // start and stop methods fall back to the flag alone.
        if (needRefreshAction)
        {
            // Kept for startRefreshAnimation and stopRefreshAnimation to expand and collapse.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Start Refresh menu item's animated actionview as soon as menu is ready
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the current shuffle and repeat choices each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // The check marks are taken from the stored modes each time the menu opens, so
                // they follow changes made with the indicator buttons.
                int selectedItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(selectedItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                // Example: a stored ONE_TRACK checks repeat_mode_single; any mode not listed falls
                // back to repeat_mode_off.
                switch (repeatMode)
                {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    default :
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(selectedItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; an item not marked consumed is passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message and is always consumed.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Click on Refresh action button
                savePlaybackState();
                expandPlaylist();
                final String refreshEventName = buildEventName();
                final String refreshEventLabel = getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only with a playlist. Otherwise the item goes to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Sharing prefers the service's current track, whatever its playlist. Otherwise it
                // uses the local current item, and last of all a line naming the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The service's no-track placeholder is never shared as a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        // Example: title "Song" and URI "u" give listening_to filled with "Song",
                        // then a space and "u".
                        nowPlayingText = nowPlayingText + nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlayingText = formatNowPlaying(item2);
                }
                if (nowPlayingText.length() == 0)
                {
                    // Last fallback when neither the service nor the local list gave any text:
                    // listening_to filled with the app name.
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices are not marked consumed, so after the mode is set the item also
                // goes to super.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is consumed even without a service, in which case nothing is sent.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the service and the local list both exist and isSamePlaylist matches them. It
     * gates seeking, next and previous, the play and pause buttons and every player broadcast.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row; nothing is added with no playlist or an invalid
     * position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Each item's group id encodes the action and its item id carries the track position.
        // onContextItemSelected decodes both. Groups 11 to 19, handled in contextItemSelectedCode,
        // are not added here.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title); // Set context dialog's "header" title
                // Example: a long press on row 4 adds track info as group 6 with item id 4, so
                // onContextItemSelected reads group 6 and index 4.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item there is no track info entry and the header uses a generic
                // title, but the sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title); // Set context dialog's "header" title
            }
            // The ringtone option is only offered on devices that have telephony.
            if (ringtoneMenuEnabled && isPhoneAvailable())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareActionEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the chosen entry into an action group and a row index, handles groups 1 to 4 and 6
     * here, and passes anything else to contextItemSelectedCode and then to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemIndex = item.getItemId();
        // -1 is never a track position, so such items are not from this menu.
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId)
        {
            case 1: // Set ringtone
                // Groups 1 to 4 count as handled even when their switch is off and nothing
                // happens.
                handled = true;
                if (ringtoneMenuEnabled)
                {
                    // If system settings may not be written yet, that permission is asked for
                    // first. Only then comes the storage permission and the sound itself.
                    if (canWriteSettings())
                    {
                        // Example: group 1 on row 3 with settings writable goes straight to the
                        // storage step with code 1 and index 3.
                        requestStoragePermissionThenSet(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, itemIndex);
                    }
                }
                break;

            case 2: // Set notification sound
                handled = true;
                if (notificationSoundMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, itemIndex);
                    }
                }
                break;

            case 3: // Set alarm sound
                handled = true;
                if (alarmSoundMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, itemIndex);
                    }
                }
                break;

            case 4: // Share
                handled = true;
                if (shareActionEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        // Example: sharing row 2 sends the formatNowPlaying text for that item as
                        // plain text.
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // Recorded before showDialog(3), because onPrepareDialog(3) reads
                        // trackInfoItem to decide what to fetch.
                        trackInfoItem = audioItem;
                        // Shows the progress dialog. onPrepareDialog(3) starts loading metadata
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                // Group 6 is handled even with no playlist or item, in which case no dialog opens.
                handled = true;
                break;
        }
        if (!handled)
        {
            // Groups not matched above, including 11 to 19, go to contextItemSelectedCode;
            // anything it also rejects goes to super.
            handled = contextItemSelectedCode(item, itemIndex);
        }
        if (!handled)
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the cache and playback groups of the track context menu.
     *
     * @param item      Selected menu item
     * @param itemIndex Index of the selected track
     * @return True if the group was handled; otherwise false
     */
    private boolean contextItemSelectedCode(MenuItem item, int itemIndex)
    {
        boolean handled = false;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only cacheable items that are not live streams are downloaded; any other
                    // item is still reported as handled with nothing done.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        // Each download gets its own request code. PendingIntent.getService with
                        // an equal intent and the same request code returns the existing
                        // PendingIntent with its old extras, so a shared code would replay an
                        // earlier track index.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent audioIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", itemIndex);
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            // The play request names this list by id and carries the manager's
                            // action prefix beside the track index.
                            audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", Audio361453_PlaylistManager.getActionPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty())
                        {
                            audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", audioItemTitle);
                        }
                        // The wrapped load intent lets the player reload this activity's saved
                        // playlist file when the download finishes.
                        Intent loadIntent = Audio361453_PlaylistManager.createLoadIntent(this, "Audio361453_playlist.json");
                        // This request code is also fresh, for the same reason: a PendingIntent
                        // from an earlier download with the same code would keep its old extras.
                        audioIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is wrapped with the fresh request code made above as
                        // requestId.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (pendingIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (cacheService != null)
                            {
                                // The same PendingIntent is the autoplay request in both branches;
                                // the direct call passes it as its last argument.
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Cache service is not connected, so send the download request with an intent
                                Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            final String eventName = buildEventName();
                            final String eventLabel = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Only reached when getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Reported as handled even when no download was started.
                handled = true;
                break;

            case 12: // Download without playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // No PendingIntent here, and AUTOPLAY is false in the intent fallback,
                            // so the file is only cached.
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            // Cache service is not connected, so send the download request with an intent
                            Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                // Cancelling only works while the cache service is bound; unlike download and
                // delete there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            case 14: // Play
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(itemIndex);
                final String playEventName = buildEventName();
                final String playEventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;

            case 15: // Play
                playTrack(itemIndex);
                final String play2EventName = buildEventName();
                final String play2EventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;

            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and rewind act only on the track the service is currently on,
                    // from this same playlist. For any other row, pause and stop do nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex))
                    {
                        // startIndex 0 and auto-start off are set before pausing, as with stop and
                        // rewind.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 18: // Rewind
                boolean needRefresh = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Example: rewinding the row the service is on seeks to 0 and, with a
                        // cache service, resets its stored progress to 0. For any other row only
                        // the stored progress is reset, and only with a cache service.
                        audioService.seekTo(0);
                        needRefresh = true;
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The rows are redrawn only when something was actually reset.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletes the row's cached file; the intent fallback carries the same
                            // URI in FROM_URI.
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            // Cache service is not connected, so send the delete request with an intent
                            Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * The selection is kept in pendingRequestCode and pendingTrackIndex while the rationale dialog
     * and the permission request run. Every exit path resets both to -1.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        // Saved before anything else, because the rationale dialog and the system request both
        // finish later and read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked at run time; when it is already granted the sound is
        // set at once below.
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // requestCode is used three ways: as the context-menu group (1 ringtone, 2 notification, 3
        // alarm), as the permission request code, and to pick the sound type in
        // onRequestPermissionsResult.
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is NOT granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);
                // Display permission request to user
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: // Grant permission
                            {
                                // pendingRequestCode is passed rather than the parameter, because
                                // this listener runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio361453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The rationale dialog's OK button asks for the permission; Cancel, any other
                // button or cancelling the dialog clears the pending selection.
                showPermissionRationale(explanation, clickListener, cancelListener);
            }
            else
            {
                // Handle the permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already granted
            switch (requestCode)
            {
                // Example: notification (2) on row 5 with the permission held calls
                // setMediaAsSound(5, TYPE_NOTIFICATION) at once.
                case 1:
                {
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after setting, so a later onActivityResult cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; cancelling the
     * dialog, as with the back key, goes to cancelListener instead.
     */
    private void showPermissionRationale(String explanation, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completes a storage request from requestStoragePermissionThenSet: a grant sets the saved row
     * as the matching sound type, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The cases mirror the request codes 1 to 3 from requestStoragePermissionThenSet, and the
        // track comes from pendingTrackIndex saved before the request.
        switch (requestCode)
        {
            case 1:
            {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Codes other than 1 to 3 belong to other requests and go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        // Cleared after every result, granted or not, so a later unrelated result cannot act on a
        // stale track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * WRITE_SETTINGS cannot be asked for at runtime like other permissions. The user is sent to
     * the system settings screen, and onActivityResult picks up the pending selection afterwards.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex)
    {
        // Saved so onActivityResult can resume once the user returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String explanation = getString(R.string.write_settings_permission_request);
        // Display permission request to user
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: // Allow
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user lets
                        // this app change system settings.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The Java package of this class is used as the app package name, so the
                        // screen opens for this app only while the two names are the same.
                        intent.setData(Uri.parse("package:" + Audio361453.class.getPackage().getName()));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // Nothing else happens until the user answers this dialog.
        showPermissionRationale(explanation, clickListener, cancelListener);
    }

    /**
     * Whether system settings can be written now; the sound steps ask this before they ask for
     * storage.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Below that, WRITE_SETTINGS is granted at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);  // for >= 6.0
        }
        else
        {
            return true;    // for < 6.0
        }
    }

    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called when a metadata load ends. The fields are filled on the handler's thread, which is
     * the one that created the activity, and then dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // Cleared at once, so a cancel of the progress dialog after this point finds no task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted even when already on the handler's thread, so the dialog swap runs after the
            // current callback, such as onPrepareDialog(3), has returned.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request for
                    // track info builds it fresh through onCreateDialog.
                    removeDialog(3);
                    // != compares references, so only the very instance returned by
                    // StreamInfo.empty() counts as no result.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each put into its string resource.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shown only after every field is set, because onPrepareDialog(2) reads them.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI returns false, so a
     * live stream with no URI shows empty info without fetching.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        // Example: URI "a" with lastBadHtml "a" gives false; URI "a" with lastBadHtml null gives
        // true.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds managed dialogs 3 and 2. The platform calls this once per id until removeDialog
     * discards the dialog, and calls onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 3 is the progress dialog. The actual load starts in onPrepareDialog(3).
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress, only its end.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the load and drops the item, so a later rotation does
                        // not restore a "getting info" state.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removed rather than dismissed, so the next lookup builds a fresh
                            // progress dialog.
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Inflated with no parent; it becomes the dialog's content through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog for restore.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata lookup when dialog 3 is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each optional section (heading, divider line, text) is shown only when its text
                // is non-empty, and hidden as a whole otherwise.
                if (showingTrackInfo)
                {
                    // When showingTrackInfo is false, or the view is missing, the dialog keeps
                    // what its previous showing put in it.
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // Example: an empty or null title shows the track_has_no_title string
                            // instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                textView.setText(trackInfoTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View view = trackInfoView.findViewById(R.id.artist_heading);
                        View viewLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_heading);
                        viewLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_heading);
                        viewLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.description_heading);
                        viewLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position of the track info
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the dialog's views are laid
                                    // out. trackInfoScrollY is 0 for a fresh dialog and the saved
                                    // offset after rotation.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                            if (viewLine != null)
                            {
                                viewLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // A local copy, since the branches below and the IOException handler reset
                // trackInfoItem.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        // A live stream whose URI is null or equal to lastBadHtml is not fetched.
                        // The dialog shows the empty result instead.
                        if (!isDifferentFromLastHtml(audioItem.uri))
                        {
                            // showTrackInfo is called directly; it posts the swap from dialog 3 to
                            // dialog 2 to the handler.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        else
                        {
                            trackInfoItem = audioItem;
                            // The stream loader runs with the item's URI as its only argument.
                            AssetInfoLoader streamTask = new AssetInfoLoader(new Audio361453_StreamInfoListener(this, audioItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        // If not live stream, retrieve file metadata asynchronously
                        if (audioItem.isAsset())
                        {
                            // Bundled assets are read through a file descriptor from the app's
                            // AssetManager.
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio361453_TrackInfoListener(this, audioItem));
                            trackInfoTask = assetTask;
                            try
                            {
                                String filename = audioItem.uri;
                                String folder = playlist != null
                                        ? playlist.folder
                                        : "Audio361453/playlist_828664_647284_361453";
                                // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3". A
                                // null or empty folder leaves the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws IOException when the path is not in the assets,
                                // which is handled below.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // openFd failed: the state is cleared and the progress dialog
                                // replaced with the title and description on the next handler turn.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio361453_TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live streams nor assets are looked up by URI.
                            LocalInfoTask httpTask = new LocalInfoTask(new Audio361453_TrackInfoListener(this, audioItem));
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // No item to look up, for example when dialog 3 is restored with nothing
                    // pending. Removal and the error toast are posted so they run after showDialog
                    // has finished with the dialog.
                    handler.post(new Audio361453_TrackInfoError(this));
                }
                break;

            default:
                break;
        }
    }

    // Listen for results from activities that were started using startActivityForResult()
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50, the write-settings screen, is handled here; every result also goes
        // to super at the end.
        if (requestCode == 50) // See requestWriteSettingsThenSet()
        {
            // The settings screen's result code is not used. canWrite is checked again directly,
            // then the storage permission step runs with the selection saved before leaving.
            if (canWriteSettings())
            {
                // If allowed to write settings, try to set sound
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // Example: a ringtone request on row 3 resumes as
                    // requestStoragePermissionThenSet(1, 3).
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // If still not allowed to write settings, give up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device can ring as a phone. It decides if the ringtone entry is offered and if
     * setMediaAsSound may set a ringtone.
     */
    private boolean isPhoneAvailable()
    {
        boolean canUseRingtone = true;
        // With no TelephonyManager the device is assumed to have a phone. Only PHONE_TYPE_NONE
        // rules the ringtone out.
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null)
        {
            int phoneType = telManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                canUseRingtone = false;
            }
        }
        return canUseRingtone;
    }

    /**
     * Use SetRingtoneService to set the selected sound asynchronously, in this case
     * as a ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex The track index
     * @param type       The RingtoneManager sound type
     */
    private void setMediaAsSound(int trackIndex, int type)
    {
        // Example: with storage not mounted and type TYPE_ALARM, the toast is
        // unable_to_set_no_external_storage filled with the alarm_sound name.
        final String externalStorageState = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone if the type is ringtone. The first one that fails shows its toast.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null and gives the could-not-get-selected-item
                // toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio361453.this, SetRingtoneService.class);
                    // The item goes in as a Parcelable extra, together with the RingtoneManager
                    // type below.
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item so the service can find bundled assets
                    // under it.
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the failure toasts of
     * setMediaAsSound.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                // Callers pass only the three RingtoneManager types above. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }
    }

    /**
     * Build the "listening to" text for a track from its title, album, artist, year and,
     * where it applies, its URI.
     *
     * @return Text for sharing the track
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        AudioItem item = audioItem;
        String trackName = "";
        // A null item gives listening_to with an empty name.
        if (audioItem != null)
        {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.year;

                // Example: title "Song", album "A", artist "B", year "Y" gives "Song (A, B, Y)".
                // With only the artist it gives "Song (B)". With none of the three there are no
                // brackets.
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useReleaseDate = (releaseDate != null && releaseDate.length() > 0);

                if (useAlbum || useArtist || useReleaseDate)
                {
                    trackName = trackName + " (";
                    if (useAlbum)
                    {
                        trackName = trackName + album;
                        if (useArtist)
                        {
                            trackName = trackName + ", " + artist;
                        }
                        if (useReleaseDate)
                        {
                            trackName = trackName + ", " + releaseDate;
                        }
                    }
                    else if (useArtist)
                    {
                        trackName = trackName + artist;
                        if (useReleaseDate)
                        {
                            trackName = trackName + ", " + releaseDate;
                        }
                    }
                    else if (useReleaseDate)
                    {
                        trackName = trackName + releaseDate;
                    }
                    trackName = trackName + ")";
                }

                // A shareable URI is added after a single space.
                if (item != null && item.hasUri())
                {
                    if (trackName.length() > 0)
                    {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }
            }
            else
            {
                // Use URI instead
                trackName = item.uri;
                // Example: no title and URI "u" gives listening_to with "u"; no title and no URI
                // gives an empty name.
                if (trackName != null && trackName.length() > 0)
                {
                    trackName = item.uri;
                }
                else
                {
                    trackName = "";
                }
            }
        }
        // The text is always wrapped in listening_to, whatever trackName ends up as.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Respond to button clicks from music player
     *
     * @param v Button that was clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        final int resourceId = v.getId();

        if (resourceId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local list to the service each time, replacing whatever it held,
                // and asks for the list's current index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, track 0 is requested.
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = buildEventName();
                final String eventLabel = getActivityTitleForAnalytics();
            }
        }
        else if (resourceId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop need no playlist check; they act on whatever the service is
                // doing.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resourceId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resourceId == R.id.prev)
        {
            // While the service plays this playlist, next and previous go to the service.
            // Otherwise only the local cursor moves and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Example: with the service on another list, previous only moves the local cursor
                // back one row and redraws the rows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resourceId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resourceId == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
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
            }
        }
        else if (resourceId == R.id.indicator_shuffle)
        {
            // Example: a stored SEQUENTIAL turns shuffle on with the audio_shuffle_is_on toast;
            // any other stored mode turns it off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

    }

    /**
     * Starts the refresh action's progress if the menu exists. Otherwise it records
     * startProgressWhenReady, and onCreateOptionsMenu starts it once the menu is built. The flag
     * is also saved across rotation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is what shows the refresh progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is always cleared, so a menu built later does not start a refresh that has already
     * ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update settings and display changes from AudioService
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is active only while the service plays this playlist. Otherwise it is
            // disabled and the buttons are left as they are.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The duration sets the seek bar's range, so progress and seek positions share
                    // the service's unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        // Example: after playTrack has set trackTitleView to null, this fetches
                        // the new now-playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown, and 0:00 is shown.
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
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Progress is polled once a second only while playing. progressRunnable
                    // re-posts itself under the same condition.
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second poll only while playing; progressRunnable
                        // continues it.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Seek when the user drags the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. The bar's own setProgress calls from the poller
                        // arrive with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // A drag seeks the service only while it plays this playlist.
                                // Otherwise just the time label follows the thumb.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                // The buttons are only updated on the branch where the service plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     *
     * @param maxAgeMillis Maximum age in milliseconds of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED results, and
        // NOT_LOADED leads to an expansion.
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.LOAD", null, this, Audio361453_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361453_playlist.json");
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Save the playlist
     */
    private void savePlaylist()
    {
        // Sends a SAVE request for Audio361453_playlist.json.
        Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.action.SAVE", null, this, Audio361453_PlaylistManager.class);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361453_playlist.json");
        // The manager reads the list to save from setCurrentPlaylist, which is set here before the
        // intent is sent.
        Audio361453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and on this playlist. Exactly one of the two
        // buttons is visible.
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            // Example: isPlaying true while the service plays another list becomes false, so play
            // shows and pause hides.
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE only retints the current icon with the accent; SEQUENTIAL and any other mode
            // reset the shuffle icon and tint it inactive.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the normal repeat icon and
            // differs from OFF only by the accent tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Display the specified text in a Toast message
     *
     * @param text Text to display
     */
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick toggles replace its text instead of queuing several
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks that the cache service's path for the file name exists on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty, so no path is
        // built from a null.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isRefreshOnPlayEnabled()
    {
        return true;
    }

    private static boolean isVerboseLogging()
    {
        return false;
    }

    private static boolean isNowPlayingLogging()
    {
        return true;
    }

    /**
     * Fixed at false, so onServiceConnected always passes false to setAutoStart.
     */
    private static boolean isCacheTrackingEnabled()
    {
        return false;
    }

    /**
     * Walks the playlist and brings cache entries in line with the files and the player. It
     * returns true if any entry changed, and the list is then redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads its fields without a null check.
         */
        Audio361453 activity;

        /**
         * Runs on a background thread and reads the activity's playlist, cacheService and
         * audioService fields directly while walking the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during the walk takes effect on
                // the next run.
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isTrackInPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, an empty item stands in for the
                    // player's track, so no row is treated as current.
                    AudioItem playerTrack = isTrackInPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for every track, so cancel(true) from onStop ends the
                    // walk early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem cacheTrack = activity.playlist.getItem(index);
                        if (cacheTrack != null)
                        {
                            String cacheTrackUriString = cacheTrack.uri;
                            // isCurrentTrack is true only for the row matching the player's
                            // current item.
                            boolean isCurrentTrack = cacheTrack.matches(playerTrack);
                            if (activity.cacheService.isInCache(cacheTrackUriString))
                            {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(cacheTrackUriString);
                                // Example: a kept entry whose file is gone loses keep; a kept
                                // entry with its file present and the cache on is left alone.
                                if (cachedItem.keep)
                                {
                                    // A kept entry loses its keep flag when the cache cannot be
                                    // used or its file is gone.
                                    if (!(canUseCache && activity.cacheFileExists(cachedItem.fileName)))
                                    {
                                        activity.cacheService.setItemKeep(cacheTrackUriString, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.cacheFileExists(cachedItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(cacheTrackUriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cachedItem.status;
                                // Queued entries are handed to the downloader again only while
                                // downloads are allowed and the track is cacheable and not a live
                                // stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (cacheTrack.isCacheable() && !cacheTrack.source.isLiveStream())
                                    {
                                        activity.cacheService.download(cacheTrack.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isTrackInPlayer || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The player's current track is marked as STREAMING or PLAYING while
                            // it plays, and PAUSED while paused.
                            if (isTrackInPlayer && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem cacheTrack = activity.playlist.getItem(index);
                        if (cacheTrack != null)
                        {
                            String cacheTrackUriString = cacheTrack.uri;
                            if (activity.cacheService.isInCache(cacheTrackUriString))
                            {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(cacheTrackUriString);
                                if (cachedItem.keep)
                                {
                                    if (!(canUseCache && activity.cacheFileExists(cachedItem.fileName)))
                                    {
                                        activity.cacheService.setItemKeep(cacheTrackUriString, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.cacheFileExists(cachedItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(cacheTrackUriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(cacheTrackUriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread after the walk.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled())
            {
                // The result is the Boolean from doInBackground. It is checked only when not
                // cancelled, and the adapter is refreshed only if something changed.
                if ((Boolean) result)
                {
                    // If one or more entries were updated, update list
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Binds the player. On connect it resolves the service, reconciles its playlist with this one
     * and performs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceBound is set true only here, after the binder is resolved. Until then,
            // serviceBindingStarted alone keeps onStart from binding twice.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isVerboseLogging();
            // A service already paused starts the time blinking as soon as the activity connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that has no tracks yet is handed this activity's playlist, so play,
                // next and previous have something to work on.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto-start false, since isCacheTrackingEnabled returns
                    // false.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheTrackingEnabled());
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance. From then on both share one object, so index and state changes
                        // made by either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheTrackingEnabled());
                        isCacheTrackingEnabled();
                        // recyclerView is read without a null check; onCreate has set it before
                        // onStart binds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheTrackingEnabled();
                // Auto-play waits for the connection, because playTrack does nothing while
                // audioService is null. An explicit track from the intent wins over
                // pendingAutoPlay, and both are cleared so playback starts only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn last so they reflect the modes after the playlist has been
            // reconciled.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared: audioService keeps its last reference. That is why
            // playTrack can still reach the service, and then rebinds when it sees serviceBound
            // false.
            serviceBound = false;
        }
    };

    /**
     * Resolves the cache service and loads its data: the shared file is selected, then this
     * activity's own cache file is merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is selected before this activity's own cache file is
            // merged.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio361453_cache.dat");
            isCacheTrackingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName nameClass)
        {
            // Only the flag and cacheHelper are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheHelper = null;
            isCacheTrackingEnabled();
        }
    };

    /**
     * Toggles the current-time label on each tick, so the time blinks while paused. It does
     * nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Example: starting from false, the first tick hides the label and the second shows it
            // again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One tick of the seek bar poll: reads the service position into the bar and time label, then
     * re-posts itself a second later while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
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
                    // The chain stops when playback stops, or when onStop has set seekBar to null.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };

    private void setTotalTime(String time)
    {
        // Found once and reused; onStop does not reset this view.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title even when the view is missing. onSaveInstanceState saves
        // it and onCreate restores it.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheTrackingEnabled();
        }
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
     * Receives player broadcasts. Each one is ignored unless the service is playing this
     * activity's playlist, so another playlist's state and progress never show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so the sender must use the exact
                // PlaybackState constant names.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Playing refreshes the whole panel through updatePlaybackUi, which also
                    // starts the poll.
                    case Playing:
                    {
                        isRefreshOnPlayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Playing, stopped and preparing all stop the blink and force the time
                        // visible again, or it could stay hidden mid-blink.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // Paused starts the blink and leaves the seek bar where it was.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // Looked up again because onStop sets seekBar to null.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the new title at once and already shows the pause
                            // button.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // After any state change the rows are redrawn, so their play and pause marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Example: SEEK_POSITION 65000 sets progress 65000 and the label to
                // TimeFormatter.format(65000). Without a seek bar the position is not read.
                int position = 0;
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    isVerboseLogging();
                }
            }
            else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingLogging();
                String nowPlayingText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. While stopped, any real
                // title is blanked instead, as on STATE_CHANGED Stopped.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                // Example: stopped while statusText is "Song" blanks the title;
                                // stopped while it shows no_track keeps the new text.
                                nowPlayingText = "";
                            }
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
                String message = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // The error text takes the title slot, and through setTrackTitle it is also
                    // kept in statusText.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives load, expand, save and error results from Audio361453_PlaylistManager. It is
     * registered in onStart and unregistered in onStop, so results that arrive while the activity
     * is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The loaded list is read from Audio361453_PlaylistManager.getCurrentPlaylist, not
            // from the intent.
            if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isCurrentList is worked out before "playlist" is replaced, so the comparison is
                // against the list the activity had until now. A service with no playlist yet
                // counts as current.
                boolean isCurrentList = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Example: a service with no list gives true, so the loaded list is handed to
                    // it; a service on another list gives false and keeps its own.
                    isCurrentList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // Modes are read before the replacement, from the stored preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Audio361453_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    // The saved or expanded file may carry other modes. The user's stored repeat
                    // and shuffle choices always win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and playback state are carried into the new list
                    // before the view shows it.
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back at once, with the modes just applied.
                    savePlaylist();
                    // isCurrentList can only be true when audioService was non-null above, so the
                    // dereference below is guarded by that.
                    if (isCurrentList)
                    {
                        // Re-apply the loaded list to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isRefreshOnPlayEnabled();
                    updatePlaybackUi();
                    isVerboseLogging();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCacheTrackingEnabled();
                }
            }
            else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the list is built again from the bundled
                // track arrays.
                expandPlaylist();
            }
            else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Worked out against the old list before replacement, exactly as for
                // PLAYLIST_LOADED.
                boolean isCurrentList = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Audio361453_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same handling as PLAYLIST_LOADED, minus the save. The EXPAND request already
                    // asks the manager to save after expanding.
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isCurrentList)
                    {
                        // Re-apply the expanded list to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheTrackingEnabled();
                }
                // Stopped whether or not an expanded list arrived, so the refresh action never
                // keeps spinning after the work ends.
                stopRefreshAnimation();
            }
            else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brameria.lagupancepondaagkenangan.Audio361453.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status must be a PlaylistStatus constant name for valueOf to parse it.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error ends the refresh animation. Load and save errors
                    // change nothing on screen.
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track over into a newly loaded or expanded playlist, then
         * hands that playlist to the service. Both callers assign playlist = currentPlaylist just
         * before the call, so "playlist" and "currentPlaylist" are the same object inside this
         * method.
         */
        private void setPlaylistFromService(Playlist currentPlaylist)
        {
            if (audioService != null && currentPlaylist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.prepare();
                    // When matches is true, the index search is skipped and only the playback
                    // state is copied before setPlaylist.
                    if (!servicePlaylist.matches((Object) playlist))
                    {
                        // If the service is playing some other playlist, leave it alone: return
                        // before setPlaylist, so the other list keeps playing untouched.
                        if (!servicePlaylist.isSamePlaylist(currentPlaylist))
                        {
                            return;
                        }
                        // Keep the track the service is on as the current track of the new playlist
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service's index is 4 but row 4 is not the item it is
                        // playing; the playing item is then looked up in the new list.
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                        {
                            // Look up the playing track in the new playlist instead
                            final AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null)
                            {
                                // Match by item first and by URI second. If neither is found,
                                // trackIndex stays -1, and isValidIndex below rejects it, so the
                                // new playlist keeps its own current index.
                                trackIndex = currentPlaylist.indexOf(audioItem);
                                if (trackIndex == -1)
                                {
                                    trackIndex = currentPlaylist.indexOfUri(audioItem.uri);
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }
                        if (currentPlaylist.isValidIndex(trackIndex))
                        {
                            currentPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new playlist takes over the service's playback state, so rows and
                    // buttons drawn from it show what the player is really doing.
                    currentPlaylist.playbackState = audioService.getPlaybackState();
                }
                // Reached when the service has no playlist, when its list already matches, or when
                // its current track has been carried over. Every path that does not return early
                // gives the service the new list.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
            }
        }
    }
}
