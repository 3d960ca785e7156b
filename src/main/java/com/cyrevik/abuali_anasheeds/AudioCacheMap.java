/*
 * Thread-safe map from track URI to CacheItem, saved to and restored from a binary file. Every
 * access to items happens under the map's own lock. Listener calls and file deletions happen after
 * the lock is released, so a listener never runs while the map is locked. Setters create a missing
 * key through obtain, while getters answer defaults for unknown keys. The loader, saver and
 * updater services call readFile and writeFile on worker threads, and mergeFrom joins a freshly
 * loaded map into this one.
 */
package com.cyrevik.abuali_anasheeds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items keyed by track URI. Status changes are told to statusListener, and files the map
 * deletes itself to mapEventListener. Loads and saves run on worker threads, so the entries are
 * guarded by the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes, and whether the deletion succeeded.
     */
    public interface MapEventListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder that holds no listeners.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    volatile ItemStatusListener statusListener;
    volatile MapEventListener mapEventListener;

    /**
     * Guarded by this map's monitor; every method that touches it either is synchronized or locks
     * explicitly.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    /**
     * Takes in the other map's items. For a key both hold, the other's item wins unless only this
     * map's item has a file; when the winning item names another file, this map's file is
     * deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // Copies the other map under its lock and releases that lock before taking this one,
            // so two map locks are never held together. Only references are copied, so after the
            // merge both maps hold the same CacheItem objects.
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            String oldPath = null;
            synchronized (this) {
                CacheItem old = items.get(key);
                boolean hasFile = item.filePath.length() > 0;
                // Example: if the old item has /a.mp3 and the other has no path, the old item
                // stays. If the old item has no path and the other has /b.mp3, the other replaces
                // it and nothing is deleted. If the old item has /a.mp3 and the other has /b.mp3,
                // the other replaces it and /a.mp3 is deleted below.
                if (old == null || hasFile || old.filePath.length() == 0) {
                    items.put(key, item);
                    if (old != null && hasFile && old.filePath.length() > 0
                            && !old.filePath.equals(item.filePath))
                        oldPath = old.filePath;
                }
            }
            // The deletion and the listener call happen outside the lock, so file I/O never blocks
            // other users of the map.
            if (oldPath != null && new File(oldPath).exists()) {
                boolean deleted = new File(oldPath).delete();
                MapEventListener listener = mapEventListener;
                if (listener != null)
                    listener.onFileDeleted(key, oldPath, deleted);
            }
        }
    }

    synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /**
     * Tells statusListener when the status changes.
     */
    void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged status returns early, so the listener hears only real changes.
            if (item.status == status)
                return;
            item.status = status;
        }
        // The volatile field is read once into a local, so a concurrent reset cannot null it
        // between the check and the call.
        ItemStatusListener listener = statusListener;
        if (listener != null)
            listener.onItemStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * NONE for a key the map does not hold.
     */
    synchronized CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The map's own item, or CacheItem.empty() for a key the map does not hold.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item names a file; the file itself may not exist (yet).
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath.length() > 0;
    }

    /**
     * "" for a key the map does not hold.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The file for a URI in getDirectory(): the URI's hash, so that equal names from different
     * places do not meet, then its last path segment.
     */
    String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode())
                + "_" + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's folder on external storage for downloaded tracks.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.abuali_anasheeds/files/audio_cache").getPath();
    }

    /**
     * Adds the items of a file written by writeFile. A missing file throws
     * FileNotFoundException, a malformed one IOException, or IllegalArgumentException for an
     * unknown status name.
     */
    void readFile(File file) throws IOException {
        try (DataInputStream data = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A negative count reads no items.
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = data.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(data.readUTF());
                item.pinned = data.readBoolean();
                item.progress = data.readInt();
                synchronized (this) {
                    // Items are added one by one, so a failure partway through leaves the items
                    // read so far in the map, and a key already present is overwritten.
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes the item count, then each key, path, status name, pin and progress, to a temporary
     * file that then replaces the file, so a failed write leaves the old file whole.
     */
    synchronized void writeFile(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        // The lock is held for the whole write, so setters wait until it ends and the file always
        // matches one moment of the map. A key or path too long for writeUTF throws an
        // IOException.
        try (DataOutputStream data = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.filePath);
                data.writeUTF(item.status.name());
                data.writeBoolean(item.pinned);
                data.writeInt(item.progress);
            }
        }
        // The rename is the single step that swaps the new contents in.
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    /**
     * Finds or adds the key's item; callers already hold the lock. Because of this, any setter
     * called with an unknown key creates that key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
