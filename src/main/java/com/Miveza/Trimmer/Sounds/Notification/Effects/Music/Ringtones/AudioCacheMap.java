/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap guarded by the instance lock, so
 * every public mutator and query is synchronized. edit finds or creates a record, and add enforces
 * maxSize by dropping the head of the iteration order, which is the least recently read or written
 * key. drop schedules a FileDeleteTask for a downloaded file and reports the result through
 * deleteListener. statusListener hears only real status changes.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by source URI, in least recently used order. Adding an item beyond
 * maxSize drops the least recently used one and deletes its file if it was downloaded. Saved and
 * loaded with Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With maxSize 0 every new key is dropped as soon as it is added. Edits to NO_CACHE are
     * therefore never kept, and queries always return the empty item.
     */
    static final AudioCacheMap NO_CACHE = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    transient DeleteListener deleteListener;
    transient CacheManager.CacheStatusListener statusListener;
    private final int maxSize;
    /**
     * The third argument true orders entries by access: every get or put moves the key to the end,
     * so the first key in iteration is the least recently used one. containsKey does not count as
     * an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, created when the key is new.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > maxSize) {
            // Example with maxSize 2: a and b are held and b was read last. Adding c makes the
            // size 3, so a, the head of the order, is dropped.
            drop(items.keySet().iterator().next());
        }
    }

    private void drop(final String key) {
        // The path is read before the remove, because once the key is gone getPath sees the empty
        // item and returns an empty string.
        final String path = getPath(key);
        CacheItem item = items.remove(key);
        // Only files this cache marked as downloaded are deleted, and a record without a file name
        // has no path to delete.
        if (item.downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // The listener is read when the task finishes on the main thread, not when the
                    // drop happened. It is null after deserialization until it is set again.
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = edit(key);
        // Repeating the current status does nothing, so listeners hear only real transitions:
        // QUEUED, DOWNLOADING, DOWNLOADING yields two notifications.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        edit(key).index = index;
        setStatus(key, status);
    }

    public synchronized void setIndex(String key, int index) {
        edit(key).index = index;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        edit(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        edit(key).fileName = fileName;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * The URI's last path segment, numbered (tone.mp3, tone-1.mp3, ...) until neither a file in
     * the directory nor another item has it.
     */
    public synchronized String newFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The unnumbered name is tried first. If tone.mp3 is taken, the candidates that follow are
        // tone-1.mp3, tone-2.mp3 and so on, and a leading dot stays in the base, so ".mp3" becomes
        // ".mp3-1".
        for (int n = 1; isTaken(fromUri, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Callers must hold the lock, as newFileName does, because this iterates items. The item for
     * fromUri does not block its own name, but an existing file with that name still does.
     */
    private boolean isTaken(String fromUri, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in the items of other whose keys this map lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held, this map's first and then other's, so neither map can change during
        // the copy. The CacheItem objects are shared, not copied. Each add can drop this map's
        // least recently used key once maxSize is passed, including a key that was just merged.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Because this method is synchronized, serialization holds the map's lock and writes a
        // consistent snapshot while other threads edit. The transient listeners are skipped.
        out.defaultWriteObject();
    }
}
