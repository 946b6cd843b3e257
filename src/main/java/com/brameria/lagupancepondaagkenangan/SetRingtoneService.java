/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent picks the message,
 * refuses live streams and unmounted storage, then calls setSound, which creates the MediaStore
 * entry, copies the audio into it and makes it the system default. Whatever the outcome, a local
 * broadcast and a toast follow.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * in RingtoneManager).
 * <p>
 * It copies the track (AUDIO_ITEM) into the public Ringtones, Notifications or Alarms folder of
 * the external storage: a bundled track from the assets under AUDIO_FOLDER, a local file from its
 * path, a remote track downloaded from its URL. It enters the copy in MediaStore and makes it the
 * default sound of that type. A live stream is refused. The outcome is broadcast as RINGTONE_SET
 * or ERROR, and shown in a toast, since the screens' receivers ignore both.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and result action this service uses.
     */
    private static final String PREFIX = "com.brameria.lagupancepondaagkenangan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone; any value other than alarm or notification is
        // labelled as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The generic failure message stands unless a later branch replaces it, so a null item or
        // an exception from setSound keeps it.
        String message = getString(R.string.unable_to_set, label);
        boolean set = false;
        // The live-stream check comes first, so a stream is refused with its own message even when
        // storage is missing.
        if (item != null && item.source != null && item.source.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, label);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            message = getString(R.string.unable_to_set_no_external_storage, label);
        } else if (item != null) {
            try {
                setSound(item, folder, type);
                set = true;
                message = getString(R.string.sound_set, label, item.title);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // Intent categories must all appear in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT match these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // The toast is shown from the main thread, while this method runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Enters a copy of the track in MediaStore (from Android 10 on in the folder dir of the
     * shared storage, before that as a file of that public folder) and sets it for type.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types choose their own folders; every other type, ringtone
        // included, uses Ringtones.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the last path segment of the uri, so tracks with the same file
        // name share one destination.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the entry is placed by display name and relative path, and MediaStore
        // supplies the output stream; on earlier versions the file path is stored in DATA and the
        // file is written directly.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An entry left by an earlier copy to the same path would block the new one.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        }
        // The entry is created before any byte is copied; a null Uri means MediaStore refused it.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // The source depends on the form of the uri: bundled assets under the folder, a leading
        // slash for a local path, and anything else opened as a URL.
        InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri))
                : item.uri.startsWith("/") ? new FileInputStream(item.uri)
                : new URL(item.uri).openStream();
        // Both streams are resources of one try, so the input is closed even if opening the output
        // throws.
        try (InputStream from = in; OutputStream to = Build.VERSION.SDK_INT >= 29
                ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
            }
        }
        // Writes the system setting for this type, which needs the WRITE_SETTINGS permission; a
        // SecurityException is caught by onHandleIntent as a RuntimeException.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
