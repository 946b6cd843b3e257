/*
 * Exercises Playlist, its builder and its loader directly, without the manager service. Track
 * arrays come either from the shadow shared with PlaylistManagerTest or straight from string
 * arrays through builder(). A stub server serves playlist links out of a temporary folder, and
 * list() builds plain asset lists for the repeat and shuffle checks.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.brameria.lagupancepondaagkenangan.Playlist.AdvanceReason;
import com.brameria.lagupancepondaagkenangan.Playlist.RepeatMode;
import com.brameria.lagupancepondaagkenangan.Playlist.ShuffleMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules that loading, expanding and playing rest on: building from a screen's arrays,
 * expanding playlist links, and next and previous under the repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.ShadowTrackArrays.class)
public class PlaylistTest {

    /**
     * The first made-up id the shared shadow serves; FILES + 1 to FILES + 3 give the titles,
     * descriptions and types.
     */
    private static final int FILES = 0x7f990000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenBuildsItsListAndOnlyLinksNeedExpanding() {
        // The capitalised "Stream" still yields a live stream, as the lower-case "stream" does in
        // the next test.
        PlaylistManagerTest.ShadowTrackArrays.arrays = new String[][] {
                {"a.mp3", "http://127.0.0.1/live"}, {"A", "Live"}, {"d0", "d1"}, {"asset", "Stream"}};
        // No type here is "playlist", so nothing needs expanding.
        assertFalse(Playlist.isExpandable(app, FILES + 3, FILES));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, FILES, FILES + 1, FILES + 2, FILES + 3);
        builder.folder = "Audio361449/playlist";
        Playlist p = builder.build();
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).source.isLiveStream() && p.getItem(1).hasUri());
        assertEquals("Audio361449/playlist", p.folder);
        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(p.getItem(1)) && copy.source.isLiveStream() && "d1".equals(copy.description));
        // Edits the shared array in place; isExpandable reads it again and now finds a link.
        PlaylistManagerTest.ShadowTrackArrays.arrays[3][1] = "playlist";
        assertTrue(Playlist.isExpandable(app, FILES + 3, FILES));
    }

    @Test
    public void buildExpandsM3uAndPlsLinks() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot(), 0)) {
            // CRLF line ends, an EXTINF title, a blank line and an absolute URL; the relative
            // entry resolves against the list's URL, the absolute one stays, and both take the
            // link's title T1 rather than One.
            write("list.m3u", "#EXTM3U\r\n#EXTINF:-1,One\r\none.mp3\r\n\r\n" + server.url("/dir/two.mp3") + "\r\n");
            // Entries out of order, a count line and a lower-case file1 key; they come out by
            // entry number, three.mp3 takes Title1 and four.mp3, untitled, takes the link's T2.
            write("list.pls", "[playlist]\nNumberOfEntries=2\nFile2=four.mp3\nTitle1=Three\nfile1=three.mp3\n");
            Playlist p = builder(new String[] {"a.mp3", server.url("/list.m3u"), server.url("/list.pls"), "http://127.0.0.1/live"},
                    "asset", "playlist", "playlist", "stream").build();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                items.add(item.uri + " " + item.title + " " + item.source);
            }
            // Expanded entries get the FILE source, in the link's place between the asset and the
            // stream.
            assertEquals(Arrays.asList("a.mp3 T0 ASSET", server.url("/one.mp3") + " T1 FILE",
                    server.url("/dir/two.mp3") + " T1 FILE", server.url("/three.mp3") + " Three FILE",
                    server.url("/four.mp3") + " T2 FILE", "http://127.0.0.1/live T3 STREAM"), items);
        }
    }

    @Test
    public void buildFailsOnMissingOrEmptyLinkAndOnCancel() throws Exception {
        try (StubServer server = new StubServer(folder.getRoot(), 0)) {
            write("empty.m3u", "#EXTM3U\n");
            // A link the server cannot give and a list with no entries both make build() return
            // null.
            assertNull(builder(new String[] {server.url("/none.m3u")}, "playlist").build());
            assertNull(builder(new String[] {server.url("/empty.m3u")}, "playlist").build());
        }
        Playlist.PlaylistBuilder builder = builder(new String[] {"a.mp3"}, "asset");
        // Cancelled before building, the builder returns null even for a plain asset list.
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled() && !builder.isPending());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // With the repeat mode as built, the first advance goes from no track to 0, previous stays
        // at 0, and advancing past the last track gives -1.
        Playlist p = list(3);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // A manual advance still moves on under ONE_TRACK, here from 2 wrapping to 0.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
    }

    /**
     * A shuffle starts at the current track and visits each other one once; the order stays with
     * the list, through SEQUENTIAL and through its file.
     */
    @Test
    public void shuffleOrderIsFollowedAndKept() throws Exception {
        Playlist p = list(6);
        p.setCurrentIndex(4);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> visited = new ArrayList<>();
        // Walks the shuffle until advance reports -1 at its end.
        for (int i = p.getCurrentIndex(); i != -1; i = p.getCurrentIndex()) {
            visited.add(i);
            p.advance(AdvanceReason.MANUAL);
        }
        assertEquals(4, (int) visited.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(visited));
        assertEquals(6, visited.size());

        p.shuffleMode = ShuffleMode.SEQUENTIAL;
        // SEQUENTIAL ignores the shuffle order: 1 goes to 2.
        p.setCurrentIndex(1);
        p.advance(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Back in SHUFFLE the old order still holds: the track third in the walk leads to the
        // fourth.
        p.setCurrentIndex(visited.get(2));
        p.advance(AdvanceReason.MANUAL);
        assertEquals(visited.get(3), (Integer) p.getCurrentIndex());

        // A save and a fresh load must keep the shuffle order, not just the tracks.
        new Playlist.PlaylistLoader(p).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertTrue(loader.getPlaylist(app).matchesOrder(p));
    }

    private Playlist list(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return builder(files, types).build();
    }

    /**
     * A manager's builder for these files and types; file i is titled "Ti".
     */
    private static Playlist.PlaylistBuilder builder(String[] files, String... types) {
        // Titles double as descriptions, so file i gets "Ti" for both.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
        }
        // The ("id", "folder") constructor takes no context, as the arrays are given directly.
        return new Playlist.PlaylistBuilder("id", "folder").addTracks(files, titles, titles, types);
    }

    private void write(String file, String text) throws Exception {
        // Into the folder given to the stub server, so its URLs reach the file.
        Files.write(folder.newFile(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
