package com.rennonor.djopus.fulloffline;

import android.net.Uri;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cache items by track URI, oldest first. A setter on an unknown key adds the item; past maxSize
 * the oldest items that are not downloaded are dropped, and a file one of them left behind is
 * deleted and reported to eventListener. Methods are synchronized: the screens' sync tasks and the
 * saver read and write a map off the main thread.
 */
public class AudioCacheMap {
    public interface CacheEventListener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static File cacheDirectory = null;

    /**
     * The folder holding every map's audio files; getDirectory answers "" until it is set.
     */
    public static void setCacheDirectory(final File directory) {
        cacheDirectory = directory;
    }

    public AudioCacheController.CacheStatusListener statusListener = null;
    public CacheEventListener eventListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(final int maxSize, final CacheEventListener eventListener) {
        this.maxSize = maxSize;
        this.eventListener = eventListener;
    }

    public final synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized boolean contains(final String key) {
        return key != null && items.containsKey(key);
    }

    public final synchronized boolean isDownloaded(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public final synchronized CacheItem.State getState(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public final synchronized void setDownloaded(final String key, final boolean isDownloaded) {
        CacheItem item = obtain(key);
        if (item.complete != isDownloaded) {
            item.complete = isDownloaded;
            notifyStatus(key, item.state);
        }
    }

    public final synchronized void setSize(final String key, final int size) {
        obtain(key).size = size;
    }

    public final synchronized void setState(final String key, final CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, state);
        }
    }

    public final synchronized void setSizeAndState(final String key, final int size, final CacheItem.State state) {
        obtain(key).size = size;
        setState(key, state);
    }

    public final synchronized void setFileName(final String key, final String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public final String getDirectory() {
        File directory = cacheDirectory;
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * The key's audio file, or "" when the key has no file name or no directory is set.
     */
    public final synchronized String getFilePath(final String key) {
        CacheItem item = items.get(key);
        String directory = getDirectory();
        if (item == null || item.fileName.length() == 0 || directory.length() == 0) {
            return "";
        }
        return new File(directory, item.fileName).getAbsolutePath();
    }

    /**
     * Where FileDownloader writes the key's file before renaming it: the file path plus ".tmp".
     */
    public final String getTempPath(final String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A name made from the URI's hash, keeping the extension of its path ("a1b2c3.mp3"), and not
     * used by any other key. The same URI gets the same name again.
     */
    public final synchronized String generateFileName(final String uri) {
        String path = Uri.parse(uri).getPath();
        String extension = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.')).toLowerCase(Locale.US);
            if (!extension.matches("\\.[a-z0-9]{1,5}")) {
                extension = "";
            }
        }
        String base = Integer.toHexString(uri.hashCode());
        String name = base + extension;
        for (int n = 1; isNameTaken(name, uri); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(final String name, final String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !uri.equals(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in the other map's items. Where both hold a key, the other map's item wins (keeping
     * this one's file name when it has none), except that an item downloaded here is kept over
     * one that is not.
     */
    public final void mergeFrom(final AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.complete || entry.getValue().complete) {
                    if (mine != null && entry.getValue().fileName.length() == 0) {
                        entry.getValue().fileName = mine.fileName;
                    }
                    items.remove(entry.getKey());
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim(null);
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> result = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), entry.getValue().copy());
        }
        return result;
    }

    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops the oldest items that are not downloaded, never keepKey, until maxSize is met or only
     * downloaded items are left.
     */
    private void trim(final String keepKey) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().complete && (keepKey == null || !keepKey.equals(entry.getKey()))) {
                iterator.remove();
                String fileName = entry.getValue().fileName;
                if (fileName.length() > 0 && getDirectory().length() > 0) {
                    File file = new File(getDirectory(), fileName);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (eventListener != null) {
                            eventListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                        }
                    }
                }
            }
        }
    }

    private void notifyStatus(final String key, final CacheItem.State state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Saves as JSON, {"items":[{"key":..,"state":..,"complete":..,"size":..,"fileName":..}]}, oldest
     * first, through a temporary file renamed over the target.
     */
    public final void writeTo(final File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("complete", item.complete).put("size", item.size).put("fileName", item.fileName));
        }
        byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        File temp = File.createTempFile("." + file.getName() + "_", ".tmp", file.getAbsoluteFile().getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to rename " + temp + " to " + file);
        }
    }

    /**
     * Reads what writeTo saved. An item saved while DOWNLOADING comes back QUEUED, as no download
     * runs for it any more.
     */
    public static AudioCacheMap readFrom(final File file, final int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONObject(buffer.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.valueOf(object.optString("state", CacheItem.State.NONE.name()));
            if (item.state == CacheItem.State.DOWNLOADING) {
                item.state = CacheItem.State.QUEUED;
            }
            item.complete = object.optBoolean("complete");
            item.size = object.optInt("size");
            item.fileName = object.optString("fileName", "");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
