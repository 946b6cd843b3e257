/*
 * Exercises AudioService against Robolectric's ShadowMediaPlayer. setUp creates the service,
 * reaches it through its binder, and records every broadcast it sends as a short string. Each test
 * hands the service a playlist and sends commands as start intents, the way the screens do. It
 * then compares the recorded broadcast sequence and the service's getters with the expected
 * playback. Advancing the main looper with idleFor moves the shadow player's clock, so a 10 s
 * track can finish without real waiting. The last test covers a play request for a playlist the
 * service does not hold, which first goes through that screen's playlist manager.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.brameria.lagupancepondaagkenangan.";
    /**
     * Both the screen class that the notification must reopen and the id of the test playlist.
     */
    private static final String SCREEN = P + "Audio361449";
    /**
     * The third track's source, which is also the key under which
     * aTrackThatCannotBeOpenedIsReported makes the shadow player fail.
     */
    private static final String REMOTE = "http://localhost/3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as "ACTION extra", e.g. "STATE_CHANGED Playing".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track lasts 10 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = null;
                // Later keys overwrite earlier ones, and SEEK_POSITION overrides them all; a
                // broadcast with none of these keys is recorded with "null".
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        extra = intent.getStringExtra(P + "extra." + key);
                    }
                }
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                }
                // Drops the common prefix, so entries read as, for example, "POSITION_CHANGED
                // 4000".
                broadcasts.add(intent.getAction().substring((P + "broadcast.").length()) + " " + extra);
            }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // Reaches the playing service through the binder it hands out, as the screens do; the
        // tests then call it directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroying the service ends playback and the foreground state between tests.
        controller.destroy();
    }

    /**
     * The playlist of screen 49: its two bundled tracks and a remote one.
     */
    private static Playlist playlist(String id) {
        // The builder takes parallel arrays with one entry per track: file names, titles, a third
        // array left empty for every track, and types. The "asset" entries are names under the
        // given folder, and the "file" entry is a URL.
        return new Playlist.PlaylistBuilder(id, "Audio361449/playlist_828664_647284_361449").addTracks(
                new String[]{"track1.wav", "track2.wav", REMOTE}, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "file"}).build();
    }

    /**
     * Sends action the way the screens do, with startService, and lets the main thread run.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, as for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling delivers the broadcasts the command queued, so the assertions that follow see
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheHandedPlaylistAndFollowsEachCommand() {
        Playlist p = playlist(SCREEN);
        service.setPlaylist(p);
        send(service.getPlayAction(), 1);
        // The track changes, its title is shown, the player prepares, and then it plays.
        // TRACK_CHANGED carries none of the recorded extras, hence "null".
        assertEquals(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts);
        assertSame(p, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        assertFalse(service.isStreaming());
        // While playing, the service is in the foreground; tapping its notification reopens the
        // playlist's screen with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        broadcasts.clear();
        service.seekTo(4000);
        send(service.getPauseAction(), -1);
        // Three seconds pass while paused, yet the position is still 4000 afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Playing the same index again resumes rather than restarting the track.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("POSITION_CHANGED 4000", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts);
        assertEquals(4000, service.getPosition());

        // Next moves to index 2, the remote file, which the service reports as streaming.
        send(service.getNextAction(), -1);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isStreaming() && service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);

        broadcasts.clear();
        send(service.getStopAction(), -1);
        // Stop clears the track: the position becomes -1, the text resets to the no_track string,
        // and the foreground ends.
        assertEquals(List.of("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), broadcasts);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatMode() {
        Playlist p = playlist(SCREEN);
        service.setPlaylist(p);
        // The state and index expected after the last track ends, indexed by RepeatMode ordinal.
        // The first mode stops with index -1, the second replays index 2, and the third wraps to
        // index 0.
        String[] expected = {"Stopped -1", "Playing 2", "Playing 0"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 2);
            // Ten seconds is the full length the media info provider gives each track, so playback
            // reaches its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The mode's name serves as the failure message.
            assertEquals(mode.name(), expected[mode.ordinal()],
                    service.getPlaybackState() + " " + p.getCurrentIndex());
            // setRepeatMode stores the mode on the playlist itself.
            assertEquals(mode, p.repeatMode);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // The shadow player throws this for REMOTE, so opening track 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        service.setPlaylist(playlist(SCREEN));
        send(service.getPlayAction(), 2);
        // The error is reported last, after the state falls back to Stopped and the title resets;
        // the current item is cleared as well.
        assertEquals(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Three", "STATE_CHANGED Stopped",
                "NOW_PLAYING_TEXT_CHANGED No track", "ERROR Unable to play this track"), broadcasts);
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItsManagerHasLoadedIt() throws Exception {
        // Saves the screen's playlist to the file its manager will load.
        new Playlist.PlaylistLoader(playlist(SCREEN)).save(app, "Audio361449_playlist.json");
        // The service holds another screen's playlist, so the play request names a list it does
        // not have.
        service.setPlaylist(playlist(P + "Audio361454"));
        Intent load = Audio361449_PlaylistManager.createLoadIntent(app, "Audio361449_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.TITLE", "Two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // Until the list is loaded, the service shows the requested title but stays stopped.
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The manager is an IntentService; handleIntent runs its work synchronously, loading the
        // file and handing the playlist to the service.
        Robolectric.buildIntentService(Audio361449_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        Playlist loaded = service.getPlaylist();
        assertEquals(SCREEN, loaded.id);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Held now, the list plays at once, until its manager has expanded it.
        controller.withIntent(play).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // After expansion the same play request again sends the PendingIntent, which starts the
        // manager with the load action.
        AudioService.onPlaylistExpanded(loaded);
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    }
}
