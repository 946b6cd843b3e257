/*
 * Runs one MediaPlayer for the track of a shared Playlist object and keeps that playlist's current
 * index and playback state in step with it. Every start goes through startTrack, which builds a
 * fresh player and prepares it asynchronously; onPrepared then starts it, and onCompletion moves
 * on by the repeat mode. A PLAY for a playlist the service doesn't hold fires that playlist's load
 * PendingIntent and waits. The manager's worker thread then calls onPlaylistLoaded, which hands
 * the fresh list and the waiting index to the main thread. setState is the one place that updates
 * the notification and broadcasts the state.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer on the music stream.
 * <p>
 * The screens bind it (action START) to reach it, hand it their playlist with setPlaylist(), and
 * send it the play, pause, stop, next and previous actions with startService(). It tells them
 * about its state, the now-playing text, the position, track changes and errors by local
 * broadcasts, always after its own state has changed, so that receivers may call back into it.
 * While it has a track it shows a notification that reopens the playlist's screen.
 * <p>
 * Everything but the two static hooks runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out in the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.brameria.lagupancepondaagkenangan.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for every notification, so each startForeground replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' hooks. It, the playlist and the pendingId,
     * pendingIndex and staleId fields of the instance are written under this lock.
     */
    private static final Object lock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy only while it is still this instance, so an older
     * instance's teardown never clears a newer one.
     */
    private static AudioService running;

    /**
     * Screens reset it to 0 after handing over a playlist; the service never reads it, since a
     * track always plays from its start.
     */
    public int startIndex;
    /**
     * Bound to the main looper so the static hooks, which run on a worker thread, can post their
     * work back to the thread the service runs on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The track in the player; null when stopped.
     */
    private AudioItem item;
    /**
     * A PLAY for another playlist waits here until its manager has loaded that playlist;
     * pendingTitle is the now-playing text meanwhile.
     */
    private String pendingId;
    /**
     * The TRACK_INDEX of the waiting PLAY; read only while pendingId is set.
     */
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Id of the held playlist once its manager has expanded it into a new one: a PLAY for it
     * then reloads it first.
     */
    private String staleId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on; before that NotificationCompat ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        synchronized (lock) {
            running = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            if (running == this) {
                running = null;
            }
        }
        // Without the release, the native player would keep its resources after the service is
        // gone.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Any bind intent (START, or the PLAY intent of an unbound screen) gets the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing happens; START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE works only while Playing; a PAUSE during Preparing is dropped, and the track
            // starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            if (ACTION_NEXT.equals(action)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist. A PLAY that names another playlist (or the held
     * one after its expansion) and carries its load intent first has that playlist loaded:
     * onPlaylistLoaded then plays it.
     */
    private void play(Intent intent) {
        // -1 when no index is given, which playTrack turns into the current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        boolean reload;
        synchronized (lock) {
            // Reload when the intent can load a playlist and none is held, another one is held, or
            // the held one is stale; e.g. while holding X, a PLAY for Y with a load intent waits
            // for Y, while a PLAY for X without one plays the held list.
            reload = id != null && loadIntent != null
                    && (playlist == null || !id.equals(playlist.id) || id.equals(staleId));
            if (reload) {
                pendingId = id;
                pendingIndex = index;
            }
        }
        if (!reload) {
            playTrack(index);
            return;
        }
        // Serves as the now-playing text until startTrack or stop clears it, so screens show a
        // title while the playlist loads.
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        broadcastNowPlayingText();
        try {
            // The manager loads the playlist and then calls onPlaylistLoaded, which clears
            // pendingId and posts the play.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            synchronized (lock) {
                // A cancelled load intent brings nothing to onPlaylistLoaded, so the wait is
                // dropped.
                pendingId = null;
            }
        }
    }

    /**
     * Resumes the paused track if index is that track; else starts the track at index, or at the
     * playlist's current index (its first track if none) when index is not one of the list.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // e.g. index -1 with current index 3 plays track 3; with a negative current index it
            // plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs the same track by uri and title, not the same object, so a reloaded
        // playlist whose item is a new object still resumes.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), item)) {
            // The index is set again because the same track may now sit at another position in the
            // list.
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    /**
     * Opens the track at index in a new player: a bundled track from the assets, any other from
     * its URL. It plays once prepared. Without a track at index, playback stops.
     */
    private void startTrack(int index) {
        // An index outside the list ends playback and the service.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        // The new item's title now serves as the now-playing text, so any waiting title is
        // dropped.
        pendingTitle = null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens learn of the new track before it is prepared; the state still holds its earlier
        // value until Preparing is set below.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned, because the player
                // keeps its own reference.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, whose onPrepared comes later on the main
            // thread.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad URL or a player in the wrong state is handled like a playback
            // error: stop, then the ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player may start only once prepared; the state then moves from Preparing to Playing
        // and the notification gets the play icon.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the playlist's repeat mode: the same track again, or the next one (the first
     * after the last; with repeat off there is none after the last, so playback stops).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK leaves the index where it is, so startTrack plays the same track again in a
        // new player.
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        startTrack(playlist.getCurrentIndex());
    }

    /**
     * Stops and reports the track that could not be played.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Ends playback: releases the player, drops the track, any waiting PLAY and its title, reports
     * Stopped and the no-track text, then stops the service; a screen still bound keeps it alive
     * until it unbinds.
     */
    private void stop() {
        releasePlayer();
        item = null;
        pendingTitle = null;
        synchronized (lock) {
            pendingId = null;
        }
        // item is null by now, so setState removes the notification through stopForeground.
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state on the service and its playlist, updates the notification and broadcasts
     * STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (item == null) {
            stopForeground(true);
        } else {
            // Called on every state change, so the icon and title follow the state; the same id
            // replaces the shown notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /**
     * The notification shows the now-playing text; tapping it reopens the playlist's screen,
     * whose class name is the playlist id.
     */
    private Notification buildNotification() {
        // The playlist id is used as an activity class name in this package, so it has to name
        // such an activity for the tap to open a screen.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .build();
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must be in a filter for it to match, so receivers' filters
        // have to list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Where a bundled track lies in the assets: under the playlist folder, if it has one.
     */
    static String assetPath(String folder, String uri) {
        // e.g. folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /**
     * A playlist manager has loaded a playlist (called on its worker thread): a PLAY waiting for
     * that playlist now plays, on the main thread, from the fresh list.
     */
    public static void onPlaylistLoaded(final Playlist fresh) {
        synchronized (lock) {
            final AudioService service = running;
            // Only the playlist the waiting PLAY named is taken; a load of any other id, or one
            // that comes after stop cleared the wait, is ignored.
            if (service == null || fresh == null || service.pendingId == null
                    || !service.pendingId.equals(fresh.id)) {
                return;
            }
            final int index = service.pendingIndex;
            // Cleared under the lock before posting, so a second load of the same playlist does
            // not play it twice.
            service.pendingId = null;
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    // Runs on the main thread with the rest of the service's state: the fresh list
                    // replaces the held one, then the waiting index plays from it.
                    service.setPlaylist(fresh);
                    service.playTrack(index);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded old into a new playlist (called on its worker thread). If
     * the service holds old, it is stale: a later PLAY for it reloads the new one, unless a
     * screen hands that over first.
     */
    public static void onPlaylistExpanded(Playlist old) {
        synchronized (lock) {
            AudioService service = running;
            // Only marks the id; the held list stays in use until a PLAY reloads it or setPlaylist
            // replaces it.
            if (service != null && old != null && old.isSamePlaylist(service.playlist)) {
                service.staleId = old.id;
            }
        }
    }

    /**
     * Takes p (it may be null) as the playlist, keeping this very instance: screens adopt it.
     * The track in the player goes on.
     */
    public void setPlaylist(Playlist p) {
        synchronized (lock) {
            if (p != playlist) {
                // A different object clears the stale mark since it is now the current list;
                // handing over the same object again keeps the mark.
                staleId = null;
            }
            playlist = p;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Callers only ever turn autostart off, and this service never starts by itself.
     */
    public void setAutoStart(boolean on) {
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return item != null;
    }

    /**
     * True if the track is played from the network, not from the assets.
     */
    public boolean isStreaming() {
        return item != null && !item.isAsset();
    }

    /**
     * Position in ms; -1 before the track is prepared or without one.
     */
    public int getPosition() {
        // The player is asked only while prepared; in Preparing or Stopped it may not exist or may
        // not know the position.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms; -1 before the track is prepared or without one.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    /**
     * The track's title, the title of a PLAY waiting for its playlist, or else the no_track text.
     */
    public String getNowPlayingText() {
        if (item != null) {
            return item.title;
        }
        // e.g. while a PLAY waits for its playlist, screens show the title that PLAY carried.
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF here and SEQUENTIAL below are reported as defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Changes the shared playlist object, so screens holding it see the new mode and
            // onCompletion follows it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
