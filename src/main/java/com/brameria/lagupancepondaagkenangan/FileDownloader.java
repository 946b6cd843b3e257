/*
 * Downloads one file at a time on the IntentService worker thread and reports each stage with
 * local broadcasts that carry the starting intent's extras. A queued intent reaches
 * onHandleIntent, which reads the source URI and target path and calls downloadFile. downloadFile
 * resolves the target file, holds a Wi-Fi lock and passes a ProgressListener to
 * Downloader.download. CANCEL intents are handled at once on the main thread in onStartCommand and
 * are never queued. They set the volatile cancelled flag and the listener's own copy, which
 * onProgress returns so the transfer can stop. fromUri and timestamp, written per download, let a
 * cancel be matched to the running download.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread sees this through the listener at its next
        // progress callback.
        cancelled = true;
        if(listener != null)
            listener.cancelled = cancelled;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals("com.brameria.lagupancepondaagkenangan.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");
                long ts = intent.getLongExtra("com.brameria.lagupancepondaagkenangan.extra.TIMESTAMP", 0);
                boolean ts_ok = true;
                // A cancel stamped earlier than the running download is stale: ts=100 against
                // timestamp=200 is ignored. A zero on either side skips this check.
                if(ts != 0 && timestamp != 0 && ts < timestamp) ts_ok = false;
                // A cancel without FROM_URI stops whatever is running. One with FROM_URI must
                // match the current download exactly and must not be stale.
                if(fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.fromUri) || !ts_ok)) {
                    // this is not one of our intents, ignore it
                } else {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = cancelled;
                    // Reports the URI of the running download, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                // Not queued: onHandleIntent would take it for a download without TO_PATH and broadcast an error.
                return START_NOT_STICKY;
            }
        }

        // Any other intent is queued for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so that a cancel arriving on the main thread can compare against the
        // download now in progress.
        fromUri = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.brameria.lagupancepondaagkenangan.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.brameria.lagupancepondaagkenangan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brameria.lagupancepondaagkenangan.extra.UNACCEPTABLE_MIME_TYPES");
        // When absent, an existing file is downloaded again and replaced.
        boolean overwrite = intent.getBooleanExtra("com.brameria.lagupancepondaagkenangan.extra.OVERWRITE", true);
        if(fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over a returned file. A null file means an error was already
            // broadcast, so nothing more is sent.
            if(cancelled)
                broadcastCancelled(fromUri, intent);
            else if(file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
        else broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Returns the resolved target file, or null after an IOException. An IllegalArgumentException
     * for a directory with no guessable file name is not caught and leaves this method.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        File file = null;
        if(fromUri != null && toPath != null) {
            file = new File(toPath);
            // For a directory target, the file name is guessed from the URL and the file is
            // created inside that directory.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw(new IllegalArgumentException(getString(R.string.unable_to_determine_filename)));
                file = new File(file, filename);
            }
            // An existing file is returned without any transfer or DOWNLOADING broadcast, and
            // onHandleIntent then reports it as downloaded.
            if (!overwrite && file.exists()) return file;
            final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            final WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if(lock != null) {
                    // Not reference-counted, so the single release in finally undoes the acquire.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, file.getAbsolutePath(), sourceIntent);
                // Kept in a field before the transfer starts so that cancel handling and onDestroy
                // can set its flag. It gets its own copy of the source intent.
                listener = new ProgressListener(fromUri, new Intent(sourceIntent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            } catch(IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
                // Null tells onHandleIntent that the download failed.
                file = null;
            } finally {
                // Checking isHeld covers the case where acquire failed or was skipped.
                if(lock != null && lock.isHeld()) lock.release();
            }
        }
        return file;
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras are copied first, so the FROM_URI and TO_PATH put after them win over any
        // values already there.
        if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
        // The message may be null when the exception had none.
        intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressListener listener;

    private final class ProgressListener implements Downloader.Listener {
        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }
        @Override
        public final int getChunkSize() { return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2); }
        @Override
        public final void setTotalBytes(long total) { totalBytes = total; }
        @Override
        public final boolean onProgress(long progress) {
            boolean cancel = false;
            if(!cancelled) broadcastProgress(fromUri, progress, totalBytes, intent);
            if(cancelled) cancel = true;
            return cancel;
        }
        private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction("com.brameria.lagupancepondaagkenangan.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.FROM_URI", fromUri);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.brameria.lagupancepondaagkenangan.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
        /**
         * This field hides the outer flag. It starts false for each new listener and is set only
         * from outside, by cancel handling and onDestroy.
         */
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, and progress broadcasts report that 0 until then.
         */
        private long totalBytes;
    }

}
