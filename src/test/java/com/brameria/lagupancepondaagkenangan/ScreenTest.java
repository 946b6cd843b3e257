/*
 * Opens each album screen under Robolectric through a Host and drives it as a user would: tapping
 * and long-pressing rows, clicking buttons and menu items, and answering dialogs, the settings
 * screen and permission requests. host.run() follows each action before the checks read the views,
 * dialogs, toasts, started intents and the service's state. Test data comes from the screen's own
 * resources, from arrays the shadow swaps in by id, from playlists handed straight to the service,
 * or from files a stub server serves out of a temporary folder. tearDown closes the host and
 * clears the swapped arrays.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each job of an album screen, through the screen as the app joins it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowTrackArrays.class)
public class ScreenTest {

    /**
     * E.g. "49" runs as Audio361449.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3614{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String nn : "49 50 53 54 55 57 58 59 61 63 65 67 69 71 73".split(" ")) {
            screens.add(new Object[]{nn});
        }
        return screens;
    }

    /**
     * Serves a test's own track arrays in place of the screen's, where a test gives them.
     */
    @Implements(Resources.class)
    public static class ShadowTrackArrays extends ShadowResources {
        /**
         * Keyed by resource id; static, so it outlives a test unless tearDown clears it.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject
        private Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // Ids without an override go to the real Resources method; the @Direct reflector call
            // skips this shadow, which would otherwise call itself again.
            return arrays.containsKey(id) ? arrays.get(id)
                    : reflector(ResourcesReflector.class, resources).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private final String name;
    private final Class<? extends Activity> type;

    /**
     * E.g. "49" gives Audio361449 in this test's package, which must be an Activity.
     */
    public ScreenTest(String nn) throws ClassNotFoundException {
        name = "Audio3614" + nn;
        type = Class.forName(ScreenTest.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    /**
     * E.g. kind "string" and suffix "_activity_title" look up Audio361449_activity_title in the
     * app's package; a missing name gives 0.
     */
    private int res(String kind, String suffix) {
        return host.app.getResources().getIdentifier(name + suffix, kind, host.app.getPackageName());
    }

    @After
    public void tearDown() {
        host.close();
        // Without this the next test would still see this test's arrays.
        ShadowTrackArrays.arrays.clear();
    }

    private Activity open() throws Exception {
        return host.open(type, null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A measure and a layout at 480 by 800 pixels make the list lay out its first rows; before
        // that findViewByPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() throws Exception {
        MainActivity launcher = host.open(MainActivity.class, null);
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher's row is matched by the screen's title string.
        String title = host.app.getString(res("string", "_activity_title"));
        for (int i = 0; i < screens.getCount(); i++) {
            if (title.equals(screens.getItemAtPosition(i))) {
                screens.performItemClick(null, i, i);
            }
        }
        // The click must have started exactly this screen's activity class.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());

        Activity screen = host.open(Activity.class, opened);
        assertEquals(title, screen.getTitle().toString());
        // With no override the rows show the screen's own first two tracks.
        assertEquals("Placeholder tone A", ((TextView) row(screen, 0)).getText().toString());
        assertEquals("Placeholder tone B", ((TextView) row(screen, 1)).getText().toString());

        // Up from the action bar must return to the launcher and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
        Activity screen = open();
        row(screen, 0).performClick();
        host.run();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Placeholder tone A", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        // While playing, the play button is hidden; pausing shows it again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Placeholder tone B", text(screen, R.id.track_title));
    }

    /**
     * A rotation neither starts the asked-for track again nor leaves the old screen blinking.
     */
    @Test
    public void aTrackAskedForByTheIntentPlaysOnceAndARotationKeepsItPaused() throws Exception {
        // The AutoPlayTrack extra of 1 selects the second row, tone B.
        Activity screen = host.open(Activity.class, new Intent(host.app, type).putExtra("AutoPlayTrack", 1));
        assertEquals("Placeholder tone B", text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        host.run();
        // The first screen's view, checked after the rotation.
        View time = screen.findViewById(R.id.time_current);

        Activity rotated = host.recreate();
        assertTrue(host.audio.get().isPaused());
        assertEquals("Placeholder tone B", text(rotated, R.id.track_title));
        // Two half-second steps of the main looper; the view must be visible after each, so a
        // toggle on either step fails.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /**
     * Long-presses the track and picks the context menu entry with that label.
     */
    private static void pick(Activity screen, int position, int label) {
        assertTrue(row(screen, position).performLongClick());
        // The context menu is a framework AlertDialog, read through its list of labels.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their text against the string resource, not by position.
            if (menu.getAdapter().getItem(i).toString().equals(screen.getString(label))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label));
    }

    /**
     * Lets the lookup's background thread finish and its result reach the screen.
     */
    private static Dialog trackInfo() throws Exception {
        // Up to 500 tries of 10 ms; the context menu is a framework dialog, so the wait goes on
        // until a support AlertDialog, the info dialog, is the latest.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Hands the service a list of this screen, as its manager would load it; the screen adopts it.
     */
    private Activity openWith(String trackType, String uri) throws Exception {
        // The id is the screen's class name and the folder is empty; one track titled Radio with
        // the description On air.
        host.audio.get().setPlaylist(new Playlist.PlaylistBuilder(type.getName(), "")
                .addTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{"On air"}, new String[]{trackType})
                .build());
        return open();
    }

    @Test
    public void shuffleAndRepeatAreSetFromButtonAndMenuAndKept() throws Exception {
        Activity screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The shuffle button answers with a toast; the repeat mode is set through the options
        // menu.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());

        // A second screen must show both settings checked, from the service's state.
        Activity again = open();
        // The PopupMenu only supplies a Menu object to inflate and prepare.
        Menu menu = new PopupMenu(again, null).getMenu();
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsAndDescriptionOfABundledTrack() throws Exception {
        // The host's part: a track's tags are found by where it starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // For Audio361449 the path is Audio361449/playlist_828664_647284_361449/track1.wav;
        // substring(5) drops "Audio".
        AssetFileDescriptor asset = host.app.getAssets().openFd(name + "/playlist_828664_647284_" + name.substring(5) + "/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pance Pondaag");
        Activity screen = open();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Placeholder tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Pance Pondaag", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was added, so its line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.description_text)).getText().toString().contains("440 Hz"));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        // Fields as the assertions read them: 12 listeners, 9 unique, bitrate 128 kbps, and the
        // last field as the title.
        Files.write(folder.newFile("7.html").toPath(), "<body>12,1,40,100,9,128,Kenangan Radio</body>".getBytes());
        try (StubServer server = new StubServer(folder.getRoot(), 0)) {
            // The stream's URL is on the stub server, whose folder now holds 7.html.
            Activity screen = openWith("stream", server.url("/live"));
            pick(screen, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = trackInfo();
            String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.startsWith("Stream is online"));
            assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
            assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Kenangan Radio"));
        }
    }

    @Test
    public void trackInfoOnAStreamThatFailedOnceShowsNoStatus() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot(), 0)) {
            Activity screen = openWith("stream", server.url("/live"));
            pick(screen, 0, R.string.audio_context_menu_track_info);
            // With no 7.html in the folder the lookup fails; the dialog is closed before asking
            // again.
            trackInfo().dismiss();
            // The server answered 404, so it is not asked again, and the dialog shows the title alone.
            pick(screen, 0, R.string.audio_context_menu_track_info);
            // Only the main looper is idled; no wait for a background lookup is needed.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void ringtoneIsSetAfterTheWriteSettingsAndStoragePermissions() throws Exception {
        // Storage is mounted, and the write-settings app-op is set to ignored so the app lacks
        // that permission at first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity screen = open();
        pick(screen, 1, R.string.audio_context_menu_ringtone);
        // First the write-settings screen, which the user leaves having allowed it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must have led to the settings screen, started for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, as if the user had switched it on.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is given before the result arrives, so the screen can go on and set the
        // ringtone.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // A non-null default ringtone shows that the track was set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted up front, so only the track type can cause the refusal.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = openWith("stream", "http://localhost/live");
        pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // Refused before any service is started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheNowPlayingTitleAndItsLink() throws Exception {
        // A file track at an http URL; playing it first makes it the now-playing track that share
        // sends.
        Activity screen = openWith("file", "http://localhost/song.wav");
        row(screen, 0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", then the title, then the URL.
        assertEquals("Listening to Radio http://localhost/song.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlaylistLinkIsExpandedByTheManagerAndRefreshedFromTheMenu() throws Exception {
        Path m3u = folder.newFile("list.m3u").toPath();
        Files.write(m3u, "#EXTM3U\none.mp3\ntwo.mp3\n".getBytes());
        try (StubServer server = new StubServer(folder.getRoot(), 0)) {
            // The screen's four arrays are replaced by a single link to the served list.
            ShadowTrackArrays.arrays.put(res("array", "_track_files"), new String[]{server.url("/list.m3u")});
            ShadowTrackArrays.arrays.put(res("array", "_track_titles"), new String[]{"Kenangan"});
            ShadowTrackArrays.arrays.put(res("array", "_track_descriptions"), new String[]{""});
            ShadowTrackArrays.arrays.put(res("array", "_track_types"), new String[]{"playlist"});
            // No saved list yet: the manager's load fails, so the screen has it expand the link.
            Activity screen = open();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Two entries in the list, two rows.
            assertEquals(2, list.getAdapter().getItemCount());

            // The file changes on the server; the refresh item makes the manager expand it again.
            Files.write(m3u, "#EXTM3U\none.mp3\ntwo.mp3\nthree.mp3\n".getBytes());
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
            assertEquals(3, list.getAdapter().getItemCount());
            // The new entry resolves against the list's URL.
            assertEquals(server.url("/three.mp3"), ((PlaylistAdapter) list.getAdapter()).getItem(2).uri);
        }
    }
}
