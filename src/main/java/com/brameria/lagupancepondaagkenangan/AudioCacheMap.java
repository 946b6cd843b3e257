/*
 * Keeps each key's keep flag, status, path and progress in a HashMap guarded by the object's
 * monitor, and writes them to and reads them from a binary file. Setters create a missing item
 * through item(key), change one field inside the lock, then call changed, so listener code never
 * runs while the lock is held. Readers return copies, so callers can't alter stored items. save
 * and load use the same field order, and load builds a separate map that merge can fold into a
 * live one.
 */
package com.brameria.lagupancepondaagkenangan;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's index: a CacheItem for each key (a track's URI). Worker threads use it too, so every
 * access holds the map's lock. Each change is then told to statusListener, outside the lock.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map"; AudioCacheService replaces it with its own before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Volatile so a listener set on one thread is seen by worker threads without taking the lock.
     */
    public volatile CacheStatusListener statusListener;
    public volatile MapListener mapListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    /**
     * Copies the items of other into this map; they replace this map's items of the same keys.
     */
    public void merge(AudioCacheMap other) {
        // other.items() takes copies under other's lock, and each put then takes this lock alone,
        // so the two locks are never held together; another thread may see a half-merged map.
        for (CacheItem item : other.items()) {
            synchronized (this) {
                items.put(item.fileName, item);
            }
            // One status notification per merged item.
            changed(item.fileName);
        }
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    /**
     * Returns "" for a key without a path.
     */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            item(key).path = path;
        }
        changed(key);
    }

    /**
     * The path in the cache directory for the file of uri. The same uri always gets the same
     * path; the file is not created.
     */
    public String createPath(String uri) {
        // Integer.toHexString prints a negative hash as eight unsigned hex digits with no minus
        // sign; a hash of 0x1f2a and a guessed name "song.mp3" give "1f2a-song.mp3".
        final String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Only builds the path; the directory is not created here.
        return new File(MusicApplication.context.getCacheDir(), "audio").getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the item if the map doesn't hold it yet.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).status = status;
        }
        // changed reads the status again after the lock is released, so a listener may see a value
        // set by a later call.
        changed(key);
    }

    public void setDownloaded(String key, boolean keep) {
        synchronized (this) {
            item(key).keep = keep;
        }
        changed(key);
    }

    public void setProgress(String key, int ms) {
        synchronized (this) {
            item(key).progress = ms;
        }
        changed(key);
    }

    /**
     * A copy of the key's item, or CacheItem.empty() if the map doesn't hold it.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        // The copy's fileName is the key, which matches the stored item, because items are always
        // put under their fileName.
        final CacheItem copy = new CacheItem(key);
        copy.keep = item.keep;
        copy.status = item.status;
        copy.path = item.path;
        copy.progress = item.progress;
        return copy;
    }

    void save(File file) throws IOException {
        // The snapshot is taken under the lock; writing to the file then runs without it.
        final List<CacheItem> all = items();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Layout: an item count, then for each item its name, keep, status name, path and
            // progress in that order; writeUTF rejects strings that encode to more than 65535
            // bytes.
            out.writeInt(all.size());
            for (CacheItem item : all) {
                out.writeUTF(item.fileName);
                out.writeBoolean(item.keep);
                out.writeUTF(item.status.name());
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a file written by save into a new map without listeners.
     */
    static AudioCacheMap load(File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Counts down from the stored count, so zero or a negative count gives an empty map; a
            // file that ends early throws EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.keep = in.readBoolean();
                // Status is stored by its enum name and read back with valueOf.
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                item.path = in.readUTF();
                item.progress = in.readInt();
                // No lock is taken here, since the new map is not yet visible to other threads; a
                // repeated name keeps the last item read.
                map.items.put(item.fileName, item);
            }
        }
        return map;
    }

    private synchronized List<CacheItem> items() {
        final List<CacheItem> all = new ArrayList<>();
        for (String key : items.keySet()) {
            // getItem takes the same monitor again, which is allowed because Java locks are
            // reentrant.
            all.add(getItem(key));
        }
        return all;
    }

    /**
     * The caller holds the lock.
     */
    private CacheItem item(String key) {
        // Never returns null: a missing item is stored before it is returned, so the caller's
        // write lands in the map.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // A local copy, so a listener cleared by another thread can't turn null between the check
        // and the call.
        final CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
