/*
 * Runs the info tasks against a local StubServer and Robolectric's media shadows, and records
 * every listener call, in order, in calls. Stream results and nulls go in as they arrive, and
 * errors as the url plus the code. Each test gets a new temporary folder, served on a free port,
 * so a test controls the status page by writing 7.html there before it runs a loader.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private final List<Object> calls = new ArrayList<>();
    private final AssetInfoLoader.ResultListener streamListener = new AssetInfoLoader.ResultListener() {
        @Override
        public void onResult(StreamInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StubServer(folder.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs a task as a screen does, through its raw field type, and lets its result arrive. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void run(AudioInfoTask task, Object param, boolean cancel) throws Exception {
        // get waits at most 10 seconds for the background work, but the result reaches the
        // listener only when the main looper is idled below.
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        if (cancel) {
            // Cancelling here comes after the work is done but before delivery, which
            // cancelledTaskCallsNothing expects to suppress every listener call.
            task.cancel(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void statusPage(String text) throws Exception {
        Files.write(new File(folder.getRoot(), "7.html").toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        statusPage("<html><head></head><BODY>12,1,30,100,9,128,Kenangan, live</body></html>\n");
        run(new AssetInfoLoader(streamListener), server.url("/stream;stream.mp3"), false);
        assertEquals(1, calls.size());
        StreamInfo info = (StreamInfo) calls.get(0);
        // The fields map as asserted: 12 current listeners, 1 online, 30 peak, 100 max, 9 unique,
        // 128 bitrate, and the rest of the line, comma included, as the song title.
        assertEquals("1 12 9 30 100 128 Kenangan, live", info.online + " " + info.currentListeners + " "
                + info.uniqueListeners + " " + info.peakListeners + " " + info.maxListeners + " "
                + info.bitrate + " " + info.getSongTitle());
    }

    @Test
    public void badServerIsReportedWithItsCodeThenAnEmptyResult() throws Exception {
        String url = server.url("/live");
        // Nothing is in the folder yet, so every request gets a 404.
        run(new AssetInfoLoader(streamListener), url, false);
        statusPage("<html><body>Stream is offline</body></html>");
        run(new AssetInfoLoader(streamListener), url, false);
        // Each failure gives onError with its code, -1 after the 404 and -3 for the offline page,
        // and then a null result, which only onResult can add here.
        assertEquals(Arrays.asList(url + " -1", null, url + " -3", null), calls);
    }

    @Test
    public void tagsComeFromABundledTrackOrNullWhenUnreadable() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String tracks = "Audio361449/playlist_828664_647284_361449";
        AssetFileDescriptor asset = assets.openFd(tracks + "/" + assets.list(tracks)[0]);
        // The shadow keys its metadata by data source, so the task must give the retriever this
        // same descriptor, offset and length for the tags to be found.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pance");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kenangan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
        run(new AssetInfoTask(calls::add), asset, false);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Pance Kenangan 1985", info.artist + " " + info.album + " " + info.year);
        // The task is expected to close the asset's descriptor once the tags are read.
        assertFalse(asset.getFileDescriptor().valid());

        String path = folder.newFile("broken.mp3").getPath();
        // The shadow makes reading this path throw, and LocalInfoTask must turn that into a null
        // result at index 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        run(new LocalInfoTask(calls::add), path, false);
        assertNull(calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        run(new AssetInfoLoader(streamListener), server.url("/live"), true);
        assertEquals(0, calls.size());
    }
}
