/*
 * Runs a music-player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in the play, pause, seek and time controls. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio361459_PlaylistManager. The result then comes back as a local
 * broadcast that PlaylistManagerReceiver adopts, syncs into the service and binds to the adapter.
 * Service broadcasts reach AudioServiceReceiver and count only while the service holds this
 * screen's playlist. Row context menus set ringtones through a write-settings then storage
 * permission chain, share tracks, drive the audio cache, and open a track-info dialog whose
 * preparation starts an async metadata lookup.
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
 * The activity is itself the click, row-click and row-context-menu listener, so buttons, list rows
 * and row menus all route back into this class. Most of its state lives in the fields declared at
 * the end of the class, and the binding and all three receivers exist only between onStart and
 * onStop.
 */
public class Audio361459 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * inflated controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * URI of a stream whose status page is not to be queried again, compared in
     * shouldFetchStatusPage. It is saved and restored with the instance state, and volatile makes
     * a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Root of the inflated track-info layout. It is kept so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView. It is saved across recreation,
     * reapplied after layout and reset to 0 whenever a new dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * These text fields back the track-info dialog and are filled by fillTrackInfo. A null or
     * empty value hides its section in onPrepareDialog, and all of them are saved in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    /**
     * The layout manager is also used to read the first fully visible row on pause and to scroll
     * back to it when the playlist is bound.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate replaces it with the id from AppUtils.getAppNameResId,
     * and the share texts pass it to AppUtils.getAppName for the fallback message.
     */
    int accentColor = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the static parentChecker shared by every instance of this
        // class, under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361459_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must provide R.id.recycler, because onCreate configures that view without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched before onStart, which registers all three receivers
        // through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361459_activity_title);
        // Music controls are inflated from a ViewStub. The inflated root keeps the id from its own
        // layout rather than taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If the stub yields no view, it is hidden so no empty controls area is left in the
            // layout.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // Every control may be absent from the layout, hence the null checks before wiring this
        // activity as their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // There is no null check here: without R.id.recycler in the layout the next line throws.
        // setHasFixedSize tells RecyclerView that item changes never resize the view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once. A value already set is not recomputed.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }
        // Becomes true when the track-info dialog was showing or a metadata lookup was in flight
        // at save time. It forces a zero max age when the saved playlist is reloaded below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Every key read here must match the one written in onSaveInstanceState, including the
            // spelling "LastBad7Html". A mismatch silently restores null or false.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a lookup was running, which also marks the track info
            // as pending.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is restored and shown at once, so the controls are not blank until
            // the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These flags let the refresh spinner and the refresh menu item survive recreation.
            // onCreateOptionsMenu reads them when the menu is built.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is honoured only on a fresh launch. After recreation
        // savedInstanceState is non-null, so a rotation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, the playlist is decided here. When it is already loading or
        // expanding, its result arrives later as a broadcast, so only the flags are set.
        if (!Audio361459_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable reports whether the playlist must be expanded and persisted. If so, it
            // is loaded asynchronously from the saved JSON file and arrives through
            // PlaylistManagerReceiver. If not, it is built synchronously from the resource arrays
            // right here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio361459_track_types, R.array.Audio361459_track_files);
            if (this.playlistExpandable)
            {
                this.refreshActionNeeded = true;
                // A max age of 86,400,000 ms is 24 hours. Zero is passed instead when the
                // track-info dialog was showing or pending before recreation.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistExpander;
                playlistExpander = new Playlist.PlaylistBuilder(this);
                // The folder prefixes asset paths in onPrepareDialog and is sent to
                // SetRingtoneService. The same string appears in expandPlaylist and in the
                // onPrepareDialog fallback, so all three must change together.
                playlistExpander.folder = "Audio361459/playlist_828664_647284_361459";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio361459_track_files, R.array.Audio361459_track_titles, R.array.Audio361459_track_descriptions, R.array.Audio361459_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The id is the class name, so every playlist built on this screen, here or in
                // expandPlaylist, carries the same id.
                playlistExpander.playlistId = getClass().getName();
                this.playlist = playlistExpander.build();
                // Binding also restores the saved scroll position and runs any pending autoplay
                // against the bound service.
                bindPlaylistToAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are computed from the
                // resources. On recreation the saved values restored above are kept.
                this.refreshActionNeeded = Playlist.isExpandable(this, R.array.Audio361459_track_types, R.array.Audio361459_track_files);
                this.playlistExpandable = this.refreshActionNeeded;
            }
            if (Audio361459_PlaylistManager.isExpanding(this)) {
                // Shows the spinner while expansion runs. If the menu does not exist yet,
                // expandRefreshAction only records that it should start later.
                expandRefreshAction();
            }
        }
        // The hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name. The display rotation is recorded in
        // displayRotation, which starts at -1 when no display is available.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 asks applyToolbarColors to derive the title color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // -1 means the swatch had no body color. The controls background is then left alone, but
        // the title color is still applied.
        if (bodyColor != -1) {
            this.toolbarColor = bodyColor;
            // The controls bar is looked up by id at each call and is skipped when the layout has
            // no view with that id.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private void applyToolbarColors(int titleTextColor) {
        // With -1, activeColor comes from the toolbar theme's text color. If no toolbar theme is
        // set, activeColor keeps its previous value.
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = titleTextColor;
        }
        // inactiveColor equals activeColor unless a toolbar theme exists, in which case
        // ThemeUtils.blend combines the theme with activeColor.
        this.inactiveColor = this.activeColor;
        int themeRes2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeRes2), this.activeColor);
        }
        // Transport buttons, the title and both time labels take activeColor. Shuffle and repeat
        // take inactiveColor here, and applyShuffleIcon and applyRepeatIcon retint them for their
        // current mode.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    private static String getEventPrefix() {
        // Builds "audio_event" at each call.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection used in onStart and in playTrack. On connect it reconciles the service's playlist
     * with this screen's and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The AudioService instance is read from the binder's serviceRef. serviceBound is set
            // before updatePlaybackUi so the UI reads the live service state.
            Audio361459.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio361459.this.serviceBound = true;
            Audio361459.this.updatePlaybackUi();
            // A service that is already paused makes the current-time label blink, as a Paused
            // broadcast would.
            if (Audio361459.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio361459.this.blinkTimer != null) {
                    Audio361459.this.blinkTimer.start();
                }
            }
            if (!(Audio361459.this.playlist == null || Audio361459.this.audioService == null)) {
                Playlist serviceList = Audio361459.this.audioService.getPlaylist();
                // A service with no or an empty playlist gets this screen's list without auto
                // start. With the same playlist, the activity adopts the service's instance so
                // indexes and state match what is playing, and the adapter is rebound. A different
                // playlist is left untouched in the service.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio361459.this.audioService.setPlaylist(Audio361459.this.playlist);
                    Audio361459.this.audioService.startIndex = 0;
                    Audio361459.this.audioService.setAutoStart(false);
                } else if (Audio361459.this.playlist.isSamePlaylist(serviceList)) {
                    Audio361459.this.playlist = serviceList;
                    Audio361459.this.audioService.startIndex = 0;
                    Audio361459.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio361459.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack takes priority over pendingAutoPlay. Both are cleared after use so
                // a later reconnect does not replay the track.
                if (Audio361459.this.autoPlayTrack >= 0) {
                    Audio361459.this.playTrack(Audio361459.this.autoPlayTrack);
                    Audio361459.this.autoPlayTrack = -1;
                    Audio361459.this.pendingAutoPlay = false;
                } else if (Audio361459.this.pendingAutoPlay) {
                    Audio361459.this.playTrack(0);
                    Audio361459.this.pendingAutoPlay = false;
                }
            }
            // Icons follow the stored modes once the service is available.
            Audio361459.this.applyShuffleIcon(Audio361459.this.getShuffleMode());
            Audio361459.this.applyRepeatIcon(Audio361459.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            Audio361459.this.serviceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bindService while a bind is pending. onStop resets
        // both flags after unbinding.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
            // The service is created on demand for the binding.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair keeps one registration per receiver.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.lagupancepondaagkenangan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filterPlaylist);
            }
        }
        // Refreshes now with whatever state exists. If the service is not yet bound,
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-checked on restart. The manager's status decides:
        // EXPANDED triggers a new expansion, SAVED reloads the saved file with a 24-hour max age,
        // and any other status leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio361459_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // The list position and the playback index are stored on every pause, so
        // bindPlaylistToAdapter can scroll back after recreation.
        savePlaybackState();
        // configRetained is cleared here and set in onRetainCustomNonConfigurationInstance, so it
        // is true only between that call and the next pause.
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding. expandPlaylist asks for a
        // save after expanding.
        if (this.playlistExpandable && !Audio361459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled with interruption. Its loop checks isCancelled, and
        // onPostExecute skips the refresh once cancelled.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding only when bound. Resetting both flags lets the next onStart bind again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next updatePlaybackUi and setTrackTitle look them
        // up again. A null titleView also makes updatePlaybackUi re-read the now-playing title.
        this.titleView = null;
        this.seekBar = null;
        // Collapsing also clears the deferred spinner start.
        collapseRefreshAction();

        // Blinking stops and the label is forced visible, so it is not left hidden mid-blink.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and all lookup and service references are dropped before
        // super.onDestroy.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. The base
        // class's value is returned unchanged.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a lookup is in progress. Its presence on restore marks
        // the track info as pending in onCreate.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The text fields are written every time, null included, and read back under the same keys
        // in onCreate.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Empty override: the base class's onUserLeaveHint is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a playlist shell carrying folder, load mode, modes and id, and hands it over through
     * setCurrentPlaylist. It then asks the manager to fill it from the four resource arrays and
     * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361459_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audio361459/playlist_828664_647284_361459";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio361459_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361459_track_files);
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361459_track_titles);
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361459_track_descriptions);
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361459_track_types);
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361459_playlist.json");
        expandPlaylistIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // The spinner starts after the service request, or is deferred until the menu exists.
        expandRefreshAction();
    }

    /**
     * Creates the adapter once with this activity as row click and context-menu listener. Later
     * calls only swap in the current playlist, then restore the scroll position and resolve any
     * pending autoplay.
     */
    private void bindPlaylistToAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio361459);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position comes from the activity-private preferences written by
            // savePlaybackState, defaulting to the first row.
            SharedPreferences playerPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playerPrefs != null) {
                int listIndex = playerPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay needs both a playlist and a bound service, otherwise the flags wait for
            // onServiceConnected. A track starts only when the service is stopped, or paused on
            // another playlist. For example, a service paused on this same playlist is not
            // restarted.
            if (!(this.playlist == null || this.audioService == null)) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.pendingAutoPlay) {
                    // With neither an autoplay track nor a pending autoplay, nothing is played.
                    return;
                } else {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The index is set on the playlist first. The item is then looked up through the adapter, so
     * adapter positions must match playlist indexes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // When the adapter has no item or the service is unbound, only the playlist index changes.
        if (!(item == null || this.audioService == null)) {
            // The service always receives this screen's playlist, so isPlayingThisPlaylist holds
            // afterwards.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping titleView makes the next updatePlaybackUi fetch the new now-playing title.
            this.titleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                // Without a binding, the play intent itself is used to bind. onServiceConnected
                // then refreshes the UI.
                this.serviceBindRequested = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes live in this named preferences file, apart from the
        // getPreferences store that holds the scroll position and playback index.
        return getSharedPreferences("com.brameria.lagupancepondaagkenangan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playerPrefs = getPlayerPreferences();
        // A missing key yields OFF. Enum valueOf throws IllegalArgumentException for a stored name
        // that is not a constant. The fallback chain of playlist, then service, then OFF runs only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = playerPrefs != null ? Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, retints the icon, then persists it with a
     * synchronous commit. A toast is shown only for non-empty feedback, and menu selections pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        applyRepeatIcon(repeatMode);
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showStatusToast(feedback);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences playerPrefs = getPlayerPreferences();
        // A missing key yields SEQUENTIAL. The fallback chain mirrors getRepeatMode and runs only
        // without a preferences object.
        Playlist.ShuffleMode shuffleMode = playerPrefs != null ? Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the activity's list every time, even when it is already in
            // shuffle mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list takes the mode too. It is reshuffled only when there is no
            // activity list or when matchesOrder reports an order different from the activity's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matchesOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        applyShuffleIcon(shuffleMode);
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showStatusToast(feedback);
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible, for example with an empty list. The position is then stored as
            // 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The value comes from layoutManager and is normalized before it is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Activity-private preferences are used here. playerState and currentTrack are written
            // only when a playlist exists, and commit blocks until the write finishes.
            SharedPreferences playerPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playerPrefs != null) {
                SharedPreferences.Editor editor = playerPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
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
        MenuItem shareItem;
        // When enabled, the share action is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (this.shareActionVisible) {
            shareItem = menu.findItem(R.id.share);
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
        // The refresh item exists only for playlists needing refresh. Its reference is what
        // expandRefreshAction and collapseRefreshAction act on, and a null reference makes them
        // fall back to the deferred flag.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion requested before the menu existed starts its spinner now.
            if (this.startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // In the shuffle radio group, SEQUENTIAL checks the off entry and any other mode
                // checks the on entry.
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                // ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks repeat_mode_all. OFF,
                // or any other value, keeps repeat_mode_off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The shuffle cases change the mode and leave handled false, so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // A repeat choice needs a playlist. Without one, the item goes to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll and playback state, then rebuilds the playlist through
                // the manager and shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackTitle;
                String text = "";
                // The share text uses the service's now-playing text, unless it is empty or equals
                // the no-track string, followed by a space and the current item's URI. Without a
                // service track, it is built from the playlist's current item. If both give
                // nothing, the app name fills the listening-to message.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    text = getListeningToText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own class, so the service handles it
                // in onStartCommand.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSamePlaylist matches against this screen's
        // list. It does not check whether anything is actually playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int listCount) {
        AudioItem item;
        if (this.playlist != null && this.playlist.isValidIndex(listCount)) {
            item = this.playlist.getItem(listCount);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, listCount, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, listCount, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, listCount, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, listCount, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, listCount, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean handled;
        // The item id carries the row position. Position -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Groups 1 to 3 start the permission chain. Without write-settings access, the
                    // system settings screen is requested first, and its result continues to the
                    // storage step in onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;
            case 4:
                // Share builds a plain-text SEND intent for the chosen row, falling back to the
                // app name when the row gives no text. A missing item or playlist shows an error
                // toast instead.
                Intent intent = null;
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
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
                handled = true;
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog reads it to start the lookup.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Group 11 downloads a cacheable, non-live track and plays it once the
                    // download is done. The play request travels as a PendingIntent to
                    // AudioService carrying index, playlist id, manager prefix, title and a nested
                    // load intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents for different tracks do not resolve to one shared PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brameria.lagupancepondaagkenangan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_MANAGER_PREFIX", Audio361459_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TITLE", title);
                        }
                        // The nested PendingIntent asks the playlist manager to reload the saved
                        // JSON playlist.
                        Intent loadPlaylistIntent = Audio361459_PlaylistManager.createLoadIntent(this, "Audio361459_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent p = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (p != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the autoplay PendingIntent is sent to AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, true, p);
                            } else {
                                shareIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", true);
                                shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY_INTENT", p);
                                startService(shareIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Group 12 downloads without playing, through the bound cache service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            shareIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.AUTOPLAY", false);
                            startService(shareIntent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Group 13 cancels a download. It has no intent fallback, so it does nothing while
                // the cache service is unbound.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
                // Groups 14 and 15 both simply play the row.
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Group 16 pauses only when the row is the current track of the playlist the
                // service holds. Group 17 applies the same rule to stop.
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case 18:
                // Group 18 restarts a track. For the row the service is on, it seeks to 0 and
                // resets the stored cache progress. For any other row, only the cache progress is
                // reset, which needs the cache service. The list is redrawn only when something
                // was reset.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Group 19 deletes the row's cached file, through the bound cache service or a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            shareIntent = new Intent("com.brameria.lagupancepondaagkenangan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", audioItem.uri);
                            startService(shareIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // From API level 23 writing system settings needs explicit user approval. Earlier levels
        // always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as phone-capable. PHONE_TYPE_NONE means the device has
        // no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, item at a valid index, not
     * a live stream, and telephony for the ringtone type. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int listIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(listIndex)) {
                    audioItem = this.playlist.getItem(listIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display label used inside the error toasts of setAsRingtone.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the RingtoneManager ringtone, notification and alarm types are accepted. Any other
        // value throws, so callers convert menu group 3 to 4 first.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Callers pass a click listener that treats which == BUTTON_POSITIVE as consent and
     * anything else as refusal. They also pass a cancel listener that refuses too.
     */
    private void showConfirmDialog(String questionText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener. Back or an outside touch reaches cancelListener
        // instead.
        new AlertDialog.Builder(this).setMessage(questionText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestStoragePermission(int ringtoneType, int listIndex) {
        // The pending pair survives the asynchronous permission steps. -1 in either field means no
        // request is pending.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = listIndex;
        // Without the storage permission, the rationale dialog or the system request runs, and the
        // ringtone is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button abandons the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu group number, 1 to 3, serves as the permission request
                                // code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio361459.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio361459.this.pendingRingtoneType);
                                return;
                            default:
                                Audio361459.this.pendingRingtoneType = -1;
                                Audio361459.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio361459.this.pendingRingtoneType = -1;
                        Audio361459.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // With storage already granted, the group number maps straight to a RingtoneManager type
        // (1 ringtone, 2 notification, 3 alarm), and the pending pair is cleared.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the request, then asks the user before opening the system screen for granting this
     * package write-settings access.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int listIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brameria.lagupancepondaagkenangan"));
                        // Request code 50 is the one onActivityResult checks to continue the
                        // chain.
                        Audio361459.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio361459.this.pendingRingtoneType = -1;
                        Audio361459.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio361459.this.pendingRingtoneType = -1;
                Audio361459.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the group numbers used as request codes. Each sets the matching type
        // only when the first result is granted, and the pending pair is cleared in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Access is re-read with canWriteSettings rather than taken from resultCode. When
            // granted, the chain moves on to the storage step.
            boolean granted = canWriteSettings();
            if (granted) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops the finished lookup, so it is neither saved nor restarted, and opens the next track
     * info dialog at the top.
     */
    void clearTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // The task references are cleared at once on the calling thread. The dialog work is posted
        // to handler, which belongs to the thread that constructed the activity.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 makes the next showDialog(3) create and prepare it again,
                    // which starts a new lookup.
                    Audio361459.this.removeDialog(3);
                    Audio361459.this.fillTrackInfo(item, result);
                    Audio361459.this.trackInfoScrollY = 0;
                    Audio361459.this.showingTrackInfo = true;
                    Audio361459.this.showDialog(2);
                    Audio361459.this.shouldFetchStatusPage(item.uri);
                }
            });
        }
    }

    // A stream whose status page already failed is not queried again.
    private boolean shouldFetchStatusPage(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it. OK and cancel both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio361459.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio361459.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup, drops
                        // pendingItem and removes the dialog so it is rebuilt next time.
                        if (Audio361459.this.metadataTask != null) {
                            Audio361459.this.metadataTask.cancel(true);
                            Audio361459.this.metadataTask = null;
                            Audio361459.this.pendingItem = null;
                            Audio361459.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog and copies the stored fields into the views.
        // Null or empty sections are hidden; filled ones are shown.
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string rather than hiding the
                    // line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The heading, divider line and text of each section are shown or hidden together.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out. It is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio361459.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the metadata fetch. Live streams are queried over HTTP
            // unless their URI already failed once, in which case an empty result is shown
            // straight away. Assets are read through an AssetFileDescriptor. Everything else goes
            // through LocalInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (shouldFetchStatusPage(item.uri)) {
                        this.pendingItem = item;
                        // Live streams are queried by AssetInfoLoader, whose listener reports back
                        // through showTrackInfo. The task is kept so it can be cancelled.
                        AssetInfoLoader httpTask = new AssetInfoLoader(new Audio361459_StreamInfoListener(this, item));
                        this.metadataTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio361459_TrackInfoListener(this, item));
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path prefixes the item's uri with the playlist folder, or with
                        // the fixed folder when no playlist exists. For example, uri "a.mp3"
                        // becomes "<folder>/a.mp3", and with an empty folder the uri is used
                        // alone.
                        String folder = this.playlist != null
                                ? this.playlist.folder
                                : "Audio361459/playlist_828664_647284_361459";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // Audio361459_TrackInfoFallback is posted to the handler.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio361459_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by LocalInfoTask with
                // the same listener type.
                LocalInfoTask loadTask = new LocalInfoTask(new Audio361459_TrackInfoListener(this, item));
                this.metadataTask = loadTask;
                loadTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is taken down and
            // an error shown on the next main-thread turn instead of being left spinning.
            if (this.handler != null) {
                this.handler.post(new Audio361459_TrackInfoError(this));
            }
        }
    }

    private String getListeningToText(AudioItem audioItem) {
        // For example, title T with artist A and year Y but no album gives "T (A, Y)". A URI is
        // appended after a space when present. With no title, the URI alone is used, and with
        // neither the message is formatted with an empty string.
        String nowListitngTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowListitngTo = title + audioItem.uri;
                } else {
                    nowListitngTo = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowListitngTo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowListitngTo});
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts the current index, or 0
                    // without a playlist, without setting auto start.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the activity's list cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Set when the spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * honours it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Expands the refresh action view at once when the item exists. Otherwise it only records the
     * request for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void collapseRefreshAction() {
        // Collapses when possible and always clears the deferred request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service does not hold this playlist, the bar is disabled and the method
            // returns early, leaving the buttons and the seek listener unchanged.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's range is the service duration. A position or duration of -1 shows as
                // "0:00".
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is fetched only while no title view is cached. playTrack and onStop
                // clear it to force a refresh.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                pos = this.audioService.getDuration();
                if (pos != -1) {
                    setTotalTimeText(TimeFormatter.format(pos));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // While playing, progressUpdater starts a one-second refresh loop that stops
                    // once playback stops.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. It seeks only for user drags while this
            // playlist plays, but updates the time label for any user drag.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio361459.this.audioService != null) {
                        if (Audio361459.this.isPlayingThisPlaylist()) {
                            Audio361459.this.audioService.seekTo(progress);
                        }
                        Audio361459.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // Asks the manager to read the JSON file when it is no older than the given age. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.action.LOAD", null, this, Audio361459_PlaylistManager.class);
        loadIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361459_playlist.json");
        loadIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.action.SAVE", null, this, Audio361459_PlaylistManager.class);
        saveIntent.putExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.FILENAME", "Audio361459_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE request is sent.
        Audio361459_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist. Exactly one of play
        // and pause is visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // SHUFFLE keeps the current drawable and uses activeColor. Any other mode resets the
            // drawable and uses inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use
            // activeColor, while OFF and any other value use inactiveColor.
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so rapid toggles replace its text rather than queueing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The view is looked up lazily and cached. Without it the text is dropped.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the title even when no view exists. It is saved in the instance state
        // and compared with the no-track string by the receivers.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private boolean cachedFileExists(String uri) {
        // Needs a bound cache service and a non-empty name. The path comes from getItemPath and is
        // checked on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        // StreamInfo.empty() is compared by identity and handled like null: only the item
        // title is shown and the stream section is blank. Otherwise the title becomes "item title,
        // blank line, song title" when the result carries a song title.
        if (result != null && result != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The stream section has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate. A online of 0
            // counts as offline; any other value counts as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those sections. The
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Aligns the service's current playlist with the given one, keeping the playing track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Service playlists that match the given one keep their index. An unrelated
                // service playlist makes the method return without handing anything over.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while it points at the service's current
                    // item. Otherwise the item is searched in the new list by equality, then by
                    // URI. For example, a current item found by URI at index 5 selects 5, and -1
                    // leaves the index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list before it is handed back. A
                // service with no playlist simply receives the new one.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each playlist row's cache entry with cache settings, files on disk and the
     * service's playback on a background thread. Its activity field must reference this screen
     * before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio361459 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean updatedIcons = (Boolean) result;
            if (!isCancelled() && updatedIcons && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updatedIcons = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both flags are read once per run from CacheSettings.
                boolean haveWifi = CacheSettings.isCacheEnabled();
                boolean haveMobile = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Without the same playlist, AudioItem.empty() stands in as the comparison
                    // item. isServiceItem only counts together with samePlaylist.
                    AudioItem serviceItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    updatedIcons = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceItem = audioItem.matches(serviceItem);
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A kept entry loses keep unless caching is enabled and its file
                                // exists. A downloaded entry without keep gains keep when the file
                                // exists, and otherwise returns to NONE.
                                if (cacheItem.keep) {
                                    if (!(haveWifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemKeep(uri, false);
                                        updatedIcons = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedIcons = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // Queued entries are downloaded only when auto download is enabled
                                // and the item is cacheable and not live. Entries marked PLAYING
                                // or STREAMING that are not the service's item become STOPPED.
                                if (haveMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isServiceItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedIcons = true;
                                }
                            }
                            // The service's own item is marked STREAMING, PLAYING or PAUSED to
                            // match the service. When stopped it is left as is and does not count
                            // as a change.
                            if (samePlaylist && isServiceItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updatedIcons = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the keep and downloaded checks run.
                    int playlistSize = this.activity.playlist.size();
                    updatedIcons = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (haveWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedIcons = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(updatedIcons);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback never changes these controls.
            if (!Audio361459.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brameria.lagupancepondaagkenangan.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.STATE");
                intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero. Playing refreshes the whole playback UI.
                    case Preparing:
                        if (Audio361459.this.audioService != null) {
                            Audio361459.this.setTrackTitle(Audio361459.this.audioService.getNowPlayingText());
                        }
                        Audio361459.this.updatePlayPauseButtons(true);
                        if (Audio361459.this.blinkTimer != null && Audio361459.this.timeCurrentView != null) {
                            Audio361459.this.blinkTimer.stop();
                            Audio361459.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Audio361459.this.seekBar != null) {
                            Audio361459.this.seekBar.setProgress(0);
                        }
                        Audio361459.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio361459.this.updatePlaybackUi();
                        Audio361459.this.updatePlayPauseButtons(true);
                        if (Audio361459.this.blinkTimer != null && Audio361459.this.timeCurrentView != null) {
                            Audio361459.this.blinkTimer.stop();
                            Audio361459.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused makes the current-time label blink. Every other state stops the
                        // blinking and leaves the label visible.
                        Audio361459.this.updatePlayPauseButtons(false);
                        if (Audio361459.this.blinkTimer != null) {
                            Audio361459.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (Audio361459.this.seekBar == null) {
                            Audio361459.this.seekBar = (SeekBar) Audio361459.this.findViewById(R.id.seekbar);
                        }
                        if (Audio361459.this.seekBar != null) {
                            Audio361459.this.seekBar.setProgress(0);
                        }
                        Audio361459.this.setCurrentTimeText("0:00");
                        Audio361459.this.updatePlayPauseButtons(false);
                        if (Audio361459.this.blinkTimer != null && Audio361459.this.timeCurrentView != null) {
                            Audio361459.this.blinkTimer.stop();
                            Audio361459.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the title unless it already shows the no-track string.
                        if (!(Audio361459.this.statusText == null || Audio361459.this.statusText.equals(Audio361459.this.getString(R.string.no_track)))) {
                            Audio361459.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so their playback state stays current.
                RecyclerView.Adapter adapter = Audio361459.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio361459.this.seekBar != null) {
                    // Position updates move the bar and the time label to the broadcast position,
                    // defaulting to 0.
                    int seekPosition = intent.getIntExtra("com.brameria.lagupancepondaagkenangan.extra.SEEK_POSITION", 0);
                    Audio361459.this.seekBar.setProgress(seekPosition);
                    Audio361459.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brameria.lagupancepondaagkenangan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While stopped, a text replacing
                // anything other than no-track is blanked.
                if (text == null || text.length() == 0) {
                    text = Audio361459.this.getString(R.string.no_track);
                } else {
                    if (!(Audio361459.this.audioService == null || Audio361459.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Audio361459.this.statusText == null)) {
                        if (!Audio361459.this.statusText.equals(Audio361459.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                Audio361459.this.setTrackTitle(text);
            } else if (!"com.brameria.lagupancepondaagkenangan.broadcast.TRACK_CHANGED".equals(action) && "com.brameria.lagupancepondaagkenangan.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio361459.this.setTrackTitle(message);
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
            boolean samePlaylist;
            if ("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the new list replaces the old one. It holds when
                // the service is bound and either has no playlist or holds this screen's.
                if (Audio361459.this.audioService == null || Audio361459.this.audioService.getPlaylist() != null && !Audio361459.this.audioService.getPlaylist().isSamePlaylist(Audio361459.this.playlist)) {
                    samePlaylist = false;
                } else {
                    samePlaylist = true;
                }
                // The stored modes are read before adoption and override whatever modes the loaded
                // list carries.
                Playlist.RepeatMode beforeRepeatMode = Audio361459.this.getRepeatMode();
                Playlist.ShuffleMode beforeShuffleMode = Audio361459.this.getShuffleMode();
                Playlist loadedPlaylist = Audio361459_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio361459.this.playlist = loadedPlaylist;
                    Audio361459.this.playlist.repeatMode = beforeRepeatMode;
                    Audio361459.this.playlist.shuffleMode = beforeShuffleMode;
                    Audio361459.this.syncServicePlaylist(Audio361459.this.playlist);
                    Audio361459.this.bindPlaylistToAdapter();
                    Audio361459.this.applyShuffleIcon(Audio361459.this.getShuffleMode());
                    Audio361459.this.applyRepeatIcon(Audio361459.this.getRepeatMode());
                    // After LOADED the playlist is saved again. EXPANDED does not save here.
                    Audio361459.this.savePlaylist();
                    if (samePlaylist) {
                        Audio361459.this.audioService.setPlaylist(Audio361459.this.playlist);
                        Audio361459.this.audioService.startIndex = 0;
                    }
                    Audio361459.this.updatePlaybackUi();
                    if (Audio361459.this.audioService != null && Audio361459.this.isPlayingThisPlaylist() && Audio361459.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio361459.this.blinkTimer != null) {
                            Audio361459.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt from the resources.
                Audio361459.this.expandPlaylist();
            } else if ("com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio361459.this.audioService == null || Audio361459.this.audioService.getPlaylist() != null && !Audio361459.this.audioService.getPlaylist().isSamePlaylist(Audio361459.this.playlist)) {
                    samePlaylist = false;
                } else {
                    samePlaylist = true;
                }
                Playlist.RepeatMode beforeRepeatMode = Audio361459.this.getRepeatMode();
                Playlist.ShuffleMode beforeShuffleMode = Audio361459.this.getShuffleMode();
                Playlist expandedPlaylist = Audio361459_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio361459.this.playlist = expandedPlaylist;
                    Audio361459.this.playlist.repeatMode = beforeRepeatMode;
                    Audio361459.this.playlist.shuffleMode = beforeShuffleMode;
                    Audio361459.this.syncServicePlaylist(Audio361459.this.playlist);
                    Audio361459.this.bindPlaylistToAdapter();
                    Audio361459.this.applyShuffleIcon(Audio361459.this.getShuffleMode());
                    Audio361459.this.applyRepeatIcon(Audio361459.this.getRepeatMode());
                    if (samePlaylist) {
                        Audio361459.this.audioService.setPlaylist(Audio361459.this.playlist);
                        Audio361459.this.audioService.startIndex = 0;
                    }
                }
                // EXPANDED always ends the spinner, even when no playlist was delivered.
                Audio361459.this.collapseRefreshAction();
            } else if (!"com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.brameria.lagupancepondaagkenangan.Audio361459.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING ends the spinner. valueOf throws for an unknown status
                    // name.
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_EXPANDING:
                            Audio361459.this.collapseRefreshAction();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brameria.lagupancepondaagkenangan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameria.lagupancepondaagkenangan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Set in onServiceConnected and dropped in onDestroy. Every use checks it for null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private Playlist playlist;
    private String statusText;
    /**
     * True while the track-info dialog is meant to be showing. It is saved and restored with the
     * instance state.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    AudioInfoTask metadataTask;
    AudioItem pendingItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Each tick flips the time label's visibility. With progressTextVisible starting false, the
     * first tick hides the label and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio361459.this.timeCurrentView != null) {
                if (Audio361459.this.progressTextVisible) {
                    Audio361459.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio361459.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio361459.this.progressTextVisible = !Audio361459.this.progressTextVisible;
            }
        }
    });
    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launch intent. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    private boolean refreshActionNeeded;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors when the toolbar theme or the swatch supplies a color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean progressTextVisible = false;
    private boolean configRetained;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created during construction, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the bar and label, then reposts itself after 1000 ms while
     * the service is still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio361459.this.audioService != null) {
                if (Audio361459.this.seekBar != null) {
                    int seekPos = Audio361459.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Audio361459.this.seekBar.setProgress(seekPos);
                        Audio361459.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        Audio361459.this.seekBar.setProgress(seekPos);
                        Audio361459.this.setCurrentTimeText("0:00");
                    }
                    if (Audio361459.this.audioService.isPlaying()) {
                        Audio361459.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * On connect, the cache service is stored and bound, then selectFile and loadAndMerge are
     * called with two cache file names. Disconnect clears the bound flag and the load task
     * reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio361459.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio361459.this.cacheServiceBound = true;
            Audio361459.this.audioCacheService.selectFile("audio_cache.dat");
            Audio361459.this.audioCacheService.loadAndMerge("Audio361459_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio361459.this.cacheServiceBound = false;
            Audio361459.this.cacheLoadTask = null;
        }
    };
}
