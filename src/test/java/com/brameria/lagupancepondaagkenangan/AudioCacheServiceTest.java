/*
 * Drives the audio cache services under Robolectric through four scenarios: a download followed by
 * saving and reloading the cache map, a delete, a refused HTML answer, and a cancelled download.
 * Each test starts a service from an intent, then takes the next intent that service started from
 * the shadow application and starts that service in turn. This makes the chain from
 * AudioCacheService to FileDownloader, AudioCacheSaver or AudioCacheLoader run as it would on a
 * device. A StubServer serves files from a temporary folder, and every outcome is observed through
 * local broadcasts collected in a list.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache through its intents: each service is started the way Android starts it, from the
 * intent that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; intents are built by appending, for example,
     * "AudioCache.action.DOWNLOAD" to it.
     */
    private static final String P = "com.brameria.lagupancepondaagkenangan.";
    /**
     * The content of track.mp3, compared byte for byte with the downloaded file.
     */
    private static final byte[] TRACK = {1, 2, 3, 4};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Files.write(folder.newFile("track.mp3").toPath(), TRACK);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // A new server over the test's own folder is started before each test and closed after it.
        server = new StubServer(folder.getRoot(), 0);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An intent that carries categories matches only a filter listing all of them, so the
        // default category is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records every matching broadcast in arrival order; await scans this list.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadFetchesTheTrackAndTheSavedMapLoadsBack() throws Exception {
        final String uri = server.url("/track.mp3");
        final ServiceController<AudioCacheService> cache = download(uri);
        final String path = await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

        // Start ids count up with each command sent to the same service instance, as Android
        // numbers them.
        cache.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "audio_cache.dat")).startCommand(0, 2);
        // SAVE_CACHE makes the cache service start an AudioCacheSaver, which runs in the
        // foreground and so has posted a notification.
        final AudioCacheSaver saver = startNext(AudioCacheSaver.class).get();
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        await("AudioCache.broadcast.SAVED", 1);
        cache.withIntent(cacheIntent("LOAD_CACHE", "FILENAME", "audio_cache.dat")).startCommand(0, 3);
        startNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED", 1);

        // getCacheMap reads the named file into a separate map, so the assertions check what was
        // saved rather than the live map.
        final AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotSame(cache.get().cacheMap, loaded);
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(path, loaded.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedTrack() throws Exception {
        final String uri = server.url("/track.mp3");
        final ServiceController<AudioCacheService> cache = download(uri);
        final String path = await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH");
        // Asked again, the track is already in the cache: nothing starts and the foreground ends.
        cache.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // After DELETE the track stays known to the cache but returns to READY, and its file is
        // gone.
        cache.withIntent(cacheIntent("DELETE", "FROM_URI", uri)).startCommand(0, 3);
        assertEquals(path, await("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, cache.get().getCacheItem(uri).status);
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        final String uri = server.url("/page.html");
        final ServiceController<AudioCacheService> cache = download(uri);
        // The service puts a download's error message under FILE.
        assertTrue(await("AudioCache.broadcast.ERROR", 1).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).status);
        // A refused download leaves no partial file in the cache directory.
        assertEquals(0, new File(cache.get().cacheMap.getDirectory()).list().length);
    }

    @Test
    public void aCancelStopsTheDownload() throws Exception {
        // Creates a 64 MiB file (64 << 20 bytes), so the answer to the blocking reader is far
        // larger than the socket buffers and stays unfinished.
        try (RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "big.mp3"), "rw")) {
            big.setLength(64 << 20);
        }
        final String uri = server.url("/track.mp3");
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", uri)).create().startCommand(0, 1);
        // The stub server answers one request at a time: while this reader leaves a long answer
        // unread, the download waits for its own.
        try (Socket reader = new Socket("127.0.0.1", new URL(uri).getPort())) {
            // The socket stays open until the try block ends; closing it frees the server, so the
            // waiting download can end and report its cancel.
            reader.getOutputStream().write("GET /big.mp3 HTTP/1.1\r\nHost: stub\r\n\r\n".getBytes());
            // Reading one byte shows that the server has begun this answer and is now stuck
            // writing it.
            reader.getInputStream().read();
            final ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
            // The downloader's listener is set only once its download is under way; polling until
            // then makes sure the cancel hits a download in progress.
            while (downloader.get().listener == null) {
                Thread.sleep(10);
            }
            // The cancel reaches the downloader as a new start intent for FileDownloader, which
            // the next line delivers by hand to the same instance.
            cache.get().cancelDownload(uri);
            downloader.withIntent(nextStartedService(FileDownloader.class)).startCommand(0, 2);
        }
        // Once from the cancel, once from the stopped download.
        await("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getCacheItem(uri).status);
        // Neither the cancel nor the stopped download leaves a file behind.
        assertEquals(0, new File(cache.get().cacheMap.getDirectory()).list().length);
    }

    /**
     * Sends DOWNLOAD to a new cache service and starts the downloader it asks for.
     */
    private ServiceController<AudioCacheService> download(String uri) {
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", uri)).create().startCommand(0, 1);
        // Delivering DOWNLOAD makes the cache start a FileDownloader; starting it here runs the
        // actual fetch from the stub server.
        startNext(FileDownloader.class);
        return cache;
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private static Intent nextStartedService(Class<? extends Service> type) {
        // getNextStartedService removes the intent from the shadow's queue, so each call sees the
        // next one and tests must consume the intents in order.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails at once when services were started in a different order than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Each call builds a new service instance, so its first command has start id 1.
        return Robolectric.buildService(type, nextStartedService(type)).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until action has been broadcast the given number of times, and returns
     * the last of them.
     */
    private Intent await(String action, int times) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, before failing.
        for (int wait = 0; wait < 1000; wait++) {
            // Runs pending main-thread work, which delivers queued broadcasts and service
            // callbacks, before counting.
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : broadcasts) {
                // The count restarts from the head of the list each round, so times counts every
                // matching broadcast since setUp; times 2 returns the second CANCELLED.
                if (intent.getAction().equals(P + action) && ++seen == times) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }
}
