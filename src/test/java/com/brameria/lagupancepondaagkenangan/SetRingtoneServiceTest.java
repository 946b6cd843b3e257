/*
 * Runs SetRingtoneService synchronously on a one-track item and checks three outcomes: the action
 * it broadcasts, the latest toast, and the default sound Uri that RingtoneManager reports. setUp
 * records each received action, with the P prefix cut off, into results. set sends the request and
 * idles the main looper, so those broadcasts and toasts have arrived before the assertions run.
 */
package com.brameria.lagupancepondaagkenangan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of both the action names and the extra keys; the receiver cuts exactly its length, so
     * P + ERROR is recorded as ERROR.
     */
    private static final String P = "com.brameria.lagupancepondaagkenangan.SetRingtoneService.";
    private static final String FOLDER = "Audio361449/playlist_828664_647284_361449";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only intents whose categories it holds in full, so adding
        // CATEGORY_DEFAULT keeps broadcasts that carry that category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * Sets the first track of screen 49's playlist as the given type, the way a screen asks.
     */
    private void set(String type, int ringtoneType) {
        // The fourth array sets the track's type, which is asset or stream in these tests.
        AudioItem item = new Playlist.PlaylistBuilder(null, FOLDER).addTracks(new String[]{"track1.wav"},
                new String[]{"One"}, new String[]{""}, new String[]{type}).build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", ringtoneType);
        // handleIntent does the service's work on the test thread, so that work is finished when
        // this call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-thread handler; without this idle, results
        // would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        set("asset", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), results);
        assertEquals("One is now the ringtone.", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The copy is read back from the Uri the service installed and must equal the bundled WAV
        // byte for byte.
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        set("stream", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), results);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // A refused stream must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
