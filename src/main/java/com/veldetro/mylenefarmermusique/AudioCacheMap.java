/*
 * Holds a key-to-CacheItem map in memory for one cache file, and moves it to and from its
 * tab-separated text form with readFrom and writeTo. Setters create an item on first use. getItem
 * and the readers hand back a throwaway default for unknown keys, so reading never adds entries.
 * Only setStatus reaches the status listener, while mergeFrom folds another map in and reports
 * superseded audio files through the delete listener.
 */
package com.veldetro.mylenefarmermusique;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by audio URL. A cache file holds a line for each URL: the URL, the
 * stored flag, the status and the path, separated by tabs.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * A ConcurrentHashMap, so the main thread and the worker-thread services can share one map. It
     * rejects null keys, so every key must be non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Package-private and possibly null; both listeners are checked before each call.
     */
    MapDeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item that is not added.
     */
    public CacheItem getItem(String key) {
        final CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the item a setter writes to, first adding a default READY, unstored item under the
     * key when there is none.
     */
    private CacheItem itemToSet(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /**
     * The listener hears every call, even when the status is unchanged, and hears it after the
     * item is updated, so it can read the new state back.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        itemToSet(key).status = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setFlag(String key, boolean stored) {
        itemToSet(key).stored = stored;
    }

    public void setProgress(String key, int progress) {
        itemToSet(key).progress = progress;
    }

    public void setPath(String key, String path) {
        itemToSet(key).path = path;
    }

    public boolean isStored(String key) {
        return getItem(key).stored;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The audio folder inside java.io.tmpdir, which Android points at the app's cache folder.
     */
    public String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public String getTempPath(String url) {
        // A name-based UUID of the URL's UTF-8 bytes, so one URL always yields the same file name
        // and a repeated download of it targets the same temp path.
        return new File(getCacheDir(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
    }

    /**
     * The other map's entries join this one, and win where both hold a key, except that a stored
     * entry is never replaced by an unstored one. A stored file replaced by one at another path is
     * deleted and reported to the delete listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries go in by reference, so afterwards both maps share the same CacheItem objects,
        // and the status listener is not told of merged changes.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem mine = items.get(key);
            final CacheItem theirs = entry.getValue();

            // Examples: mine missing or unstored gives theirs, whatever theirs holds. Mine stored
            // at /x with theirs unstored keeps mine. Mine at /x with theirs stored at /y deletes
            // /x and takes theirs.
            if (mine == null || !mine.stored) {
                items.put(key, theirs);
            } else if (theirs.stored) {
                if (!mine.path.equals(theirs.path)) {
                    final File superseded = new File(mine.path);
                    // A file already missing counts as deleted; false is reported only when an
                    // existing file could not be deleted.
                    final boolean deleted = superseded.delete() || !superseded.exists();

                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, mine.path, deleted);
                    }
                }

                items.put(key, theirs);
            }
        }
    }

    /**
     * A malformed line throws IOException, an unknown status IllegalArgumentException.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Limit 4 keeps any further tabs inside the path and keeps a trailing empty path,
                // so an empty path written by writeTo reads back as "". An empty line gives one
                // field and fails.
                final String[] fields = line.split("\t", 4);

                if (fields.length < 4) {
                    throw new IOException("Malformed cache line: " + line);
                }

                // Progress is not in the file, so a read item starts at 0; parseBoolean reads
                // anything but a case-insensitive "true" as false.
                final CacheItem item = new CacheItem();
                item.stored = Boolean.parseBoolean(fields[1]);
                item.status = CacheItem.CacheStatus.valueOf(fields[2]);
                item.path = fields[3];
                map.items.put(fields[0], item);
            }
        }

        return map;
    }

    void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();

                // Line order follows the map's unspecified iteration order. A key holding a tab,
                // or any field holding a newline, would not read back as written.
                writer.write(entry.getKey() + "\t" + item.stored + "\t" + item.status.name() + "\t" + item.path + "\n");
            }
        }
    }
}
