/*
 * Keeps the records in an access-ordered LinkedHashMap, so iteration runs from least to most
 * recently used and eviction takes the front. Setters go through obtain, which creates missing
 * records and evicts; readers use items.get, which refreshes recency but never creates a record.
 * Nearly every method locks the map, since services on other threads share it through
 * AudioCacheService. write and read save and restore the records as a JSON object in iteration
 * order, so the recency order survives a reload.
 */
package com.cydevia.laguhijaudaun;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri, at most maxSize of them. When a new record would
 * pass the limit, the least recently used one is dropped and its downloaded file deleted.
 */
class AudioCacheMap {
    interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * The true third argument selects access order: each get or put moves the record to the end,
     * so lookups such as isDownloaded or getStatus also mark a record as recently used;
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Not final and read only when a deletion finishes, so the callback set at that moment is the
     * one told; null leaves deletions unreported.
     */
    DeleteCallback deleteCallback;
    ItemStatusListener statusListener;

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** The record for a key, made (and the oldest dropped past the limit) when there is none. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The walk starts at the eldest entry and skips the record just made, so it is never
            // its own victim; with maxSize 2 and records a, b, obtaining c makes the size 3,
            // removes a and stops at 2.
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > maxSize && eldest.hasNext()) {
                final Map.Entry<String, CacheItem> entry = eldest.next();
                if (entry.getValue() == item) {
                    continue;
                }
                // Removing through the iterator keeps it valid for the next step of the loop.
                eldest.remove();
                // Only a record marked downloaded with a file name has a file to remove; the
                // record leaves the index at once while the file is deleted in the background.
                if (entry.getValue().downloaded && entry.getValue().fileName != null) {
                    final String path = getDirectory() + "/" + entry.getValue().fileName;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (deleteCallback != null) {
                                deleteCallback.onFileDeleted(entry.getKey(), path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
        return item;
    }

    /** Adds the records of another map, replacing those it has too. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. Put does not go through obtain, so merging never evicts
        // and can leave more than maxSize records until the next new one is obtained. The
        // CacheItem objects are shared between both maps, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        // The listener is called while this map's lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Not synchronized itself: the two updates take the lock one after the other, so another
     * thread can see the new size before the new status.
     */
    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /** The directory path plus the record's file name; null without a file name. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName == null ? null : getDirectory() + "/" + item.fileName;
    }

    /** The app's music folder on external storage, or in its own files when there is none. */
    String getDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback is a
        // Music folder under the app's internal files.
        File directory = AudioApplication.instance.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (directory != null ? directory : new File(AudioApplication.instance.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
    }

    /** A file name made from the uri: its hash and the extension of its last segment. */
    String createFileName(String key) {
        // Query and fragment are cut first, so ".../Song.mp3?id=7" gives the extension ".mp3".
        // Characters other than letters, digits and dots are stripped from the extension, and a
        // last segment without a dot gives none. The hash covers the whole key, query included, so
        // two uris that differ only in their query get different names.
        String last = AudioCacheService.getFileName(key.replaceAll("[?#].*$", ""));
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return Integer.toHexString(key.hashCode()) + extension;
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    synchronized String getKey(String fileName) {
        // Linear scan returning the first record with that file name; null when fileName is null
        // or none matches.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileName != null && fileName.equals(entry.getValue().fileName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and no record is added.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Reads a map written by write(); FileNotFoundException when there is no such file. */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // Expects {"items":[...]} as write produces it.
            JSONArray records = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // Uses the current limit, not the one in force when the index was saved. Records are
            // obtained in file order, so when the file holds more than the limit the earliest are
            // evicted and their downloaded files deleted, unreported since the callback is null.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = map.obtain(record.getString("key"));
                // JSONObject.put drops a key whose value is null, so a record saved without a file
                // name reads back as null here.
                item.fileName = record.optString("fileName", null);
                item.downloaded = record.getBoolean("downloaded");
                // downloaded and status are required; a status name that is not a CacheItem.Status
                // constant makes valueOf throw IllegalArgumentException.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                // size and position default to 0 when absent.
                item.size = record.optInt("size");
                item.position = record.optInt("position");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures become IOException, so AudioCacheLoader reports them as ERROR.
            throw new IOException("Not a cache file: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the whole file with all records, least recently used first, holding the lock while
     * writing.
     */
    synchronized void write(File file) throws IOException {
        JSONArray records = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("size", item.size).put("position", item.position));
            }
            byte[] bytes = new JSONObject().put("items", records).toString().getBytes("UTF-8");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
