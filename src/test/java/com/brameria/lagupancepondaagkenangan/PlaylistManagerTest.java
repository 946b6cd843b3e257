/*
 * Runs every screen's playlist manager service, one parameter per screen, and checks the
 * broadcasts it sends back for each command. setUp registers a receiver for the manager's five
 * broadcast actions and points the shadow's track arrays at files on a stub server. It also resets
 * the manager's static current playlist through reflection. Each test starts the service with an
 * intent, takes the broadcasts in arrival order through next(), and reads the manager's static
 * state through call().
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager, started the way Android starts it, answering LOAD, EXPAND, SAVE and
 * CANCEL intents with its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.ShadowTrackArrays.class)
public class PlaylistManagerTest {

    /**
     * Package prefix with its trailing dot; every action, broadcast and class name here is this,
     * plus the screen name, plus a suffix.
     */
    private static final String PKG = "com.brameria.lagupancepondaagkenangan.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Made-up ids of the four track arrays, which ShadowTrackArrays serves.
     */
    private static final int FILES = 0x7f990000, TITLES = FILES + 1, DESCRIPTIONS = FILES + 2, TYPES = FILES + 3;

    /**
     * Gives a test's track arrays for the made-up ids, as a screen's resources would.
     */
    @Implements(Resources.class)
    public static class ShadowTrackArrays extends ShadowResources {
        /**
         * Static, so PlaylistTest and this class share one set; a test must assign it before
         * anything reads the arrays.
         */
        static String[][] arrays;

        @Implementation
        protected String[] getStringArray(int id) {
            // Maps FILES to row 0 through TYPES to row 3, so FILES + 2 gives the descriptions; any
            // other id falls outside the array.
            return arrays[id - FILES];
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Fifteen screen numbers; "49" becomes the parameter "Audio361449", which also names the
        // run.
        for (String nn : "49 50 53 54 55 57 58 59 61 63 65 67 69 71 73".split(" ")) {
            managers.add(new Object[] {"Audio3614" + nn});
        }
        return managers;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String screen;
    private final Class<? extends Service> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order broadcasts arrive; next() takes them from the front.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private StubServer server;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // E.g. screen "Audio361449" loads the class Audio361449_PlaylistManager in this package; a
        // missing class fails that parameter at construction.
        manager = (Class<? extends Service>) Class.forName(PKG + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only actions named for this screen's manager are listed, so the list holds no other
        // manager's broadcasts.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
        }
        // An intent matches a filter only if all its categories are in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = new StubServer(folder.getRoot(), 0);
        // Both lists hold relative entries, which expansion resolves against the list's own URL,
        // as the check against server.url("/one.mp3") shows.
        Files.write(folder.newFile("list.m3u").toPath(), "#EXTM3U\none.mp3\n".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("list.pls").toPath(), "[playlist]\nFile1=two.mp3\nTitle1=Two\n".getBytes(StandardCharsets.UTF_8));
        // Rows follow the id order FILES, TITLES, DESCRIPTIONS, TYPES; track 0 is a bundled asset,
        // tracks 1 and 2 link to the two lists above.
        ShadowTrackArrays.arrays = new String[][] {
                {"a.mp3", server.url("/list.m3u"), server.url("/list.pls")},
                {"A", "M", "P"}, {"", "", ""}, {"asset", "playlist", "playlist"}};
        // The current playlist is static and outlives a test, so each test first replaces it with
        // an empty one carrying this screen's id and folder.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
        skeleton.playlistId = PKG + screen;
        skeleton.folder = screen + "/playlist";
        call("setCurrentPlaylist", skeleton.build());
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    @Test
    public void expandSavesThenLoadAndSave() throws Exception {
        // With SAVE_AFTER_EXPANDING the manager sends EXPANDED and then SAVED, and next() checks
        // them in exactly that order.
        start(expand());
        assertEquals(PKG + screen, next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("list.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The asset stays; each link is replaced by its entries on the server: one.mp3 from the
        // M3U, two.mp3 from the PLS.
        assertEquals(Arrays.asList("a.mp3", server.url("/one.mp3"), server.url("/two.mp3")), uris(expanded));
        assertEquals(screen + "/playlist", expanded.folder);

        // Loading list.json builds a new Playlist object with the same URIs in the same order.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PKG + screen, next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertNotSame(expanded, loaded);
        assertEquals(uris(expanded), uris(loaded));

        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "again.json"));
        next("PLAYLIST_SAVED");
        assertTrue(new File(app.getFilesDir(), "again.json").isFile());
        assertEquals(PlaylistStatus.SAVED, call("getStatus", app));
    }

    /**
     * A file saved more than the max age ago (one day unless given) is stale; max age 0 takes any.
     * A missing file and a bad one are not loaded either.
     */
    @Test
    public void loadFollowsMaxAgeAndReportsBadFiles() throws Exception {
        // 90,000,000 ms is 25 hours, beyond the one-day default; the rest is a valid empty list,
        // so STALE comes from the age alone.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 90000000L)
                + ",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,\"order\":[],\"items\":[]}");
        // Cut off after the first key, so the manager answers ERROR_LOADING rather than NOT_FOUND.
        write("bad.json", "{\"timestamp\":");
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        next("PLAYLIST_LOADED");
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() throws Exception {
        // All later commands go to this same instance, so the CANCEL it got first still applies to
        // them.
        ServiceController<? extends Service> service = start(intent("CANCEL"));
        // Start ids 2, 3 and 4 follow the 1 used by start(), as repeated starts of one running
        // service would.
        service.withIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        service.withIntent(expand()).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion reports once: the next broadcast answers the SAVE that follows.
        service.withIntent(intent("SAVE").putExtra(EXTRA + "FILENAME", "after.json")).startCommand(0, 4);
        next("PLAYLIST_SAVED");
    }

    private Intent intent(String action) {
        // An explicit intent: the manager class is the component, the data is null, and only the
        // action names the command.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    /**
     * Expands the test's arrays and saves the list to list.json, as a screen asks it.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private ServiceController<? extends Service> start(Intent intent) {
        // Flags 0 and start id 1, like a first start by the system.
        ServiceController<? extends Service> service = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /**
     * Waits for the manager's next broadcast, which must be the one named.
     */
    private Intent next(String broadcast) throws InterruptedException {
        // At most 1000 tries of 10 ms, about ten seconds, idling the main looper each time so
        // broadcasts queued on it are delivered.
        for (int i = 0; broadcasts.isEmpty() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + broadcast, !broadcasts.isEmpty());
        // Broadcasts are taken in arrival order, so an unexpected extra one fails the next action
        // check.
        Intent intent = broadcasts.remove(0);
        assertEquals(PKG + screen + ".PlaylistManager.broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private Object call(String method, Object... args) throws Exception {
        // Only static methods work, since the receiver is null; the first declared method with the
        // name is used, and getDeclaredMethods has no set order, so the name must not be
        // overloaded.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private void write(String file, String text) throws Exception {
        // Writes into the app's private files directory, where SAVE put again.json and LOAD finds
        // old.json.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }
}
