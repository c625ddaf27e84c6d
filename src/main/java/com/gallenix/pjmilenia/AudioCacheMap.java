package com.gallenix.pjmilenia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem for each track, keyed by the track's URI. The files live in
 * one cache folder, under names the map makes from the URIs. A map is written to a cache file
 * as JSON and read back from it.
 */
public class AudioCacheMap {

    /**
     * Told of the deletion of a file that the map gave up; result is whether it is gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache folder, which the application sets when it starts. */
    private static File directory;

    /**
     * Null listeners mean nobody is told.
     */
    CacheHandle.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the public readers check the key first and item()
     * needs a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File cacheDirectory) {
        directory = cacheDirectory;
    }

    /** The item of the key, made when the key has none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The key has an entry. */
    public boolean isReady(String key) {
        // Ready means the key has an entry, whatever its status or download state.
        return key != null && items.containsKey(key);
    }

    /** The key's file is downloaded. */
    public boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The item of the key, or an empty item when it has none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty item is not put into the map, so asking never creates an entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Each change of a status is told to the status listener. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Only a real change reaches the listener; setting the same status twice tells it once.
        // The entry is made even when unchanged.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getDirectory() {
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /** The path of the key's file in the cache folder, or "" when it has no file name. */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * A name for the key's file: a hash of the whole URI, so that different URIs never share a
     * file, and the URI's last segment in safe characters.
     */
    public String makeFileName(String key) {
        // For ".../songs/My Song.mp3?sig=1" the query is cut and the last segment becomes
        // "My_Song.mp3"; the name is the URI's hash as eight hex digits, "_", then that segment. A
        // URI ending in "/" gives "audio".
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %x prints an int unsigned, so a negative hash still gives exactly eight digits.
        return String.format("%08x_%s", key.hashCode(), name.length() > 0 ? name : "audio");
    }

    /**
     * Takes in the other map's entries. An entry of the other map wins over this map's entry for
     * the same key unless this one is downloaded and the other is not. When both are downloaded
     * to different files, this map's file is deleted and the delete listener told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // A downloaded entry of ours is kept over one of theirs that is not downloaded.
            if (ours != null && ours.cached && !theirs.cached) {
                continue;
            }
            if (ours != null && ours.cached && theirs.cached && !ours.fileName.equals(theirs.fileName)) {
                final String oldKey = key;
                // The path is taken before the put below; afterwards getPath would give their
                // file's path.
                final String oldPath = getPath(key);
                // The file is deleted on another task; the listener hears the result later.
                new FileDeleteTask(result -> {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(oldKey, oldPath, result);
                    }
                }).execute(oldPath);
            }
            // A copy, so later changes to the other map's item do not reach this map.
            items.put(key, theirs.copy());
        }
    }

    /** Writes the map as JSON to a new file that then takes the file's place. */
    void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written to a ".tmp" file first and renamed over the target, so readers see either the
        // old file or the whole new one.
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            // When the rename fails the temporary file is removed and the old file stays as it
            // was.
            temporary.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map that writeTo wrote; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(File file, DeleteListener deleteListener) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is read into memory before parsing.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject object = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.fileName = object.getString("fileName");
                // An unknown status name throws IllegalArgumentException, caught below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }
        return map;
    }
}
